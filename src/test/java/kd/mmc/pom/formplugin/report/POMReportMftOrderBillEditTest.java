/*
 * Tests the manufacturing order report plugin. Detail fields follow the clicked summary row and
 * write edits back into it. Activity rows compute actual quantities from formulas and convert
 * person hours into their unit, and the person, activity and resource pickers are filtered. report
 * opens stored report 10 in a given status, and fromList opens a new report from a
 * maintenance-order list with a billtype parameter. Expected lines trace each set, tip and
 * operation.
 */
package kd.mmc.pom.formplugin.report;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.data;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

public class POMReportMftOrderBillEditTest {
    /** Report 10 (status given): summary row 11 of order line 501 with activities 111, 112 and persons 121, 122; row 12. */
    private static String report(String status, String steps) {
        return """
            {"types": {"mpdm_processactivity": {"unit": "basedata:bd_measureunits", "baseqty": "decimal", "formula": "text"}},
             "data": {
              "bos_org": [{"id": 100, "masterid": 100, "parent": 1}, {"id": 1, "masterid": 1}],
              "bd_measureunits": [{"id": 60, "number": "minute"}, {"id": 61, "number": "hour"}],
              "mpdm_processactivity": [{"id": 1, "baseqty": 2, "formula": "completqty * repbaseqty", "unit": 60},
               {"id": 2, "baseqty": 1, "formula": "completqty * (repbaseqty", "unit": 60}, {"id": 3, "baseqty": 4, "unit": 61}],
              "mpdm_dailyexptype": [{"id": 1, "type": "A"}, {"id": 2, "type": "B"}, {"id": 3, "type": "C"}],
              "mpdm_serialnumber": [{"id": 1, "srcentryid": 12}],
              "pom_mftorder": [{"id": 50, "treeentryentity": [{"id": 501, "planbegintime": "2024-05-01 08:00:00", "planendtime": "2024-05-03 18:00:00"}]}],
              "pom_mftorderreport": [{"id": 10, "billstatus": "%s", "org": 100, "sumentry": [
               {"id": 11, "seq": 1, "mftentryid": 501, "completqty": 10, "processseq": "P1", "oprno": "0010", "workunit": 300, "profession": 7,
                "qualifywareqty": 5, "completbsqty": 8, "repairbsqty": 1, "concesionbsqty": 2, "endtime": "2024-05-02 17:00:00",
                "subentryentity": [{"id": 111, "seq": 1}, {"id": 112, "seq": 2, "repactivity": 3}],
                "childreportentity": [{"id": 121, "seq": 1, "userno": 900, "opactivity": "A", "actconsumedhours": 1.5},
                 {"id": 122, "seq": 2, "userno": 901, "opactivity": "B", "actconsumedhours": 0.5}]},
               {"id": 12, "seq": 2, "qualifywareqty": 3, "completbsqty": 4, "begintime": "2024-05-03 08:00:00", "endtime": "2024-05-03 12:00:00"}]}]},
             "form": "pom_mftorderreport", "plugins": ["kd.mmc.pom.formplugin.report.POMReportMftOrderBillEdit"], "pk": 10,
             "steps": [%s]}
            """.formatted(status, steps);
    }

    /** A new report opened from a list whose billtype param is given. */
    private static String fromList(String billtype, String steps) {
        return """
            {"form": "pom_mftorderreport", "plugins": ["kd.mmc.pom.formplugin.report.POMReportMftOrderBillEdit"],
             "parent": {"form": "pom_mroorder", "list": true, "params": {"billtype": "%s"}}, "steps": [%s]}
            """.formatted(billtype, steps);
    }

