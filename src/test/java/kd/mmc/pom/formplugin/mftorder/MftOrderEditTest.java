/*
 * Drives the production order edit plugin through scripted steps on one order, order 10 in org 100
 * with status A, and asserts the lines the run prints. The two order helpers splice head fields,
 * lines, sibling orders, other entities' data and steps into one JSON script. FOUR, PICK_BILLS,
 * PLANS and assertPushed are shared with the list tests. Cases cover quantity roll-up on initial
 * bills, pushes from component lists, serial-number buttons, child-order generation, deletion of
 * lines with child orders, downstream and split-order views, and kit analysis.
 */
package kd.mmc.pom.formplugin.mftorder;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.run;

import java.util.List;

import org.junit.Test;

public class MftOrderEditTest {
    /** Order 10 (head fields added), its lines, other entities' data and the steps. */
    static String order(String head, String rows, String more, String steps) {
        return order(head, rows, "", more, steps);
    }

    /** As above, with other orders beside order 10. */
    static String order(String head, String rows, String orders, String more, String steps) {
        // Each placeholder is spliced in raw, so head, orders and more must begin with a comma
        // when non-empty, as every caller passes them. An empty string keeps the JSON valid.
        return """
            {"types": {"im_mdc_mftproorder": {"billtype": "basedata:bos_billtype"}},
             "data": {"pom_mftorder": [{"id": 10, "billno": "MO-1", "billstatus": "A", "org": 100 %s,
              "treeentryentity": [%s]} %s] %s},
             "form": "pom_mftorder", "plugins": ["kd.mmc.pom.formplugin.mftorder.MftOrderEdit"], "pk": 10,
             "steps": [%s]}
            """.formatted(head, rows, orders, more, steps);
    }

    static final String FOUR = """
        {"id": 11, "seq": 1, "producttype": "C", "bizstatus": "A", "planstatus": "C"},
        {"id": 12, "seq": 2, "producttype": "C", "bizstatus": "B", "planstatus": "C"},
        {"id": 13, "seq": 3, "producttype": "A", "bizstatus": "A", "planstatus": "A"},
        {"id": 14, "seq": 4, "producttype": "C", "bizstatus": "A", "planstatus": "C"}""";

    /**
     * The first quantity is set before any row is selected; the rest go to the second line, index
     * 1. Expected sums: stock is 5 + 2 = 7, then 8.5 once the 1.5 scrap arrives; reported is 10 +
     * 2 + 3 = 15; scrap is 2 + 3 = 5.
     */
    private static final String ROLLUP = """
        {"set": "entryquainwaqty", "value": 5}, {"select": "treeentryentity", "rows": [1]},
        {"set": "entryunquainwaqty", "value": 2}, {"set": "entryscrinwaqty", "value": 1.5},
        {"set": "entryqualifiedqty", "value": 10}, {"set": "entryworkwasteqty", "value": 2}, {"set": "entrymtlcostqty", "value": 3}""";

    @Test
    public void mftOrderEdit1_rollsUpQuantitiesOntoSelectedRow() {
        List<String> out = run(order(", \"isinitbill\": true", FOUR, "", ROLLUP));
        // Each head sum is mirrored into the selected row's field at index 1. The stock total is
        // set again after each of its inputs that arrives once a row is selected.
        assertLines(out, "set entryquainwaqty 5", "set entryunquainwaqty 2", "set entrystockqty 7",
            "set quainwaqty[1] 5", "set stockqty[1] 7", "set entrystockqty 8.5", "set stockqty[1] 8.5",
            "set entryrptqty 15", "set entryreportqty 15", "set entryscrapqty 5", "set rptqty[1] 15", "set scrapqty[1] 5");
        // the first change came before any row was selected
        assertNone(out.subList(0, 2), "set entrystockqty");
    }

    @Test
    public void mftOrderEdit1_onlyInitialBillsInStatusA() {
        // Without the initial-bill flag, no roll-up happens.
        assertNone(run(order("", FOUR, "", ROLLUP)), "set entrystockqty");
        // This case repeats billstatus with C after the helper's A, and still no stock sum is set.
        assertNone(run(order(", \"isinitbill\": true, \"billstatus\": \"C\"", FOUR, "", ROLLUP)), "set entrystockqty");
    }

