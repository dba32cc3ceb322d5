/*
 * Backs an edit form whose stockentry rows each carry material issue data, and mirrors the
 * selected row into header fields that end in "field". When the bill's isinitbill flag is true,
 * edits to the three header quantity fields go through calculateQty, which recomputes that row's
 * quantities. After an import, afterImportData rejects bills whose isinitbill is false and checks
 * each row's supply org. It then rebuilds each row's defaults with the same helpers used for
 * manual edits and cancels the import if any message was collected. Most helpers take a
 * changeIndex and a currentSelectIndex: row values are written at changeIndex, and header mirror
 * fields are written only when the two indexes are equal. The page-cache flag
 * isIgnoreChangeMftstock is shared by calculateQty and setDefault, and it stops calculateQty while
 * either method is writing values.
 */
package kd.mmc.pom.formplugin.stock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.utils.DyObjUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mmc.pom.business.utils.MftStockReturnData;
import kd.mmc.pom.common.utils.PomBigDecimaUtil;

/**
 * 已发料汇总编辑页
 */
public class MftStockInitEdit extends AbstractBillPlugIn {
	/**
	 * 标准模型单头fieldkey数据
	 */
	private static final String[] HEADFIELDS = { "actissueqtyfield", "rejectedqtyfield", "feedingqtyfield" };

