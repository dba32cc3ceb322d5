/*
 * Tests the maintenance-order scan form plugin, which collects scanned order numbers into a card
 * entry. With scan type A it runs a status operation on the maintenance orders; with type B it
 * finishes the manufacturing-tech bills reached through split work sheet entries. SCRIPT seeds six
 * orders, three split work sheets and four tech bills in org 100 and takes the step list through
 * formatted. Expected lines check the tips for rejected scans, the confirm summary of successes
 * and failures, and the list filter of orders opened afterwards.
 */
package kd.mmc.pom.formplugin.mroorder;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.data;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class MROOrderScanEditTest {
    /** MO-2 has two tree rows; MO-3 is of org 200 (and its sws too); MO-4 is of project 82; MO-5's sws is not audited;
     *  MO-1's sws entry has two split bills; MO-6 has two sws entries. */
    private static final String SCRIPT = """
            {"org": 100,
             "data": {
              "pom_mroorder": [
                {"id": 10, "billno": "MO-1", "org": 100, "treeentryentity": [{"id": 1001, "project": 81}]},
                {"id": 11, "billno": "MO-2", "org": 100, "treeentryentity": [{"id": 1101, "project": 81}, {"id": 1102, "project": 81}]},
                {"id": 12, "billno": "MO-3", "org": 200, "treeentryentity": [{"id": 1201, "project": 81}]},
                {"id": 13, "billno": "MO-4", "org": 100, "treeentryentity": [{"id": 1301, "project": 82}]},
                {"id": 14, "billno": "MO-5", "org": 100, "treeentryentity": [{"id": 1401, "project": 81}]},
                {"id": 15, "billno": "MO-6", "org": 100, "treeentryentity": [{"id": 1501, "project": 81}]}],
              "pom_mrosws": [
                {"id": 30, "billstatus": "C", "org": 100, "project": 81, "billentry": [{"id": 3001, "orderno": "MO-1"}, {"id": 3002, "orderno": "MO-2"},
                  {"id": 3003, "orderno": "MO-6"}, {"id": 3004, "orderno": "MO-6"}]},
                {"id": 31, "billstatus": "C", "org": 200, "project": 81, "billentry": [{"id": 3101, "orderno": "MO-3"}]},
                {"id": 32, "billstatus": "A", "org": 100, "project": 81, "billentry": [{"id": 3201, "orderno": "MO-5"}]}],
              "sfc_mromanuftech": [
                {"id": 40, "oprentryentity": [{"id": 4001, "oprswsentryid": 3001}]},
                {"id": 41, "oprentryentity": [{"id": 4101, "oprswsentryid": 3002}, {"id": 4102, "oprswsentryid": 9999}]},
                {"id": 42, "oprentryentity": [{"id": 4201, "oprswsentryid": 3001}]},
                {"id": 43, "oprentryentity": [{"id": 4301, "oprswsentryid": 3003}, {"id": 4302, "oprswsentryid": 3004}]}]},
             "form": "pom_mroorderscan", "plugins": ["kd.mmc.pom.formplugin.mroorder.MROOrderScanEdit"],
             "steps": [%s]}
            """;

    /**
     * formatted is String.format, so a literal percent sign inside the steps text would need
     * escaping as %%.
     */
    private static List<String> steps(String steps) {
        return run(SCRIPT.formatted(steps));
    }

    @Test
    public void mroOrderScanEdit1_opensWithCurrentOrgAndFocus() {
        // Opening copies the script's org 100 into productorg and then moves focus to the orderno
        // field.
        assertLines(steps(""), "set productorg 100", "client invokeControlMethod [\"orderno\",\"setFocus\",[]]");
    }

    @Test
    public void mroOrderScanEdit2_scanAddsOneRowPerValidOrder() {
        List<String> out = steps("""
                {"set": "orderno", "value": "  "}, {"set": "orderno", "value": " MO-1 "}, {"set": "orderno", "value": "MO-9"},
                {"set": "orderno", "value": "MO-4"}, {"set": "orderno", "value": "MO-1"}, {"set": "orderno", "value": "MO-2"},
                {"set": "swsorderno", "value": "MO-5"}, {"set": "swsorderno", "value": "MO-4"}, {"set": "swsorderno", "value": "MO-3"}""");
        // Trace: the blank value adds nothing. " MO-1 " is trimmed, sets project 81 from the order
        // and fills row 0. MO-9 is unknown. MO-4 has project 82, not 81. The repeated MO-1 is
        // rejected. MO-2 gives one row despite two tree rows. MO-5's sheet is in status A, and
        // MO-4 is on no sheet. MO-3 is accepted although its org is 200.
        assertLines(out, "set project 81", "set cardorder[0] MO-1", "tip: 当前扫描不属于检修工单，请扫描正确的检修工单",
                "tip: MO-4工单不属于当前所选项目", "tip: MO-1工单已存在", "set cardorder[1] MO-2",
                "tip: 当前扫描不属于补充检修工单，请扫描正确的补充检修工单。", "tip: 当前扫描不属于补充检修工单，请扫描正确的补充检修工单。",
                "set cardorder[2] MO-3");
        // seq numbers follow scan order, and only the three accepted orders reach the card entry.
        assertTrue(data(out), data(out).endsWith("\"cardentryentity\":[{\"seq\":1,\"cardorder\":\"MO-1\"},{\"seq\":2,\"cardorder\":\"MO-2\"},{\"seq\":3,\"cardorder\":\"MO-3\"}]}"));
    }

    @Test
    public void mroOrderScanEdit3_scanTypeSwitchClearsTheScan() {
        List<String> out = steps("""
                {"set": "orderno", "value": "MO-1"}, {"set": "scantype", "value": "B"}""");
        assertLines(out, "set cardorder[0] MO-1", "set scantype B", "set orderno ", "set swsorderno ");
        // After the type switch the card entry is gone from the data entirely, not just emptied.
        assertTrue(data(out), !data(out).contains("cardentryentity"));
    }

    @Test
    public void mroOrderScanEdit4_statusUpdateCountsMismatchesAndOpensTheOrders() {
        List<String> out = steps("""
                {"set": "scantype", "value": "A"}, {"set": "orderno", "value": "MO-1"}, {"set": "orderno", "value": "MO-2"},
                {"set": "orderno", "value": "MO-3"}, {"set": "updatestatus", "value": "G"}, {"click": "btnok"},
                {"confirm": "OK", "result": "Yes"}""");
        // Update status G runs endwork. MO-3 passed the scan but fails here on the org check, so 3
        // orders give 2 successes; answering Yes opens orders 10 and 11 only.
        assertLines(out, "op pom_mroorder endwork done",
                "confirm OK: 共3条单据，成功2条，失败1条 | 失败原因：\nMO-3的生产组织或者项目号与输入生产组织、项目号的不一致。",
                "show pom_mroorder list {} filter: id in (10,11)");
    }

    @Test
    public void mroOrderScanEdit4_missingInputsStopTheUpdate() {
        List<String> out = steps("""
                {"set": "scantype", "value": "A"}, {"click": "btnok"},
                {"set": "project", "value": 81}, {"click": "btnok"},
                {"set": "orderno", "value": "MO-1"}, {"set": "updatestatus", "value": null}, {"click": "btnok"},
                {"set": "scantype", "value": "B"}, {"click": "btnok"},
                {"set": "productorg", "value": null}, {"click": "btnok"}""");
        // Each click stops at the first missing input, in turn: project, maintenance order, update
        // status, supplementary order for type B, and finally productorg.
        assertLines(out, "tip: 请输入项目号", "tip: 请输入检修工单", "tip: 请先选择更新状态", "tip: 请输入补充检修工单。", "tip: 请输入生产组织");
        assertNone(out, "op ");
        assertNone(out, "confirm");
    }

    @Test
    public void mroOrderScanEdit4_fullSuccessHasNoReason() {
        // Update status A maps to transmit, and with no failures the confirm text has no reason
        // part.
        assertLines(steps("""
                {"set": "scantype", "value": "A"}, {"set": "orderno", "value": "MO-1"}, {"set": "updatestatus", "value": "A"},
                {"click": "btnok"}, {"confirm": "OK", "result": "No"}"""),
                "op pom_mroorder transmit done", "confirm OK: 共1条单据，成功1条，失败0条");
    }

    @Test
    public void mroOrderScanEdit5_finishSplitWorkOpensTheScannedOrders() {
        List<String> out = steps("""
                {"set": "scantype", "value": "B"}, {"set": "swsorderno", "value": "MO-1"}, {"set": "swsorderno", "value": "MO-2"},
                {"set": "swsorderno", "value": "MO-3"}, {"set": "swsorderno", "value": "MO-6"}, {"click": "btnok"},
                {"confirm": "OKSWS", "result": "Yes"}""");
        // MO-1's sheet entry 3001 reaches tech bills 40 and 42, MO-2's 3002 reaches 41, and MO-6's
        // two entries both reach 43. MO-3 fails on org 200, so 4 orders give 3 successes and
        // orders 10, 11 and 15 are opened.
        assertLines(out, "op sfc_mromanuftech donothing_finish done",
                "confirm OKSWS: 共4条单据，成功3条，失败1条 | 失败原因：\nMO-3的生产组织或者项目号与输入生产组织、项目号的不一致。",
                "show pom_mroorder list {} filter: id in (10,11,15)");
    }
}