    @Test
    public void pomReportMftOrderBillEdit1_serialNumberButtons() {
        // Row 1 is entry 12, which has one serial number record; entersnnumber passes bill 10 and
        // entry 12 to the serial number form.
        assertLines(run(report("A", """
            {"rowClick": "sumentry", "row": 1}, {"item": "checksnnumber", "toolbar": "advcontoolbarap"},
            {"item": "entersnnumber", "toolbar": "advcontoolbarap"}""")), "message: Serial numbers row 2: 1",
            "show mpdm_serialnumber {\"mode\":\"enter\",\"srcbillentity\":\"pom_mftorderreport\",\"srcbillid\":10,\"srcentryid\":12}");
    }

    @Test
    public void pomReportMftOrderBillEdit2and3_detailFieldsFollowRowAndWriteBack() {
        List<String> out = run(report("A", """
            {"rowClick": "sumentry", "row": 1}, {"set": "entryqualifywareqty", "value": 7},
            {"set": "entrybegintime", "value": "2024-05-03 09:00:00"}, {"set": "repairbsqty", "value": 3, "row": 1},
            {"op": "previousentry"}"""));
        // A stored report disables docbilltype. Row 0 has no begintime, so the detail shows
        // today's date. Detail edits land in row [1], and a direct edit of row 1 updates the
        // detail. previousentry then shows row 0's 5 again.
        assertLines(out, "enable docbilltype false", "set entryqualifywareqty 5", "set entrycplbsqty 8", "set entryrepairbsqty 1",
            "set entrybegintime " + LocalDate.now(), "set entryendtime 2024-05-02 17:00:00",
            "set entryqualifywareqty 3", "set entrybegintime 2024-05-03 08:00:00", "set qualifywareqty[1] 7",
            "set begintime[1] 2024-05-03 09:00:00", "set repairbsqty[1] 3", "set entryrepairbsqty 3",
            "op previousentry done", "set entryqualifywareqty 5");
        // showing a row writes nothing back into it
        assertNone(out, "set begintime[0]");
        assertNone(out, "set qualifywareqty[0]");
        // A new report opened from a list enables docbilltype.
        assertLines(run(fromList("x", "")), "enable docbilltype true");
    }

    @Test
    public void pomReportMftOrderBillEdit4_activityActualQuantityFromFormula() {
        // Choosing an activity copies its baseqty into repbaseqty (2, then 1, then 4). Changing
        // completqty or repbaseqty recomputes every activity row. Activity 2's formula has an
        // unbalanced parenthesis, so the tip names process sequence P1 and operation 0010.
        List<String> out = run(report("A", """
            {"set": "repactivity", "value": 1, "row": 0}, {"set": "completqty", "value": 12, "row": 0},
            {"set": "repbaseqty", "value": 3, "row": 0}, {"set": "repactivity", "value": 2, "row": 0},
            {"set": "repactivity", "value": 3, "row": 0}"""));
        // 10 x base 2; 12 x 2 (the activity without a formula gives 0); 12 x 3; a broken formula gives a tip and 0
        assertLines(out, "set repbaseqty[0] 2", "set repactualqty[0] 20", "set repactualqty[0] 24", "set repactualqty[1] 0",
            "set repactualqty[0] 36", "set repbaseqty[0] 1",
            "tip: 工序活动分录第1行活动公式执行失败，请检查公式语法是否正确（工序序列：P1；工序号：0010）。",
            "set repactualqty[0] 0", "set repbaseqty[0] 4");
    }

