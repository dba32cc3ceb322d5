/*
 * Builds the resource-ready summary report from the base report's rows. Equipment rows (type "1")
 * and rows without a bill number are dropped. The remaining rows are grouped by project task when
 * the dimension radio is "1", and by bill number otherwise. The first row of a group is copied
 * into a map through setValueToMap, and each later row merges its status into the field for its
 * resource type using ResReadyBussinessUtil.getLevelToStatus. In task mode, later rows also join
 * the group's distinct bill and work-card numbers into text fields. getColumns shows two columns
 * only in dimension "0".
 */
package kd.mmc.pom.formplugin.resready;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.mmc.pom.common.resready.consts.ResReadySumReportField;
import kd.mmc.pom.common.resready.util.DataSetListTransUtil;
import kd.mmc.pom.common.resready.util.ResReadyBussinessUtil;

/**
 *
 * @Description 资源就绪汇总表插件
 *
 */
public class ResReadySumReportPlugin extends ResReadyReportPlugin {
    /**
     * Filter key whose value selects the grouping in calcStatusSum ("1" groups by task) and the
     * column visibility in getColumns ("0" shows two columns).
     */
    private static final String DIMENRADIO_GROUP = "dimenradiogroup";

    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        try {
            DataSet query = super.query(param, o);
            FilterInfo filterInfo = param.getFilter();
            String viewDimen = filterInfo.getString(DIMENRADIO_GROUP);
            // A null base result is returned as is, without summing.
            if (query != null) {
                //处理状态汇总
                query = calcStatusSum(viewDimen, query);
            }
            return query;
        } catch (Exception e) {
            throw  new KDBizException(e,new ErrorCode("report-error",
                    ResManager.loadKDString("资源就绪明细表汇总信息查询失败，请联系系统管理员",
                            "ResReadySumReportPlugin_0",
                            "mmc-pom-formplugin", new Object[0]) ), new Object[0]);
        }
    }

    private DataSet calcStatusSum(String viewDimen, DataSet query) {
        // Any value other than "1", including null, selects grouping by bill number.
        boolean isTask=false;//是否是任务维度
        if (StringUtils.equals("1", viewDimen)) {
            isTask = true;
        } else {
            isTask = false;
        }
        long orgId = RequestContext.get().getOrgId();
        Map<String, Integer> levelMap = ResReadyBussinessUtil.getLeveMap(orgId);
        try {
            // taskChickBillSet records every group key seen. checkBillTaskRow maps a key to its
            // summary row. The Set maps collect the distinct values per key for joining.
            Set<String> taskChickBillSet = new HashSet<>(128);
            List<Map<String, Object>> sumReportList = new ArrayList<>(128);
            Map<String, Map<String, Object>> checkBillTaskRow = new HashMap<>(128);
            Map<String, Set<String>> taskInCheckBillMap=new HashMap<>(128);
            Map<String, Set<String>> workCardMap = new HashMap<>(128);//设置工卡
            Map<String, Set<String>> proGroupMap = new HashMap<>(128);//设置产品组
            Map<String, Set<String>> industryMap = new HashMap<>(128);//设置行业
            while (query.hasNext()) {
                Row next = query.next();
                String resType = next.getString("restype");
                if(StringUtils.equals("1",resType)){//设备不计入汇总
                    continue;
                }
                String checkBillNO = next.getString("checkebill") == null ? "" : next.getString("checkebill");
                // For example, in task mode two rows with the same projecttask and bills B1 and B2
                // merge into one summary row; in bill mode each bill number is its own group.
                String checkBillTaskNo;//如果是任务以任务为维度，明细是按照单据维度汇总的。
                if (isTask) {
                    checkBillTaskNo = next.getString("projecttask") == null ? "" : next.getString("projecttask");
                } else {
                    checkBillTaskNo = checkBillNO;
                }
                next.getLong("projectnumber");
                String workCardNO = next.getString("mrocard") == null ? "" : next.getString("mrocard");//工卡编码
                String proGroupNO = next.getString("progroup") == null ? "" : next.getString("progroup");//产品组号
                String industryNO = next.getString("mulbasedatafield") == null ? "" : next.getString("mulbasedatafield");//行业
                String materialControlNO = next.getString("materialcontrolgroup") == null ? "" : next.getString("materialcontrolgroup");//物料管制组
                if(StringUtils.isEmpty(checkBillNO)){//单据号为空不计入汇总
                    continue;
                }
                // A repeated key updates the existing summary row. If no row was stored for the
                // key, the row is skipped.
                if (taskChickBillSet.contains(checkBillTaskNo)) {
                    Map<String, Object> lastRowMap = checkBillTaskRow.get(checkBillTaskNo);
                    if(lastRowMap==null){
                        continue;
                    }
                    String resTypeStatus = next.getString("readystatusrestype");
                    writeResStatus(lastRowMap, resType,resTypeStatus,levelMap);
                    // The existing row is passed here, so the sets are updated and the joined text
                    // is written into checkebillsum and mrocardsum.
                    writeCheckBill(isTask, checkBillTaskNo, taskInCheckBillMap, lastRowMap, checkBillNO, "checkebillsum");
                    writeCheckBill(isTask, checkBillTaskNo, workCardMap, lastRowMap, workCardNO, "mrocardsum");
                } else {
                    // The first row of a key creates the summary row. The key is recorded even if
                    // no map is returned, so later rows with that key are skipped.
                    Map<String, Object> rowMap = setValueToMap(next,levelMap);//项目号|任务号|单据号是这三个字段是不能修改的
                    if(rowMap!=null) {
                        sumReportList.add(rowMap);
                        checkBillTaskRow.put(checkBillTaskNo,rowMap);
                    }
                    taskChickBillSet.add(checkBillTaskNo);
                    // With a null row these calls only seed the per-key sets. The joined text is
                    // written when a later row of the same key arrives.
                    writeCheckBill(isTask, checkBillTaskNo, taskInCheckBillMap, null, checkBillNO, "checkebillsum");
                    writeCheckBill(isTask, checkBillTaskNo, workCardMap, null, workCardNO, "checkebillsum");
                    writeCheckBill(isTask, checkBillTaskNo, proGroupMap, null, proGroupNO, "progroupsum");
                    writeCheckBill(isTask, checkBillTaskNo, industryMap, null, industryNO, "mulbasedatafieldsum");
                    writeCheckBill(isTask, checkBillTaskNo, industryMap, null, materialControlNO, "materialcontrolgroupsum");
                }
            }
            // The source DataSet is closed in finally; the result is built only from
            // sumReportList.
            return DataSetListTransUtil.parseToReportDataSet(this, sumReportList,true);
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }



    /**
     * 设置单据编号
     */
    private void writeCheckBill(boolean isTask,String checkBillTaskNo, Map<String, Set<String>> taskInCheckBillMap, Map<String, Object> lastRowMap,
                                String checkBillNO,String fieldName) {
        // Nothing happens unless isTask is true and a map is given, so in bill mode the joined
        // fields keep whatever setValueToMap stored.
        if(isTask&&taskInCheckBillMap!=null){
            if(isTask) {
                // getOrDefault returns a fresh set for a new key, and put stores it, so later
                // calls for that key add to the same set.
                Set<String> billNoSet = taskInCheckBillMap.getOrDefault(checkBillTaskNo,new HashSet<>(8));
                billNoSet.add(checkBillNO);
                taskInCheckBillMap.put(checkBillTaskNo,billNoSet);
                if(lastRowMap==null){
                    return;
                }
                // Null and empty values are skipped, and the rest are joined with a full-width
                // semicolon, for example {B1, B2} gives "B1；B2" in HashSet order.
                StringBuilder billNoStr=new StringBuilder();
                int i=0;
                for (String billNo : billNoSet) {
                    billNo=billNo==null?"":billNo;
                    if(StringUtils.isEmpty(billNo)){
                        continue;
                    }
                    billNoStr.append(billNo).append("；");
                    i++;
                }
                String resultStr = billNoStr.toString();
                // This drops the trailing separator, since each appended value ends with one
                // single-character semicolon; a single value "B1；" becomes "B1".
                if(StringUtils.isNotEmpty(resultStr)&&resultStr.length()>1) {
                    resultStr = resultStr.substring(0, resultStr.length() - 1);
                }
                lastRowMap.put(fieldName, resultStr);
            }
        }
    }

    /**
     * 将 dataSet Row 转换为map
     */
    private Map<String, Object> setValueToMap(Row next,Map<String, Integer> levelMap) {
        if (next == null) {
            return null;
        }
        Map<String, Object> rowMap = new HashMap<String, Object>(16);
        String[] customField = ResReadySumReportField.getCustomField();
        for(int i=0;i<customField.length;i++){
            //去掉汇总字段末尾的sum得到Row中的字段名
            String rowFiled = customField[i].substring(0, customField[i].lastIndexOf("sum"));
            Object value = next.get(rowFiled);
            rowMap.put(customField[i],value);
        }

        String resType = next.getString("restype");
        String resTypeStatus = next.getString("readystatusrestype");
        // The first row's status goes through the same merge as later rows, starting from an empty
        // previous status.
        writeResStatus(rowMap,resType,resTypeStatus,levelMap);
        return rowMap;

    }

    /**
     * 处理状态
     */
    private void writeResStatus(Map<String, Object> rowMap, String resType, String resTypeStatus,Map<String, Integer> levelMap) {
        if(rowMap==null){
            return;
        }
        String preStatus ="";//上一次最坏的状态
        String levelToStatus ="";
        String fieldName = "";
        // Types "0", "2", "3", "4" and "5" each have their own summary field; the previous value
        // is read from that field and merged with the new status through getLevelToStatus.
        switch (resType) {
            case"0":
                //主材料
                preStatus=rowMap.get("materialstatussum")==null?"":String.valueOf(rowMap.get("materialstatussum"));//上一次主材中最坏的状态
                levelToStatus = ResReadyBussinessUtil.getLevelToStatus(preStatus, resTypeStatus, levelMap);
                fieldName="materialstatussum";
                break;
            case"2":
                //"工具";
                preStatus=rowMap.get("toolstatussum")==null?"":String.valueOf(rowMap.get("toolstatussum"));//上一次最坏的状态
                levelToStatus = ResReadyBussinessUtil.getLevelToStatus(preStatus, resTypeStatus, levelMap);
                fieldName="toolstatussum";
                break;
            case"3":
                //"文件";
                preStatus=rowMap.get("filestatussum")==null?"":String.valueOf(rowMap.get("filestatussum"));//上一次最坏的状态
                levelToStatus = ResReadyBussinessUtil.getLevelToStatus(preStatus, resTypeStatus, levelMap);
                fieldName="filestatussum";
                break;
            case "4":
                //"技术资料"
                preStatus=rowMap.get("technicalstatussum")==null?"":String.valueOf(rowMap.get("technicalstatussum"));//上一次最坏的状态
                levelToStatus = ResReadyBussinessUtil.getLevelToStatus(preStatus, resTypeStatus, levelMap);
                fieldName="technicalstatussum";
                break;
            case "5":
                //"工卡"
                preStatus=rowMap.get("workcardstatussum")==null?"":String.valueOf(rowMap.get("workcardstatussum"));//上一次最坏的状态
                levelToStatus = ResReadyBussinessUtil.getLevelToStatus(preStatus, resTypeStatus, levelMap);
                fieldName="workcardstatussum";
                break;
            default:
                break;
        }
        // Any other resource type leaves the row unchanged.
        if (StringUtils.isNotEmpty(fieldName)) {
            writeResStatusInfo(rowMap, fieldName, levelToStatus);
        }
    }

    /**
     * 写入状态汇总
     */
    private void writeResStatusInfo(Map<String, Object> rowMap, String statusSumField, String resTypeStatus) {
        // Once the field holds a value, a merged status of D never replaces it; for example, a
        // held X stays X. A D is stored only when the field is still empty.
        Object status = rowMap.get(statusSumField);
        if (status != null && StringUtils.equals("D", resTypeStatus)) {
            return;
        }
        rowMap.put(statusSumField, resTypeStatus);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // The dimension is read from the current query's filter, so visibility follows the last
        // query run.
        ReportQueryParam queryParam = this.getQueryParam();
        String dimenRadioGroup = queryParam.getFilter().getString(DIMENRADIO_GROUP);
        for (AbstractReportColumn column : columns) {
            // Every column must be a ReportColumn, or this cast fails.
            ReportColumn reportColumn = (ReportColumn) column;
            String fieldKey = reportColumn.getFieldKey();
            if (!StringUtils.equals(fieldKey, "execonditionsum")
                    && !StringUtils.equals(fieldKey, "majorflagsum")
            ) {
                continue;
            }
            // Only execonditionsum and majorflagsum reach this point. They are shown in dimension
            // "0" and hidden for any other value, including null.
            if (StringUtils.equals(dimenRadioGroup, "0")) {
                reportColumn.setHide(false);
            }else {
                reportColumn.setHide(true);
            }
        }
        return super.getColumns(columns);
    }

}
