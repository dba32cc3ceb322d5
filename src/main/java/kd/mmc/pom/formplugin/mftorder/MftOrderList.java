/*
 * Handles toolbar clicks and operations on the manufacturing order list, acting on the rows
 * selected in the list grid. The three push buttons check each selected entry and then open a
 * modal conversion form. Before the change and genchildorder operations it either cancels the
 * operation or passes the selected entry ids along; after operations it opens downstream picking
 * bills, split orders, child-order expansion forms or the kitting analysis flow. Kitting analysis
 * runs across three callbacks in a fixed order: afterDoOperation opens the plan list,
 * closedCallBack checks the selection against the plan's data source, and confirmCallBack reads
 * back what closedCallBack stored in the page cache.
 */
package kd.mmc.pom.formplugin.mftorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.common.mftorder.utils.JsonUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pom.common.mftorder.utils.MftOrderToProorderUtil;
import kd.mmc.pom.common.mftorder.utils.OrderGenChildOrderUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

public class MftOrderList extends AbstractListPlugin {

	/**
	 * Key of the list grid control; every handler here reads its selected rows from this control.
	 */
	private static final String BILLLISTAP = "billlistap";

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		// All three push buttons share one routine; the item key is later passed to the conversion
		// parameter builder as the target type.
		if ("pushpick".equals(itemKey) || "pushreturn".equals(itemKey) || "pushapply".equals(itemKey)) {
			pushPick(itemKey);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		FormOperate operate = (FormOperate) e.getSource();
		// 获取点击的操作标识
		String operateKey = operate.getOperateKey();
		// Cancels the change if even one selected order has an entrust department and a
		// transaction type flagged isinnerprocess; the loop stops at the first such order.
		if ("change".equals(operateKey)) {
			DynamicObject[] objects = BusinessDataServiceHelper.load("pom_mftorder",
					"transactiontype,entrustdept", new QFilter[] {
							new QFilter("id", "in", e.getListSelectedData().getPrimaryKeyValues()) });
			boolean flag = false;
			for (int i = 0; i < objects.length; i++) {
				DynamicObject object = objects[i];
				if (object.getDynamicObject("entrustdept") != null
						&& object.getDynamicObject("transactiontype") != null
						&& object.getDynamicObject("transactiontype").getBoolean("isinnerprocess")) {
					flag = true;
					break;
				}
			}
			if (flag) {
				getView().showTipNotification(String
						.format(ResManager.loadKDString("受托工单不支持变更。", "MftOrderList_18", "mmc-pom-formplugin", new Object[0])));
				e.setCancel(true);
				return;
			}
		}
		// Collects the entry id of each selected row into the operation option as JSON, so the
		// operation can see which entries were picked. An empty selection leaves the variable
		// unset, and a row with no entry key makes parseLong fail.
		if ("genchildorder".equals(operateKey)) {
			BillList orderBillList = getView().getControl(BILLLISTAP);
			ListSelectedRowCollection selects = orderBillList.getSelectedRows();
			List<Long> billSelectRowList = new ArrayList<Long>(10);
			for (int i = 0; i < selects.size(); i++) {
				ListSelectedRow row = selects.get(i);
				long billSelectRowId = Long.parseLong(row.getEntryPrimaryKeyValue().toString());
				billSelectRowList.add(Long.valueOf(billSelectRowId));
			}
			if (billSelectRowList.size() > 0) {
				String jsonString = SerializationUtils.toJsonString(billSelectRowList);
				operate.getOption().setVariableValue("billSelectRowList", jsonString);
			}

		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String key = e.getOperateKey();
		// 查看下游领料单
		if ("viewmftprooder".equals(key)) {
			viewMFTPROODER();
		}
		if ("viewsplitorder".equals(key)) {// 查看已拆分生成工单。
			viewSplitOrder();
		}
		// Lists only plans with status C and enable 1; the close callback carries this key as its
		// action id, which routes the chosen plan to closedCallBack.
		if ("cps_count".equals(key)) { // 计算齐套分析
			List<QFilter> filters = new ArrayList<>();
			filters.add(new QFilter("status", "=", "C"));
			filters.add(new QFilter("enable", "=", "1"));
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("mrp_cps_planpro", false);
			showParameter.getListFilterParameter().setQFilters(filters);
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			showParameter.setCloseCallBack(closeCallBack);
			getView().showForm(showParameter);
		}

		OperationResult operationResult = e.getOperationResult();
		// Forms opened above are not affected by a missing result; only the child-order handling
		// below needs it.
		if (operationResult == null) {
			return;
		}
		// The operation returns the allowed entry ids as a JSON list under passId; the set drops
		// duplicate ids so no entry gets two forms.
		if (operationResult.isSuccess() && "genchildorder".equals(key)) {
			String passids = operate.getOption().getVariableValue("passId");
			Set<Long> entryIds =new HashSet<Long>(JsonUtils.jsonToList(passids));
			if (entryIds.size()  > 0 ) {
				// The expansion form works on one entry, so each allowed entry gets its own form.
				for (Long entryId : entryIds) {
					FormShowParameter showParameter = OrderGenChildOrderUtils.createShowParameter(null, this, key,
							"pom_childexpend");
					Map<String, Object> customParams = showParameter.getCustomParams();
					customParams.put("entryid", entryId);
					getView().showForm(showParameter);
				}

			} else {
				return;
			}
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// 回调后的标识key
		String actionKey = e.getActionId();
		// Null return data means the plan list was closed without choosing a plan.
		if (e.getReturnData() == null) {
			return;
		}
		else if ("cps_count".equals(actionKey)) {
			// Only the first chosen plan row is used as the plan id.
			ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
			Object pk = rows.get(0).getPrimaryKeyValue();
			BillList billList = getView().getControl(BILLLISTAP);
			ListSelectedRowCollection selects = billList.getSelectedRows();
			Map<Long, Set<Long>> selectOrderIdMap = new HashMap<>(16);
			Map<Long, String> billNoMap = new HashMap<>(16);
			// Groups selected entries by order and keeps each order's bill number. For example,
			// rows (order 1, entry 11), (1, 12) and (2, 21) give {1: {11, 12}, 2: {21}}.
			for (int i = 0; i < selects.size(); i++) {
				ListSelectedRow row = selects.get(i);
				Object entryPk = row.getEntryPrimaryKeyValue();
				if (entryPk == null) {
					throw new KDBizException(ResManager
							.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。", "MftOrderList_19", "mmc-pom-formplugin", new Object[0]));
				}
				Long orderId = (Long) row.getPrimaryKeyValue();
				Set<Long> set = selectOrderIdMap.get(orderId);
				if (set == null) {
					set = new HashSet<>(16);
				}
				set.add((Long) entryPk);
				selectOrderIdMap.put(orderId, set);
				billNoMap.put(orderId, row.getBillNo());
			}
			// Zero is the "not found" value; if several plan entries point at pom_mftorder, the
			// last one read wins.
			Long dataSourceId = 0L;
			DynamicObjectCollection query = QueryServiceHelper.query("mrp_cps_planpro",
					"number,"
							+ "scentryentity.entryisscmrpoperat,"
							+ "scentryentity.resourceregisters,"
							+ "scentryentity.entrysupplyres,"
							+ "scentryentity.entrysupplyres.number",
					new QFilter[] { new QFilter("id", "=", pk) });
			for (DynamicObject queryEntry : query) {
				// 只读取生产工单供应数据源的配置
				if ("pom_mftorder".equals(queryEntry.getString("scentryentity.entrysupplyres.number"))) {
					dataSourceId = queryEntry.getLong("scentryentity.resourceregisters");
				}
			}
			// When the plan has no pom_mftorder supply source, the error names the plan number
			// from the first query row and nothing is calculated.
			if ("0".equals(dataSourceId.toString())) {
				// 指定的齐套分析方案（{0}）中，供应参数数据源配置未包含生产工单。
				getView().showErrorNotification(
						String.format(
								ResManager.loadKDString("指定的齐套分析方案（%1$s）中，供应参数数据源配置未包含生产工单。",
										"MftOrderList_22", "mmc-pom-formplugin", new Object[0]),
								query.get(0).getString("number")));
				return;
			}
			Set<Long> billEntryIdSet = new HashSet<>();
			// The try block closes the data set; every billentryid the data source yields is
			// gathered, so the check below is a set lookup.
			try (DataSet dataSetByModel = DataSourceFetchDataUtil.getDataSetByModel(dataSourceId, null)) {
				Iterator<Row> iterator = dataSetByModel.iterator();
				while (iterator.hasNext()) {
					Row row = iterator.next();
					billEntryIdSet.add(row.getLong("entryentity.billentryid"));
				}
			}
			Set<String> unpassOrderNo = new HashSet<String>(16);
			// Besides returning the passing (order, entry) pairs, this fills unpassOrderNo with
			// the bill numbers of failing orders.
			List<Long[]> idEntryidValues = getOrderIdEntryIdList(billEntryIdSet, selectOrderIdMap, billNoMap,
					unpassOrderNo);
			// When every selected order passes, calculation starts at once and its returned log id
			// is opened read-only in a new main tab.
			if (unpassOrderNo.isEmpty()) {
				Long resId = (Long) DispatchServiceHelper.invokeBizService("mmc", "mrp", "IRunCPSService", "startCPS",
						new Object[] { pk, "pom_mftorder", idEntryidValues });
				if (resId != null) {
					BillShowParameter showParameter = new BillShowParameter();
					showParameter.setFormId("mrp_cps_calc_log");
					showParameter.setPkId(resId);
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					showParameter.setStatus(OperationStatus.VIEW);
					getView().showForm(showParameter);
				}
			} else if (billNoMap.size() > unpassOrderNo.size()) {
				JSONArray josnArray = new JSONArray();
				for (Long[] orderInfo : idEntryidValues) {
					JSONObject josnStr = new JSONObject();
					josnStr.put("orderid", orderInfo[0]);
					josnStr.put("orderentryid", orderInfo[1]);
					josnArray.add(josnStr);
				}

				getView().getPageCache().put("idEntryidValues", josnArray.toString());
				getView().getPageCache().put("planproid", pk.toString());
				ConfirmCallBackListener callback = new ConfirmCallBackListener("startCPSConfirm", this);
				// 选中%1$s条单据，不符合齐套分析方案条件的有%2$s条（单据编号：%3$s），是否继续计算？
				getView().showConfirm(
						String.format(
								ResManager.loadKDString(
										"选中%1$s条单据，不符合齐套分析方案条件的有%2$s条（单据编号：%3$s），是否继续计算？",
										"MftOrderList_20", "mmc-pom-formplugin", new Object[0]),
								billNoMap.size(), unpassOrderNo.size(), unpassOrderNo.toString()),
						MessageBoxOptions.YesNo, callback);
			} else if (billNoMap.size() == unpassOrderNo.size()) {
				// 当前选中的工单数据，均不符合齐套分析方案数据源条件。
				getView().showTipNotification(ResManager
						.loadKDString("当前选中的工单数据，均不符合齐套分析方案数据源条件。", "MftOrderList_21", "mmc-pom-formplugin", new Object[0]));
			}

		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Only a Yes on the kitting confirm continues; No leaves the cached values unused.
		if ("startCPSConfirm".equals(e.getCallBackId())) {
			if (MessageBoxResult.Yes.equals(e.getResult())) {
				String jsonstring = getView().getPageCache().get("idEntryidValues");
				JSONArray josnArray = JSONArray.parseArray(jsonstring);
				List<Long[]> idEntryidValues = new ArrayList<Long[]>(16);
				// Rebuilds the [orderId, entryId] pairs in the order closedCallBack stored them,
				// the same shape startCPS is given in the direct path.
				for (int i = 0; i < josnArray.size(); i++) {
					JSONObject josnStr = (JSONObject) josnArray.get(i);
					Long[] orderLong = new Long[2];
					orderLong[0] = josnStr.getLong("orderid");
					orderLong[1] = josnStr.getLong("orderentryid");
					idEntryidValues.add(orderLong);
				}
				// The plan id was cached as text and is parsed back to a long before the service
				// call.
				String planproid = getView().getPageCache().get("planproid");
				Long resId = (Long) DispatchServiceHelper.invokeBizService("mmc", "mrp", "IRunCPSService", "startCPS",
						new Object[] { Long.parseLong(planproid), "pom_mftorder", idEntryidValues });
				if (resId != null) {
					BillShowParameter showParameter = new BillShowParameter();
					showParameter.setFormId("mrp_cps_calc_log");
					showParameter.setPkId(resId);
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					showParameter.setStatus(OperationStatus.VIEW);
					getView().showForm(showParameter);
				}
			}
		}
	}

	/**
	 * An order fails as a whole if any one of its selected entries is missing from the data source
	 * set, and then none of its entries are sent. With source ids {11, 21} and selection {1: {11,
	 * 12}, 2: {21}}, order 1 fails because 12 is missing, and the result is [[2, 21]].
	 */
	private List<Long[]> getOrderIdEntryIdList(Set<Long> billEntryIdSet, Map<Long, Set<Long>> selectOrderIdMap,
			Map<Long, String> billNoMap, Set<String> unpassOrderNo) {
		// Failing order ids are collected first so that the second pass can skip whole orders.
		Set<Long> unpassOrderId = new HashSet<>(16);
		for (Map.Entry<Long, Set<Long>> m : selectOrderIdMap.entrySet()) {
			Long orderId = m.getKey();
			Set<Long> orderEntryIdSet = m.getValue();
			for (Long orderEntryId : orderEntryIdSet) {
				if (!billEntryIdSet.contains(orderEntryId)) {
					unpassOrderId.add(orderId);
					unpassOrderNo.add(billNoMap.get(orderId));
				}
			}
		}
		// Each passing order adds one pair per selected entry, in map iteration order.
		List<Long[]> idEntryidValues = new ArrayList<>(16);
		for (Map.Entry<Long, Set<Long>> m : selectOrderIdMap.entrySet()) {
			Long orderId = m.getKey();
			if (!unpassOrderId.contains(orderId)) {
				for (Long orderEntryId : m.getValue()) {
					Long[] orderLong = new Long[2];
					orderLong[0] = orderId;
					orderLong[1] = orderEntryId;
					idEntryidValues.add(orderLong);
				}
			}
		}
		return idEntryidValues;
	}

	/**
	 * Gathers the distinct main org ids and the entry keys of the selection for the split-order
	 * lookup; a row without an entry key stops the whole action with an error.
	 */
	private void viewSplitOrder() {
		BillList billList = getView().getControl(BILLLISTAP);
		ListSelectedRowCollection selects = billList.getSelectedRows();
		List<Object> entryIdList = new ArrayList<>(selects.size());
		List<Long> entryOrgValues = new ArrayList<>(10);
		for (int i = 0; i < selects.size(); i++) {
			ListSelectedRow row = selects.get(i);
			long mainOrgId = row.getMainOrgId();
			if (!entryOrgValues.contains(mainOrgId)) {
				entryOrgValues.add(Long.valueOf(mainOrgId));
			}
			Object entryPk = row.getEntryPrimaryKeyValue();
			if (entryPk == null) {
				throw new KDBizException(ResManager
						.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。", "MftOrderList_19", "mmc-pom-formplugin", new Object[0]));
			}
			entryIdList.add(entryPk);
		}
		OrderSpliteService.viewSplitOrder(entryIdList, entryOrgValues, getView());
	}

	/*
	 * 查看下游领料单
	 */
	private void viewMFTPROODER() {
		// Path: selected entry ids, then component lists whose orderentryid matches, then
		// picking-type bills whose entry mainbillid is one of those lists, then a pom_proorder
		// form given the bill ids.
		BillList billList = getView().getControl(BILLLISTAP);
		ListSelectedRowCollection selects = billList.getSelectedRows();
		List<Object> idList = new ArrayList<>(selects.size());
		for (int i = 0; i < selects.size(); i++) {
			ListSelectedRow row = selects.get(i);
			Object entryPk = row.getEntryPrimaryKeyValue();
			if (entryPk == null) {
				throw new KDBizException(ResManager
						.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。", "MftOrderList_19", "mmc-pom-formplugin", new Object[0]));
			}
			idList.add(entryPk);
		}
		// 先查找组件清单数据
		List<Object> stockids = new ArrayList<Object>();
		QFilter qFilterStock = new QFilter("orderentryid", "in", idList);
		// No matching component list ends in the "no component list" tip at the bottom.
		DynamicObject[] stock = BusinessDataServiceHelper.load("pom_mftstock", "id", qFilterStock.toArray());
		if (stock != null && stock.length > 0) {
			for (DynamicObject dynamicObject : stock) {
				stockids.add(dynamicObject.getLong("id"));
			}
			if (stockids.size() > 0) {
				// 组件清单联查下游领料单
				QFilter qmftProorder = new QFilter("billentry.mainbillid", "in", stockids);
				DynamicObjectCollection query = QueryServiceHelper.query("im_mdc_mftproorder", "id,billtype.billformid",
						qmftProorder.toArray());
				HashSet<Long> prolinkids = new HashSet<>();// 生产领料单
				HashSet<Long> returnlinkids = new HashSet<>();// 生产退料单
				// Bills are split by the form id of their bill type into picking and return sets;
				// bills of any other type are dropped.
				for (DynamicObject dym : query) {

					String billformid = dym.getString("billtype.billformid");
					if ("im_mdc_mftproorder".equals(billformid)) {
						prolinkids.add(dym.getLong("id"));
					} else if ("im_mdc_mftreturnorder".equals(billformid)) {
						returnlinkids.add(dym.getLong("id"));
					}
				}
				Map<String, HashSet<Long>> findTargetBills = new HashMap<>();
				// Both sets empty means nothing to show, so a tip replaces the form.
				if (prolinkids.isEmpty()&&returnlinkids.isEmpty()) {
					// 没有下游领料单。
					getView().showTipNotification(ResManager
							.loadKDString("没有下游领料单。", "MftOrderList_15", "mmc-pom-formplugin", new Object[0]));
					return;
				}
				// Both keys are always put in the map, even when one set is empty, so the
				// receiving form gets the two lists together.
				findTargetBills.put("im_mdc_mftproorder", prolinkids);
				findTargetBills.put("im_mdc_mftreturnorder", returnlinkids);
				Map<String, Object> para = new HashMap<>();
				para.put("formId", "pom_proorder");
				FormShowParameter fsParameter = FormShowParameter.createFormShowParameter(para);
				fsParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				fsParameter.setCustomParam("paramList", findTargetBills);
				getView().showForm(fsParameter);
			}

		} else {
			// 没有生产组件清单。
			getView().showTipNotification(ResManager
					.loadKDString("没有生产组件清单。", "MftOrderList_16", "mmc-pom-formplugin", new Object[0]));

		}
	}

	/**
	 * 下推。
	 *
	 * @param type - 按钮名称（下级单据标识）
	 */
	private void pushPick(String type) {
		// Checks every selected entry before building any push parameter, so one bad entry blocks
		// the push for the whole selection.
		BillList billList = this.getView().getControl(BILLLISTAP);
		ListSelectedRowCollection selects = billList.getSelectedRows();
		IFormView view = this.getView();
		StringBuilder thisErrormsg = new StringBuilder();
		if (null != selects && selects.size() != 0) {
			if (selects.size() >= 1) {
				for (ListSelectedRow row : selects) {
					String pkid = row.getPrimaryKeyValue().toString();

					Object entryPk = row.getEntryPrimaryKeyValue();
					if (entryPk == null) {
						throw new KDBizException(ResManager
								.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。", "MftOrderList_19", "mmc-pom-formplugin", new Object[0]));
					}

					// The full order is loaded for each selected row, and the entry with the same
					// key is found by comparing the string forms of the two keys.
					DynamicObject manubill = BusinessDataServiceHelper.loadSingle(pkid, "pom_mftorder");
					DynamicObjectCollection entryCol = manubill.getDynamicObjectCollection("treeentryentity");
					// Reset per row so that each error line carries only the failures of its own
					// entry.
					StringBuilder tErrormsg = new StringBuilder();
					for (int j = 0; j < entryCol.size(); j++) {
						DynamicObject entry = entryCol.get(j);
						if (entry.getPkValue().toString().equals(entryPk.toString())) {
							String producttype = entry.getString("producttype");
							String planstatus = entry.getString("planstatus");
							String bizstatus = entry.getString("bizstatus");
							// An entry passes only with product type C, business status A and plan
							// status C; each failed check appends its own message.
							if (!"C".equals(producttype)) {
								tErrormsg.append(ResManager.loadKDString("产品类型不为主产品。", "MftOrderList_2", "mmc-pom-formplugin", new Object[0]));
							}
							if (!"A".equals(bizstatus)) {
								tErrormsg.append(ResManager.loadKDString("业务状态不为“正常”。", "MftOrderList_3", "mmc-pom-formplugin", new Object[0]));
							}
							if (!"C".equals(planstatus)) {
								tErrormsg.append(ResManager.loadKDString("计划状态不为“下达”。", "MftOrderList_4", "mmc-pom-formplugin", new Object[0]));
							}
							if (tErrormsg.length() > 0) {
								// The bill number and entry sequence go in front of this entry's
								// messages, which end with a newline before joining the combined
								// text.
								tErrormsg.insert(0, String.format(ResManager.loadKDString("生产工单：%1$s 第%2$s行，",
										"MftOrderList_17", "mmc-pom-formplugin", new Object[0]), row.getBillNo(), entry.get("seq")));
								tErrormsg.append("\n");
								thisErrormsg.append(tErrormsg);
							}
						}
					}
				}
			}
			// Any failure shows all collected lines in one message and stops before the conversion
			// parameter is built.
			if (thisErrormsg.length() > 0) {
				this.getView().showMessage(ResManager.loadKDString("生产工单领料失败。", "MftOrderList_8", "mmc-pom-formplugin", new Object[0]),
						thisErrormsg.toString(),
						null);
				return;
			}

			// 创建转换参数及初始化参数对象
			ConvertOpParameter opParameter = MftOrderToProorderUtil.buildParameter(view, null, type);
			// No rows in the built parameter means nothing to push; one line is written per
			// distinct bill number. The counter adds a newline after each line except the last, so
			// two bill numbers give one newline.
			if (opParameter.getSelectedRows().size() == 0) {
				Set<String> billNoSet = selects.stream().map(x -> x.getBillNo()).collect(Collectors.toSet());
				int count = billNoSet.size();
				for (String billNo : billNoSet) {
					thisErrormsg.append(
							String.format(
									ResManager.loadKDString("生产工单（编号：%s）关联的组件清单不存在需要下推的数据。",
											"MftOrderList_9", "mmc-pom-formplugin", new Object[0]),
									billNo));
					if (--count > 0) {
						thisErrormsg.append("\n");
					}
				}
				this.getView().showMessage(thisErrormsg.toString());
				return;
			}
			// 打开下推转换窗口。
			String opParameterJson = SerializationUtils.toJsonString(opParameter);
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.getCustomParams().put("opparam", opParameterJson);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCaption(ResManager.loadKDString("下推", "MftOrderList_10", "mmc-pom-formplugin", new Object[0]));
			showParameter.setFormId("mft_botp_convertop");
			this.getView().showForm(showParameter);

		} else {
			// Also reached when the selection is null.
			this.getView().showMessage(ResManager.loadKDString("请选择要执行的数据。", "MftOrderList_1", "mmc-pom-formplugin", new Object[0]));
			return;
		}
	}
}
