/*
 * Checks the batch fix of order-line links on the production order list. Four orders are selected,
 * the fix runs twice, and the test reads both the per-line link messages and the summary tip.
 * Seeded data gives one parent order and several initial orders whose lines name their sources by
 * bill type, bill number and line sequence. One stale link row is also seeded so that its
 * replacement can be observed.
 */
package kd.mmc.pom.formplugin.mftorder;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class MftOrderBatchModifyListPluginTest {
    private static final String SCRIPT = """
        {"data": {
          "pom_mftorder": [
           {"id": 100, "billno": "MO-P1", "treeentryentity": [{"id": 1001, "seq": 1}, {"id": 1002, "seq": 2}]},
           {"id": 10, "billno": "MO-C1", "isinitbill": true, "treeentryentity": [
            {"id": 11, "seq": 1, "sourcebilltype": "pom_mftorder", "sourcebillnumber": "MO-P1", "sourceentryseq": "1"},
            {"id": 12, "seq": 2, "sourcebilltype": "pom_mftorder", "sourcebillnumber": "MO-P1", "sourceentryseq": "2"}]},
           {"id": 20, "billno": "MO-C2", "isinitbill": true, "treeentryentity": [
            {"id": 21, "seq": 1, "sourcebilltype": "om_mftorder", "sourcebillnumber": "OM-P1", "sourceentryseq": "1"},
            {"id": 22, "seq": 2, "sourcebilltype": "pom_mftorder", "sourcebillnumber": "MO-P1", "sourceentryseq": "9"},
            {"id": 23, "seq": 3}]},
           {"id": 30, "billno": "MO-C3", "treeentryentity": [
            {"id": 31, "seq": 1, "sourcebilltype": "pom_mftorder", "sourcebillnumber": "MO-P1", "sourceentryseq": "1"}]},
           {"id": 40, "billno": "MO-C4", "isinitbill": true, "treeentryentity": [{"id": 41, "seq": 1}]}],
          "om_mftorder": [{"id": 200, "billno": "OM-P1", "treeentryentity": [{"id": 2001, "seq": 1}]}],
          "botp_link": [{"id": 900, "sentity": "pom_mftorder", "sbillid": 999, "sentryid": 9991, "tentity": "pom_mftorder", "tbillid": 10, "tentryid": 11}]},
         "form": "pom_mftorder", "plugins": ["kd.mmc.pom.formplugin.mftorder.MftOrderBatchModifyListPlugin"],
         "steps": [{"item": "fixrowlink"}, {"select": "billlistap", "rows": [10, 20, 30, 40]}, {"item": "fixrowlink"},
          {"item": "fixrowlink"},
          {"store": "botp_link", "fields": ["sbillid", "sentryid", "tbillid", "tentryid"]}]}
        """;

    @Test
    public void mftOrderBatchModifyListPlugin1_relinksInitialOrdersToTheirSources() {
        List<String> out = run(SCRIPT);
        // nothing selected: silent; order 30 is no initial order; line 22 names a missing source row; order 40 has no source
        assertEquals("linked pom_mftorder 10/11 <- pom_mftorder 100/1001", out.get(0));
        // The counts add up: 1 order failing the conditions plus 2 successes plus 1 failure equals
        // the 4 selected orders. The tip is expected twice with the same counts, once per click
        // with a selection.
        String tip = "confirm exeQtyInfo: 执行修复母子工单关联关系的条数：4条。" + System.lineSeparator()
            + "不满足修复母子工单关联关系的条数：1条。" + System.lineSeparator()
            + "修复母子工单关联关系成功的条数：2条。" + System.lineSeparator()
            + "修复母子工单关联关系失败的条数：1条。";
        // a second click counts afresh
        assertLines(out, "linked pom_mftorder 10/12 <- pom_mftorder 100/1002", "linked pom_mftorder 20/21 <- om_mftorder 200/2001", tip, tip);
        // the stale link of line 11 is replaced
        assertEquals(3, out.stream().filter(l -> l.startsWith("store botp_link")).count());
        assertEquals(0, out.stream().filter(l -> l.contains("9991")).count());
    }
}