    /**
     * Checks a convert view's parameters: the push must go from pom_mftstock to the given target
     * and carry exactly the given stock entries.
     */
    static void assertPushed(String shown, String target, long... stockEntries) {
        assertTrue(shown, shown.contains("\"sourceEntityNumber\":\"pom_mftstock\",\"targetEntityNumber\":\"" + target + "\""));
        // Entries are counted by splitting on the key: two occurrences give three pieces, so
        // length minus one is 2.
        assertEquals(shown, stockEntries.length, shown.split("entryPrimaryKeyValue").length - 1);
        for (long e : stockEntries) {
            // The trailing comma keeps an expected id such as 21 from matching a longer id that
            // begins with it.
            assertTrue(shown, shown.contains("\"entryPrimaryKeyValue\":" + e + ","));
        }
    }

    @Test
    public void mftOrderEdit2_pushesComponentRowsLeftToPush() {
        String stocks = """
            , "pom_mftstock": [
              {"id": 20, "billno": "ST-1", "orderentryid": 11, "stockentry": [
                {"id": 21, "cansendqty": 4}, {"id": 22, "actissueqty": 6, "rejectedqty": 1}]},
              {"id": 30, "billno": "ST-2", "orderentryid": 12, "stockentry": [{"id": 31, "cansendqty": 2, "actissueqty": 3, "rejectedqty": 3}]},
              {"id": 40, "billno": "ST-3", "orderentryid": 13, "stockentry": [{"id": 41}]}]""";
        List<String> out = run(order("", FOUR, stocks, """
            {"item": "pushpick", "toolbar": "advcontoolbarap"}, {"select": "treeentryentity", "rows": [0, 1]},
            {"item": "pushpick", "toolbar": "advcontoolbarap"}, {"item": "pushreturn", "toolbar": "advcontoolbarap"},
            {"item": "pushapply", "toolbar": "advcontoolbarap"}, {"select": "treeentryentity", "rows": [2]},
            {"item": "pushpick", "toolbar": "advcontoolbarap"}"""));
        // The first pushpick runs with nothing selected and only yields the no-entry-selected
        // message.
        assertLines(out, "message: 未选中分录");
        // Backslashes are removed so that the escaped JSON inside a show line can be matched by
        // plain substrings.
        List<String> shown = out.stream().filter(l -> l.startsWith("show mft_botp_convertop")).map(l -> l.replace("\\", "")).toList();
        assertEquals(3, shown.size());
        // pick: rows that can still be sent; return: issued beyond returned; supplement: issued at all
        assertPushed(shown.get(0), "im_mdc_mftproorder", 21, 31);
        // Entry 31 drops out of the return push because all 3 of its issued units are already
        // returned.
        assertPushed(shown.get(1), "im_mdc_mftreturnorder", 22);
        assertPushed(shown.get(2), "im_mdc_mftfeedorder", 22, 31);
        assertLines(out, "message: 生产工单（编号：MO-1）关联的组件清单不存在需要下推的数据。");
    }

    @Test
    public void mftOrderEdit3_serialNumberButtons() {
        String sns = """
            , "mpdm_serialnumber": [{"id": 1, "srcentryid": 11}, {"id": 2, "srcentryid": 11}, {"id": 3, "srcentryid": 99}]""";
        List<String> out = run(order("", FOUR, sns, """
            {"item": "checksnnumber", "toolbar": "advcontoolbarap"}, {"select": "treeentryentity", "rows": [0, 1]},
            {"item": "checksnnumber", "toolbar": "advcontoolbarap"}, {"item": "importsnnumber", "toolbar": "advcontoolbarap"}"""));
        assertLines(out, "tip: Select a row first.", "message: Serial numbers row 1: 2, row 2: 0",
            "show mpdm_serialnumber {\"mode\":\"import\",\"srcbillentity\":\"pom_mftorder\",\"srcbillid\":10,\"srcentryid\":11}");
    }

