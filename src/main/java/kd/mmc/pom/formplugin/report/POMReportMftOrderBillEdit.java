/*
 * Form plugin for a report bill whose summary entry (sumentry) feeds a set of header-level detail
 * fields, a child staff entry and an activity sub-entry. Clicking or moving to a summary row
 * copies its values into the detail fields under the isIgnoreChangeListener guard. Edits to those
 * detail fields flow back into the selected row through fieldMaps. Property changes also recompute
 * activity base and actual quantities by formula, consumed and inspection hour totals, and hours
 * scaled to each activity's unit. F7 pickers for activities, resources and staff numbers are
 * narrowed by organization, status or profession.
 */
package kd.mmc.pom.formplugin.report;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.SerialNumberHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pom.common.manufacture.utils.MftOrderReportUtils;

/**
 * 功能描述: 报工单编辑插件
 */
public class POMReportMftOrderBillEdit extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {

	/**
	 * Set only while showEntryDetial copies a summary row into the detail fields. propertyChanged
	 * sees it and returns without writing the copied values back into the summary row.
	 */
	private Boolean isIgnoreChangeListener = Boolean.FALSE;

	/**
	 * Keys are header detail field names and values are the matching sumentry column names. Only
	 * keys present here are written back into the selected summary row by propertyChanged.
	 */
	private static final Map<String, String> fieldMaps = new HashMap<>();

	/**
	 * 工时分录别名和字段名的对应
	 */
	static {
		fieldMaps.put("entrybegintime", "begintime");
		fieldMaps.put("entryendtime", "endtime");

		// Only these five detail fields are written back. entrypushdownwareqty and the base-unit
		// fields copied by showEntryDetial and entryToOther have no entry here, so edits to them
		// stay on the header.
		fieldMaps.put("entryqualifywareqty", "qualifywareqty");
		fieldMaps.put("entryunqualifywareqty", "unqualifywareqty");
		fieldMaps.put("entryscrappedwareqty", "scrappedwareqty");

	}

	/**
	 * 功能描述: 点击事件
	 *
	 * @param: [evt]
	 * @return: void
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String operationKey = evt.getItemKey();
		switch (operationKey) {
			// Only the three serial-number items are handled, and all three go to
			// SerialNumberHelper with this plugin and the event. Any other item key falls through.
			case "checksnnumber":
			case "entersnnumber":
			case "importsnnumber":
				SerialNumberHelper.handleSNNumber(this, evt);
				break;
			default:
				break;
		}
	}

	/**
	 * 功能描述: 根据属性名称获取分录的标识名称
	 *
	 * @param: [key]
	 * @return: java.lang.String
	 */
	public static String getFieldName(String key) {
		// Returns null for any key outside fieldMaps, which propertyChanged treats as having no
		// summary column to update.
		return fieldMaps.get(key);
	}


	/**
	 * 功能描述: 表单初始化
	 *
	 * @param: []
	 * @return: void
	 */
	@Override
	public void initialize() {
		super.initialize();

	}

