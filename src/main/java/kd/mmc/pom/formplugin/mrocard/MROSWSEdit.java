/*
 * Drives the edit form of a work sheet bill with detail rows in the "billentry" grid: after
 * binding it fills each row's status columns and locks rows from records in pom_mroorder and
 * sfc_mromanuftech, and before operations it checks the selected rows. An alter flow keeps its
 * flag in the page cache under "isAlter": the "alter" operation sets it to "1", beforeDoOperation
 * passes it to every operation, and a successful save, or a close after the stored status has
 * changed, sets it back to "0". Picker filters for helpuser and entrycarduser, a file-code popup
 * whose callback fills doctype, manualcode and filecodedetail_tag, and ishelp toggling round out
 * the form.
 */
package kd.mmc.pom.formplugin.mrocard;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPickStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bd.mpdm.common.utils.QueryNameByEntityUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.common.mro.utils.MRONRCUtils;
import kd.mmc.pom.common.mro.utils.MROToolUtils;

/**
 * Registered in registerListener for picker opening on doctype, helpuser and entrycarduser, and
 * for row clicks on the billentry grid.
 */
public class MROSWSEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener {

	private static final Log logger = LogFactory.getLog(MROSWSEdit.class);

	/**
	 * Rows of this entry are addressed by 0-based index; several methods derive that index from a
	 * row's 1-based seq as seq - 1, which holds only while seq numbers run 1, 2, 3 with no gaps.
	 */
	private static final String BILLENTRY = "billentry";
	private static final String PROJECT_FIELD = "project";
	private static final String DOCTYPE_FIELD = "doctype";
	private static final String MANUALCODE_FIELD = "manualcode";