    @Test
    public void mftOrderEdit4_genChildOrderOpensExpansionOfPassedLine() {
        List<String> out = run(order("", FOUR, "", """
            {"op": "genchildorder"}, {"select": "treeentryentity", "rows": [1, 2]}, {"op": "genchildorder"},
            {"select": "treeentryentity", "rows": [0, 1, 2]}, {"op": "genchildorder"}"""));
        // only main products in normal business status pass
        assertLines(out, "tip: 请选择要执行的数据。", "op genchildorder cancelled",
            "op genchildorder failed {billSelectRowList=[12,13], passId=[]}",
            "op genchildorder done {billSelectRowList=[11,12,13], passId=[11]}", "show pom_childexpend {\"entryid\":11}");
        // The prefix ending in a comma cannot match the expected view for entry 11, so it only
        // catches a view opened for entry 1.
        assertNone(out, "show pom_childexpend {\"entryid\":1,");
    }

    @Test
    public void mftOrderEdit4_genChildOrderOpensAViewPerPassedLine() {
        List<String> out = run(order("", FOUR, "", """
            {"select": "treeentryentity", "rows": [0, 1, 3]}, {"op": "genchildorder"}"""));
        assertLines(out, "op genchildorder done {billSelectRowList=[11,12,14], passId=[11,14]}");
        // Sorting makes the check independent of the order in which the views open.
        assertEquals(List.of("show pom_childexpend {\"entryid\":11}", "show pom_childexpend {\"entryid\":14}"),
            out.stream().filter(l -> l.startsWith("show pom_childexpend")).sorted().toList());
    }

    @Test
    public void mftOrderEdit5_deleteLinesWithChildOrdersAfterConfirm() {
        String steps = """
            {"select": "treeentryentity", "rows": [0, 1, 2]}, {"op": "deleteentry"}, {"confirm": "checkExistsChild"},
            {"select": "treeentryentity", "rows": [0]}, {"op": "deleteentry"}""";
        List<String> out = run(order("", FOUR, ", {\"id\": 50, \"parentorderid\": 11}",
            ", \"om_mftorder\": [{\"id\": 60, \"parentorderid\": 13}]", steps));
        // The confirm names rows 1 and 3 by sequence. The answered confirm reruns the delete with
        // checkExistsChild set, and the second delete completes with no option.
        assertLines(out, "confirm checkExistsChild: 生产工单第1,3行分录存在关联的下级工单，删除操作会同步删除下级所有工单。",
            "op deleteentry cancelled", "op deleteentry done {checkExistsChild=true}", "op deleteentry done");
        // lines 11-13 went after the confirm, line 14 (no child order) without one
        assertTrue(out.get(out.size() - 1), !out.get(out.size() - 1).contains("treeentryentity"));
        // Only the delete that touches lines with child orders asks for confirmation.
        assertEquals(1, out.stream().filter(l -> l.startsWith("confirm")).count());
    }

    static final String PICK_BILLS = """
        , "pom_mftstock": [{"id": 20, "orderentryid": 11}, {"id": 30, "orderentryid": 12}, {"id": 40, "orderentryid": 14}],
        "bos_billtype": [{"id": 1, "billformid": "im_mdc_mftproorder"}, {"id": 2, "billformid": "im_mdc_mftreturnorder"}],
        "im_mdc_mftproorder": [
          {"id": 70, "billtype": 1, "billentry": [{"id": 701, "mainbillid": 20}]},
          {"id": 71, "billtype": 2, "billentry": [{"id": 711, "mainbillid": 20}]},
          {"id": 72, "billtype": 1, "billentry": [{"id": 721, "mainbillid": 30}, {"id": 722, "mainbillid": 30}]}]""";

