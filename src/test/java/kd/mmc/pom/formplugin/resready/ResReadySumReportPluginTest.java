/*
 * Checks the resource-readiness summary report by running scripted form sessions through
 * Scripts.run and matching the output lines they emit. DATA holds the shared fixture: status
 * levels per org and five check bills, one of them in org 200 and one without a bill number.
 * report() joins the org, DATA, form key, plugin class and steps into one JSON script. sum()
 * narrows that to the summary form with a single query step that picks the dimension radio value.
 * The equipment summary test in this package reuses report() with the same data.
 */
package kd.mmc.pom.formplugin.resready;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.run;

import java.util.List;

import org.junit.Test;

public class ResReadySumReportPluginTest {

    /** Check bills of orgs 100 and 200 (CB-9) and one without a bill number; levels A1 B2 C3 D4 in org 100, A9 in org 200. */
    static final String DATA = """
            "data": {
              "bos_org": [{"id": 100}, {"id": 200}],
              "pom_resreadystatus": [
                {"id": 1, "org": 100, "number": "A", "level": 1}, {"id": 2, "org": 100, "number": "B", "level": 2},
                {"id": 3, "org": 100, "number": "C", "level": 3}, {"id": 4, "org": 100, "number": "D", "level": 4},
                {"id": 5, "org": 200, "number": "A", "level": 9}],
              "pom_resreadycheck": [
                {"id": 11, "billno": "CB-1", "org": 100, "project": 501, "projecttask": "T1", "mrocard": "WC-1", "progroup": "G1",
                 "execondition": "E1", "majorflag": true, "materielmtc": 9, "entryentity": [
                   {"seq": 1, "restype": "0", "readystatus": "A"}, {"seq": 2, "restype": "0", "readystatus": "C"},
                   {"seq": 3, "restype": "2", "readystatus": "B"}, {"seq": 4, "restype": "1", "readystatus": "B"},
                   {"seq": 5, "restype": "3", "readystatus": "A"}, {"seq": 6, "restype": "5", "readystatus": "D"}]},
                {"id": 12, "billno": "CB-2", "org": 100, "project": 501, "projecttask": "T1", "mrocard": "WC-2", "progroup": "G2",
                 "entryentity": [{"seq": 1, "restype": "0", "readystatus": "B"}, {"seq": 2, "restype": "0", "readystatus": "D"},
                   {"seq": 3, "restype": "4", "readystatus": "A"}, {"seq": 4, "restype": "1", "readystatus": "C"}]},
                {"id": 13, "billno": "CB-3", "org": 100, "project": 502, "projecttask": "T2", "mrocard": "WC-3", "materielmtc": 8,
                 "entryentity": [{"seq": 1, "restype": "0", "readystatus": "D"}, {"seq": 2, "restype": "2", "readystatus": "A"},
                   {"seq": 3, "restype": "1", "readystatus": "A"}, {"seq": 4, "restype": "1", "readystatus": "D"}]},
                {"id": 14, "org": 100, "project": 502, "projecttask": "T2", "entryentity": [{"seq": 1, "restype": "0", "readystatus": "C"}]},
                {"id": 15, "billno": "CB-9", "org": 200, "project": 501, "projecttask": "T1",
                 "entryentity": [{"seq": 1, "restype": "0", "readystatus": "C"}, {"seq": 2, "restype": "0", "readystatus": "A"}]}]
            },
            """;

    /**
     * The result is a valid JSON object only because DATA opens with the "data" key and ends in a
     * comma, which separates it from "form". The plugin name gets the resready package prefix.
     * steps goes inside the array brackets unchanged, so it may hold one step object or several
     * separated by commas.
     */
    static List<String> report(long org, String form, String plugin, String steps) {
        return run("{\"org\": " + org + ", " + DATA + "\"form\": \"" + form + "\", \"plugins\": [\"kd.mmc.pom.formplugin.resready."
                + plugin + "\"], \"steps\": [" + steps + "]}");
    }

    /**
     * The dimension is pasted inside a JSON string without escaping, so it must not contain
     * quotes; the tests use only "0" and "1".
     */
    private static List<String> sum(long org, String dimension) {
        return report(org, "pom_resreadysumrpt", "ResReadySumReportPlugin",
                "{\"query\": {\"filter\": {\"dimenradiogroup\": \"" + dimension + "\"}}}");
    }

