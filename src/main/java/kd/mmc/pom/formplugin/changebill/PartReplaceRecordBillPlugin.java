/*
 * Fills the entry grid of a part replacement record with serial-numbered material lines taken from
 * production requisition bills ("im_mdc_mftproorder") that carry the form's "orderno" work order
 * number and have status 'C'. getMatertalByOrderNo builds one candidate map per usable serial.
 * afterBindData fills an empty grid automatically when there are one to three candidates. A click
 * on a blank "reqmaterialnum" cell opens a modal picker instead, and closedCallBack writes the
 * picked maps back into rows. The "materialseq" key (entry id, material number and serial joined
 * by "-") is the shared identity that stops a serial from being used twice, whether in this grid
 * or in another replacement record.
 */
package kd.mmc.pom.formplugin.changebill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能描述： 组件更换记录登记插件；
 **/
public class PartReplaceRecordBillPlugin extends AbstractFormPlugin implements CellClickListener {

    public static final Log log = LogFactory.getLog(StockChangeLogBillPlugin.class);

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // 注册单据体行点击事件;
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addCellClickListener(this);
        this.addClickListeners("orderno");
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // 专门给单据体行填充新用物料
        // 获取单据体
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // The end index is used as the row count, so the automatic fill runs only on a grid with
        // no rows, and a bill that already has lines is not filled twice.
        int rowcount = entryGrid.getEntryData().getEndIndex();
        // 单据体无数据时才做查询逻辑；
        if (rowcount <= 0) {
            // 作为初始化查询
            List<Map<String, Object>> materialList = getMatertalByOrderNo("addBill");
            if (materialList != null) {
                // Rows are created only for one to three candidates. For example, five serials add
                // nothing and leave the choice to the picker, and zero candidates also add
                // nothing.
                if (materialList.size() <= 0 || materialList.size() > 3) {
                    return;
                }
                for (int i = 0; i < materialList.size(); i++) {
                    // 通过模型新增行数据;
                    int index = this.getModel().createNewEntryRow("entryentity");
                    // 获取返回值materialList，并根据其Map值设置相应属性;
                    Map<String, Object> materialInfo = materialList.get(i);
                    // 部位描述
                    String partdescription = (String) materialInfo.get("meterialName");
                    if (partdescription != null) {
                        this.getModel().setValue("partdescription", partdescription, index);
                    }
                    // 新用物料;
                    DynamicObject material = (DynamicObject) materialInfo.get("materialBase");
                    if (material != null) {
                        this.getModel().setValue("replemateral", material, index);
                    }
                    // 备件物料编码;
                    String materialNum = materialInfo.get("meterialNum") == null ? null : (String) materialInfo.get("meterialNum");
                    if (materialNum != null) {
                        this.getModel().setValue("reqmaterialnum", materialNum, index);
                    }
                    // 工序号
                    String processseq = (String) materialInfo.get("processseq");
                    if (processseq != null) {
                        this.getModel().setValue("useseq", processseq, index);
                    }
                    //唯一行主键材料明细行seq;
                    String materialseq = (String) materialInfo.get("materialseq");
                    // The key is written even when it is null, because later passes read every
                    // row's "materialseq" to decide which serials are already taken.
                    this.getModel().setValue("materialseq", materialseq, index);
                }
            }
        }
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        // 判断备件编码单元格点击
        // 获取当前单元点击事件;
        String cellFeildKey = evt.getFieldKey();
        // Only the spare part number column reacts; clicks on any other cell do nothing.
        if (cellFeildKey != null && ("reqmaterialnum".equals(cellFeildKey))) {
            // 获取单据体
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int selRows[] = entryGrid.getSelectRows();
            // The target is the model's current row rather than selRows[0]. closedCallBack writes
            // to this same current-row index when the picker returns.
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            String metarialNumber = (String) this.getModel().getValue("reqmaterialnum", index);
            // The picker opens only when exactly one row is selected and its spare part number is
            // still blank, so a filled row is never overwritten this way.
            if (selRows.length == 1 && (metarialNumber == null || StringUtils.isBlank(metarialNumber))) {
                // 单选行，且备件编码为空时执行以下代码
                List<Map<String, Object>> materialList = getMatertalByOrderNo("setEntryUsed");
                if (materialList == null) {
                    // 分录数据为空
                    return;
                }
                //记录单据体中已选用的唯一行材料行(entryid-物料编码-序列号)
                int rowcount = entryGrid.getEntryData().getEndIndex();
                // Holds every row's key, including null keys from empty rows. It travels to the
                // picker as "entryHas" alongside the candidate list.
                List<String> entryHas = new ArrayList<String>(16);
                for (int indexs = 0; indexs < rowcount; indexs++) {
                    String materialseq = (String) this.getModel().getValue("materialseq", indexs);
                    entryHas.add(materialseq);
                }
                // 添加选择参数;
                FormShowParameter showParameter = new FormShowParameter();
                // 获取权限;
                boolean validateOrgPermission = this.validateOrgPermission(showParameter, "im_mdc_mftproorder", "47150e89000000ac");
                if (!validateOrgPermission) {
                    this.getView().showMessage(ResManager.loadKDString("请联系管理员以获取“生产领料单”的查看权限。", "PartReplaceRecordBillPlugin_0", "mmc-pom-formplugin", new Object[0]));
                    return;
                }
                // 打开生产领料单选择表单给备件编码赋值;
                showParameter.setFormId("pom_mftproorder_from");
                showParameter.setCaption(ResManager.loadKDString("生产领料单列表", "PartReplaceRecordBillPlugin_1", "mmc-pom-formplugin", new Object[0]));
                showParameter.setStatus(OperationStatus.VIEW);
                // 注册监听器
                showParameter.setCloseCallBack(new CloseCallBack(this, "productReqMaterialBill"));
                // 设置打开样式
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // 定义一个弹出框
                StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setHeight("600");
                inlineStyleCss.setWidth("1000");
                showParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
                // 传入可选物料列表及单据体已选用的唯一行；
                showParameter.setCustomParam("srcOrderNum", materialList);
                showParameter.setCustomParam("entryHas", entryHas);
                this.getView().showForm(showParameter);

            }
        }

    }

    /**
     * @param listShowParameter 表单参数;
     * @param keyEntity     权限实体编码;
     * @param permItemId    权限标识;
     * @return 校验结果 true/false
     */
    private boolean validateOrgPermission(FormShowParameter listShowParameter, String keyEntity, String permItemId) {
        // Reads the form's organization, parses its primary key as a long and asks
        // PermissionServiceHelper about the current user in the form's business app. Only a result
        // of 1 counts as granted; any other value returns false and leaves the parameter
        // untouched.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Object orgPkValue = org.getPkValue();
        RequestContext rc = RequestContext.get();
        Long userId = rc.getCurrUserId();
        String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
        long produceOrgId = Long.parseLong(orgPkValue.toString());
        int checkPermission = PermissionServiceHelper.checkPermission(userId, produceOrgId, appId, keyEntity, permItemId);
        if (checkPermission != 1) {
            return false;
        }
        listShowParameter.setCustomParam("org", orgPkValue);
        return true;
    }

    /**
     * Double clicks need no handling; the empty body only satisfies CellClickListener.
     */
    @Override
    public void cellDoubleClick(CellClickEvent evt) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String backPageId = evt.getActionId();
        // The current row index is read once, so the first returned item lands in the row whose
        // cell opened the picker.
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        // 获取到注册监听器的id值
        if (backPageId != null && "productReqMaterialBill".equals(backPageId)) {
            // 获取并遍历生产领料单返回值并判断;
            List<Map<String, Object>> materialList = (List<Map<String, Object>>) evt.getReturnData();
            if (materialList != null) {
                for (int i = 0; i < materialList.size(); i++) {
                    Map<String, Object> backData = materialList.get(i);
                    if (backData != null) {
                        // The first item overwrites the current row and each later item appends a
                        // new row. For example, three picks fill the current row and add two rows.
                        // A null item is skipped, so a null first item leaves the current row
                        // unchanged while later items still append.
                        if (i == 0) {
                            // 如果遍历元素满足条件i==0,则对当前身处的行赋值;
                            // 设置部位描述(单据体)
                            String materailName = (String) backData.get("materailName");
                            this.getModel().setValue("partdescription", materailName, index);
                            // 获取其他属性并赋值;
                            // 新用物料(单据体)
                            DynamicObject material = (DynamicObject) backData.get("material");
                            this.getModel().setValue("replemateral", material, index);
                            // 备件编码(单据体)
                            String materailNum = (String) backData.get("materialNum");
                            this.getModel().setValue("reqmaterialnum", materailNum, index);
                            // 工序号
                            String processseq = (String) backData.get("processseq");
                            this.getModel().setValue("useseq", processseq, index);
                            // 唯一行的三字段拼接符号
                            String materialseq = (String) backData.get("materialseq");
                            this.getModel().setValue("materialseq", materialseq, index);
                        } else {
                            // 如果遍历元素不是第一个，则在后面新增一行;
                            int indexEntryAdd = this.getModel().createNewEntryRow("entryentity");
                            // 设置部位描述(单据体)
                            String materailName = (String) backData.get("materailName");
                            this.getModel().setValue("partdescription", materailName, indexEntryAdd);
                            // 新用物料
                            DynamicObject material = (DynamicObject) backData.get("material");
                            this.getModel().setValue("replemateral", material, indexEntryAdd);
                            // 备件编码(单据体)
                            String materailNum = (String) backData.get("materialNum");
                            this.getModel().setValue("reqmaterialnum", materailNum, indexEntryAdd);
                            //工序号
                            String processseq = (String) backData.get("processseq");
                            this.getModel().setValue("useseq", processseq, indexEntryAdd);
                            //唯一行联系拼接字符串；
                            String materialseq = (String) backData.get("materialseq");
                            this.getModel().setValue("materialseq", materialseq, indexEntryAdd);
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据当前单据的检修工单号获取到关联的生产领料单单据信息;
     *
     * @param opertionType 操作类型
     * @return 可选物料信息列表
     */
    private List<Map<String, Object>> getMatertalByOrderNo(String opertionType) {
        // 获取源单号;
        String srcOrderNum = (String) this.getModel().getValue("orderno");
        String partBillNo = (String) this.getModel().getValue("billno");
        if (opertionType.equals("setEntryUsed") && (srcOrderNum == null || srcOrderNum.length() <= 0)) {
            this.getView().showTipNotification(ResManager.loadKDString("单据的【检修工单号】为空，设置分录数据前请先配置好单据的【检修工单号】信息。", "PartReplaceRecordBillPlugin_2", "mmc-pom-formplugin", new Object[0]));
            return null;
        }
        // Matches requisition bills whose entry "manubill" equals the form's order number and
        // whose status is 'C'. Ordering by createtime descending puts candidates from the newest
        // bill first.
        QFilter qFilter = new QFilter("billentry.manubill", "in", srcOrderNum);
        // 状态为已审核;
        qFilter.and("billstatus", "=", 'C');
        // 查询生产领料单：单据体-检修工单号 已审核;
        DynamicObject[] srcBill = BusinessDataServiceHelper.load("im_mdc_mftproorder", "billno,bizorg,billentry,billentry.material,billentry.materialname," + "billentry.manubill,billentry.processseq,billentry.seq,billentry.mversion,"
                + "billentry.auxpty,billentry.unit,billentry.lotnumber,billentry.configuredcode,billentry.tracknumber,billentry.project", new QFilter[]{qFilter}, "createtime desc");
        // A null or empty load falls to the else branch, which returns null after an optional tip.
        if (srcBill != null && srcBill.length > 0) {
            // 获取单据体
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int rowcount = entryGrid.getEntryData().getEndIndex();
            // The keys already present in this grid are collected once, before the loop, so every
            // serial can be tested against them.
            List<String> entrySelected = new ArrayList<String>(16);
            for (int indexs = 0; indexs < rowcount; indexs++) {
                String snSelected = (String) this.getModel().getValue("materialseq", indexs);
                entrySelected.add(snSelected);
            }
            List<Map<String, Object>> materialList = new ArrayList<>(16);
            for (int billIndex = 0; billIndex < srcBill.length; billIndex++) {
                // 获取单据编号并判空
                String billNO = srcBill[billIndex].getString("billno") == null ? null : srcBill[billIndex].getString("billno");
                // 获取到生产领料单的单据体数据（多条信息）;
                DynamicObjectCollection billentry = srcBill[billIndex].getDynamicObjectCollection("billentry");
                // 获取生产领料单pkid;
                Long srcBillId = (Long) srcBill[billIndex].getPkValue();
                for (int i = 0; i < billentry.size(); i++) {
                    Long entryid = (Long) billentry.get(i).getPkValue();
                    int entrySeq = billentry.get(i).getInt("seq");
                    // 获取源单行中的检修工单号;
                    String orderno = billentry.get(i).getString("manubill") == null ? null : billentry.get(i).getString("manubill");
                    // 获取物料版本;
                    DynamicObject mversion = billentry.get(i).getDynamicObject("mversion") == null ? null : billentry.get(i).getDynamicObject("mversion");
                    DynamicObject project = billentry.get(i).getDynamicObject("project") == null ? null : billentry.get(i).getDynamicObject("project");
                    DynamicObject unit = billentry.get(i).getDynamicObject("unit") == null ? null : billentry.get(i).getDynamicObject("unit");
                    String lotnumber = billentry.get(i).getString("lotnumber") == null ? null : billentry.get(i).getString("lotnumber");
                    String processseq = billentry.get(i).getString("processseq");

                    // 单据id与行id不为空时，按照行信息查询序列号关联;
                    if (srcBillId != null && entryid != null) {
                        // 通过单据id与行id创建筛选器;
                        QFilter snRelationFilter = new QFilter("billid", "in", srcBillId);
                        snRelationFilter.and("entryid", "in", entryid);
                        // Looks up the serial number relation recorded for this bill and entry
                        // line. A missing relation aborts the whole search with a tip, whatever
                        // the operation type, and discards candidates gathered so far.
                        DynamicObject billSnRelation = BusinessDataServiceHelper.loadSingleFromCache("sbs_billsnrelation", "material,entryentity,entryentity.snnumber,entryentity.invorg", new QFilter[]{snRelationFilter});
                        if (billSnRelation == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("根据当前单据的【检修工单号】找到的【生产领料单】的【物料明细】没有配置序列号，请重新选择【检修工单号】。", "PartReplaceRecordBillPlugin_4", "mmc-pom-formplugin", new Object[0]));
                            return null;
                        }
                        DynamicObject materialBase = null;
                        DynamicObject materialMaster = null;
                        // 获取物料
                        DynamicObject material = billentry.get(i).getDynamicObject("material");
                        if (material != null) {
                            // 获取物料ID
                            Long materialId = (Long) material.getPkValue();
                            // 带入物料ID;
                            materialBase = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_materialinventoryinfo", "number,name,masterid");
                            materialMaster = materialBase == null ? null : materialBase.getDynamicObject("masterid");
                        }
                        // 获取序列号集合；
                        DynamicObjectCollection sn = billSnRelation.getDynamicObjectCollection("entryentity");
                        // An empty serial collection returns null without a tip and drops all
                        // candidates collected from earlier lines.
                        if (sn.size() <= 0) {
                            return null;
                        }
                        // 获取业务组织
                        DynamicObject bizorg = srcBill[billIndex].getDynamicObject("bizorg") == null ? null : srcBill[billIndex].getDynamicObject("bizorg");
                        // Becomes true if any serial on this line is non-null, even one later
                        // skipped as already used. Only a line whose serials are all null triggers
                        // the tip below.
                        boolean hasSerial = false;
                        for (int j = 0; j < sn.size(); j++) {
                            // 以键值的形式装不同的表数据;
                            Map<String, Object> getMap = new HashMap<>(16);
                            // 获取序列号;
                            String serial = sn.get(j).getString("snnumber");
                            // 序列号判空;
                            if (serial != null) {
                                hasSerial = true;
                                // 当前单据编号
                                getMap.put("partBillNo", partBillNo);
                                // 序列号
                                getMap.put("serial", serial);
                                // 组织
                                DynamicObject invorg = sn.get(j).getDynamicObject("invorg") == null ? null : sn.get(j).getDynamicObject("invorg");
                                if (invorg != null) {
                                    getMap.put("invorg", invorg);
                                }
                                // 序列号在生产领料单物料明细中的行号
                                getMap.put("entrySeq", entrySeq);
                                // Without a master material, no key is built and no duplicate
                                // check runs, yet the map is still added to the list, without
                                // "entryid".
                                if (materialMaster != null) {
                                    getMap.put("materialBase", materialBase);
                                    // 物料编码;
                                    String meterialNum = materialMaster.getString("number") == null ? null : materialMaster.getString("number");
                                    if (meterialNum != null && !StringUtils.isBlank(meterialNum)) {
                                        getMap.put("meterialNum", meterialNum);
                                    }
                                    // 物料描述
                                    String meterialName = materialMaster.getString("name") == null ? null : materialMaster.getString("name");
                                    if (meterialName != null && (!StringUtils.isBlank(meterialName))) {
                                        getMap.put("meterialName", meterialName);
                                    }
                                    //生产领料单明细行可唯一标示的材料明细（行-物料编码-序列号）
                                    StringBuilder entryHas = new StringBuilder();
                                    // Example: entry id 1001, number "M01" and serial "SN9" give
                                    // "1001-M01-SN9". A null number is appended as the text
                                    // "null".
                                    entryHas.append(entryid).append("-").append(meterialNum).append("-").append(serial);
                                    String entryHasStr = entryHas.toString();
                                    getMap.put("materialseq", entryHasStr);
                                    // 查询其他备件更换记录是否已选用该唯一行;
                                    QFilter qFilterMul = new QFilter("entryentity.materialseq", "in", entryHasStr);
                                    qFilterMul.and("billno", "!=", partBillNo);
                                    // 检索备件更换记录pom_partreplacerecord;
                                    DynamicObject[] partBill = BusinessDataServiceHelper.load("pom_partreplacerecord", "billno,entryentity,entryentity.materialseq", new QFilter[]{qFilterMul}, "createtime desc");
                                    // A serial already used in this grid or in another record is
                                    // left out of the result entirely.
                                    if (entrySelected.contains(entryHasStr) || (partBill.length > 0)) {
                                        //已有其他备件更换记录选用该序列号，或单据体已经选用了该唯一行数据，跳过;
                                        continue;
                                    } else {
                                        getMap.put("entryid", entryid);
                                    }
                                }
                                if (billNO != null) {
                                    getMap.put("billNO", billNO);
                                }
                                if (orderno != null) {
                                    getMap.put("orderno", orderno);
                                }
                                if (bizorg != null) {
                                    getMap.put("bizorg", bizorg);
                                }
                                if (mversion != null) {
                                    getMap.put("mversion", mversion);
                                }
                                if (project != null) {
                                    getMap.put("project", project);
                                }
                                if (unit != null) {
                                    getMap.put("unit", unit);
                                }
                                if (lotnumber != null && !StringUtils.isBlank(lotnumber)) {
                                    getMap.put("lotnumber", lotnumber);
                                }
                                if (processseq != null && !StringUtils.isBlank(processseq)) {
                                    getMap.put("processseq", processseq);
                                }
                                // 加入返回列表
                                materialList.add(getMap);
                            }
                        }
                        if (!hasSerial) {
                            // 该物料明细没有一行具有序列号则不能继续执行;
                            this.getView().showTipNotification(ResManager.loadKDString("根据当前单据的【检修工单号】找到的【生产领料单】的【物料明细】没有配置序列号，请重新选择【检修工单号】。", "PartReplaceRecordBillPlugin_4", "mmc-pom-formplugin", new Object[0]));
                            return null;
                        }
                    }
                }
            }
            // The list can be empty, not null, when every serial is already used. afterBindData
            // then adds nothing, while cellClick still opens the picker with an empty list.
            return materialList;
        } else {
            //该检修工单号下没有已审核的生产领料单，直接退出;
            if (opertionType.equals("setEntryUsed")) {
                this.getView().showTipNotification(ResManager.loadKDString("根据当前单据的【检修工单号】没有找到符合条件的生产领料单信息，请重新选择【检修工单号】。", "PartReplaceRecordBillPlugin_3", "mmc-pom-formplugin", new Object[0]));
            }
        }
        return null;
    }

}
