/*
 * Drives the MROSWSReferCreatePlugin on the pom_mroswsrefer form, where the user picks an org, an
 * audited source order and a benchmark project, then refer-creates from a listed sheet. Search
 * lists the sheets whose source orders lie on projects naming the benchmark. Refer-create pushes
 * each order of the picked project whose work card matches the chosen sheet's. SCRIPT is a
 * complete script with the steps placed inside it, and PICKED sets org 100 and picks MO-1 as a
 * common prefix.
 */
package kd.mmc.pom.formplugin.mrocard;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.data;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class MROSWSReferCreatePluginTest {
    /**
     * Projects 82 and 83 name 81 as their benchmark. Orders MO-4 and MO-6 share project 84 and work card 62; MO-7 has
     * no work card. SWS-3 has no work card and SWS-4's (63) is in no order of project 84. Org 200 is not permitted.
     */
    private static final String SCRIPT = """
            {"user": 1, "org": 100, "revoke": ["bos_org/200"],
             "types": {"pmpd_project": {"org": "org"}},
             "data": {
              "bos_org": [{"id": 100, "name": "总厂"}, {"id": 200, "name": "分厂"}, {"id": 300, "name": "三厂"}],
              "pmpd_project": [{"id": 81, "number": "P-1", "org": 100}, {"id": 82, "org": 100, "similarproject": 81},
                               {"id": 83, "org": 100, "similarproject": 81}, {"id": 84, "number": "P-4", "org": 200}],
              "pom_mroorder": [
                {"id": 10, "billno": "MO-1", "org": 100, "billstatus": "C", "treeentryentity": [{"id": 1001, "project": 84, "workcard": 61}]},
                {"id": 11, "billno": "MO-2", "org": 100, "billstatus": "C", "treeentryentity": [{"id": 1101, "project": 82, "workcard": 61}]},
                {"id": 12, "billno": "MO-3", "org": 100, "billstatus": "C", "treeentryentity": [{"id": 1201, "project": 83, "workcard": 62}]},
                {"id": 13, "billno": "MO-4", "org": 100, "billstatus": "C", "treeentryentity": [{"id": 1301, "project": 84, "workcard": 62}]},
                {"id": 14, "billno": "MO-6", "org": 100, "billstatus": "C", "treeentryentity": [{"id": 1401, "project": 84, "workcard": 62}]},
                {"id": 15, "billno": "MO-7", "org": 100, "billstatus": "C", "treeentryentity": [{"id": 1501}]}],
              "pom_mrosws": [
                {"id": 30, "billno": "SWS-1", "sorderno": "MO-2", "srcbillid": 11, "workcard": 61,
                 "billentry": [{"id": 3001, "orderno": "MO-2"}, {"id": 3002, "orderno": "MO-2"}]},
                {"id": 31, "billno": "SWS-2", "sorderno": "MO-3", "srcbillid": 12, "workcard": 62, "billentry": [{"id": 3101}]},
                {"id": 32, "billno": "SWS-3", "sorderno": "MO-3", "srcbillid": 12, "billentry": [{"id": 3201}]},
                {"id": 33, "billno": "SWS-4", "sorderno": "MO-9", "workcard": 63, "billentry": [{"id": 3301}]}]},
             "form": "pom_mroswsrefer", "plugins": ["kd.mmc.pom.formplugin.mrocard.MROSWSReferCreatePlugin"],
             "steps": [%s]}
            """;

    /** Org 100, order MO-1 (project 84, work card 61) picked. */
    private static final String PICKED = """
            {"set": "org", "value": 100}, {"click": "mroorder"}, {"closed": "mroorder", "rows": [10], "entity": "pom_mroorder"},""";

    private static List<String> steps(String steps) {
        // The steps text fills the single %s inside the steps array, so it must be comma-separated
        // JSON objects.
        return run(SCRIPT.formatted(steps));
    }

    @Test
    public void mroswsReferCreatePlugin1_pickAuditedOrderOfTheOrg() {
        // Clicking before an org is set is cancelled. The list shows audited orders of org 100,
        // with one project state excluded. MO-1 fills order number, id, work card and project from
        // its entry. MO-7's entry has none of these, so they become null and drop out of the data.
        List<String> out = steps("""
                {"click": "mroorder"},""" + PICKED + """
                {"closed": "mroorder", "rows": [15], "entity": "pom_mroorder"}, {"closed": "mroorder", "returnData": null}""");
        assertLines(out, "tip: 请先录入生产组织。", "click mroorder cancelled",
                "show pom_mroorder list {} filter: billstatus = 'C' and treeentryentity.project.prjstate != 696208292405629952 and org = 100",
                "set mroorder MO-1", "set mroorderid 10", "set workcard 61", "set project 84",
                "set mroorder MO-7", "set mroorderid 15", "set workcard null", "set project null");
        assertEquals("{\"org\":100,\"mroorder\":\"MO-7\",\"mroorderid\":15}", data(out));
    }

    @Test
    public void mroswsReferCreatePlugin2_orgPickerOffersPermittedOrgs() {
        // Org 200 is revoked for user 1, so only 100 and 300 are offered.
        assertLines(steps("{\"f7\": \"org\"}"), "f7 org bos_org filter: id in (100,300)");
    }

    @Test
    public void mroswsReferCreatePlugin3_benchmarkPickerNeedsTheOrg() {
        assertLines(steps("""
                {"f7": "similarproject"}, {"set": "org", "value": 100}, {"f7": "similarproject"}"""),
                "tip: 请先录入生产组织。", "f7 similarproject cancelled", "f7 similarproject pmpd_project filter: org = 100");
    }

    @Test
    public void mroswsReferCreatePlugin4_orgSwitchAsksThenClearsOrRestores() {
        // "No" puts org 100 back. "Yes" keeps 300, clears the benchmark and order fields, and
        // empties the list, so the later refer-create finds no selection.
        List<String> out = steps(PICKED + """
                {"set": "similarproject", "value": 81}, {"select": "billlistap", "entity": "pom_mrosws", "rows": [{"pk": 30, "entry": 3001}]},
                {"set": "org", "value": 300}, {"confirm": "orgconfirm", "result": "No"},
                {"set": "org", "value": 300}, {"confirm": "orgconfirm", "result": "Yes"}, {"op": "refercreate"}""");
        assertLines(out, "set org 300", "confirm orgconfirm: 切换组织将会清空页面信息，是否继续?", "set org 100",
                "set org 300", "confirm orgconfirm: 切换组织将会清空页面信息，是否继续?",
                "set similarproject null", "set mroorder null", "set mroorderid null", "set workcard null", "set project null",
                "filter billlistap: id in", "refresh billlistap", "tip: 请先选择参照的补充工作单数据。");
        assertEquals(2, out.stream().filter(l -> l.startsWith("confirm")).count());
        assertEquals("{\"org\":300}", data(out));
    }

    @Test
    public void mroswsReferCreatePlugin5_listStartsEmpty() {
        List<String> out = steps("");
        // The list is emptied and refreshed before any step runs.
        assertEquals(List.of("filter billlistap: id in", "refresh billlistap"), out.subList(0, 2));
    }

    @Test
    public void mroswsReferCreatePlugin6_searchListsSheetsOfSimilarProjectsOrders() {
        // Without a benchmark the list is empty. Benchmark 81 is named by 82 and 83, whose orders
        // MO-2 (11) and MO-3 (12) are the srcbillid of sheets 30, 31 and 32. No project names 84,
        // and 99 does not exist; each gives one tip and an empty list.
        List<String> out = steps(PICKED + """
                {"op": "search"}, {"set": "similarproject", "value": 81}, {"op": "search"},
                {"set": "similarproject", "value": 84}, {"op": "search"}, {"set": "similarproject", "value": 99}, {"op": "search"}""");
        assertLines(out, "op search done", "filter billlistap: id in ()",
                "op search done", "filter billlistap: id in (30,31,32)",
                "op search done", "tip: 历史相似项目无补充工作单。", "filter billlistap: id in ()",
                "op search done", "tip: project 99 not found", "filter billlistap: id in ()");
        assertEquals(2, out.stream().filter(l -> l.startsWith("tip")).count());
    }

    @Test
    public void mroswsReferCreatePlugin7_referCreatePushesTheMatchingOrders() {
        // Both rows belong to sheet 30, so this is not a batch. Its work card 61 matches only MO-1
        // among project 84's orders, giving one push.
        List<String> out = steps(PICKED + """
                {"select": "billlistap", "entity": "pom_mrosws", "rows": [{"pk": 30, "entry": 3001}, {"pk": 30, "entry": 3002}]},
                {"op": "refercreate"}""");
        assertLines(out, "op refercreate done", "pushed pom_mroorder -> pom_mrosws {\"org\":100,\"billentry\":[{\"seq\":1}]}",
                "show pom_mrosws pushed [0]");
        assertEquals(1, out.stream().filter(l -> l.startsWith("pushed")).count());
    }

    @Test
    public void mroswsReferCreatePlugin7_checksBeforePushing() {
        // In order: no selection, two sheets, a sheet with no work card, and card 63 with no match
        // in P-4. Then a row given only by pk raises an exception, and MO-7 leaves no project.
        // Finally org 200 lacks create permission. None of these pushes.
        List<String> out = steps(PICKED + """
                {"op": "refercreate"},
                {"select": "billlistap", "entity": "pom_mrosws", "rows": [{"pk": 30, "entry": 3001}, {"pk": 31, "entry": 3101}]}, {"op": "refercreate"},
                {"select": "billlistap", "entity": "pom_mrosws", "rows": [{"pk": 32, "entry": 3201}]}, {"op": "refercreate"},
                {"select": "billlistap", "entity": "pom_mrosws", "rows": [{"pk": 33, "entry": 3301}]}, {"op": "refercreate"},
                {"select": "billlistap", "entity": "pom_mrosws", "rows": [30]}, {"op": "refercreate"},
                {"closed": "mroorder", "rows": [15], "entity": "pom_mroorder"},
                {"select": "billlistap", "entity": "pom_mrosws", "rows": [{"pk": 30, "entry": 3001}]}, {"op": "refercreate"},
                {"set": "org", "value": 200}, {"confirm": "orgconfirm", "result": "Yes"},
                {"select": "billlistap", "entity": "pom_mrosws", "rows": [{"pk": 30, "entry": 3001}]}, {"op": "refercreate"}""");
        assertLines(out, "tip: 请先选择参照的补充工作单数据。", "op refercreate cancelled",
                "tip: 不支持批量参照生成。", "op refercreate cancelled",
                "tip: 补充工作单SWS-3来源检修工单没有工卡，不允许参照生成。", "op refercreate cancelled",
                "tip: 补充工单SWS-4：在项目号P-4内匹配不到与来源检修工单MO-9工卡一致的检修工单。", "op refercreate cancelled",
                "exception: KDBizException: 无法获取单据分录的主键，请检查列表数据显示的准确性。",
                "set project null", "op refercreate cancelled",
                "tip: 当前用户无分厂组织补充工作单新增权限。", "op refercreate cancelled");
        assertEquals(5, out.stream().filter(l -> l.startsWith("tip")).count());
        assertNone(out, "pushed");
    }

    @Test
    public void mroswsReferCreatePlugin7_severalMatchingOrdersShowSeveralBills() {
        // Sheet 31's work card 62 matches both MO-4 and MO-6 in project 84, so two bills are
        // pushed and shown together in a list.
        List<String> out = steps(PICKED + """
                {"select": "billlistap", "entity": "pom_mrosws", "rows": [{"pk": 31, "entry": 3101}]}, {"op": "refercreate"}""");
        assertEquals(2, out.stream().filter(l -> l.startsWith("pushed pom_mroorder -> pom_mrosws")).count());
        assertLines(out, "show pom_mrosws list pushed [0, 0]");
    }
}