    @Test
    public void mftOrderEdit6_viewsDownstreamPickAndReturnBills() {
        List<String> out = run(order("", FOUR, PICK_BILLS, """
            {"op": "viewmftprooder"}, {"select": "treeentryentity", "rows": [1]}, {"op": "viewmftprooder"},
            {"select": "treeentryentity", "rows": [2]}, {"op": "viewmftprooder"},
            {"select": "treeentryentity", "rows": [3]}, {"op": "viewmftprooder"}"""));
        assertLines(out, "show pom_proorder {\"paramList\":{\"im_mdc_mftproorder\":[70,72],\"im_mdc_mftreturnorder\":[71]}}",
            "show pom_proorder {\"paramList\":{\"im_mdc_mftproorder\":[72],\"im_mdc_mftreturnorder\":[]}}",
            "tip: 无生产组件清单。", "tip: 没有下游领料单。");
    }

    @Test
    public void mftOrderEdit7_viewsSplitOrdersOfSelectedLines() {
        String logs = """
            , "pom_mftorder_splitlog": [{"id": 80, "orderentryid": 11}, {"id": 81, "orderentryid": 13}, {"id": 82, "orderentryid": 91}]""";
        List<String> out = run(order("", FOUR, logs, """
            {"op": "viewsplitorder"}, {"select": "treeentryentity", "rows": [0, 1, 2]}, {"op": "viewsplitorder"}"""));
        // With nothing selected, the view is refused. For the three selected lines, only logs 80
        // and 81 are listed, filtered to the order's org 100.
        assertLines(out, "tip: The selected lines have no split orders.",
            "show pom_mftorder_splitlog list {\"useorgIdFilter\":[100]} filter: id in (80,81)");
    }

    /**
     * Plan CPS-1 registers production orders as a supply source through resource register 300,
     * whose condition keeps lines with plan status C. CPS-2 lists inventory only.
     */
    static final String PLANS = """
        , "mrp_cps_planpro": [
          {"id": 200, "number": "CPS-1", "scentryentity": [
            {"id": 2001, "entrysupplyres": {"id": 1, "number": "im_inventory"}, "resourceregisters": 301},
            {"id": 2002, "entrysupplyres": {"id": 2, "number": "pom_mftorder"}, "resourceregisters": 300}]},
          {"id": 201, "number": "CPS-2", "scentryentity": [
            {"id": 2011, "entrysupplyres": {"id": 1, "number": "im_inventory"}, "resourceregisters": 301}]}],
        "msplan_resourceregister": [{"id": 300, "entitynumber": "pom_mftorder", "entrykey": "treeentryentity",
          "conditionentry": [{"id": 3001, "fieldkey": "treeentryentity.planstatus", "compare": "=", "value": "C"}]}]""";

    @Test
    public void mftOrderEdit8_kitAnalysisOfQualifyingLines() {
        List<String> out = run(order("", FOUR, PLANS, """
            {"op": "cps_count"}, {"closed": "cps_count"},
            {"closed": "cps_count", "rows": [201], "entity": "mrp_cps_planpro"},
            {"closed": "cps_count", "rows": [200], "entity": "mrp_cps_planpro"},
            {"select": "treeentryentity", "rows": [0, 1, 3]},
            {"closed": "cps_count", "rows": [200], "entity": "mrp_cps_planpro"}"""));
        // Closing with no rows prints nothing. CPS-2 is refused because its supply sources lack
        // production orders. CPS-1 with no lines selected finds no qualifying order.
        assertLines(out, "show mrp_cps_planpro list {} filter: status = 'C' and enable = '1'",
            "error: 指定的齐套分析方案（CPS-2）中，供应参数数据源配置未包含生产工单。",
            "tip: 当前选中的工单数据，均不符合齐套分析方案数据源条件。");
        String started = out.stream().filter(l -> l.startsWith("cps started")).findFirst().orElse("");
        assertTrue(started, started.matches("cps started plan 200 pom_mftorder \\[(10/1[124],?){3}\\] log \\d+"));
        // The log id is the last space-separated token of the start line, and the calculation log
        // opens on that id.
        assertLines(out, "show mrp_cps_calc_log pk=" + started.substring(started.lastIndexOf(' ') + 1) + " VIEW {}");
    }
}
