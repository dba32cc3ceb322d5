/*
 * Drives the production order list plugin over three orders and checks the printed lines.
 * Selections name list rows either by order alone or by order and line, and whole-order selections
 * are refused where a line key is needed. Cases cover change of entrusted orders, child-order
 * generation, downstream and split-order views, kit analysis with a continue confirm, and pick
 * pushes that check lines first. Data and checks are shared with the edit tests.
 */
package kd.mmc.pom.formplugin.mftorder;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.run;
import static kd.mmc.pom.formplugin.mftorder.MftOrderEditTest.PICK_BILLS;
import static kd.mmc.pom.formplugin.mftorder.MftOrderEditTest.PLANS;
import static kd.mmc.pom.formplugin.mftorder.MftOrderEditTest.assertPushed;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class MftOrderListTest {
    /** Orders 10 (entrusted, inner process), 20 (org 101) and 30 on the order list. */
    private static String list(String more, String steps) {
        return """
            {"types": {"im_mdc_mftproorder": {"billtype": "basedata:bos_billtype"}},
             "data": {
              "mpdm_transactproduct": [{"id": 1, "isinnerprocess": true}, {"id": 2, "isinnerprocess": false}],
              "pom_mftorder": [
               {"id": 10, "billno": "MO-1", "org": 100, "transactiontype": 1, "entrustdept": 500, "treeentryentity": [
                {"id": 11, "seq": 1, "producttype": "C", "bizstatus": "A", "planstatus": "C"},
                {"id": 12, "seq": 2, "producttype": "A", "bizstatus": "B", "planstatus": "A"}]},
               {"id": 20, "billno": "MO-2", "org": 101, "transactiontype": 2, "entrustdept": 500, "treeentryentity": [
                {"id": 21, "seq": 1, "producttype": "C", "bizstatus": "A", "planstatus": "C"},
                {"id": 22, "seq": 2, "producttype": "C", "bizstatus": "A", "planstatus": "A"}]},
               {"id": 30, "billno": "MO-3", "org": 100, "transactiontype": 1, "treeentryentity": [
                {"id": 31, "seq": 1, "producttype": "C", "bizstatus": "A", "planstatus": "C"}]}] %s},
             "form": "pom_mftorder", "plugins": ["kd.mmc.pom.formplugin.mftorder.MftOrderList"],
             "steps": [%s]}
            """.formatted(more, steps);
    }

    /**
     * This message is expected when a selected row carries an order id but no line id.
     */
    private static final String NO_ENTRY_KEY = "exception: KDBizException: 无法获取单据分录的主键，请检查列表数据显示的准确性。";

    @Test
    public void mftOrderList1_refusesChangeOfEntrustedInnerProcessOrders() {
        // Orders 20 and 30 pass the change, though 20 is entrusted and 30 has an inner-process
        // type. Pairing 20 with order 10, which has both, brings the refusal.
        List<String> out = run(list("", """
            {"select": "billlistap", "rows": [20, 30]}, {"op": "change"},
            {"select": "billlistap", "rows": [20, 10]}, {"op": "change"}"""));
        assertLines(out, "op change done", "tip: 受托工单不支持变更。", "op change cancelled");
    }

    @Test
    public void mftOrderList2_genChildOrderFromListLines() {
        List<String> out = run(list("", """
            {"select": "billlistap", "rows": [{"pk": 10, "entry": 12}, {"pk": 20, "entry": 22}]}, {"op": "genchildorder"}"""));
        assertLines(out, "op genchildorder done {billSelectRowList=[12,22], passId=[22]}", "show pom_childexpend {\"entryid\":22}");
    }

    @Test
    public void mftOrderList2_genChildOrderOpensAFormPerPassedLine() {
        List<String> out = run(list("", """
            {"select": "billlistap", "rows": [{"pk": 10, "entry": 11}, {"pk": 10, "entry": 12}, {"pk": 20, "entry": 22}]},
            {"op": "genchildorder"}"""));
        // Two passed lines open two forms; the sort ignores the order in which they open.
        assertLines(out, "op genchildorder done {billSelectRowList=[11,12,22], passId=[11,22]}");
        assertEquals(List.of("show pom_childexpend {\"entryid\":11}", "show pom_childexpend {\"entryid\":22}"),
            out.stream().filter(l -> l.startsWith("show pom_childexpend")).sorted().toList());
    }

    @Test
    public void mftOrderList3_viewsDownstreamBillsOfListLines() {
        List<String> out = run(list(PICK_BILLS.replace("\"orderentryid\": 12", "\"orderentryid\": 21"), """
            {"select": "billlistap", "rows": [{"pk": 10, "entry": 11}, {"pk": 20, "entry": 21}]}, {"op": "viewmftprooder"},
            {"select": "billlistap", "rows": [{"pk": 20, "entry": 22}]}, {"op": "viewmftprooder"},
            {"select": "billlistap", "rows": [10]}, {"op": "viewmftprooder"}"""));
        assertLines(out, "show pom_proorder {\"paramList\":{\"im_mdc_mftproorder\":[70,72],\"im_mdc_mftreturnorder\":[71]}}",
            "tip: 没有生产组件清单。", NO_ENTRY_KEY);
    }

    @Test
    public void mftOrderList4_viewsSplitOrdersWithTheirOrgs() {
        List<String> out = run(list(", \"pom_mftorder_splitlog\": [{\"id\": 80, \"orderentryid\": 11}, {\"id\": 81, \"orderentryid\": 21}]", """
            {"select": "billlistap", "rows": [{"pk": 10, "entry": 11}, {"pk": 10, "entry": 12}, {"pk": 20, "entry": 21}]},
            {"op": "viewsplitorder"}, {"select": "billlistap", "rows": [10]}, {"op": "viewsplitorder"}"""));
        assertLines(out, "show pom_mftorder_splitlog list {\"useorgIdFilter\":[100,101]} filter: id in (80,81)", NO_ENTRY_KEY);
    }

    @Test
    public void mftOrderList5_kitAnalysisConfirmsWhenSomeOrdersFail() {
        List<String> out = run(list(PLANS, """
            {"select": "billlistap", "rows": [{"pk": 10, "entry": 11}, {"pk": 10, "entry": 12}, {"pk": 20, "entry": 21}, {"pk": 30, "entry": 31}]},
            {"op": "cps_count"}, {"closed": "cps_count", "rows": [200], "entity": "mrp_cps_planpro"},
            {"confirm": "startCPSConfirm", "result": "No"},
            {"closed": "cps_count", "rows": [200], "entity": "mrp_cps_planpro"}, {"confirm": "startCPSConfirm", "result": "Yes"},
            {"select": "billlistap", "rows": [{"pk": 10, "entry": 12}, {"pk": 20, "entry": 22}]},
            {"closed": "cps_count", "rows": [200], "entity": "mrp_cps_planpro"}"""));
        // order 10 fails as a whole because line 12 is not released
        assertLines(out, "confirm startCPSConfirm: 选中3条单据，不符合齐套分析方案条件的有1条（单据编号：[MO-1]），是否继续计算？",
            "confirm startCPSConfirm: 选中3条单据，不符合齐套分析方案条件的有1条（单据编号：[MO-1]），是否继续计算？",
            "tip: 当前选中的工单数据，均不符合齐套分析方案数据源条件。");
        List<String> started = out.stream().filter(l -> l.startsWith("cps started")).toList();
        assertEquals(1, started.size());
        assertEquals("cps started plan 200 pom_mftorder [20/21,30/31]", started.get(0).substring(0, started.get(0).indexOf(" log")));
    }

    @Test
    public void mftOrderList6_pushChecksLinesBeforeOpeningConvert() {
        String stocks = """
            , "pom_mftstock": [{"id": 40, "billno": "ST-1", "orderentryid": 11, "stockentry": [{"id": 41, "cansendqty": 3}]},
              {"id": 50, "billno": "ST-2", "orderentryid": 21, "stockentry": [{"id": 51, "cansendqty": 0}]}]""";
        List<String> out = run(list(stocks, """
            {"item": "pushpick"},
            {"select": "billlistap", "rows": [{"pk": 10, "entry": 12}, {"pk": 20, "entry": 22}, {"pk": 30, "entry": 31}]}, {"item": "pushpick"},
            {"select": "billlistap", "rows": [{"pk": 10, "entry": 11}, {"pk": 20, "entry": 21}]}, {"item": "pushpick"},
            {"select": "billlistap", "rows": [{"pk": 20, "entry": 21}, {"pk": 30, "entry": 31}]}, {"item": "pushpick"}"""));
        assertLines(out, "message: 请选择要执行的数据。",
            "message: 生产工单领料失败。 | 生产工单：MO-1 第2行，产品类型不为主产品。业务状态不为“正常”。计划状态不为“下达”。\n"
                + "生产工单：MO-2 第2行，计划状态不为“下达”。\n");
        String shown = out.stream().filter(l -> l.startsWith("show mft_botp_convertop")).findFirst().orElse("").replace("\\", "");
        assertPushed(shown, "im_mdc_mftproorder", 41);
        assertLines(out, "message: 生产工单（编号：MO-2）关联的组件清单不存在需要下推的数据。\n生产工单（编号：MO-3）关联的组件清单不存在需要下推的数据。");
    }
}