	/**
	 * Index of the last clicked billentry row, set by entryRowClick; -1 until a row is clicked.
	 */
	private int CURRENT_INDEX_ENTRY = -1;

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject dataEntity = getModel().getDataEntity();
		long pkValue = dataEntity.getLong("id");
		// A data entity id of 0 means the bill has not been saved yet, so baritemap is shown only
		// on a new bill and hidden once it has an id.
		if (pkValue == 0) {
			getView().setVisible(Boolean.TRUE, "baritemap");
		} else {
			getView().setVisible(Boolean.FALSE, "baritemap");
        }
        // Runs on every bind, so the status columns and row locks are rebuilt from the database
        // each time the form shows data.
        setOrderStatus();
    }

    /**
     * 交检校验工时不能为0
     */
    public List<Integer> checkWorkHours(DynamicObjectCollection billentry, String isAlter) {
        List<Integer> seqList = new ArrayList<>(16);
        for (DynamicObject entry : billentry) {
            String workstatus = entry.getString("workstatus");
            int seq = entry.getInt("seq");
            BigDecimal workhours = entry.getBigDecimal("workhours");
            if (StringUtils.equals("1",isAlter)){
                if (!StringUtils.equals(workstatus,"I")  &&  !StringUtils.equals(workstatus,"K")){
                    if (workhours.compareTo(BigDecimal.ZERO) == 0){
                        seqList.add(seq);
                    }
                }
            }else {
                if (workhours.compareTo(BigDecimal.ZERO) == 0){
                    seqList.add(seq);
                }
            }
        }
        return seqList;
    }

    private void setOrderStatus(){
        //根据作业单状态设置排单阶段
        //orderstatus
        DynamicObjectCollection billentrys = getModel().getEntryEntity(BILLENTRY);
        // With no rows nothing is queried or written.
        if (!billentrys.isEmpty()){
            //检修工单作业单源单行id集合
            Set<String> entryIdSet = new HashSet<>(16);
            Set<Long> entryLongIdSet = new HashSet<>(16);
            for (DynamicObject billentry : billentrys) {
                // entryIdSet keeps every row id as text to match the sourceentryseq field, while
                // entryLongIdSet leaves out 0, the id of rows not yet saved, because it filters
                // the operation records by their numeric oprswsentryid.
                Long pkValue = (Long) billentry.getPkValue();
                entryIdSet.add(pkValue.toString());
                if (pkValue != 0){
                    entryLongIdSet.add(pkValue);
                }
            }
            QFilter q = new QFilter("treeentryentity.sourceentryseq", "in", entryIdSet);
            // Reads the work order lines whose sourceentryseq equals one of this bill's row ids;
            // each line points back to the row it came from.
            DynamicObjectCollection querys = QueryServiceHelper.query("pom_mroorder", "treeentryentity.sourceentryseq,billstatus,treeentryentity.id,treeentryentity.bizstatus,treeentryentity.planstatus,treeentryentity.taskstatus,treeentryentity.pickstatus", new QFilter[]{q});
            //检修作业单检修工单作业单源单行id、排单状态字符串
            Map<String, String> entryIdStatusMap = new HashMap<>(16);
            //检修作业单检修工单作业单源单行id、作业单任务状态字符串
            Map<String, String> entryIdTaskTatusMap = new HashMap<>(16);
            //不可编辑行集合
            Set<Long> enbleEditRowSet = new HashSet<>(16);
            for (DynamicObject query : querys) {
                String planstatus = query.getString("treeentryentity.planstatus");
                String taskstatus = query.getString("treeentryentity.taskstatus");
                String bizstatus = query.getString("treeentryentity.bizstatus");
                String pickstatus = query.getString("treeentryentity.pickstatus");
                String billstatus = query.getString("billstatus");

                String planstatusName = ManuBillPlanStatusEnum.getName(planstatus);
                String taskstatusName = ManuBillTaskStatusEnum.getName(taskstatus);
                String bizstatusName = ManuBillBizStatusEnum.getName(bizstatus);
                String pickstatusName = ManuBillPickStatusEnum.getName(pickstatus);
                // Builds the display text "plan/task/biz/pick" from the enum names; if two order
                // lines share a sourceentryseq, the later one overwrites the earlier in both maps.
                entryIdStatusMap.put(query.getString("treeentryentity.sourceentryseq"),planstatusName
                        +"/"+taskstatusName+"/"+bizstatusName+"/"+pickstatusName);

                entryIdTaskTatusMap.put(query.getString("treeentryentity.sourceentryseq"),query.getString("treeentryentity.taskstatus"));
                // An order line locks its source row when the order's billstatus is D, its
                // taskstatus is F, J, C or E, or its bizstatus is C; sourceentryseq must parse as
                // a long here.
                if (StringUtils.equals("D", billstatus) || StringUtils.equals("F", taskstatus) || StringUtils.equals("J", taskstatus) || StringUtils.equals("C", taskstatus) || StringUtils.equals("E", taskstatus) || StringUtils.equals("C", bizstatus)){
                    String sourceentryseqStr = query.getString("treeentryentity.sourceentryseq");
                    enbleEditRowSet.add(Long.parseLong(sourceentryseqStr));
                }
                entryIdTaskTatusMap.put(query.getString("treeentryentity.sourceentryseq"),query.getString("treeentryentity.taskstatus"));
            }
            for (DynamicObject billentry : billentrys) {
                // Rows with no matching order line get null, which clears any status text left
                // from an earlier bind.
                getModel().setValue("orderstatus", entryIdStatusMap.get(billentry.getPkValue().toString()), billentry.getInt("seq") - 1);
                getModel().setValue("taskstatus", entryIdTaskTatusMap.get(billentry.getPkValue().toString()), billentry.getInt("seq") - 1);
            }

            // Second source: operation entries in sfc_mromanuftech that point at a row through
            // oprswsentryid.
            QFilter mromanuftechFilter = new QFilter("oprentryentity.oprswsentryid","in",entryLongIdSet);
            //作业单源单行ID、作业状态集合
            Map<Long,Map<String, Object>> workstatusMap = new HashMap<>(16);
            DynamicObject[] load = BusinessDataServiceHelper.load("sfc_mromanuftech", "oprstatus,oprswsentryid,oprmodifier,oprmodifytime", mromanuftechFilter.toArray());
            for (DynamicObject dynamicObject : load) {
                DynamicObjectCollection oprentryentity = dynamicObject.getDynamicObjectCollection("oprentryentity");
                for (DynamicObject entry : oprentryentity) {
                    String oprstatus = entry.getString("oprstatus");
                    Object oprmodifier = entry.get("oprmodifier");
                    Object oprmodifytime = entry.getString("oprmodifytime");
                    long oprswsentryid = entry.getLong("oprswsentryid");
                    Map<String, Object> operMap = new HashMap<>(16);
                    operMap.put("oprstatus",oprstatus);
                    operMap.put("oprmodifier",oprmodifier);
                    operMap.put("oprmodifytime",oprmodifytime);
                    // When several operation entries point at the same row, the one read last
                    // wins.
                    workstatusMap.put(oprswsentryid,operMap);
                    // Operation status I, K or F also locks the row, adding to the locks from the
                    // order lines.
                    if (StringUtils.equals("I",oprstatus) || StringUtils.equals("K",oprstatus) || StringUtils.equals("F",oprstatus)){
                        enbleEditRowSet.add(oprswsentryid);
                    }
                }
            }

            // Status, modifier and time are written only to rows that have an operation entry;
            // rows without one keep their current values.
            for (DynamicObject billentry : billentrys) {
                Long pkValue = (Long) billentry.getPkValue();
                Set<Long> entryidset = workstatusMap.keySet();
                if (entryidset.contains(pkValue)){
                    Map<String, Object> operMap = workstatusMap.get(pkValue);
                    getModel().setValue("workstatus",operMap.get("oprstatus"),billentry.getInt("seq") - 1);
                    getModel().setValue("updateuser",operMap.get("oprmodifier"),billentry.getInt("seq") - 1);
                    getModel().setValue("updatetime",operMap.get("oprmodifytime"),billentry.getInt("seq") - 1);
                }
                if (!enbleEditRowSet.isEmpty() && enbleEditRowSet.contains(pkValue)){
                    // Rows are only ever set to not editable here, never back to editable, so a
                    // lock stays until the row's isrowedit value is reset elsewhere.
                    getModel().setValue("isrowedit",Boolean.FALSE,billentry.getInt("seq") - 1);
                }
            }

        }
    }

	public void beforeClosed(BeforeClosedEvent e) {
		// 不用校验数据变化
		super.beforeClosed(e);
		// Turns off the unsaved-changes prompt when closing.
		e.setCheckDataChange(false);

        Long pkValue = (Long)getModel().getDataEntity().getPkValue();
        String isAlter = getPageCache().get("isAlter");
        if (StringUtils.equals(isAlter,"1")){
            // Only a saved bill in alter mode is checked; if the status in the form differs from
            // the stored status, for example A on the form against C in the database, the alter
            // flag is reset to "0".
            if (pkValue != 0L){
                //判断当前保存的状态是否与数据库中的一致
                String billstatus = (String)getModel().getValue("billstatus");
                DynamicObject mrosws = BusinessDataServiceHelper.loadSingle(pkValue, "pom_mrosws", "billstatus");
                if (null != mrosws){
                    String storedBillstatus = mrosws.getString("billstatus");
                    if (!StringUtils.equals(billstatus,storedBillstatus)){
                        getPageCache().put("isAlter","0");
                    }
                }
            }
        }
	}

	/**
	 * Runs before every form operation; whatever the operation, it first gathers facts about the
	 * selected grid rows and then applies the rules for save, submit, copy, delete and move.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate source = (FormOperate) e.getSource();
		String operateKey = source.getOperateKey();
		EntryGrid entryGrid = this.getView().getControl("billentry");

		int[] selectRows = entryGrid.getSelectRows();
		List<Integer> seqList = new ArrayList<>(16);
        List<Integer> seqNotDeleteList = new ArrayList<>(16);

		// Turns selected 0-based indexes into 1-based row numbers in two lists: rows already
		// marked isexistorder, and rows whose entrystatus is not A, F or E. Example: selected
		// indexes [0, 2] with an order on index 2 give seqList [3].
		for (int i = 0; i < selectRows.length; i++) {
			Object isexistorderObj = getModel().getValue("isexistorder", selectRows[i]);
			if (null != isexistorderObj) {
				boolean isexistorder = (boolean) isexistorderObj;
				if (isexistorder){
                    seqList.add(selectRows[i]+1);
                }
			}
			//只有A、F、E状态的明细行允许删除
            String entrystatus = (String)getModel().getValue("entrystatus",selectRows[i]);
            if (!(StringUtils.equals("A",entrystatus)) &&  !(StringUtils.equals("F",entrystatus)) && !(StringUtils.equals("E",entrystatus))){
                seqNotDeleteList.add(selectRows[i]+1);
            }
		}
        String isAlter = getPageCache().get("isAlter");
        // The alter flag goes into the option of every operation, and is null when "alter" was
        // never run on this page.
        source.getOption().setVariableValue("isAlter",isAlter);
		if ("save".equals(operateKey) || "submit".equals(operateKey)){

            //记入变更操作identification
            source.getOption().setVariableValue("isAlter",isAlter);

		    //校验明细行工时不能为0
            List<Integer> seqErrList = checkWorkHours(this.getModel().getEntryEntity(BILLENTRY),isAlter);
            // strip removes the list brackets, so [3, 5] shows as "3, 5" in the message; the save
            // or submit is cancelled.
            if (!seqErrList.isEmpty()){
                String workHoursName = QueryNameByEntityUtils.queryName("workhours", "pom_mrosws");
                this.getView().showTipNotification(String
                        .format(ResManager.loadKDString("第%1$s行【%2$s】不允许零。", "MROSWSEdit_26", "mmc-pom-formplugin"),
                                StringUtils.strip(seqErrList.toString(), "[]"),workHoursName));
                e.setCancel(true);
                return;
            }
        }
		if ("copyentryrow".equals(operateKey)) {
			// Copying needs exactly one selected row; none and several get different messages.
			if (1 > selectRows.length) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择工作内容分录行。", "MROSWSEdit_11", "mmc-pom-formplugin"));
				e.setCancel(true);
				return;
			} else if (1 < selectRows.length) {
				this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。", "MROSWSEdit_10", "mmc-pom-formplugin"));
				e.setCancel(true);
				return;
			}
		}
		if ("deleteentry".equals(operateKey)) {
			// The order-generated check runs before the status check, so when both apply only the
			// first message is shown.
			if (!seqList.isEmpty()) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("第%s行已经生成检修工单，不允许删除。", "MROSWSEdit_1", "mmc-pom-formplugin"),
						StringUtils.strip(seqList.toString(), "[]")));
				e.setCancel(true);
				return;
			}
            if (!seqNotDeleteList.isEmpty()){
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("第%s行为非暂存状态，不允许删除。", "MROSWSEdit_25", "mmc-pom-formplugin"),
                        StringUtils.strip(seqNotDeleteList.toString(), "[]")));
                e.setCancel(true);
                return;
            }

		}
		if ("moveentryup".equals(operateKey) || "moveentrydown".equals(operateKey)) {
			// Any selected row with an order blocks the move outright; otherwise the neighbour the
			// rows would pass is checked.
			if (!seqList.isEmpty()) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("第%s行已经生成检修工单，不允许移动。", "MROSWSEdit_2", "mmc-pom-formplugin"),
						StringUtils.strip(seqList.toString(), "[]")));
				e.setCancel(true);
				return;
			} else {
				if ("moveentryup".equals(operateKey) && selectRows.length > 0 && selectRows[0] > 0) {
					// This reads the row just above the first selected row; row 0 has none above it,
					// so there is nothing to check and the move is left to the host.
					Object obj = getModel().getValue("isexistorder", selectRows[0] - 1);
					if ((boolean) obj) {
						// The message number is the first selected index itself, which equals the
						// 1-based number of the row above it: selecting index 3 checks index 2,
						// shown as row 3.
						this.getView().showTipNotification(String.format(
								ResManager.loadKDString("第%s行已经生成检修工单，不允许移动。", "MROSWSEdit_2", "mmc-pom-formplugin"),
								selectRows[0]));
						e.setCancel(true);
						return;
					}
				} else if ("moveentrydown".equals(operateKey) && selectRows.length > 0
						&& selectRows[selectRows.length - 1] + 1 < getModel().getEntryRowCount(BILLENTRY)) {
					// This reads the row just below the last selected row; the last row has none below
					// it, as above. The message shows that neighbour's 1-based number, the last index + 2.
					Object obj = getModel().getValue("isexistorder", selectRows[selectRows.length - 1] + 1);
					if ((boolean) obj) {
						this.getView().showTipNotification(String.format(
								ResManager.loadKDString("第%s行已经生成检修工单，不允许移动。", "MROSWSEdit_2", "mmc-pom-formplugin"),
								selectRows[selectRows.length - 1] + 2));
						e.setCancel(true);
						return;
					}
                }
            }
		}
    }

	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        
		// The batch-new operation opens the pom_mroswsbatch form through MROToolUtils.
		if ("batchnew".equals(operateKey)) {
			MROToolUtils.openForm("pom_mroswsbatch", getView());
        }
        // Alter puts the bill back to status A and hides submit and delete, so in alter mode the
        // bill can only be saved.
        if ("alter".equals(operateKey)) {
            //变更
            getPageCache().put("isAlter","1");
            getModel().setValue("billstatus","A");
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_submit","bar_del"});
        }
        //保存
        String isAlter = getPageCache().get("isAlter");
        // After a successful save in alter mode, the bill is set to status C and each row not from
        // data source B to entry status C, saved again through SaveServiceHelper, the grid is
        // refreshed, and the alter flag is cleared so the next save runs normally.
        if (StringUtils.equals("1",isAlter) && "save".equals(operateKey) && e.getOperationResult().isSuccess()){
                //保存修改后的值
                DynamicObject dataEntity = getModel().getDataEntity();
                dataEntity.set("billstatus","C");
                DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection(BILLENTRY);
                for (DynamicObject entry : billentry) {
                    String datasource = entry.getString("datasource");
                    if (!StringUtils.equals(datasource,"B")){
                        entry.set("entrystatus","C");
                    }
                }
                SaveServiceHelper.save(new DynamicObject[] { dataEntity });
                this.getView().updateView(BILLENTRY);
                getPageCache().put("isAlter","0");
        }
    }

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册F7相关事件监听
		BasedataEdit doctypeEdit = this.getControl(DOCTYPE_FIELD);
		if (doctypeEdit != null) {
			doctypeEdit.addBeforeF7SelectListener(this);
		}
		// 注册点击事件
		addClickListeners(MANUALCODE_FIELD);
		EntryGrid entryGrid = this.getControl(BILLENTRY);
		if (entryGrid != null) {
			entryGrid.addRowClickListener(this);
		}
		BasedataEdit helpuser= this.getView().getControl("helpuser");
		helpuser.addBeforeF7SelectListener(this);

		BasedataEdit entrycarduser= this.getView().getControl("entrycarduser");
		entrycarduser.addBeforeF7SelectListener(this);
	}

	private DynamicObject getAndValidProject() {

		// Only reads the project value and may return null; the caller maps null to 0.
		return (DynamicObject) getModel().getValue(PROJECT_FIELD);
	}

	public void beforeF7Select(BeforeF7SelectEvent e) {
		FormShowParameter showParams = e.getFormShowParameter();
		// Only list-style pickers get filters; any other picker opens unchanged.
		ListShowParameter listShowPrams = showParams instanceof ListShowParameter
				? (ListShowParameter) showParams
						: null;
		if (listShowPrams == null) {
			return;
		}
		ListFilterParameter listParams = listShowPrams.getListFilterParameter();
		String fieldName = e.getProperty().getName();

		// For helpuser the project must be filled in first. The plan service is called with the
		// project id and the maintrade id, or null when maintrade is empty. It is expected to
		// return a map with a boolean "success", an "errInfo" text and a "data" list whose items
		// carry a "user" value.
		if (StringUtils.equals("helpuser",fieldName)){
			// 查询项目管理人员
			Object projectObj = getModel().getValue("project");
			if (null == projectObj){
				this.getView().showTipNotification(ResManager.loadKDString("请先录入项目号。", "MROSWSEdit_17", "mmc-pom-formplugin"));
				e.setCancel(true);
			}else {
				Object maintradeObj = getModel().getValue("maintrade");
				Set<Long> userIdsFromPersonplan = new HashSet<>(16);
				Set<Long> userIds = new HashSet<>(16);
				Map<String, Object> serviceMap = null;
				// 调用项目管理人员预排服务
				try {
					logger.info(String.format("ready to invoke pmtm PersonPlanService getPersonPlanList:project:%1$s;maintrade:%2$s.", ((DynamicObject) projectObj).getLong(
							"id"), null == maintradeObj ? null : ((DynamicObject) maintradeObj).getLong("id")));
					serviceMap = (Map) DispatchServiceHelper.invokeBizService("mmc", "pmtm", "PersonPlanService",
							"getPersonPlanList", new Object[]{((DynamicObject) projectObj).getLong("id"),
									null == maintradeObj ? null : ((DynamicObject) maintradeObj).getLong("id")});
					if (null !=serviceMap){
						logger.info(String.format("invoke pmtm PersonPlanService getPersonPlanList result:%1$s",
								JSON.toJSONString(serviceMap)));
						if (null == serviceMap.get("success") || ! (boolean)serviceMap.get("success")){
							this.getView().showTipNotification(String
									.format(ResManager.loadKDString("调用项目管理人员预排服务失败：%1$s。", "MROSWSEdit_9", "mmc-pom-formplugin"),
											(String)serviceMap.get("errInfo")));
							e.setCancel(true);
						}else{
							List<Object> data = (List<Object>)serviceMap.get("data");

							for (Object obj : data) {
								if (null != obj){
									// Each item is turned into a map through a JSON round trip
									// whatever its type, so "user" can be read from beans and maps
									// alike.
									Map<String, Object> map = (Map<String, Object>) JSON.parseObject(JSON.toJSONString(obj), Map.class);
									Object user = map.get("user");
									if (null != user){
										Long userId = Long.parseLong(user.toString());
										userIdsFromPersonplan.add(userId);
									}
								}
							}
						}
					}
				} catch (Exception e1) {
					this.getView().showTipNotification(String
							.format(ResManager.loadKDString("调用项目管理人员预排服务失败：%1$s。", "MROSWSEdit_9", "mmc-pom-formplugin"),
									e1.getMessage()));
					e.setCancel(true);
				}

				// The planned ids are mpdm_manuperson ids; each is mapped to the id of its user,
				// because the picker lists users.
				if (userIdsFromPersonplan.size() > 0){
					QFilter qf = new QFilter("id","in",userIdsFromPersonplan);
					Map<Object, DynamicObject> querymap = BusinessDataServiceHelper.loadFromCache("mpdm_manuperson",
							"user", qf.toArray());

					for (Map.Entry<Object, DynamicObject> entry : querymap.entrySet()) {
						DynamicObject obj = entry.getValue();
						userIds.add(obj.getDynamicObject("user").getLong("id"));
					}
				}
				// The filter is added even when userIds is empty, also after a cancelled or failed
				// call.
				listParams.getQFilters().add(new QFilter("id", "in",  userIds));
			}
		}


		DynamicObject org = (DynamicObject) getModel().getValue("org");

		// For entrycarduser, the limit applies only when getSysIsAuth holds for the org; a null id
		// list leaves the picker unfiltered.
		if (StringUtils.equals("entrycarduser", fieldName) && MRONRCUtils.getSysIsAuth(org)) {
			List<Long> entrycarduseridList = MRONRCUtils.getSwsAndNrcSealUserIds();
			if (null != entrycarduseridList) {
				listShowPrams.setCustomParam("isIncludeAllSub",true);
				listParams.getQFilters().add(new QFilter("user", "in", entrycarduseridList));
			}
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String proName = e.getProperty().getName();
		ChangeData[] changeDatas = e.getChangeSet();
		// A change is passed on only when the value really differs; null on either side counts as
		// a change.
		for (ChangeData changeData : changeDatas) {
			// 判断是否数据真的有变化，如果有变化才执行下面的逻辑
			Object oldObject = changeData.getOldValue();
			Object newObject = changeData.getNewValue();
			if (oldObject == null || newObject == null || !oldObject.equals(newObject)) {
				propertyChanged(proName, changeData);
			}
		}
	}

	/**
	 * Takes Object, so callers may pass anything; only a ChangeData is handled and anything else
	 * is ignored.
	 */
	protected void propertyChanged(String propertyName, Object propertyValue) {
		IDataModel model = this.getModel();

		ChangeData changeData = ((propertyValue instanceof ChangeData) ? (ChangeData) propertyValue : null);
		if (changeData == null) {
			return;
		}

		if (PROJECT_FIELD.equals(propertyName)) {
			// Changing the project clears doctype and manualcode on every row, since both depend
			// on the project.
			this.clearDocType();
		}

		if (DOCTYPE_FIELD.equals(propertyName)) {
			int rowIndex = changeData.getRowIndex();
			// A new doctype blanks the manual code in the same row, because the code was chosen
			// for the old type.
			model.setValue(MANUALCODE_FIELD, "", rowIndex);
		}

		if (StringUtils.equals("ishelp",propertyName)) {
			int rowIndex = changeData.getRowIndex();
			// The help fields are enabled whichever way ishelp changes.
			this.getView().setEnable(Boolean.TRUE, rowIndex, "helpuser", "ishelpmanual", "ishelphours");
			Boolean newValue = (Boolean) changeData.getNewValue();

			//明细行状态不等于D时，勾选是否代工将明细行状态改为F
            String entrystatus = (String)getModel().getValue("entrystatus",rowIndex);
            // Checking ishelp moves a row to status F unless it is D; for example, a row in A
            // becomes F, while a row in D stays D.
            if (newValue && !(StringUtils.equals("D",entrystatus))){
                model.setValue("entrystatus","F",rowIndex);
            }

			if (!newValue){
				DynamicObjectCollection billentry = getModel().getEntryEntity(BILLENTRY);
				Long pkValue = 0L;
				// The row's id is found by matching seq to rowIndex + 1; 0 means the row is not
				// saved yet.
				for (DynamicObject entry : billentry) {
					int seq = entry.getInt("seq");
					if (seq == rowIndex + 1){
						pkValue = (Long) entry.getPkValue();
						break;
					}
				}
				if (pkValue == 0){
					// An unsaved row goes back to status A, and nothing is loaded.
					model.setValue("entrystatus", "A", rowIndex);
					return;
				}
				// For a saved row, the pom_mroswsback record keyed by the row's id supplies the
				// status to restore; if there is none, the row keeps its current status, possibly
				// F.
				DynamicObject pom_mroswsback = BusinessDataServiceHelper.loadSingle(pkValue, "pom_mroswsback",
						"entrystatus");
				if (null != pom_mroswsback) {
					model.setValue("entrystatus", pom_mroswsback.getString("entrystatus"), rowIndex);
				}
			}
		}
	}

	private void clearDocType() {
		IDataModel model = this.getModel();

		int entrySize = model.getEntryRowCount(BILLENTRY);

		// Rows are changed directly on their entities inside an init block, so updateView is
		// needed afterwards to show the cleared cells.
		model.beginInit();

		for (int i = 0; i < entrySize; i++) {

			DynamicObject entry = model.getEntryRowEntity(BILLENTRY, i);
			// 资料类型清空
			entry.set(DOCTYPE_FIELD, null);
			// 面号清空
			entry.set(MANUALCODE_FIELD, null);
		}

		model.endInit();

		this.getView().updateView(BILLENTRY);

	}

	@Override
	public void click(EventObject event) {
		super.click(event);
		if (event == null) {
			return;
		}

		// 获取控件标识
		Object srcObj = event.getSource();
		Control srcC = srcObj instanceof Control ? (Control) srcObj : null;
		String srcKey = srcC == null ? null : srcC.getKey();

		IFormView fv = getView();
		if (fv == null) {
			return;
		}

		if (kd.bos.util.StringUtils.isBlank(srcKey)) {
			return;
		}

		// Only the manualcode control opens the popup; missing project, customer or materielmtc
		// are sent as 0, and filetype is 0 when the row has no doctype.
		if (MANUALCODE_FIELD.equalsIgnoreCase(srcKey)) {
			DynamicObject project = getAndValidProject();
			DynamicObject customer = (DynamicObject) getModel().getValue("customer");
			DynamicObject materielmtc = (DynamicObject) getModel().getValue("materielmtc");
			Map<String, Object> params = new HashMap<>(8);
			params.put("project", project == null ? 0L : project.getLong("id"));
			params.put("customer", customer == null ? 0L : customer.getLong("id"));
			params.put("materielmtc", materielmtc == null ? 0L : materielmtc.getLong("id"));
			params.put("modelid", getModel().getValue("id"));
			params.put("modelname", getModel().getDataEntityType().getName());
			// The row comes from the grid selection, not from CURRENT_INDEX_ENTRY; with no row
			// selected the index is -1.
			params.put("entryResult", getModel().getValue("filecodedetail_tag", getSelectEntryRowIndex()));
			DynamicObject doctype = (DynamicObject) getModel().getValue("doctype", getSelectEntryRowIndex());
			params.put("filetype", doctype == null ? 0 : doctype.getPkValue());

			FormShowParameter showParam = new FormShowParameter();
			showParam.setFormId("mpdm_filecodeinfo");
			showParam.getOpenStyle().setShowType(ShowType.Modal);
			showParam.setCustomParam("file_code_params", params);
			// The action id manualcode sends the popup's result to the matching branch of
			// closedCallBack.
			showParam.setCloseCallBack(new CloseCallBack(this, MANUALCODE_FIELD));
			fv.showForm(showParam);
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		Object returnData = closedCallBackEvent.getReturnData();
		// A null result means the popup was closed without returning data, so the row is left
		// unchanged.
		if (returnData == null) {
			return;
		}

		switch (closedCallBackEvent.getActionId()) {
		case MANUALCODE_FIELD: {
			// 文件编码弹窗返回处理
			Map<String, Object> result = (Map<String, Object>) returnData;
			// Values go to the row selected when the popup closes, which may differ from the row
			// selected when it opened. A missing entryResult is stored as an empty string.
			getModel().setValue(DOCTYPE_FIELD, result.get("filetype"), this.getSelectEntryRowIndex());
			getModel().setValue("manualcode", result.get("result").toString(), this.getSelectEntryRowIndex());
			getModel().setValue("filecodedetail_tag",
					result.get("entryResult") == null ? "" : result.get("entryResult").toString(), this.getSelectEntryRowIndex());
			break;
		}

		default:
			break;
		}

	}

	/**
	 * @description：获取工作内容单据体选中行索引
	 */
	private int getSelectEntryRowIndex() {
		// Returns the first selected index, or -1 when nothing is selected; only the first is
		// used, so multiple selection is not supported.
		int currentEntryIndex = -1;

		// 当前选中分录、
		EntryGrid entryGrid = this.getView().<EntryGrid>getControl("billentry");
		int[] selectRows = entryGrid.getSelectRows();

		if (selectRows != null && selectRows.length > 0) {// 有分录时,默认选中第一条,不支持多选
			currentEntryIndex = selectRows[0];
		}

		return currentEntryIndex;
	}

	/**
	 * @description：获取表体当前索引
	 */
	private int getCurrentIndex() {
		return CURRENT_INDEX_ENTRY;
	}

	/**
	 * @description：设置表体当前索引
	 */
	private void setCurrentIndex(int idx) {
		this.CURRENT_INDEX_ENTRY = idx;
	}

	@Override
	public void entryRowClick(RowClickEvent e) {
		// 记录表体当前索引
		setCurrentIndex(e.getRow());
	}
}