    @Test
    public void resReadySumReportPlugin1_billViewWorstStatusPerBill() {
        // The expected rows map each resource type to one column: restype 0 to materialstatussum,
        // 2 to tool, 3 to file, 4 to technical and 5 to work card. No column appears for restype 1
        // lines. For CB-1, material lines A (level 1) and then C (level 3) give C.
        List<String> out = sum(100, "0");
        assertLines(out,
                "row {\"projectnumbersum\":501,\"projecttasksum\":\"T1\",\"checkebillsum\":\"CB-1\",\"mrocardsum\":\"WC-1\",\"progroupsum\":\"G1\","
                        + "\"mulbasedatafieldsum\":\"\",\"materialcontrolgroupsum\":\"\",\"execonditionsum\":\"E1\",\"majorflagsum\":true,"
                        + "\"materialstatussum\":\"C\",\"toolstatussum\":\"B\",\"filestatussum\":\"A\",\"workcardstatussum\":\"D\"}",
                // a merged D does not replace the B already there
                "row {\"projectnumbersum\":501,\"projecttasksum\":\"T1\",\"checkebillsum\":\"CB-2\",\"mrocardsum\":\"WC-2\",\"progroupsum\":\"G2\","
                        + "\"mulbasedatafieldsum\":\"\",\"materialcontrolgroupsum\":\"\",\"execonditionsum\":\"\",\"majorflagsum\":false,"
                        + "\"materialstatussum\":\"B\",\"technicalstatussum\":\"A\"}",
                "row {\"projectnumbersum\":502,\"projecttasksum\":\"T2\",\"checkebillsum\":\"CB-3\",\"mrocardsum\":\"WC-3\",\"progroupsum\":\"\","
                        + "\"mulbasedatafieldsum\":\"\",\"materialcontrolgroupsum\":\"\",\"execonditionsum\":\"\",\"majorflagsum\":false,"
                        + "\"materialstatussum\":\"D\",\"toolstatussum\":\"A\"}");
        // Bill 14 has no bill number, so the per-bill view must not give it a row with an empty
        // checkebillsum.
        assertNone(out, "row {\"projectnumbersum\":502,\"projecttasksum\":\"T2\",\"checkebillsum\":\"\"");
        // No exception line may appear, which sets these runs apart from the failing one at the
        // end.
        assertNone(out, "exception");
    }

    @Test
    public void resReadySumReportPlugin1_taskViewJoinsBillsAndCards() {
        // With dimension "1", CB-1 and CB-2 (project 501, task T1) collapse into one row. CB-9
        // stays out because it belongs to org 200.
        List<String> out = sum(100, "1");
        // Bill numbers and cards are joined with a full-width semicolon, and the two orders
        // differ: CB-2 comes before CB-1, but WC-1 before WC-2. progroup, execondition and
        // majorflag come only from CB-1, which alone sets them. Statuses combine the resource
        // types of both bills, so technical A from CB-2 sits beside file and work card from CB-1.
        assertLines(out,
                "row {\"projectnumbersum\":501,\"projecttasksum\":\"T1\",\"checkebillsum\":\"CB-2；CB-1\",\"mrocardsum\":\"WC-1；WC-2\",\"progroupsum\":\"G1\","
                        + "\"mulbasedatafieldsum\":\"\",\"materialcontrolgroupsum\":\"\",\"execonditionsum\":\"E1\",\"majorflagsum\":true,"
                        + "\"materialstatussum\":\"C\",\"toolstatussum\":\"B\",\"filestatussum\":\"A\",\"technicalstatussum\":\"A\",\"workcardstatussum\":\"D\"}",
                "row {\"projectnumbersum\":502,\"projecttasksum\":\"T2\",\"checkebillsum\":\"CB-3\",\"mrocardsum\":\"WC-3\",\"progroupsum\":\"\","
                        + "\"mulbasedatafieldsum\":\"\",\"materialcontrolgroupsum\":\"\",\"execonditionsum\":\"\",\"majorflagsum\":false,"
                        + "\"materialstatussum\":\"D\",\"toolstatussum\":\"A\"}");
    }

    @Test
    public void levelsAndRowsAreTheCurrentOrgs() {
        // in org 200 only CB-9 counts, and A (level 9) is worse than C (no level there)
        List<String> out = sum(200, "0");
        // CB-9 has no card, group or condition, so those fields are empty and majorflag defaults
        // to false. Material C and then A gives A because only A has a level in org 200.
        assertLines(out, "row {\"projectnumbersum\":501,\"projecttasksum\":\"T1\",\"checkebillsum\":\"CB-9\",\"mrocardsum\":\"\",\"progroupsum\":\"\","
                + "\"mulbasedatafieldsum\":\"\",\"materialcontrolgroupsum\":\"\",\"execonditionsum\":\"\",\"majorflagsum\":false,"
                + "\"materialstatussum\":\"A\"}");
        // Org-100 bills with the same project and task must not leak into the org-200 report.
        assertNone(out, "row {\"projectnumbersum\":501,\"projecttasksum\":\"T1\",\"checkebillsum\":\"CB-1");
    }

    @Test
    public void resReadySumReportPlugin2_conditionColumnsOnlyForDimension0() {
        // Execution condition and major flag are shown only in the per-bill view. The bill and
        // material status columns are shown in both views.
        assertLines(sum(100, "0"), "column checkebillsum shown", "column execonditionsum shown", "column majorflagsum shown",
                "column materialstatussum shown");
        assertLines(sum(100, "1"), "column checkebillsum shown", "column execonditionsum hidden", "column majorflagsum hidden",
                "column materialstatussum shown");
    }

    @Test
    public void lineWithoutResourceTypeFailsTheReport() {
        // This script uses its own minimal data: one bill with no entry lines, no project and no
        // status table.
        List<String> out = run("""
                {"data": {"bos_org": [{"id": 100}], "pom_resreadycheck": [{"id": 1, "billno": "CB-1", "org": 100}]},
                 "form": "pom_resreadysumrpt", "plugins": ["kd.mmc.pom.formplugin.resready.ResReadySumReportPlugin"],
                 "steps": [{"query": {"filter": {"dimenradiogroup": "0"}}}]}""");
        // Instead of rows, the output has one exception line carrying the plugin's query-failure
        // message.
        assertLines(out, "exception: KDBizException: 资源就绪明细表汇总信息查询失败，请联系系统管理员");
    }
}
