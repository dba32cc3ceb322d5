/*
 * Tests the production WIP bill list plugin in two areas: the org F7 filter shrinks when an org
 * permission is revoked, and the modifylog operation opens change logs for the selected bills.
 * script formats a revoke list and a step list into one seeded script.
 */
package kd.mmc.pom.formplugin.prodwip;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.run;

import java.util.List;

import org.junit.Test;

public class ProdWipSearchListTest {

    /** Bill 1 has two logs, bill 2 one, bill 3 none. */
    private static List<String> script(String revoke, String steps) {
        // Bills 1 and 2 belong to org 100 and bill 3 to org 200, and each log's srcbillid points
        // back at its bill.
        return run("""
                {"revoke": [%s],
                 "data": {
                   "bos_org": [{"id": 100}, {"id": 200}, {"id": 300}],
                   "pom_prodwipbill": [{"id": 1, "billno": "W-1", "org": 100}, {"id": 2, "billno": "W-2", "org": 100}, {"id": 3, "billno": "W-3", "org": 200}],
                   "pom_prodwipbill_log": [{"id": 31, "srcbillid": 1, "org": 100}, {"id": 32, "srcbillid": 1, "org": 100}, {"id": 33, "srcbillid": 2, "org": 100}]},
                 "form": "pom_prodwipbill",
                 "plugins": ["kd.mmc.pom.formplugin.prodwip.ProdWipSearchList"],
                 "steps": [%s]}""".formatted(revoke, steps));
    }

    @Test
    public void prodWipSearchList1_orgFilterLimitedToPermittedOrgs() {
        // Revoking org 300 limits the org filter to 100 and 200; with no revoke, or for a field
        // other than org.id, no filter is added.
        assertLines(script("\"bos_org/300\"", "{\"filterF7\": \"org.id\"}"), "filter f7 org.id filter: id in (100,200)");
        assertLines(script("", "{\"filterF7\": \"org.id\"}"), "filter f7 org.id");
        assertLines(script("\"bos_org/300\"", "{\"filterF7\": \"billno\"}"), "filter f7 billno");
    }

    @Test
    public void prodWipSearchList2_showsModificationLogs() {
        List<String> out = script("", """
                {"op": "modifylog"},
                {"select": "billlistap", "rows": [3]}, {"op": "modifylog"},
                {"select": "billlistap", "rows": [2]}, {"op": "modifylog"},
                {"select": "billlistap", "rows": [1, 2, 1]}, {"op": "modifylog"}""");
        // With no selection the operation ends without a tip. Bill 3 has no logs and gets a tip,
        // and bill 2's single log opens by pk in view mode. Rows [1, 2, 1] repeat bill 1, yet the
        // log list holds 31, 32 and 33 once each.
        assertLines(out, "op modifylog done", "op modifylog done", "tip: 没有修改记录。", "op modifylog done",
                "show pom_prodwipbill_log pk=33 VIEW {}", "op modifylog done",
                "show pom_prodwipbill_log list {\"isshowtoolbarap\":\"yes\",\"istmctracebillop\":\"yes\"} filter: id in (31,32,33)");
        assertNone(out.subList(0, 2), "tip");
    }
}