    @Test
    public void pomReportMftOrderBillEdit5_personHoursAndActivityTotals() {
        // The hour values are converted for each activity: 1.67 h becomes 100.2 for the
        // minute-based activity, and inspection 0.5 h becomes 30. Switching person row 1 to
        // activity A moves its 0.5 h into consumed, giving 2.17 h and 130.2. Deleting that person
        // row brings 100.2 back.
        List<String> out = run(report("A", """
            {"set": "repactivity", "value": 1, "row": 0},
            {"set": "starttime", "value": "2024-05-01 08:00:00", "row": 0}, {"set": "closetime", "value": "2024-05-01 09:40:00", "row": 0},
            {"set": "opactivity", "value": "A", "row": 1}, {"select": "childreportentity", "rows": [1]}, {"op": "deleteentryuser"}"""));
        // 100 min = 1.67 h; activity 1 counts in minutes, activity 3 in hours
        assertLines(out, "set actconsumedhours[0] 1.67", "set totalconsumedhours[0] 1.67", "set totalinspectionhours[0] 0.5",
            "set actchours[0] 100.2", "set actihours[0] 30", "set actchours[1] 1.67", "set actihours[1] 0.5",
            "set totalconsumedhours[0] 2.17", "set totalinspectionhours[0] 0", "set actchours[0] 130.2",
            "op deleteentryuser done", "set actchours[0] 100.2", "set actchours[1] 1.67");
        String data = data(out);
        // The stored totals are kept as strings, and after the delete the inspection total reads
        // "0".
        assertTrue(data, data.contains("\"totalconsumedhours\":\"1.67\",\"totalinspectionhours\":\"0\""));
    }

    @Test
    public void pomReportMftOrderBillEdit6to9_rowCascades() {
        List<String> out = run(report("A", """
            {"set": "profession", "value": 8, "row": 0},
            {"set": "dailyexptype", "value": 1, "row": 0}, {"set": "dailyexptype", "value": 2, "row": 0},
            {"set": "dailyexptype", "value": 3, "row": 0}, {"set": "dailyexptype", "value": null, "row": 0},
            {"op": "newentryact"}, {"select": "subentryentity", "rows": [0]}, {"op": "insertentryact"},
            {"addRow": "childreportentity"}"""));
        assertLines(out, "set userno[0] null", "set userno[1] null", "set tasktype[0] B", "set tasktype[0] C",
            "set dailyexptype[0] 3", "set dailyexptype[0] null", "set tasktype[0] null",
            "op newentryact done", "set repactualbegintime[2] 2024-05-01 08:00:00", "set repactualfinishtime[2] 2024-05-03 18:00:00",
            "op insertentryact done", "set repactualbegintime[0] 2024-05-01 08:00:00", "set repworkunit[2] 300");
    }

    @Test
    public void pomReportMftOrderBillEdit10and11_maintenanceReportDefaultsAndPersonPicker() {
        String steps = """
            {"addRow": "sumentry"}, {"f7": "userno", "row": 0}, {"set": "profession", "value": 7, "row": 0}, {"f7": "userno", "row": 0}""";
        List<String> out = run(fromList("mroreport", steps));
        // A maintenance report defaults staffreport to hours. Its person picker needs a profession
        // first, and is then filtered by professiona 7.
        assertLines(out, "set staffreport hours", "tip: 请先录入行业信息。", "f7 userno cancelled",
            "f7 userno mpdm_manuperson {\"isIncludeAllSub\":true} filter: professiona = 7");
        List<String> order = run(fromList("orderreport", steps));
        // An order report sets no staffreport default and gives no tip.
        assertNone(order, "set staffreport");
        assertNone(order, "tip");
        // The activity and resource pickers accept create org 100, its parent 1, or none.
        // Resources must also be enabled and in status C.
        assertLines(run(report("A", "{\"f7\": \"repactivity\", \"row\": 0}, {\"f7\": \"represources\", \"row\": 0}")),
            "f7 repactivity mpdm_processactivity {\"isIncludeAllSub\":true} filter: (1 = 1 and (createorg in (100,1) or createorg is null))",
            "f7 represources mpdm_resources {\"isIncludeAllSub\":true} filter: (enable = '1' and status = 'C' and (1 = 1 and (createorg in (100,1) or createorg is null)))");
    }

    @Test
    public void pomReportMftOrderBillEdit12_asksToSaveOnlyInStatusA() {
        // checkDataChange on close is true only while the report is in status A.
        assertLines(run(report("A", "{\"close\": true}")), "closing checkDataChange=true");
        assertLines(run(report("C", "{\"close\": true}")), "closing checkDataChange=false");
    }
}
