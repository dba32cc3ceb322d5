/*
 * Builds an equipment summary report on top of the base resource-ready report. Only rows with
 * resource type "1" are kept, and they are collapsed to one row per project. That row holds the
 * project, the materielmtc of the project's first row, and a combined status. The status is merged
 * row by row through ResReadyBussinessUtil.getLevelToStatus, using the level map of the current
 * organization. The collected list is then converted back into a DataSet.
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
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.mmc.pom.common.resready.util.DataSetListTransUtil;
import kd.mmc.pom.common.resready.util.ResReadyBussinessUtil;

public class ResReadyEquipSumReport extends ResReadyReportPlugin {

    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        try {
            DataSet query = super.query(param, o);
            query = handleEquipmentSum(query);
            return query;
        } catch (Exception e) {
            // Any failure in the base query or in the summing is wrapped with the cause and the
            // localized report-error message.
            throw new KDBizException(e,new ErrorCode("report-error",
                    ResManager.loadKDString("资源就绪明细表设备信息查询失败，请联系系统管理员",
                            "ResReadyEquipSumReport_0",
                            "mmc-pom-formplugin", new Object[0]) ), new Object[0]);
        }
    }

    private DataSet handleEquipmentSum(DataSet query) {
        // The level map is fetched once for the request's organization and reused for every row.
        long orgId = RequestContext.get().getOrgId();
        Map<String, Integer> levelMap = ResReadyBussinessUtil.getLeveMap(orgId);
        try {
            List<Map<String, Object>> equipSumList = new ArrayList<>(64);
            Set<Long> projectSet=new HashSet<>(64);
            Map<String, Map<String, Object>> equipmentRowMap=new HashMap<>(64);
            while (query.hasNext()) {
                Row next = query.next();
                Long project = next.getLong("projectnumber");
                Long materielMtc = next.getLong("materielmtc");
                String restype = next.getString("restype");
                String resTypeStatus = next.getString("readystatusrestype");
                if(!StringUtils.equals("1",restype)) {
                    continue;
                }
                // For a project already seen, this row's status is folded into that project's
                // existing row. A held status is kept when the incoming status is D.
                if(projectSet.contains(project)){
                    Map<String, Object> lastRowMap = equipmentRowMap.get(project + "");
                    if(lastRowMap==null){
                        continue;
                    }
                    Object sumStatus = lastRowMap.get("equipstatussum");
                    if(sumStatus!=null&&StringUtils.equals("D",resTypeStatus)){
                        continue;
                    }
                    // A null held status becomes an empty string, so getLevelToStatus always
                    // receives a string as the previous value.
                    String preStatus=lastRowMap.get("equipstatussum")==null?"":String.valueOf(lastRowMap.get("equipstatussum"));//上一次最坏的设备状态
                    String levelToStatus = ResReadyBussinessUtil.getLevelToStatus(preStatus, resTypeStatus, levelMap);
                    lastRowMap.put("equipstatussum",levelToStatus);
                }else{
                    // The first row of a project fixes its project and materielmtc values; later
                    // rows can change only equipstatussum.
                    Map<String, Object> rowMap=new HashMap<String, Object>(2);
                    rowMap.put("equipprojectnumbersum",project);
                    rowMap.put("equipmaterielmtc",materielMtc);
                    rowMap.put("equipstatussum",resTypeStatus);
                    equipSumList.add(rowMap);
                    projectSet.add(project);
                    equipmentRowMap.put(project+"",rowMap);
                }
            }
            return DataSetListTransUtil.parseToEquipSumReportDataSet(this,equipSumList);
        } finally {
            // The source DataSet is closed in finally whether or not conversion succeeds. The
            // returned DataSet is built from equipSumList, not from query.
            if (query != null) {
                query.close();
            }
        }
    }

}