	/**
	 * Returns at once when no stockentry row is selected. For the three header quantity fields,
	 * the row index comes from the first selected grid row rather than from the change set. Work
	 * is handed to intiBillPropertyChanged only when the header isinitbill value reads as true.
	 * The computed rowIndex is not passed on; calculateQty picks the selected row again by itself.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		EntryGrid entryGrid = this.getView().getControl("stockentry");
		if (entryGrid.getSelectRows().length == 0)
			return;
		// Only the first ChangeData is read, so a change that covers several rows is seen through
		// its first entry alone.
		ChangeData cd = e.getChangeSet()[0];
		int rowIndex = cd.getRowIndex();
		if (isHeadField(propertyName)) {
			rowIndex = entryGrid.getSelectRows()[0];
			if (rowIndex == -1)
				return;
		}
		// The value may be null or a Boolean; toString plus parseBoolean treats anything other
		// than a case-insensitive "true" as false.
		Object isinitbill = getModel().getValue("isinitbill");
		if (isinitbill != null && Boolean.parseBoolean(isinitbill.toString())) {
			/* 已发料汇总初始化单 */
			intiBillPropertyChanged(e);
		}
	}

	/**
	 * Acts only for the om_mftstock and pom_mftstock entities. A bill whose isinitbill is false is
	 * rejected before any row is touched. Otherwise every stockentry row is reworked in order, and
	 * messages from the supply-org check and from MftStockReturnData are collected in err. Any
	 * collected text cancels the whole import at the end.
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		IDataModel model = this.getModel();
		String entityKey = model.getDataEntityType().getName();
		if (!"om_mftstock".equals(entityKey)
				&& !"pom_mftstock".equals(entityKey))
			return;
		// 错误信息
		StringBuilder err = new StringBuilder();
		DynamicObject dataEntity = getModel().getDataEntity(true);
		boolean isinitbill = dataEntity.getBoolean("isinitbill");
		if (!isinitbill) {
			err.append(ResManager.loadKDString("不允许导入“初始化”为“否”的单据。", "MftStockInitEdit_0", "mmc-pom-formplugin",
					new Object[0]));
			e.setCancel(true);
			// All text goes into one message attached at position zero; the rows are never
			// processed in this case.
			List<String> errors = new ArrayList<String>(2);
			errors.add(err.toString());
			e.setCancelMessages(0, 0, errors);
			return;
		}
		// Collects the ids of orgs related to the bill's org under the fixed relation number and
		// view types, with the org itself included. Imported supply orgs are checked against this
		// list further down. The header org must be present, because its id is read without a null
		// check.
		OrgRelationParam orgRelationParam = new OrgRelationParam();
		orgRelationParam.setOrgId(dataEntity.getDynamicObject("org").getLong("id"));
		orgRelationParam.setFromViewType("04");
		orgRelationParam.setIncludeSelf(true);
		orgRelationParam.setDirectViewType("toorg");
		orgRelationParam.setToViewType("05");
		orgRelationParam.setNumber("Production_TO_Inventory_S");
		List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(orgRelationParam);
		DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("stockentry");
		// Each row index is passed as both changeIndex and currentSelectIndex, so the helpers also
		// write the header mirror fields for every row, and later rows overwrite what earlier rows
		// left there.
		for (int i = 0; i < entryColl.size(); i++) {
			DynamicObject entry = entryColl.get(i);
			final int index = i;
			// Rows are renumbered 1, 2, 3… in import order, so seq no longer holds any imported
			// value.
			entry.set("seq", (i + 1));
			// The imported values are captured before any helper runs, because the helpers below
			// overwrite many of these same properties with material defaults. The captured values
			// are then written back one by one, so the imported data wins wherever it was
			// supplied.
			Object materialObj = entry.get("materialid");// 物料
			Object isbackflushObj = entry.get("isbackflush");// 是否倒冲
			Object warehouseidObj = entry.get("warehouseid");// 仓库
			Object locationObj = entry.get("location");// 仓位
			Object supplymodeObj = entry.get("supplymode");// 供货类型
			Object supplyorgidObj = entry.get("supplyorgid");// 供货组织
			Object supplieridObj = entry.get("supplierid");// 供应商
			Object isstockallotObj = entry.get("isstockallot");// 是否调拨
			Object outorgunitidObj = entry.get("outorgunitid");// 调出主组织
			Object qtynumeratorObj = entry.get("qtynumerator");// 转换率-分子
			Object qtydenominatorObj = entry.get("qtydenominator");// 转换率-分母
			Object fixscrapObj = entry.get("fixscrap");// 固定损耗
			Object wastagerateformulaObj = entry.get("wastagerateformula");// 损耗率公式
			Object scraprateObj = entry.get("scraprate");// 损耗率
			Object overissuecontrlObj = entry.get("overissuecontrl");// 超发控制
			Object qtytypeObj = entry.get("qtytype");// 子项类型
			Object iscannegativeObj = entry.get("iscannegative");// 是否可负发
			Object outwarehouseidObj = entry.get("outwarehouseid");// 调出仓库
			Object batchnoObj = entry.get("batchno");// 批号
			entry.getBigDecimal("unissueqty");// 未发数量
			BigDecimal actissueqty = entry.getBigDecimal("actissueqty");// 实发数量
			BigDecimal rejectedqty = entry.getBigDecimal("rejectedqty");// 退回数量
			BigDecimal feedingqty = entry.getBigDecimal("feedingqty");// 线边仓余料
			BigDecimal allotqty = entry.getBigDecimal("allotqty");// 已调拨数量
			boolean isbulkmaterial = entry.getBoolean("isbulkmaterial");
			// outqty always mirrors the actual issued quantity, the same pairing calculateQty
			// keeps.
			entry.set("outqty", actissueqty);
			String sourceType = entry.getString("sourcetype");
			// Only rows with sourcetype "B" get material-driven defaults. A "B" row with no
			// material is skipped by continue, so none of the restoring or quantity recomputation
			// below happens for it.
			if ("B".equals(sourceType)) {
				if (materialObj == null) {
					continue;
				}
				// The order here is: base unit, then material control fields and limits, then
				// setDefault (supply org, warehouse, flags), then lock state. Last, change4qtyRes
				// runs on the row's current numerator to refresh the quantities that depend on it.
				change4material(materialObj, "materialunitid", true, index, index);
				change4material(materialObj, index, index);
				setDefault(index, index, materialObj);
				setAuxpropLock(materialObj, index, index);
				MPDMMftGenStocksUtils.change4qtyRes("qtynumerator",
						(BigDecimal) this.getModel().getValue("qtynumerator", index), this.getModel(), index,
						index, this.getView());

			}
			// Restoring isbackflush is followed by setbackflush, so the fields that follow that
			// flag are recomputed from the imported value instead of the material default.
			if (isbackflushObj != null) {
				entry.set("isbackflush", isbackflushObj);
				MPDMMftGenStocksUtils.setbackflush(isbackflushObj, index, this.getModel(), this.getView(), true);
			}
			// After the supply mode is restored, setSupplyorgfield with an empty input type may
			// replace the supplier with the supply org's first owner when the mode is bos_org.
			if (StringUtils.isNotBlank(supplymodeObj)) {
				entry.set("supplymode", supplymodeObj);
				setSupplyorgfield("", index);
			}
			if (supplyorgidObj != null) {
				// 判断供货组织是否在填单组织所能操作的供货组织之内
				if (bizRelationOrgIds.contains(((DynamicObject) supplyorgidObj).getLong("id"))) {
					entry.set("supplyorgid", supplyorgidObj);
					// materielinv is recomputed for the accepted supply org before the supplier is
					// defaulted from it.
					setMaterialInvInfo(index);
					setSupplyorgfield("", index);
				} else {
					err.append(String.format(ResManager.loadKDString("第%s行分录的“供货组织”，不在可选范围之内。",
							"MftStockInitEdit_1", "mmc-pom-formplugin", new Object[0]), (index + 1)));
				}
			}

			if (isstockallotObj != null) {

				entry.set("isstockallot", isstockallotObj);
				// isstockallotChange can clear the out org, out warehouse and out location when
				// both isstockallot and isbomextend are false. The imported out org and out
				// warehouse are written back further below.
				isstockallotChange(index, index);
			}

			if (overissuecontrlObj != null) {
				entry.set("overissuecontrl", overissuecontrlObj);
				String overfield = overissuecontrlObj.toString();
				// Mode "B" recomputes the high and low limit quantities. Mode "A" goes through
				// clearLimitQty, which sets both limit quantities to demandqty. In both cases
				// aculCanSendQty then refreshes the can-send quantity.
				if ("B".equals(overfield)) {
					MPDMMftGenStocksUtils.calHighQty(index, this.getModel(), this.getView(), true);
					MPDMMftGenStocksUtils.calLowQty(index, this.getModel(), this.getView(), true);
				} else if ("A".equals(overfield)) {
					this.clearLimitQty(index, index, "overissuecontrlfield");
				}
				MPDMMftGenStocksUtils.aculCanSendQty(index, this.getModel(), true);
			}
			if (qtytypeObj != null) {
				// A new qtytype resets the denominator to 1 and the numerator, standard, demand
				// and unissued quantities to zero. This must happen before the numerator,
				// denominator, scrap and rate values below are reapplied; otherwise those
				// reapplied values would be wiped.
				entry.set("qtytype", qtytypeObj);
				getModel().setValue("qtydenominator", BigDecimal.ONE, index);
				getModel().setValue("qtynumerator", BigDecimal.ZERO, index);
				getModel().setValue("standqty", BigDecimal.ZERO, index);
				getModel().setValue("demandqty", BigDecimal.ZERO, index);
				getModel().setValue("unissueqty", BigDecimal.ZERO, index);
			}
			// A negatively issuable row goes through clearLimitQty with the iscannegative key,
			// which sets actissueqty to demandqty. A positive imported actissueqty is written back
			// afterwards.
			if ((Boolean) iscannegativeObj) {
				this.clearLimitQty(index, index, "iscannegative");
			}
			if (isbulkmaterial) {
				// Bulk material forces issue mode "C", overriding the mode setDefault derived from
				// the material.
				entry.set("isbulkmaterial", isbulkmaterial);
				entry.set("issuemode", "C");
			} else {
				entry.set("isbulkmaterial", isbulkmaterial);
			}
			if (warehouseidObj != null) {
				entry.set("warehouseid", warehouseidObj);
			}
			if (locationObj != null) {
				entry.set("location", locationObj);
			}
			if (supplieridObj != null) {
				entry.set("supplierid", supplieridObj);
				// With the "mustinput" input type, setSupplyorgfield only toggles the header
				// supplier's must-input state and keeps the imported supplier instead of choosing
				// a default owner.
				setSupplyorgfield("mustinput", index);
			}
			if (outorgunitidObj != null) {
				entry.set("outorgunitid", outorgunitidObj);
			}
			// The instanceof checks skip null and non-decimal cells. Each accepted value is
			// written back and run through change4qtyRes, so the quantities that depend on it
			// follow it.
			if (qtynumeratorObj instanceof BigDecimal) {
				entry.set("qtynumerator", qtynumeratorObj);
				MPDMMftGenStocksUtils.change4qtyRes("qtynumerator", (BigDecimal) qtynumeratorObj, this.getModel(),
						index, index, this.getView());
			}
			if (qtydenominatorObj instanceof BigDecimal) {
				entry.set("qtydenominator", qtydenominatorObj);
				MPDMMftGenStocksUtils.change4qtyRes("qtydenominator", (BigDecimal) qtydenominatorObj, this.getModel(),
						index, index, this.getView());
			}
			if (fixscrapObj instanceof BigDecimal) {
				entry.set("fixscrap", fixscrapObj);
				MPDMMftGenStocksUtils.change4qtyRes("fixscrap", (BigDecimal) fixscrapObj, this.getModel(), index,
						index, this.getView());
			}
			if (wastagerateformulaObj != null) {
				entry.set("wastagerateformula", wastagerateformulaObj);
				// change4qtyRes receives the constant ONE here, not the imported formula. The
				// formula itself was written to the entry just before.
				MPDMMftGenStocksUtils.change4qtyRes("wastagerateformula", BigDecimal.ONE, this.getModel(), index,
						index, this.getView());
			}
			if (scraprateObj instanceof BigDecimal) {
				entry.set("scraprate", scraprateObj);
				MPDMMftGenStocksUtils.change4qtyRes("scraprate", (BigDecimal) scraprateObj, this.getModel(), index,
						index, this.getView());
			}
			if (batchnoObj != null) {
				entry.set("batchno", batchnoObj);
			}
			if (outwarehouseidObj != null) {
				entry.set("outwarehouseid", outwarehouseidObj);
			}
			// A quantity is written back only when it is greater than zero. A zero or negative
			// imported value leaves whatever the earlier steps stored in the row.
			if (BigDecimal.ZERO.compareTo(actissueqty) < 0) {
				entry.set("actissueqty", actissueqty);
			}
			if (BigDecimal.ZERO.compareTo(rejectedqty) < 0) {
				entry.set("rejectedqty", rejectedqty);
			}
			if (BigDecimal.ZERO.compareTo(feedingqty) < 0) {
				entry.set("feedingqty", feedingqty);
			}
			if (BigDecimal.ZERO.compareTo(allotqty) < 0) {
				entry.set("allotqty", allotqty);
			}
			// Both values are computed from the entry after all restores, so they reflect the
			// final imported quantities; the unissued quantity is stored before the can-send
			// quantity.
			entry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(entry));
			entry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(entry));
			String ordername = "";
			String modelName = model.getDataEntityType().getName();
			DynamicObject orderEntry;
			// Stock-change entities keep the order entry on each row (entryorderentryid) and use
			// entity-name arguments 3,0. Other entities read the header orderentryid and use 1,0.
			if (EntityNameUtils.getAllStockChangeName().contains(modelName)) {
				orderEntry = (DynamicObject) model.getValue("entryorderentryid", index);
				ordername = EntityNameUtils.getEntityName(3, 0, modelName);
			} else {
				orderEntry = (DynamicObject) model.getValue("orderentryid");
				ordername = EntityNameUtils.getEntityName(1, 0, modelName);
			}
			// Without an order entry, useqty and wipqty keep whatever the row already had.
			if (orderEntry != null) {
				DynamicObject transactiontype = (DynamicObject) model.getValue("transactiontypeid");
				entry.set("useqty",
						MPDMMftGenStocksUtils.aculUseQty(entry, orderEntry.getPkValue(), transactiontype, ordername));
				BigDecimal wipqty = MPDMMftGenStocksUtils.aculWIPQty(entry);
				entry.set("wipqty", wipqty);
			}
		}
		// After the loop, MftStockReturnData checks all rows of the model, and its messages are
		// appended to the supply-org messages.
		int rowcount = model.getEntryRowCount("stockentry");
		MftStockReturnData returnData = new MftStockReturnData(rowcount, model).invoke(model);
		StringBuilder checkerr = returnData.getErr();
		err.append(checkerr);
		// Every collected message is joined into a single cancel message, so one bad row cancels
		// the import of the whole bill.
		if (err.length() > 0) {
			e.setCancel(true);
			List<String> errors = new ArrayList<String>(2);
			errors.add(err.toString());
			e.setCancelMessages(0, 0, errors);
		}
	}

	/**
	 * 清除限额信息
	 * 
	 * @param changeIndex
	 * @param currentSelectIndex
	 */
	private void clearLimitQty(int changeIndex, int currentSelectIndex, String key) {
		// Sets both limit percentages of the row to 0 and both limit quantities equal to
		// demandqty, then forces overissuecontrl to "A". For example, demandqty 80 gives
		// extraratioqty 80 and lackraitioqty 80. Header limit fields follow only for the current
		// row, but overissuecontrlfield is written in every case.
		Object demandqty = this.getModel().getValue("demandqty", changeIndex);
		// 超交上限
		this.getModel().setValue("issinhighlimit", BigDecimal.ZERO, changeIndex);
		// 超交限额
		this.getModel().setValue("extraratioqty", demandqty, changeIndex);

		// 欠交上限
		this.getModel().setValue("issinlowlimit", BigDecimal.ZERO, changeIndex);
		// 欠交限额
		this.getModel().setValue("lackraitioqty", demandqty, changeIndex);

		// 超发控制
		this.getModel().setValue("overissuecontrl", "A", changeIndex);
		// isShow tells aculCanSendQty whether to refresh the header can-send field too, which is
		// wanted only when the row is the one shown in the header.
		boolean isShow = false;
		// 当前行即单头
		if (changeIndex == currentSelectIndex) {
			isShow = true;
			this.getModel().setValue("issinhighlimitfield", BigDecimal.ZERO);

			this.getModel().setValue("extraratioqtyfield", demandqty);

			this.getModel().setValue("issinlowlimitfield", BigDecimal.ZERO);

			this.getModel().setValue("lackraitioqtyfield", demandqty);

		}
		this.getModel().setValue("overissuecontrlfield", "A");
		// lockLimitQty forces issue mode and backflush for negatively issuable rows and sets which
		// limit controls are enabled, before quantities are recomputed.
		this.lockLimitQty(changeIndex, currentSelectIndex);
		// 可负发时实发数量取需求数量，否则清零
		if (key.equals("iscannegative")) {
			if ((Boolean) this.getModel().getValue("iscannegative", changeIndex)) {
				this.getModel().setValue("actissueqty", this.getModel().getValue("demandqty", changeIndex), changeIndex);
				if (changeIndex == currentSelectIndex) {
					this.getModel().setValue("actissueqtyfield", this.getModel().getValue("demandqty", changeIndex));
				}
			} else {
				this.getModel().setValue("actissueqty", BigDecimal.ZERO, changeIndex);
				if (changeIndex == currentSelectIndex) {
					this.getModel().setValue("actissueqtyfield", BigDecimal.ZERO);
				}
			}
		}

		MPDMMftGenStocksUtils.aculCanSendQty(changeIndex, this.getModel(), isShow);
		DynamicObject stockEntry = this.getModel().getEntryRowEntity("stockentry", changeIndex);
		// 反算使用量
		DynamicObject orderEntry;
		// Picks the order entry the same way afterImportData does: per row for stock-change
		// entities, from the header otherwise.
		if (EntityNameUtils.getAllStockChangeName().contains(this.getModel().getDataEntityType().getName())) {
			orderEntry = (DynamicObject) this.getModel().getValue("entryorderentryid", changeIndex);
		} else {
			orderEntry = (DynamicObject) this.getModel().getValue("orderentryid");
		}
		// Without an order entry, unissueqty, useqty and wipqty are not recomputed after the
		// limits change.
		if (orderEntry == null) {
			return;
		}
		DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontypeid");
		// The row entity already holds the values set above, so the unissued quantity is derived
		// from the reset limits and quantities.
		this.getModel().setValue("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry), changeIndex);
		String modelName = this.getModel().getDataEntityType().getName();
		String ordername = "";
		if (EntityNameUtils.getAllStockChangeName().contains(modelName)) {
			ordername = EntityNameUtils.getEntityName(3, 0, modelName);
		} else {
			ordername = EntityNameUtils.getEntityName(1, 0, modelName);
		}
		// useqty is computed on the entity and then written through the model so that the model
		// holds the same value. wipqty is computed only after useqty is stored on the entity.
		stockEntry.set("useqty",
				MPDMMftGenStocksUtils.aculUseQty(stockEntry, orderEntry.getPkValue(), transactiontype, ordername));
		this.getModel().setValue("useqty", stockEntry.get("useqty"), changeIndex);
		if (changeIndex == currentSelectIndex) {
			this.getModel().setValue("useqtyfield", stockEntry.get("useqty"));
		}
		stockEntry.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(stockEntry));
		this.getModel().setValue("wipqty", stockEntry.get("wipqty"), changeIndex);
		if (changeIndex == currentSelectIndex) {
			this.getModel().setValue("wipqtyfield", stockEntry.get("wipqty"));
		}
	}

	/**
	 * 是否调拨发生变化
	 */
	private void isstockallotChange(int changeIndex, int currentSelectIndex) {
		// For the current row, the out org and out warehouse controls are enabled when allot is
		// on. When it is off, they and the out location are disabled. The row's out values are
		// cleared only when both isstockallot and isbomextend are false; if either flag is empty,
		// the method returns after the enable step.
		Boolean isstockallot = (Boolean) getModel().getValue("isstockallot", changeIndex);

		Boolean isbomextend = (Boolean) getModel().getValue("isbomextend", changeIndex);
		if (changeIndex == currentSelectIndex) {
			if (isstockallot) {
				this.getView().setEnable(Boolean.TRUE, new String[] { "outorgunitfield" });
				this.getView().setEnable(Boolean.TRUE, new String[] { "outwarehousefield" });
			} else {
				this.getView().setEnable(Boolean.FALSE, new String[] { "outorgunitfield" });
				this.getView().setEnable(Boolean.FALSE, new String[] { "outwarehousefield" });
				this.getView().setEnable(Boolean.FALSE, new String[] { "outlocationfield" });
			}
		}
		if (ObjectUtils.isEmpty(isstockallot) || ObjectUtils.isEmpty(isbomextend)) {
			return;
		}
		if (!isbomextend && !isstockallot) {
			this.getModel().setValue("outorgunitid", null, changeIndex);
			this.getModel().setValue("outwarehouseid", null, changeIndex);
			this.getModel().setValue("outlocation", null, changeIndex);
			if (changeIndex == currentSelectIndex) {
				this.getModel().setValue("outorgunitfield", null);
				this.getModel().setValue("outwarehousefield", null);
				this.getModel().setValue("outlocationfield", null);
			}
		}
	}

	/**
	 * 物料信息配置
	 * 
	 * @param changeIndex
	 */
	private void setMaterialInvInfo(int changeIndex) {
		// Looks up inventory info for the row's supply org and the material's master. Nothing is
		// written when the row has no material. A missing supply org is passed through as is.
		DynamicObject mtfOrg = (DynamicObject) this.getModel().getValue("supplyorgid", changeIndex);
		DynamicObject materialMft = (DynamicObject) this.getModel().getValue("materialid", changeIndex);
		if (materialMft != null) {
			this.getModel().setValue("materielinv",
					MaterialInvInfoHelper.getMaterialInvInfo(mtfOrg, materialMft.getDynamicObject("masterid")),
					changeIndex);
		}
	}

	/**
	 * currentIndex is the grid's first selected row and is used only to decide whether header
	 * controls are touched; currentSelectIndex picks the row that is read and written. For mode
	 * bos_org without "mustinput", the default supplier is the first owner of the supply org. When
	 * the supply org has fisaccounting set, the org itself is added at the end of that list. For
	 * example, no owners plus fisaccounting true makes the supply org the supplier. An empty list
	 * clears the supplier.
	 */
	private void setSupplyorgfield(String inputType, int currentSelectIndex) {
		int currentIndex = getSelectEntryRowIndex();
		String supplyMode = (String) this.getModel().getValue("supplymode", currentSelectIndex);
		FieldEdit supplierField = this.getView().getControl("supplierfield");
		DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("supplyorgid", currentSelectIndex);
		if ("bos_org".equals(supplyMode)) {
			if (currentIndex != -1) {
				supplierField.setMustInput(true);

			}
			if (!"mustinput".equals(inputType) && supplyOrg != null) {
				ArrayList<Object> candidateOwners = new ArrayList<>();
				// The supply org's primary key must be a Long for this cast to succeed.
				Long orgId = (Long) supplyOrg.getPkValue();
				List<Object> ownerArray = MPDMMftGenStocksUtils.getOwners(orgId);
				candidateOwners.addAll(ownerArray);
				if (((boolean) supplyOrg.get("fisaccounting"))) {
					candidateOwners.add(supplyOrg.getPkValue());
				}
				if (!candidateOwners.isEmpty()) {
					if (currentIndex != -1) {
						this.getModel().setValue("supplierfield", candidateOwners.get(0));
					}
					this.getModel().setValue("supplierid", candidateOwners.get(0), currentSelectIndex);
				} else {
					if (currentIndex != -1) {
						this.getModel().setValue("supplierfield", null);
					}
					this.getModel().setValue("supplierid", null, currentSelectIndex);
				}
			}
		} else {
			if (currentIndex != -1) {
				supplierField.setMustInput(false);
			}
		}
	}

	/**
	 * Returns the first selected stockentry row, or -1 when the grid reports no selection or a
	 * null array.
	 */
	private int getSelectEntryRowIndex() {
		int currentEntryIndex = -1;
		EntryGrid entryGrid = this.getView().getControl("stockentry");
		int[] selectRows = entryGrid.getSelectRows();
		if (null != selectRows && selectRows.length > 0) {
			currentEntryIndex = selectRows[0];
		}
		return currentEntryIndex;
	}

	private void setAuxpropLock(Object materialMft, int changeIndex, int currentSelectIndex) {
		// Jump-level rows return here, so their allot and limit lock states are not updated
		// either.
		if (isJumpLevel(changeIndex)) {
			return;
		}
		Boolean isbomextend = (Boolean) this.getModel().getValue("isbomextend", changeIndex);
		if (changeIndex == currentSelectIndex) {
			// For a non-bom-extended row with material, the allot control is enabled, and the
			// aux-property control follows isuseauxpty of the cached material master. Otherwise
			// aux property is disabled, and the allot control is disabled as well except on
			// om_mftstock.
			if (materialMft != null && !isbomextend) {
				DynamicObject mateMft = (DynamicObject) materialMft;
				DynamicObject material = mateMft.getDynamicObject("masterid");
				material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
				this.getView().setEnable(Boolean.TRUE, new String[] { "isstockallotfield" });
				if (material != null) {
					boolean isuseauxpty = material.getBoolean("isuseauxpty");
					if (isuseauxpty) {
						this.getView().setEnable(Boolean.TRUE, new String[] { "auxpropertyfield" });
					} else {

						this.getView().setEnable(Boolean.FALSE, new String[] { "auxpropertyfield" });
					}
				}

			} else {
				this.getView().setEnable(Boolean.FALSE, new String[] { "auxpropertyfield" });
				if (!StringUtils.equals("om_mftstock",
						this.getModel().getDataEntityType().getName())) {
					this.getView().setEnable(Boolean.FALSE, new String[] { "isstockallotfield" });
				}
			}
			// A negative can-send quantity is shown as 0 in the header only; the row keeps its
			// negative value.
			BigDecimal canqty = (BigDecimal) this.getModel().getValue("cansendqty", changeIndex);
			if (canqty.compareTo(BigDecimal.ZERO) < 0) {
				this.getModel().setValue("cansendqtyfield", 0);
			}
		}
		this.isstockallotChange(changeIndex, currentSelectIndex);
		this.lockLimitQty(changeIndex, currentSelectIndex);
	}

	/**
	 * 如果可负发，则锁定内嵌页签字段
	 * 
	 * @param changeIndex
	 * @param currentSelectIndex
	 */
	private void lockLimitQty(int changeIndex, int currentSelectIndex) {
		// A negatively issuable row always gets issue mode "C" and backflush "A". For the current
		// row, the three related header controls are locked and show those values. Otherwise the
		// controls are re-enabled without touching the row values.
		if ((Boolean) this.getModel().getValue("iscannegative", changeIndex)) {
			this.getModel().setValue("issuemode", "C", changeIndex);
			this.getModel().setValue("isbackflush", "A", changeIndex);
			if (changeIndex == currentSelectIndex) {
				this.getView().setEnable(Boolean.FALSE, new String[] { "overissuecontrlfield" });
				this.getView().setEnable(Boolean.FALSE, new String[] { "issuemodefield" });
				this.getView().setEnable(Boolean.FALSE, new String[] { "backflushfield" });

				this.getModel().setValue("issuemodefield", "C");
				this.getModel().setValue("backflushfield", "A");
			}
		} else {
			if (changeIndex == currentSelectIndex) {
				this.getView().setEnable(Boolean.TRUE, new String[] { "overissuecontrlfield" });
				this.getView().setEnable(Boolean.TRUE, new String[] { "issuemodefield" });
				this.getView().setEnable(Boolean.TRUE, new String[] { "backflushfield" });
			}
		}
	}

	/**
	 * Index -1, meaning no row, counts as not jump-level. Otherwise the row's isjumplevel flag is
	 * unboxed as stored.
	 */
	public boolean isJumpLevel(int rowIndex) {
		if (rowIndex == -1)
			return false;
		return (Boolean) this.getModel().getValue("isjumplevel", rowIndex);
	}

	private void change4material(Object newObj, int changeIndex, int currentSelectIndex) {
		// The configured code is cleared on every material change, whether the new material is
		// null or not.
		this.getModel().setValue("entryconfiguredcode", null, changeIndex);
		// With no material, the row falls back to backflush "A", not a key part, overissuecontrl
		// "B" and all limits zero, mirrored into the header for the current row.
		if (newObj == null) {
			this.getModel().setValue("isbackflush", "A", changeIndex);
			this.getModel().setValue("iskeypart", Boolean.FALSE, changeIndex);
			this.getModel().setValue("overissuecontrl", "B", changeIndex);
			this.getModel().setValue("issinhighlimit", BigDecimal.ZERO, changeIndex);
			this.getModel().setValue("extraratioqty", BigDecimal.ZERO, changeIndex);
			this.getModel().setValue("issinlowlimit", BigDecimal.ZERO, changeIndex);
			this.getModel().setValue("lackraitioqty", BigDecimal.ZERO, changeIndex);
			if (changeIndex == currentSelectIndex) {
				this.getModel().setValue("materielfield", null);
				this.getModel().setValue("backflushfield", Boolean.FALSE);
				this.getModel().setValue("iskeypartfield", Boolean.FALSE);
				this.getModel().setValue("overissuecontrlfield", "B");
				this.getModel().setValue("issinhighlimitfield", BigDecimal.ZERO);
				this.getModel().setValue("extraratioqtyfield", BigDecimal.ZERO);
				this.getModel().setValue("issinlowlimitfield", BigDecimal.ZERO);
				this.getModel().setValue("lackraitioqtyfield", BigDecimal.ZERO);
			}
		} else {
			String changetype = "A";
			if (StringUtils.equals(changetype, "A")) {
				DynamicObject mtfmaterial = (DynamicObject) newObj;
				// Backflush, key-part flag and limit percentages come from the manufacturing
				// material. A missing percentage counts as zero.
				this.getModel().setValue("isbackflush", mtfmaterial.get("isbackflush"), changeIndex);
				this.getModel().setValue("iskeypart", mtfmaterial.get("iskeypart"), changeIndex);

				BigDecimal issinhighlimit = mtfmaterial.get("issinhighlimit") == null ? BigDecimal.ZERO
						: mtfmaterial.getBigDecimal("issinhighlimit");
				this.getModel().setValue("issinhighlimit", issinhighlimit, changeIndex);
				BigDecimal demandQty = (BigDecimal) this.getModel().getValue("demandqty", changeIndex);
				// The percentage is divided by 100 at scale 4 with half-up rounding, so 12.345
				// becomes 0.1235. With demandqty 100 and a high limit of 5, extraratioqty is 100 ×
				// 1.0500 = 105.0000. demandqty must be non-null here.
				BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE
						.add(issinhighlimit.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP)));
				this.getModel().setValue("extraratioqty", extraratioqty, changeIndex);
				BigDecimal issinlowlimit = mtfmaterial.get("issinlowlimit") == null ? BigDecimal.ZERO
						: mtfmaterial.getBigDecimal("issinlowlimit");
				this.getModel().setValue("issinlowlimit", issinlowlimit, changeIndex);
				// The lower limit is computed the same way but subtracted: demandqty 100 with a
				// low limit of 3 gives 100 × 0.9700 = 97.0000.
				BigDecimal lackraitioqty = demandQty.multiply(BigDecimal.ONE
						.subtract(issinlowlimit.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP)));
				this.getModel().setValue("lackraitioqty", lackraitioqty, changeIndex);
				if (changeIndex == currentSelectIndex) {
					this.getModel().setValue("materielfield", mtfmaterial);
					this.getModel().setValue("backflushfield", mtfmaterial.get("isbackflush"));
					this.getModel().setValue("iskeypartfield", mtfmaterial.get("iskeypart"));
					this.getModel().setValue("issinhighlimitfield", issinhighlimit);
					this.getModel().setValue("extraratioqtyfield", extraratioqty);
					this.getModel().setValue("issinlowlimitfield", issinlowlimit);
					this.getModel().setValue("lackraitioqtyfield", lackraitioqty);
				}

				// The quota flag is compared as text, so only the string "true" selects mode "B";
				// null, false or any other value selects "A".
				String isquotacontrol = mtfmaterial.get("isquotacontrol") == null ? ""
						: mtfmaterial.getString("isquotacontrol");
				if (StringUtils.equals(isquotacontrol, "true")) {
					this.getModel().setValue("overissuecontrl", "B", changeIndex);

					if (changeIndex == currentSelectIndex) {
						this.getModel().setValue("overissuecontrlfield", "B");
					}
				} else {
					this.getModel().setValue("overissuecontrl", "A", changeIndex);
					if (changeIndex == currentSelectIndex) {
						this.getModel().setValue("overissuecontrlfield", "A");
					}
				}

			}

		}
	}

	private void intiBillPropertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String name = property.getName();
		// Only the three header quantity fields lead to a recalculation; any other property change
		// on an init bill does nothing here.
		switch (name) {
		case "actissueqtyfield":
		case "rejectedqtyfield":
		case "feedingqtyfield":
			calculateQty();
			break;
		}

	}

	/**
	 * 计算领料单明细数量
	 * 
	 */
	private void calculateQty() {
		// Guard against re-entry. While the flag is "true", the setValue calls below, and those in
		// setDefault, fire propertyChanged again but return here at once. The flag is reset to
		// "false" at the end.
		if ("true".equals(this.getPageCache().get("isIgnoreChangeMftstock"))) {
			return;
		}
		EntryGrid entryGrid = this.getView().getControl("stockentry");
		if (entryGrid.getSelectRows().length == 0)
			return;
		int entryIndex = entryGrid.getSelectRows()[0];
		if (entryIndex == -1) {
			return;
		}
		this.getPageCache().put("isIgnoreChangeMftstock", "true");
		BigDecimal extraratioqtyfield = PomBigDecimaUtil
				.toBigDecimal(this.getModel().getValue("extraratioqtyfield"));

		BigDecimal demandqtyfield = PomBigDecimaUtil
				.toBigDecimal(this.getModel().getValue("demandqtyfield"));

		BigDecimal actissueqtyfield = PomBigDecimaUtil
				.toBigDecimal(this.getModel().getValue("actissueqtyfield"));

		BigDecimal rejectedqtyfield = PomBigDecimaUtil
				.toBigDecimal(this.getModel().getValue("rejectedqtyfield"));

		BigDecimal feedingqtyfield = PomBigDecimaUtil
				.toBigDecimal(this.getModel().getValue("feedingqtyfield"));

		// unissue = demand − issued + rejected − feeding, and can-send uses the over-issue limit
		// quantity in place of demand. For example, with demand 100, issued 60, rejected 5,
		// feeding 10 and limit 110, unissue is 35 and can-send is 45. Empty fields are read
		// through toBigDecimal.
		BigDecimal unissueQty = demandqtyfield.subtract(actissueqtyfield).add(rejectedqtyfield)
				.subtract(feedingqtyfield);
		BigDecimal cansendqty = extraratioqtyfield.subtract(actissueqtyfield)
				.add(rejectedqtyfield).subtract(feedingqtyfield);
		this.getModel().setValue("cansendqtyfield", cansendqty);

		// The header values are copied into the selected row, keeping outqty equal to actissueqty
		// as afterImportData does.
		this.getModel().setValue("outqty", actissueqtyfield, entryIndex);

		this.getModel().setValue("unissueqty", unissueQty, entryIndex);
		this.getModel().setValue("actissueqty", actissueqtyfield, entryIndex);
		this.getModel().setValue("rejectedqty", rejectedqtyfield, entryIndex);
		this.getModel().setValue("feedingqty", feedingqtyfield, entryIndex);
		this.getModel().setValue("cansendqty", cansendqty, entryIndex);
		// Here the order entry always comes from the header orderentryid, and the entity-name
		// arguments are 1,0, without the per-row branch used elsewhere.
		DynamicObject orderEntry = (DynamicObject) this.getModel().getValue("orderentryid");
		if (orderEntry != null) {
			DynamicObject entry = this.getModel().getEntryRowEntity("stockentry", entryIndex);
			DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontypeid");
			BigDecimal useQty = MPDMMftGenStocksUtils.aculUseQty(entry, orderEntry.getPkValue(), transactiontype,
					EntityNameUtils.getEntityName(1, 0, this.getModel().getDataEntityType().getName()));
			this.getModel().setValue("useqtyfield", useQty);
			this.getModel().setValue("useqty", useQty, entryIndex);
			BigDecimal wipqty = MPDMMftGenStocksUtils.aculWIPQty(entry);
			this.getModel().setValue("wipqtyfield", wipqty);
			this.getModel().setValue("wipqty", wipqty, entryIndex);
		}
		this.getPageCache().put("isIgnoreChangeMftstock", "false");
	}

	/**
	 * Only a non-null material has any effect. materielmasterid is written before the org check,
	 * so a bill with no org keeps the master id but gets none of the other defaults.
	 */
	private void setDefault(int changeIndex, int currentSelectIndex, Object newObj) {
		if (newObj != null) {
			DynamicObject material = (DynamicObject) newObj;
			DynamicObject materialinfo = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
			DynamicObject masterid = materialinfo.getDynamicObject("masterid");
			this.getModel().setValue("materielmasterid", masterid, changeIndex);
			QFilter filter = new QFilter("masterid", "=", masterid.getPkValue());
			filter.and(new QFilter("status", "=", "C"));
			filter.and(new QFilter("enable", "=", "1"));
			DynamicObject mtfOrg = (DynamicObject) this.getModel().getValue("org");
			if (mtfOrg == null) {
				return;
			}
			DynamicObject materialPlan = MaterialPlanQueryHelper.getDataCacheByMaterialID(masterid.getLong("id"),
					mtfOrg.getLong("id"), null);
			// The wastage formula comes from the material plan when one exists for the master and
			// org. Without a plan it stays "B" if the transaction type considers loss, and becomes
			// "" otherwise, including when there is no transaction type.
			String wastagerateformula = "B";
			DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontypeid");
			// 是否考虑损耗
			boolean isConsiderLoss = false;
			if (tran != null) {
				isConsiderLoss = tran.getBoolean("isconsiderloss");
			}
			if (materialPlan != null) {
				wastagerateformula = materialPlan.getString("wastagerateformula");
			} else {
				if (!isConsiderLoss) {
					wastagerateformula = "";
				}
			}
			this.getModel().setValue("wastagerateformula", wastagerateformula, changeIndex);
			// The supply org comes from the material, and materielinv is refreshed for it right
			// away.
			this.getModel().setValue("supplyorgid", materialinfo.get("supplyorgunitid"), changeIndex);
			setMaterialInvInfo(changeIndex);
			// The flag is set so that the values written below do not trigger calculateQty; it is
			// reset at the end.
			this.getPageCache().put("isIgnoreChangeMftstock", "true");
			this.getModel().setValue("isbulkmaterial", materialinfo.get("isbulkmaterial"), changeIndex);
			this.getModel().setValue("isstockallot", materialinfo.get("isstockallot"), changeIndex);
			this.getModel().setValue("outorgunitid", materialinfo.get("outstorageunit"), changeIndex);
			this.getModel().setValue("outwarehouseid", materialinfo.get("outwarehouse"), changeIndex);
			this.getModel().setValue("outlocation", materialinfo.get("outwarelocation"), changeIndex);
			// The material's issue mode is passed through getIssuemode before being stored, and
			// the same converted string is later mirrored into issuemodefield.
			String modestring = MPDMMftGenStocksUtils.getIssuemode(materialinfo.get("issuemode"));
			this.getModel().setValue("issuemode", modestring, changeIndex);
			this.getModel().setValue("batchno", null, changeIndex);
			this.getModel().setValue("lot", null, changeIndex);
			this.getModel().setValue("isbackflush", materialinfo.get("isbackflush"), changeIndex);
			this.getModel().setValue("warehouseid", materialinfo.get("warehouse"), changeIndex);
			this.getModel().setValue("location", materialinfo.get("location"), changeIndex);
			String entityName = this.getModel().getDataEntityType().getName();
			// For pom_mftstock and pom_xmftstock, setStockEntryWarehouse may replace the warehouse
			// just defaulted from the material.
			if (StringUtils.equals(entityName, "pom_mftstock")
					|| StringUtils.equals(entityName, "pom_xmftstock")) {
				MPDMMftGenStocksUtils.setStockEntryWarehouse(mtfOrg, entityName, this.getModel(), changeIndex);
			}
			DynamicObject product = (DynamicObject) this.getModel().getValue("productid");
			// For stock-change entities the product is read from the row's productno instead of
			// the header productid.
			if (EntityNameUtils.getAllStockChangeName().contains(this.getModel().getDataEntityType().getName())) {
				product = (DynamicObject) this.getModel().getValue("productno", changeIndex);
			}
			this.getModel().setValue("rework", "false", changeIndex);
			// rework is "true" only when the material's primary key equals the product's primary
			// key; otherwise it stays "false".
			if (material != null && product != null && material.getPkValue().equals(product.getPkValue())) {
				this.getModel().setValue("rework", "true", changeIndex);
			}
			MPDMMftGenStocksUtils.setbackflush(materialinfo.get("isbackflush"), changeIndex, this.getModel(),
					this.getView(), true);
			// setSupplyorgfield runs after the supply org is set, so the default supplier is
			// derived from the material's supply org.
			setSupplyorgfield("", changeIndex);
			// 如果变更是当前单据体
			if (changeIndex == currentSelectIndex) {
				this.getModel().setValue("supplyorgfield", materialinfo.get("supplyorgunitid"));
				this.getModel().setValue("isbulkmaterialfield", materialinfo.get("isbulkmaterial"));
				this.getModel().setValue("isstockallotfield", materialinfo.get("isstockallot"));
				this.getModel().setValue("warehousefield", this.getModel().getValue("warehouseid", changeIndex));
				// The location control is unlocked from the row's final warehouse, which may
				// differ from the material's default after setStockEntryWarehouse.
				this.lockLocationField(this.getModel().getValue("warehouseid", changeIndex), changeIndex);
				this.getModel().setValue("locationfield", this.getModel().getValue("location", changeIndex));
				this.getModel().setValue("outorgunitfield", materialinfo.get("outstorageunit"));
				this.getModel().setValue("outwarehousefield", materialinfo.get("outwarehouse"));
				this.lockOutLocationField(materialinfo.get("outwarehouse"), changeIndex);
				this.getModel().setValue("outlocationfield", materialinfo.get("outwarelocation"));
				this.getModel().setValue("issuemodefield", modestring);
				this.getModel().setValue("backflushfield", materialinfo.get("isbackflush"));

			}
			this.getPageCache().put("isIgnoreChangeMftstock", "false");
		}
	}

	/**
	 * Enables the out-location control only when the out warehouse has isopenlocation set and the
	 * row is not jump-level. A missing warehouse disables it. The warehouse primary key must unbox
	 * to long.
	 */
	private void lockOutLocationField(Object newObj, int changeIndex) {
		if (newObj != null) {
			long warehouseId = (long) ((DynamicObject) newObj).getPkValue();
			DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
			boolean isopenlocation = warehouse.getBoolean("isopenlocation");
			if (isopenlocation && !isJumpLevel(changeIndex)) {
				this.getView().setEnable(Boolean.TRUE, new String[] { "outlocationfield" });
			} else {
				this.getView().setEnable(Boolean.FALSE, new String[] { "outlocationfield" });
			}
		} else {
			this.getView().setEnable(Boolean.FALSE, new String[] { "outlocationfield" });

		}

	}

	private void lockLocationField(Object newObj, int changeIndex) {
		// The id is read through DyObjUtils, and an empty id disables the location control just as
		// a missing warehouse does.
		Long dyObjId = DyObjUtils.getDyObjId(newObj);
		if (!DyObjUtils.isEmptyId(dyObjId)) {
			long warehouseId = dyObjId;
			DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
			boolean isopenlocation = warehouse.getBoolean("isopenlocation");
			if (isopenlocation && !isJumpLevel(changeIndex)) {
				this.getView().setEnable(Boolean.TRUE, new String[] { "locationfield" });
			} else {
				this.getView().setEnable(Boolean.FALSE, new String[] { "locationfield" });
			}
		} else {
			this.getView().setEnable(Boolean.FALSE, new String[] { "locationfield" });

		}

	}

	private void change4material(Object newObj, String destObject, boolean isEntry, int changeIndex,
			int currentSelectIndex) {
		// With no material, the row's unit, batch number and lot are cleared. The header unit is
		// cleared even when the row is not the current one.
		if (newObj == null) {
			if (isEntry) {
				this.getModel().setValue(destObject, null, changeIndex);
				this.getModel().setValue("materialunitidfield", null);
				this.getModel().setValue("batchno", null, changeIndex);
				this.getModel().setValue("lot", null, changeIndex);
				if (changeIndex == currentSelectIndex) {
					this.getModel().setValue("batchnofield", null);
				}
			} else {
				this.getModel().setValue(destObject, null);
			}
		} else {
			DynamicObject mateMft = (DynamicObject) newObj;
			DynamicObject material = mateMft.getDynamicObject("masterid");
			// The base unit comes from the cached material master, not from the manufacturing
			// material.
			material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
			DynamicObject baseunit = material.getDynamicObject("baseunit");
			if (baseunit != null && isEntry) {

				// Writing null before the unit makes the second write a change from empty, even
				// when the row already had this unit. The header unit field is given the unit's id
				// rather than the object.
				this.getModel().setValue(destObject, null, changeIndex);
				this.getModel().setValue(destObject, baseunit, changeIndex);
				if (changeIndex == currentSelectIndex) {
					this.getModel().setValue("materialunitidfield", null);
					this.getModel().setValue("materialunitidfield", baseunit.get("id"));
				}
			}

		}

	}

	/**
	 * 是否是标准模型单头fieldkey
	 * 
	 * @param fieldname
	 * @return
	 */
	private boolean isHeadField(String fieldname) {
		// Returns true for the three keys in HEADFIELDS, the same keys intiBillPropertyChanged
		// handles.
		List<String> headfields = Arrays.asList(HEADFIELDS);
		if (headfields.contains(fieldname)) {
			return true;
		}
		return false;
	}

}