	/**
	 * 功能描述: 监听添加
	 *
	 * @param: [e]
	 * @return: void
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers item clicks for the advcontoolbarap toolbar so that itemClick receives its
		// keys.
		addItemClickListeners(new String[]{"advcontoolbarap"});
		EntryGrid entryGrid = this.getView().getControl("sumentry");
		// Each control is null-checked, so a layout without one of these controls still loads.
		// entryRowClick acts only on sumentry clicks, even though subentryentity is registered as
		// well.
		if (entryGrid != null) {
			entryGrid.addRowClickListener(this);
		}

		EntryGrid entryActGrid = this.getView().getControl("subentryentity");
		if (entryActGrid != null) {
			entryActGrid.addRowClickListener(this);
		}

		BasedataEdit repactivity = this.getView().getControl("repactivity");
		if (repactivity != null) {
			// repactivity, represources and userno all share beforeF7Select, which dispatches on
			// the control key.
			repactivity.addBeforeF7SelectListener(this);
		}

		BasedataEdit represources = this.getView().getControl("represources");
		if (represources != null) {
			represources.addBeforeF7SelectListener(this);
		}
		BasedataEdit userno = this.getView().getControl("userno");
		if (userno != null) {
			userno.addBeforeF7SelectListener(this);
		}
	}

	/**
	 * 功能描述: 属性变化监听
	 *
	 * @param: [e]
	 * @return: void
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Change events are dropped while the flag is set.
		if (isIgnoreChangeListener) {
			return;
		}
		//当前编辑的属性
		String propertyName = e.getProperty().getName();
		//当前新值
		Object newObj = e.getChangeSet()[0].getNewValue();
		//取选中值
		int currentIndex = getSelectEntryRowIndex();
		ChangeData changeData = e.getChangeSet()[0];
		// currentIndex is the first selected sumentry row, or -1. With no selection the write-back
		// into the summary row is skipped, but the steps after it still run.
		if (currentIndex > -1) {
			//根据当前行赋值
			DynamicObject dataEntity = this.getModel().getEntryRowEntity("sumentry", currentIndex);
			// Re-copies the selected row's base unit and base-unit quantities into the detail
			// fields on every change, whatever property changed.
			entryToOther(dataEntity);
			//获取分录的字段名
			String entryFieldName = getFieldName(propertyName);
			// For example, a change to entrybegintime writes the new value into begintime of the
			// selected summary row. Properties outside fieldMaps give no name and are skipped.
			if (StringUtils.isNotEmpty(entryFieldName) && currentIndex >= 0) {
				// 子分录控制主分录的值
				this.getModel().setValue(entryFieldName, newObj, currentIndex);
			}
		}

		//新值复制到单据体
		copyEntryToDetail(propertyName, newObj);

		//子分录监听未被忽略时才处理
		if (null == this.getPageCache().get("isIgnoreSubentryentityChangeListener") || StringUtils.equals("false", this.getPageCache().get("isIgnoreSubentryentityChangeListener"))) {
			// 活动监听
			if ("repactivity".equals(propertyName)) {
				// The handlers in this block run only when the page-cache value
				// isIgnoreSubentryentityChangeListener is absent or the string "false". Any other
				// value skips all of them.
				propChangeRepactivity(changeData);
			}
			// 活动基数监听
			if ("repbaseqty".equals(propertyName)) {
				propChangeRepbaseqty(changeData);
			}
			// 活动标准值监听
			if ("actstandardformula".equals(propertyName)) {
				propChangeRepActStandardformula(changeData);
			}
			if ("profession".equals(propertyName)) {
				// userno choices are filtered by profession in filterUserno, so a profession
				// change clears userno on every staff row.
				DynamicObjectCollection childReportRows = this.getModel().getEntryEntity("childreportentity");
				for (int i = 0; i < childReportRows.size(); i++) {
					this.getModel().setValue("userno", null,i);
				}
			}
			if ("starttime".equals(propertyName)) {
				// Start and close times are read from the same row as the change. When both are
				// set, the row's actconsumedhours is recomputed by calDate; for example, 08:00 to
				// 09:45 gives 1.75.
				Date closeTime = (Date) this.getModel().getValue("closetime", e.getChangeSet()[0].getRowIndex());
				if (closeTime != null && newObj!=null){
					this.getModel().setValue("actconsumedhours",calDate((Date)newObj,closeTime),e.getChangeSet()[0].getRowIndex());
				}
			}
			if ("closetime".equals(propertyName)) {
				Date startTime = (Date) this.getModel().getValue("starttime", e.getChangeSet()[0].getRowIndex());
				if (startTime != null && newObj!=null){
					// Mirror of the starttime case, using the new value as the close time.
					this.getModel().setValue("actconsumedhours",calDate(startTime,(Date)newObj),e.getChangeSet()[0].getRowIndex());
				}
			}
			if ("actconsumedhours".equals(propertyName)) {
				// Editing hours or the activity type re-totals the staff rows into the parent row,
				// then rescales those totals for each activity row.
				calHours(e);
				calTime(this.getModel().getEntryEntity("subentryentity"));
			}
			if ("opactivity".equals(propertyName)) {
				calHours(e);
				calTime(this.getModel().getEntryEntity("subentryentity"));
			}
			if ("dailyexptype".equals(propertyName)) {
				DynamicObject dailyexptype = (DynamicObject) newObj;
				if (null != dailyexptype) {
					// Expense type A sets tasktype to B, and type B sets it to C. Any other type
					// leaves tasktype unchanged, and clearing the expense type clears tasktype.
					if ("A".equals(dailyexptype.getString("type"))) {
						this.getModel().setValue("tasktype","B",e.getChangeSet()[0].getRowIndex());
					}else if ("B".equals(dailyexptype.getString("type"))){
						this.getModel().setValue("tasktype","C",e.getChangeSet()[0].getRowIndex());
					}
				}else {
					this.getModel().setValue("tasktype",null,e.getChangeSet()[0].getRowIndex());
				}
			}
			//数量字段变化时重算活动实际数量
			Set<String> set = Sets.newHashSet("completqty", "qualifyqty", "concesionqty", "workwasteqty",
				"scrapqty", "scrappedqty", "repairqty", "reworkqty");
			if (set.contains(propertyName)) {
				// Any of these quantity changes recomputes repactualqty on every activity row.
				properChangeCalRepActualQty();
			}
		}

	}

	/**
	 * Recomputes each activity row's actual quantity by formula. seq is 1-based, so seq - 1 is
	 * used as the row index: the row with seq 3 is written at index 2.
	 */
	private void properChangeCalRepActualQty() {
		DynamicObjectCollection subentryentitys = this.getModel().getEntryEntity("subentryentity");
		if (subentryentitys != null) {
			for (DynamicObject subentryentity : subentryentitys) {
				BigDecimal repactualqty = calRepactualqty(subentryentity);
				this.getModel().setValue("repactualqty", repactualqty, subentryentity.getInt("seq") - 1);
			}
		}
	}

