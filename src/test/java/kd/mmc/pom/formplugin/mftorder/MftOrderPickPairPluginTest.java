/*
 * Drives the pick-pair form, which draws production order lines into a grid, computes how many
 * kits each line can be picked from stock, and pushes the chosen component lists to pick bills.
 * SCRIPT takes the user's org, the status of workshop setup 1 and the steps; script fills in org
 * 100 with status C. Drawing locks the department and mode fields until the last line is deleted.
 * Changing the org asks before clearing, and the two modes are kept opposite.
 */
package kd.mmc.pom.formplugin.mftorder;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.data;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class MftOrderPickPairPluginTest {
    /** Two orders, three lines; components 5 and 6 with 20 and 75 on hand. */
    private static final String SCRIPT = """
        {"org": %s,
         "data": {
          "bos_org": [{"id": 100, "views": "15"}, {"id": 101, "parent": 100, "views": "01"},
                      {"id": 102, "parent": 100, "views": "01"}, {"id": 200, "views": "15"}],
          "mpdm_workshopsetup": [{"id": 1, "workshoporg": 101, "status": "%s", "enable": "1"}, {"id": 2, "workshoporg": 102, "status": "A", "enable": "1"},
                                 {"id": 3, "workshoporg": 102, "status": "C", "enable": "1", "createorg": 200}],
          "bd_materialmftinfo": [{"id": 11}, {"id": 12}],
          "pom_mftorder": [
           {"id": 500, "billno": "MO-1", "billstatus": "C", "org": 100, "treeentryentity": [
            {"id": 501, "material": 11, "qty": 10, "producttype": "C", "planstatus": "C", "bizstatus": "A"},
            {"id": 502, "material": 12, "qty": 50, "producttype": "C", "planstatus": "C", "bizstatus": "A"}]},
           {"id": 600, "billno": "MO-2", "billstatus": "C", "org": 100, "treeentryentity": [
            {"id": 601, "material": 11, "qty": 20, "producttype": "C", "planstatus": "C", "bizstatus": "A"}]}],
          "pom_mftstock": [
           {"id": 700, "billno": "S-1", "orderid": 500, "orderentryid": 501, "stockentry": [{"id": 7001, "materielmasterid": 5, "demandqty": 20}, {"id": 7002, "materielmasterid": 6, "demandqty": 10}]},
           {"id": 710, "billno": "S-2", "orderid": 500, "orderentryid": 502, "stockentry": [{"id": 7101, "materielmasterid": 6, "demandqty": 50}]},
           {"id": 720, "billno": "S-3", "orderid": 600, "orderentryid": 601, "stockentry": [{"id": 7201, "materielmasterid": 5, "demandqty": 40}]}],
          "im_inv_realbalance": [{"id": 1, "material": 5, "qty": 20}, {"id": 2, "material": 6, "qty": 70}, {"id": 3, "material": 6, "qty": 5}]
         },
         "form": "pom_mftorderpickpair",
         "plugins": ["kd.mmc.pom.formplugin.mftorder.MftOrderPickPairPlugin"],
         "steps": [%s]}
        """;
    private static final String DRAW = """
        {"op": "draw"},
        {"closed": "draw", "entity": "pom_mftorder", "entry": "treeentryentity",
         "rows": [{"pk": 500, "entry": 501}, {"pk": 500, "entry": 502}, {"pk": 600, "entry": 601}]}
        """;

    private static List<String> script(String steps) {
        // Runs with org 100 and workshop setup 1 in status C.
        return run(SCRIPT.formatted(100, "C", steps));
    }

    @Test
    public void mftOrderPickPair1_defaultOrgIsTheUsersOrg() {
        assertEquals("{\"org\":100}", data(script("")));
        // With org 0, the form starts with no org.
        assertEquals("{}", data(run(SCRIPT.formatted(0, "C", ""))));
    }

    @Test
    public void mftOrderPickPair2_pickersLimitedToWorkshopsElseProductionDepartments() {
        // workshop 3, set up by org 200, is not offered to org 100
        assertLines(script("{\"f7\": \"org\"}, {\"f7\": \"s_producedept\"}"),
                "f7 org bos_org {\"isIncludeAllSub\":true}",
                "f7 s_producedept bos_org {\"isIncludeAllSub\":true} filter: id in (101)");
        // With setup 1 in status B, no setup in status C applies to org 100, so the picker falls
        // back to both child orgs of 100.
        assertLines(run(SCRIPT.formatted(100, "B", "{\"f7\": \"s_producedept\"}")),
                "f7 s_producedept bos_org {\"isIncludeAllSub\":true} filter: id in (101,102)");
    }

    @Test
    public void mftOrderPickPair3_drawFillsLinesWithKitsAndLocksSettings() {
        // Department 101 and auto mode are set before the draw. The line filter ends in an empty
        // not-in list because the grid has no lines yet.
        List<String> out = script("{\"set\": \"s_producedept\", \"value\": 101}, {\"set\": \"automode\", \"value\": true}, " + DRAW);
        assertLines(out, "show pom_mftorder list {} filter: billstatus = 'C' and org = 100 and treeentryentity.producedept = 101"
                + " and treeentryentity.producttype = 'C' and treeentryentity.planstatus = 'C' and treeentryentity.bizstatus = 'A'"
                + " and treeentryentity.id not in ()",
                // 20 of component 5 make 10 kits of 501, taken from 601; 75 of component 6 less 10 make 65 for 502, capped at 50
                "set autopickqty[0] 10", "set autopickqty[1] 50", "set autopickqty[2] 0",
                "enable s_producedept false", "enable manualmode false", "enable automode false");
        // Each drawn line keeps its order line id, target sequence and material.
        assertTrue(data(out).contains("\"orderentryid\":502,\"targetseq\":2,\"material\":12"));
    }

    @Test
    public void mftOrderPickPair3_refusedWithoutOrgOrOverTheLimit() {
        // Without an org, the draw is refused before any picker opens.
        assertLines(run(SCRIPT.formatted(0, "C", "{\"op\": \"draw\"}")), "tip: 请选择生产组织。");
        String rows = "{\"pk\": 500, \"entry\": 501}, ".repeat(500) + "{\"pk\": 500, \"entry\": 502}";
        List<String> out = script("{\"closed\": \"draw\", \"rows\": [" + rows + "]}");
        assertLines(out, "tip: 选单数量超过500条限制,请重新选择。");
        assertNone(out, "set ");
    }

    @Test
    public void mftOrderPickPair4_pushSelectedComponentListsWithKitQuantities() {
        // Four pushes: nothing selected; rows 0 and 2 while row 2 has 0 kits; the same rows after
        // row 2 is set to 3; then row 1 alone.
        List<String> out = script("{\"set\": \"automode\", \"value\": true}, " + DRAW
                + ", {\"op\": \"push\"}, {\"select\": \"treeentryentity\", \"rows\": [0, 2]}, {\"op\": \"push\"}"
                + ", {\"set\": \"autopickqty\", \"value\": 3, \"row\": 2}, {\"op\": \"push\"}"
                + ", {\"select\": \"treeentryentity\", \"rows\": [1]}, {\"op\": \"push\"}");
        // Row numbers in tips are 1-based, so index 2 is row 3. The push parameters carry the kit
        // counts of all three lines, 502 included though unselected. A two-line push opens a list,
        // while a one-line push opens a form.
        assertLines(out, "tip: 请选择至少一条分录。", "op push cancelled",
                "tip: 补齐套数不能为0（行号：3）。", "op push cancelled",
                "pushed pom_mftstock -> im_mdc_mftproorder {\"orderid\":500,\"orderentryid\":501}",
                "pushed pom_mftstock -> im_mdc_mftproorder {\"orderid\":600,\"orderentryid\":601}",
                "push params {\"botp_push_pickpair_dto\":\"{\\\"entryQty\\\":{501:10,502:50,601:3},\\\"manuMode\\\":false}\"}",
                "show im_mdc_mftproorder list pushed [0, 0]",
                "pushed pom_mftstock -> im_mdc_mftproorder {\"orderid\":500,\"orderentryid\":502}",
                "show im_mdc_mftproorder pushed [0]");
        // Without auto mode, manual quantities apply. Row 0 keeps 0 while row 1 gets 2, so row
        // number 1 (index 0) is refused.
        assertLines(script(DRAW + ", {\"select\": \"treeentryentity\", \"rows\": [0, 1]}, {\"set\": \"manupickqty\", \"value\": 2, \"row\": 1}, {\"op\": \"push\"}"),
                "tip: 领料套数不能为0（行号：1）。");
    }

    @Test
    public void mftOrderPickPair5_orgChangeConfirmedClearsElseRestores() {
        // Lines are drawn and a department is set before the org changes to 200.
        String steps = DRAW + ", {\"set\": \"s_producedept\", \"value\": 101}, {\"set\": \"org\", \"value\": 200}, ";
        // Yes clears the department and unlocks it.
        assertLines(script(steps + "{\"confirm\": \"org\", \"result\": \"Yes\"}"),
                "confirm org: 组织切换，将清除单据信息，是否确认切换？", "set s_producedept null",
                "enable s_producedept true");
        // No restores org 100. A later attempt to clear the org is refused with an error, and the
        // org is set back.
        List<String> no = script(steps + "{\"confirm\": \"org\", \"result\": \"No\"}, {\"set\": \"org\", \"value\": null}");
        assertLines(no, "set org 100", "error: 生产组织不允许清空。", "set org 100");
        // After No, the department and the drawn lines stay.
        assertTrue(data(no).contains("\"s_producedept\":101") && data(no).contains("\"orderentryid\":601"));
    }

    @Test
    public void mftOrderPickPair6_modesKeptOpposite() {
        // Turning either mode off turns the other one on.
        assertLines(script("{\"set\": \"manualmode\", \"value\": false}, {\"set\": \"automode\", \"value\": false}"),
                "set manualmode false", "set automode true", "set automode false", "set manualmode true");
    }

    @Test
    public void mftOrderPickPair7_unlockAfterLastLineDeleted() {
        // Three deletions at row 0 remove every drawn line.
        List<String> out = script(DRAW + ", {\"deleteRow\": \"treeentryentity\", \"row\": 0}, {\"deleteRow\": \"treeentryentity\", \"row\": 0}"
                + ", {\"deleteRow\": \"treeentryentity\", \"row\": 0}");
        assertLines(out, "enable automode false", "enable s_producedept true", "enable manualmode true", "enable automode true");
        // The fields unlock only after the third deletion, not after the first two.
        assertTrue(out.stream().filter(l -> l.equals("enable s_producedept true")).count() == 1);
    }
}
