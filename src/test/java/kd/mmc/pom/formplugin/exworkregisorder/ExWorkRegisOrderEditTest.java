/*
 * Checks the ex-work registration form. On open it defaults the production person whose user
 * matches the current user. Clicking orderno needs an org set first, and then lists only order
 * lines of that org in task status B with bizstatus A. Picking a line fills the order number,
 * order and line ids, sequence and project from that line.
 */
package kd.mmc.pom.formplugin.exworkregisorder;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.run;

import java.util.List;

import org.junit.Test;

public class ExWorkRegisOrderEditTest {

    /** Order MO-1 has a line in task status A, one in B (normal), one in B (not normal); MO-2 one in B; MO-3 is of org 200. */
    private static List<String> script(long user, String steps) {
        // user becomes the current user id, so 7 matches person P-72 and 9 matches nobody. The
        // current org is fixed at 100.
        return run("""
                {"user": %d, "org": 100,
                 "data": {
                   "bos_org": [{"id": 100}, {"id": 200}],
                   "mpdm_manuperson": [{"id": 71, "number": "P-71", "user": {"id": 8}}, {"id": 72, "number": "P-72", "user": {"id": 7}}],
                   "pmpd_project": [{"id": 501, "number": "PJ-1"}, {"id": 502, "number": "PJ-2"}],
                   "pom_mroorder": [
                     {"id": 1, "billno": "MO-1", "org": {"id": 100}, "treeentryentity": [
                       {"id": 11, "seq": 1, "taskstatus": "A", "bizstatus": "A", "project": {"id": 501}},
                       {"id": 12, "seq": 2, "taskstatus": "B", "bizstatus": "A", "project": {"id": 502}},
                       {"id": 13, "seq": 3, "taskstatus": "B", "bizstatus": "B", "project": {"id": 501}}]},
                     {"id": 2, "billno": "MO-2", "org": {"id": 100}, "treeentryentity": [
                       {"id": 21, "seq": 1, "taskstatus": "B", "bizstatus": "A", "project": {"id": 501}}]},
                     {"id": 3, "billno": "MO-3", "org": {"id": 200}, "treeentryentity": [
                       {"id": 31, "seq": 1, "taskstatus": "B", "bizstatus": "A", "project": {"id": 501}}]}]},
                 "form": "pom_exworkregisorder",
                 "plugins": ["kd.mmc.pom.formplugin.exworkregisorder.ExWorkRegisOrderEdit"],
                 "steps": [%s]}""".formatted(user, steps));
    }

    @Test
    public void exWorkRegisOrderEdit1_defaultsTheUsersProductionPerson() {
        // User 7 is the user of person 72. User 9 has no person, so the field is set to null.
        assertLines(script(7, ""), "set manuperson 72");
        assertLines(script(9, ""), "set manuperson null");
    }

    @Test
    public void exWorkRegisOrderEdit2_picksTaskLineAndFillsOrderFields() {
        // the picked line is MO-1's second one, not the first line of the order
        List<String> out = script(7, """
                {"set": "org", "value": 100}, {"click": "orderno"},
                {"closed": "orderno", "entity": "pom_mroorder", "entry": "treeentryentity", "rows": [{"pk": 1, "entry": 12}]}""");
        assertLines(out, "show pom_mroorder list {} filter: treeentryentity.id in (21,12)",
                "set orderno MO-1", "set orderid 1", "set orderentryid 12", "set orderseq 2", "set entryproject 502");
    }

    @Test
    public void exWorkRegisOrderEdit2_noOrgTip() {
        // Without an org, the click shows a tip and opens no list.
        List<String> out = script(7, "{\"click\": \"orderno\"}");
        assertLines(out, "tip: 请先录入“生产组织”。");
        assertNone(out, "show");
    }
}