	/**
	 * 功能描述: 工时计算
	 *
	 * @param: [startTime,  closeTime]
	 * @return: java.math.BigDecimal
	 */
	private BigDecimal calDate(Date startTime, Date closeTime) {
		// Both dates become local date-times in the system time zone, and the whole seconds
		// between them are counted. A close time before the start gives a negative result.
		Duration between = Duration.between(startTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime(), closeTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
		BigDecimal seconds = new BigDecimal(between.getSeconds() + "");
		// Seconds become hours at two decimals, rounding half up: 5400 s gives 1.50, and 100 s
		// (0.0277… h) gives 0.03.
		BigDecimal hours = seconds.divide(new BigDecimal("3600"), 2, BigDecimal.ROUND_HALF_UP);
		return hours;
	}

	/**
	 * 功能描述: 计算汇总
	 *
	 * @param: [e]
	 * @return: void
	 */
	private void calHours(PropertyChangedArgs e) {
		DynamicObjectCollection entity = this.getModel().getEntryEntity("childreportentity");
		// Staff rows with opactivity A add to consumed hours and rows with B add to inspection
		// hours. Rows with any other value are left out, and an empty entry gives zero for both.
		BigDecimal consumedHours = entity.stream().filter(x -> "A".equals(x.getString("opactivity"))).map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);
		BigDecimal inspectionHours = entity.stream().filter(x -> "B".equals(x.getString("opactivity"))).map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);
		// Both totals go to the parent row of the changed staff row, taken from the change set's
		// parent row index.
		this.getModel().setValue("totalconsumedhours", consumedHours, e.getChangeSet()[0].getParentRowIndex());
		this.getModel().setValue("totalinspectionhours", inspectionHours, e.getChangeSet()[0].getParentRowIndex());
	}

	/**
	 * 功能描述: 计算时间
	 *
	 * @param: [entryEntity]
	 * @return: void
	 */
	private void calTime(DynamicObjectCollection entryEntity) {
		// Scaling factor from hours to the activity's unit. It is set again for every row that has
		// a unit, so this starting value is only a default.
		BigDecimal decimal = new BigDecimal("1");

		DynamicObjectCollection entity = this.getModel().getEntryEntity("childreportentity");
		// Recomputes the same A/B totals as calHours from the staff rows, rather than reading them
		// back from the parent row.
		BigDecimal consumedHours = entity.stream().filter(x -> "A".equals(x.getString("opactivity"))).map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);
		BigDecimal inspectionHours = entity.stream().filter(x -> "B".equals(x.getString("opactivity"))).map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);
		{
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject repActivity = entryEntity.get(i).getDynamicObject("repactivity");
				// Activity rows with no activity, or whose activity has no unit, keep their
				// current actchours and actihours.
				if (repActivity != null && repActivity.getDynamicObject("unit") != null) {
					DynamicObject unit = repActivity.getDynamicObject("unit");
					// Unit number minute multiplies by 60, second multiplies by 3600, and any
					// other unit keeps hours. For example, 1.5 consumed hours on an activity
					// measured in minutes writes 90 to actchours.
					if ("minute".equals(unit.getString("number"))) {
						decimal = new BigDecimal("60");
					} else if ("second".equals(unit.getString("number"))) {
						decimal = new BigDecimal("3600");
					} else {
						decimal = new BigDecimal("1");
					}
					this.getModel().setValue("actchours",consumedHours.multiply(decimal),i);
					this.getModel().setValue("actihours",inspectionHours.multiply(decimal),i);
				}
			}
		}
	}

	/**
	 * 功能描述: 工序活动标准值监听
	 *
	 * @param: [changeData]
	 * @return: void
	 */
	private void propChangeRepActStandardformula(ChangeData changeData) {
		int rowIndex = changeData.getRowIndex();
		this.getModel().setValue("actstandardformula", changeData.getNewValue(), rowIndex);
		// The row is read after the write, so calRepactualqty evaluates with the new formula
		// value.
		DynamicObject subentryentity = this.getModel().getEntryRowEntity("subentryentity", rowIndex);
		BigDecimal repactualqty = calRepactualqty(subentryentity);
		this.getModel().setValue("repactualqty", repactualqty, rowIndex);
	}

	/**
	 * 功能描述 :  工序活动基数监听
	 *
	 * @param: [changeData]
	 * @return: void
	 */
	private void propChangeRepbaseqty(ChangeData changeData) {
		int rowIndex = changeData.getRowIndex();
		// The new value is cast to BigDecimal; a cleared field passes null into repbaseqty.
		BigDecimal repbaseqty = (BigDecimal) changeData.getNewValue();
		this.getModel().setValue("repbaseqty", repbaseqty, rowIndex);
		DynamicObject subentryentity = this.getModel().getEntryRowEntity("subentryentity", rowIndex);
		// Actual quantity is recomputed after the base quantity is stored, so the formula sees the
		// new base.
		BigDecimal repactualqty = calRepactualqty(subentryentity);
		this.getModel().setValue("repactualqty", repactualqty, rowIndex);
	}

	/**
	 * 功能描述 :  工序活动监听
	 *
	 * @param: [changeData]
	 * @return: void
	 */

	private void propChangeRepactivity(ChangeData changeData) {
		int rowIndex = changeData.getRowIndex();
		DynamicObject repactivity = (DynamicObject) changeData.getNewValue();
		this.getModel().setValue("repactivity", repactivity, rowIndex);
		if (null != repactivity) {
			// Only baseqty is loaded from the cached process activity, and it becomes the row's
			// repbaseqty. When the activity is cleared, repbaseqty keeps its old value.
			repactivity = BusinessDataServiceHelper.loadSingleFromCache(repactivity.getPkValue(), "mpdm_processactivity", "baseqty");
			BigDecimal repbaseqty = repactivity.getBigDecimal("baseqty");
			this.getModel().setValue("repbaseqty", repbaseqty, rowIndex);
		}
		DynamicObject subentryentity = this.getModel().getEntryRowEntity("subentryentity", rowIndex);
		// Actual quantity is recomputed whether or not an activity is set; with none,
		// calRepactualqty returns zero.
		BigDecimal repactualqty = calRepactualqty(subentryentity);
		this.getModel().setValue("repactualqty", repactualqty, rowIndex);
	}

	/**
	 * 功能描述: 分录字段复制到单据体
	 *
	 * @param: [filed, newObj]
	 * @return: void
	 */
	private void copyEntryToDetail(String filed, Object newObj) {
		switch (filed) {
			case "repairbsqty":
				// Header detail fields are set without a row index, mirroring the summary value
				// that just changed.
				this.getModel().setValue("entryrepairbsqty", newObj);
				break;
			case "concesionbsqty":
				this.getModel().setValue("entryconcesionbsqty", newObj);
				break;
			default:
				break;
		}

	}

	/**
	 * 功能描述: 选中行
	 *
	 * @param: []
	 * @return: int
	 */
	public int getSelectEntryRowIndex() {
		// Returns the first selected sumentry row, or -1 when nothing is selected. When several
		// rows are selected, only the first counts.
		int currentEntryIndex = -1;
		EntryGrid entryGrid = this.getView().getControl("sumentry");
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows != null && selectRows.length > 0) {
			currentEntryIndex = selectRows[0];
		}
		return currentEntryIndex;
	}

	/**
	 * 功能描述 :  报工行
	 *
	 * @param: [evt]
	 * @return: void
	 */

	@Override
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		// Only summary-row clicks refresh the detail fields; clicks on the activity grid do
		// nothing here.
		if (StringUtils.equals("sumentry", entryGrid.getKey())) {
			DynamicObject entryentity = this.getModel().getEntryRowEntity("sumentry", evt.getRow());
			showEntryDetial(entryentity);
		}
	}

	/**
	 * 功能描述: 报工明细赋值
	 *
	 * @param: [entryentity]
	 * @return: void
	 */
	private void showEntryDetial(DynamicObject entryentity) {
		isIgnoreChangeListener = Boolean.TRUE;
		// A null row skips all copying, and the flag is still reset afterwards.
		if (entryentity != null) {
			IDataModel model = this.getModel();
			model.setValue("entryqualifywareqty", entryentity.get("qualifywareqty"));
			model.setValue("entryunqualifywareqty", entryentity.get("unqualifywareqty"));
			model.setValue("entryscrappedwareqty", entryentity.get("scrappedwareqty"));
			model.setValue("entrypushdownwareqty", entryentity.get("pushdownwareqty"));
			//报工明细赋值
			entryToOther(entryentity);
			// An empty begin or end time on the row shows as the start of today in the detail
			// fields. The row itself is not changed, because propertyChanged ignores these writes
			// while the flag is set.
			if (null == entryentity.get("begintime")) {
				model.setValue("entrybegintime", getTodayStartTime());
			} else {
				model.setValue("entrybegintime", entryentity.get("begintime"));
			}
			if (null == entryentity.get("endtime")) {
				model.setValue("entryendtime", getTodayStartTime());
			} else {
				model.setValue("entryendtime", entryentity.get("endtime"));
			}
		}
		isIgnoreChangeListener = Boolean.FALSE;
	}

	/**
	 * 功能描述: 分录赋值
	 *
	 * @param: [entryentity]
	 * @return: void
	 */
	private void entryToOther(DynamicObject entryentity) {
		IDataModel model = this.getModel();
		// Copies a summary row's base unit and base-unit quantities into header fields. Several
		// names differ between the two; for example, workwastebsqty goes to entrywstbsqty and
		// completbsqty goes to entrycplbsqty.
		model.setValue("entrybaseunit", entryentity.get("baseunit"));

		model.setValue("entrycplbsqty", entryentity.get("completbsqty"));
		model.setValue("entryqualifybsqty", entryentity.get("qualifybsqty"));
		model.setValue("entrywstbsqty", entryentity.get("workwastebsqty"));
		model.setValue("entryscrapbsqty", entryentity.get("scrapbsqty"));
		model.setValue("entrysrpbsqty", entryentity.get("scrappedbsqty"));
		model.setValue("entryreworkbsqty", entryentity.get("reworkbsqty"));
		model.setValue("entryconcesionbsqty", entryentity.get("concesionbsqty"));
		model.setValue("entryrepairbsqty", entryentity.get("repairbsqty"));

	}

	/**
	 * 功能描述: 操作前
	 *
	 * @param: [evt]
	 * @return: void
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);

	}

	/**
	 * 功能描述: 操作后
	 *
	 * @param: [e]
	 * @return: void
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String key = e.getOperateKey();

		if (StringUtils.equalsIgnoreCase(key, "previousentry") || StringUtils.equalsIgnoreCase(key, "nextentry")) {
			// After moving to the previous or next summary row, the row that is now selected is
			// shown in the detail fields.
			DynamicObject entryentity = this.getModel().getEntryRowEntity("sumentry", getSelectEntryRowIndex());
			showEntryDetial(entryentity);
		} else if (StringUtils.equals("newentryact", key) || StringUtils.equals("insertentryact", key)) {
			EntryGrid entryGrid = this.getView().getControl("sumentry");
			EntryGrid entryActGrid = this.getView().getControl("subentryentity");
			if (entryGrid.getSelectRows().length == 0) {
				// Without a selected summary row there is no order entry to read plan times from,
				// so nothing is filled.
				return;
			}
			int rowIndex = entryGrid.getSelectRows()[0];
			int rowIndexAct = entryActGrid.getSelectRows()[0];
			DynamicObject entrySum = this.getModel().getEntryRowEntity("sumentry", rowIndex);
			// mftentryid links the summary row to an entry of treeentryentity in pom_mftorder.
			Long mftentryid = entrySum.getLong("mftentryid");

			String selectPro = "treeentryentity.processroute,treeentryentity.id,treeentryentity.planbegintime,treeentryentity.planendtime,treeentryentity.routereplace";
			QFilter qf = new QFilter("treeentryentity.id", "=", mftentryid);
			Date planbegintime = null, planendtime = null;
			// The dataset is closed by try-with-resources. If several rows match, the last row's
			// plan times win.
			try (DataSet mftOrderEntryDataSets = QueryServiceHelper.queryDataSet("mmc-POMReportMftOrderBillEdit",
				"pom_mftorder", selectPro, qf.toArray(), null)) {
				while (mftOrderEntryDataSets.hasNext()) {
					Row mftOrderEntryRow = mftOrderEntryDataSets.next();
					planbegintime = mftOrderEntryRow.getDate("treeentryentity.planbegintime");
					planendtime = mftOrderEntryRow.getDate("treeentryentity.planendtime");

				}
			}
			// Plan times are copied onto the row selected in subentryentity only when both times
			// are present.
			if (null != planbegintime && planendtime != null) {
				this.getModel().setValue("repactualbegintime", planbegintime, rowIndexAct);
				this.getModel().setValue("repactualfinishtime", planendtime, rowIndexAct);
			}

		} else if ("deleteentryuser".equals(key)) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("childreportentity");
			BigDecimal consumedHours = entryEntity.stream().filter(x -> "A".equals(x.getString("opactivity"))).map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);
			BigDecimal inspectionHours = entryEntity.stream().filter(x -> "B".equals(x.getString("opactivity"))).map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);
			// The totals are set directly on the staff entry's parent row object rather than
			// through the model. updateView then redraws sumentry so they appear.
			DynamicObject parent = (DynamicObject) entryEntity.getParent();
			parent.set("totalconsumedhours",consumedHours);
			parent.set("totalinspectionhours",inspectionHours);
			// Activity-row hours are rescaled from the staff rows that remain after the deletion.
			calTime(this.getModel().getEntryEntity("subentryentity"));
			this.getView().updateView("sumentry");
		}

	}

	/**
	 * 功能描述: 计算工序活动实际数量
	 *
	 * @param: [subentryentity]
	 * @return: java.math.BigDecimal
	 */
	private BigDecimal calRepactualqty(DynamicObject subentryentity) {
		// With no selection (-1) or row 0 selected, row 0 of sumentry is used. That row only
		// supplies the process sequence and operation number for error messages.
		int rowIndex = getSelectEntryRowIndex() > 0 ? getSelectEntryRowIndex() : 0;
		DynamicObject sumEntryRow = this.getModel().getEntryEntity("sumentry").get(rowIndex);
		BigDecimal repactualqty = BigDecimal.ZERO;
		DynamicObject processactivity = subentryentity.getDynamicObject("repactivity");
		if (null != processactivity) {
			Object processactivityPk = processactivity.getPkValue();
			if (null != processactivityPk) {
				// The full process activity is loaded here, unlike the baseqty-only load in
				// propChangeRepactivity. It is passed with the activity row to
				// MftOrderReportUtils.runFormula.
				processactivity = BusinessDataServiceHelper.loadSingleFromCache(processactivityPk, "mpdm_processactivity");
				int seq = subentryentity.getInt("seq");
				try {
					repactualqty = MftOrderReportUtils.runFormula(subentryentity, processactivity);
				} catch (Exception e) {
					// Any exception from the formula leaves repactualqty at zero and shows a
					// notice with the activity row's seq. Process sequence and operation number
					// are added only when the summary row has both properties.
					if (sumEntryRow.containsProperty("processseq") && sumEntryRow.containsProperty("oprno")) {
						this.getView().showTipNotification(String.format(
							ResManager.loadKDString("工序活动分录第%1$s行活动公式执行失败，请检查公式语法是否正确（工序序列：%2$s；工序号：%3$s）。",
								"POMReportMftOrderBillEdit_0", "mmc-pom-formplugin", new Object[0]),
							seq,
							sumEntryRow.get("processseq"),
							sumEntryRow.get("oprno")));
					} else {
						this.getView().showTipNotification(String.format(
							ResManager.loadKDString("活动列表第%s行活动公式执行失败，请检查公式语法是否正确。",
								"POMReportMftOrderBillEdit_2", "mmc-pom-formplugin", new Object[0]),
							seq
						));
					}
				}

			}
		}

		// Zero is returned when the row has no activity, the activity has no key, or the formula
		// throws.
		return repactualqty;
	}

	/**
	 * 功能描述: 新增行
	 *
	 * @param: [e]
	 * @return: void
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		String entityName = e.getEntryProp().getName();
		//人员行默认取父行的工作单位
		if ("childreportentity".equals(entityName)) {
			// A new staff row takes workunit from its parent row as repworkunit, read from the
			// parent row index of the add event.
			this.getModel().setValue("repworkunit", this.getModel().getValue("workunit", e.getParentRow()), e.getRowDataEntities()[0].getRowIndex());
		}
	}

	/**
	 * 功能描述: 绑定数据后的事件
	 *
	 * @param: [e]
	 * @return: void
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		EntryGrid entryGrid = this.getView().getControl("sumentry");
		int rowcount = this.getModel().getEntryRowCount("sumentry");
		// With summary rows present, docbilltype is locked and the first row is selected and shown
		// in the detail fields. An empty entry unlocks docbilltype and shows nothing.
		if (entryGrid != null && rowcount > 0) {
			this.getView().setEnable(false,  new String[]{"docbilltype"});

			//设置选中且形成焦点
			entryGrid.selectRows(0, true);
			DynamicObject entryentity = this.getModel().getEntryRowEntity("sumentry", 0);
			showEntryDetial(entryentity);
		} else {
			this.getView().setEnable( true,new String[]{"docbilltype"});
		}
	}

	/**
	 * 功能描述: 创建新数据后的事件
	 *
	 * @param: [e]
	 * @return: void
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		if (isMroOrderReport()) {
			//报工投入单位默认为小时
			this.getModel().setValue("staffreport", "hours");
		}

	}

	private Boolean isMroOrderReport() {
		// True only when the form has a parent form id other than im_mdc_backflushform, the parent
		// view was opened with a list parameter, and that list's billtype parameter is set and
		// differs from orderreport. Every other case, including having no parent view, returns
		// false.
		if (null != this.getView().getFormShowParameter().getParentFormId() && !this.getView().getFormShowParameter().getParentFormId().equals("im_mdc_backflushform")) {

			if (this.getView().getParentView() != null && this.getView().getParentView().getFormShowParameter() instanceof ListShowParameter) {
				ListShowParameter formShowParameter = (ListShowParameter) this.getView().getParentView().getFormShowParameter();
				String billType = (String) formShowParameter.getCustomParam("billtype");
				if (billType != null && !"orderreport".equals(billType)) {
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Only bills with status A ask about unsaved changes on close. Any other status, or none,
		// closes without the check.
		String billStatus = (String) this.getModel().getValue("billstatus");
		if (StringUtils.equals(billStatus, "A")) {
			e.setCheckDataChange(true);
		} else {
			e.setCheckDataChange(false);
		}
	}

	/**
	 * 功能描述: 获取今天零点时间
	 *
	 * @param: []
	 * @return: java.util.Date
	 */
	private Date getTodayStartTime() {
		// Zeroes the hour, minute and second of the current time, using the default time zone and
		// locale.
		Calendar todayStart = Calendar.getInstance();
		//设置0时
		todayStart.set(Calendar.HOUR_OF_DAY, 0);
		//设置0分钟
		todayStart.set(Calendar.MINUTE, 0);
		//设置0秒
		todayStart.set(Calendar.SECOND, 0);
		return todayStart.getTime();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {

		// The event source is the picker control, and its key selects which filter applies. userno
		// is filtered only in the case isMroOrderReport accepts.
		Control con = (Control) evt.getSource();
		String source = con.getKey();
		if ("repactivity".equals(source)) {
			filterRepactivity(evt);
		}
		if ("represources".equals(source)) {
			filterRepresources(evt);
		}
		if ("userno".equals(source) && isMroOrderReport()) {
			filterUserno(evt);
		}

	}

	private void filterUserno(BeforeF7SelectEvent evt) {
		//包含下级
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		// The staff picker includes all subordinate data and allows a single selection only.
		listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
		listShowParameter.setMultiSelect(false);
		//获取分录
		DynamicObjectCollection sumentry = this.getModel().getEntryEntity("sumentry");
		// The profession is read from the first summary row, not the selected one. Without a first
		// row or a profession on it, the picker is cancelled and a notice asks for one.
		if (sumentry.size() > 0 && null != sumentry.get(0).getDynamicObject("profession")) {
			Long professionId = sumentry.get(0).getDynamicObject("profession").getLong("id");
			if (null != professionId) {
				//行业过滤
				QFilter qfilter = new QFilter("professiona", "=", professionId);
				listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请先录入行业信息。", "POMReportMftOrderBillEdit_1", "mmc-pom-formplugin", new Object[0]));
			evt.setCancel(true);
		}
	}

	/**
	 * 功能描述: 工序活动过滤
	 *
	 * @param: [evt]
	 * @return: void
	 */
	private void filterRepactivity(BeforeF7SelectEvent evt) {
		//包含下级
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
		listShowParameter.setMultiSelect(false);

		DynamicObject mftOrderReportBill = this.getModel().getDataEntity();
		DynamicObject mftOrg = (DynamicObject) mftOrderReportBill.get("org");
		// Without an org the picker opens with no org filter, though the include-subordinates and
		// single-select settings above are already applied.
		if (null == mftOrg) return;
		Long mftOrgId = mftOrg.getLong("masterid");
		if (null != mftOrgId) {
			//组织过滤
			QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_processactivity", mftOrgId);
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		}
	}

	/**
	 * 功能描述: 工艺资源过滤
	 *
	 * @param: [evt]
	 * @return: void
	 */
	private void filterRepresources(BeforeF7SelectEvent evt) {
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
		listShowParameter.setMultiSelect(false);

		DynamicObject mftOrderReportBill = this.getModel().getDataEntity();
		DynamicObject mftOrg = (DynamicObject) mftOrderReportBill.get("org");
		// Without an org the method returns before adding any filter, so even the enable and
		// status C conditions are not applied.
		if (null == mftOrg) return;
		//启用且状态为审核
		QFilter qfilter = new QFilter("enable", "=", "1");
		qfilter.and(new QFilter("status", "=", "C"));
		Long mftOrgId = mftOrg.getLong("masterid");
		if (null != mftOrgId) {
			//组织过滤
			QFilter resourceOrgQFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_resources", mftOrgId);
			// With an org, its base-data filter for mpdm_resources is combined with the enable and
			// status conditions into one filter.
			qfilter.and(resourceOrgQFilter);
		}
		listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
	}

}
