package kd.mmc.pom.formplugin.mrocard;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.data;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class CoordinationTradeEditTest {
    /** User 1 has a non-second-level trade (401) before its second-level one (402); user 3 has neither trade nor department. */
    private static final String SCRIPT = """
            {"user": 1,
             "types": {"mpdm_manuperson": {"user": "user", "professiona": "basedata:mpdm_professiona"},
                       "pmpd_project": {"devices": "basedata:bd_material", "fixdevicetype": "basedata:mpdm_mratype"},
                       "pmpd_jobnum": {"project": "basedata:pmpd_project", "materielmtc": "basedata:bd_material", "mratype": "basedata:mpdm_mratype"},
                       "bd_material": {"baseunit": "basedata:bd_measureunits"}},
             "data": {
              "bos_billtype": [{"id": 900, "number": "%s"}, {"id": 901, "number": "pom_coordination_FAC_S"}],
              "bos_user": [{"id": 1, "entryentity": [{"dpt": {"id": 301}}]},
                           {"id": 2, "entryentity": [{"dpt": {"id": 302}}, {"dpt": {"id": 303}}]}, {"id": 3}],
              "mpdm_professiona": [{"id": 401, "isltwo": false}, {"id": 402, "isltwo": true}, {"id": 403, "isltwo": true}],
              "mpdm_manuperson": [{"id": 501, "user": 1, "professiona": 401}, {"id": 502, "user": 1, "professiona": 402},
                                  {"id": 503, "user": 2, "professiona": 403}, {"id": 504, "user": 2, "professiona": 401}],
              "bd_material": [{"id": 31, "baseunit": 7}, {"id": 32, "baseunit": 8}],
              "pmpd_project": [{"id": 81, "devices": 31, "fixdevicetype": 71}, {"id": 82, "devices": 32}],
              "pmpd_jobnum": [{"id": 91, "project": 82, "materielmtc": 32, "mratype": 72}],
              "pom_coordination": [{"id": 11, "billno": "XT-1", "billtype": 901, "businessstatus": "A", "apply": 2, "applytrade": 402},
                                   {"id": 12, "billno": "XT-2", "billtype": 900, "businessstatus": "D"}]},
             "form": "pom_coordination", "plugins": ["kd.mmc.pom.formplugin.mrocard.CoordinationTradeEdit"], %s
             "steps": [%s]}
            """;

    private static final String INWORK = "pom_coordination_INWORK_S";

    /**
     * The given number goes to bill type 900 and no pk is loaded, so the form opens as a new bill.
     */
    private static List<String> newBill(String billType, String steps) {
        return run(SCRIPT.formatted(billType, "", steps));
    }

    /**
     * Loaded bills always carry INWORK as the number of type 900; bill 11 still uses type 901.
     */
    private static List<String> bill(long pk, String steps) {
        return run(SCRIPT.formatted(INWORK, "\"pk\": " + pk + ",", steps));
    }

    @Test
    public void coordinationTradeEdit1_newBillDefaultsApplicantTradeAndDept() {
        List<String> out = newBill(INWORK, "");
        // Applicant defaults to the current user 1 with the second-level trade 402 and the first
        // department 301.
        assertLines(out, "set apply 1", "set applytrade 402", "set applydept 301");
        assertNone(out, "set applytrade 401");
        // The FAC bill type defaults no department.
        assertNone(newBill("pom_coordination_FAC_S", ""), "set applydept");
    }

    @Test
    public void coordinationTradeEdit2_applicantChangeFollowsTradeAndDept() {
        // User 2 gets second-level trade 403 and the first of departments 302 and 303. User 3 gets
        // a null trade, and clearing the applicant clears trade and department.
        assertLines(newBill(INWORK, """
                {"set": "apply", "value": 2}, {"set": "apply", "value": 3}, {"set": "apply", "value": null}"""),
                "set apply 2", "set applytrade 403", "set applydept 302",
                "set apply 3", "set applytrade null", "set apply null", "set applytrade null", "set applydept null");
        // On FAC bills the trade still follows the applicant, but the department is never set.
        List<String> fac = newBill("pom_coordination_FAC_S", """
                {"set": "apply", "value": 2}, {"set": "apply", "value": null}""");
        assertLines(fac, "set applytrade 403", "set applytrade null");
        assertNone(fac, "set applydept");
    }

    @Test
    public void coordinationTradeEdit3_recipientChangeFollowsTrade() {
        // The recipient drives only its trade, never a department.
        assertLines(newBill(INWORK, """
                {"set": "recipient", "value": 2}, {"set": "recipient", "value": null}"""),
                "set recipient 2", "set recipitrade 403", "set recipient null", "set recipitrade null");
    }

    @Test
    public void coordinationTradeEdit4_projectAndEquipmentCascade() {
        List<String> out = newBill(INWORK, """
                {"set": "projectno", "value": 81}, {"set": "isairproject", "value": true}, {"set": "projectno", "value": 82},
                {"set": "projectno", "value": 81}, {"set": "jobnum", "value": 91}, {"set": "jobnum", "value": null},
                {"set": "jobnum", "value": 91}, {"set": "isairproject", "value": false},
                {"set": "expenddate", "value": "2024-06-30"}""");
        // Project 81, set before isairproject, fills nothing. Project 82 has no fixdevicetype, so
        // mratype is cleared.
        assertLines(out, "set projectno 81", "set isairproject true", "set projectno 82", "set materielmtc 32", "set mratype null",
                "set projectno 81", "set materielmtc 31", "set mratype 71",
                "set jobnum 91", "set projectno 82", "set materielmtc 32", "set mratype 72",
                "set jobnum null", "set projectno null", "set materielmtc null", "set mratype null",
                "set jobnum 91", "set isairproject false", "set jobnum null", "set materielmtc null", "set projectno null",
                "set mratype null", "set expenddate 2024-06-30", "set preenddate 2024-06-30");
        // The cascade follows the project or job change, never precedes it.
        assertTrue(out.indexOf("set materielmtc 32") > out.indexOf("set projectno 82"));
        // The first fill of material 31 comes only after the flag is on.
        assertTrue(out.indexOf("set materielmtc 31") > out.indexOf("set isairproject true"));
    }

    @Test
    public void coordinationTradeEdit5_unitFromMaterialOnTheChangedRow() {
        // Each unit goes to the row whose material changed: 32 gives 8 and 31 gives 7. Clearing a
        // material clears its unit.
        assertLines(newBill(INWORK, """
                {"addRow": "surfaceentry"}, {"addRow": "surfaceentry"}, {"addRow": "macentry"}, {"addRow": "heatentry"},
                {"set": "surfacemno", "value": 32, "row": 1}, {"set": "surfacemno", "value": 31, "row": 0},
                {"set": "materialmac", "value": 31, "row": 0}, {"set": "materialheat", "value": 32, "row": 0},
                {"set": "surfacemno", "value": null, "row": 1}, {"set": "spraypartno", "value": 31}"""),
                "set surfacemunit[1] 8", "set surfacemunit[0] 7", "set unitmac[0] 7", "set unitheat[0] 8",
                "set surfacemunit[1] null", "set spraypartunit 7");
    }

    @Test
    public void coordinationTradeEdit6_pickersLimitedToThePersonsDeptsAndTrades() {
        // Pickers cancel until their person is set. Trades are limited to the person's
        // second-level ones, so 401 never shows, and departments to the person's own.
        assertLines(newBill(INWORK, """
                {"f7": "recipientdept"}, {"f7": "recipitrade"}, {"f7": "applydept"}, {"f7": "applytrade"},
                {"set": "recipient", "value": 2}, {"f7": "recipientdept"}, {"f7": "recipitrade"},
                {"set": "apply", "value": null}, {"f7": "applydept"}, {"f7": "applytrade"}"""),
                "error: 请先填写接收者。", "f7 recipientdept cancelled", "error: 请先填写接收者。", "f7 recipitrade cancelled",
                "f7 applydept bos_adminorg filter: id in (301)", "f7 applytrade mpdm_professiona filter: id in (402)",
                "f7 recipientdept bos_adminorg filter: id in (302,303)", "f7 recipitrade mpdm_professiona filter: id in (403)",
                "error: 请先填写申请者。", "f7 applydept cancelled", "error: 请先填写申请者。", "f7 applytrade cancelled");
    }

    @Test
    public void coordinationTradeEdit7_onlyTheBillTypesTabShows() {
        List<String> fac = bill(11, "");
        assertLines(fac, "visible tabpageap2 true", "visible flexpanelap false", "activetab tabap tabpageap2");
        // Exactly one element is made visible on FAC bill 11.
        assertEquals(1, fac.stream().filter(l -> l.startsWith("visible") && l.endsWith(" true")).count());
        List<String> inwork = bill(12, "");
        assertLines(inwork, "visible tabpageap2 false", "visible flexpanelap false");
        assertNone(inwork, "activetab");
        // The INWORK bill shows neither tab nor panel and activates no tab.
        assertEquals(0, inwork.stream().filter(l -> l.startsWith("visible") && l.endsWith(" true")).count());
    }

    @Test
    public void coordinationTradeEdit8_applyAndHelpJoinWriteTheDialogsResult() {
        List<String> out = bill(11, """
                {"op": "applyjoin"},
                {"closed": "applyjoincallback", "returnData": {"provider": 3, "providdate": "2024-07-01", "recipient": 1, "preenddate": "2024-08-01"}},
                {"op": "helpjoin"}, {"closed": "helpjoincallback", "returnData": null},
                {"closed": "helpjoincallback", "returnData": {"certifier": 1, "picker": 3, "pickdate": "2024-07-05"}}""");
        // After helpjoin only one save follows, because the dialog closed with null writes
        // nothing.
        assertLines(out, "op applyjoin done {applyjoin=2, pkid=11}", "saved pom_coordination 11", "op refresh done",
                "op helpjoin done {helpjoin=2, pkid=11}", "saved pom_coordination 11", "op refresh done");
        // The dialog gets apply and applytrade as strings, plus the current user id.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("show pom_apply_dig {\"apply\":\"2\",\"userid\":1,") && l.endsWith("\"applytrade\":\"402\"}")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("show pom_help_dig {\"apply\":\"2\",")));
        // The status moves from A to D, and both dialogs' fields are stored.
        assertTrue(data(out), data(out).contains("\"businessstatus\":\"D\",\"apply\":2,\"applytrade\":402,\"recipient\":1,"
                + "\"provider\":3,\"providdate\":\"2024-07-01\",\"certifier\":1,\"picker\":3,\"pickdate\":\"2024-07-05\""));
        // The apply dialog's preenddate is not stored by this form.
        assertTrue(data(out), !data(out).contains("preenddate"));
        List<String> noApplicant = bill(12, "{\"op\": \"applyjoin\"}");
        // Bill 12 has no applicant, so no dialog opens.
        assertLines(noApplicant, "error: 申请者为空，请先填写。", "op applyjoin cancelled");
        assertNone(noApplicant, "show");
    }

    @Test
    public void coordinationTradeEdit9_cancelAsksFirstThenRunsConfirmed() {
        // No cancels the operation. Yes re-runs it with afterconfirm=true.
        assertLines(bill(11, """
                {"op": "cancel"}, {"confirm": "coordinationCancel", "result": "No"},
                {"op": "cancel"}, {"confirm": "coordinationCancel", "result": "Yes"}"""),
                "confirm coordinationCancel: 是否取消当前跨行业协调单据?", "op cancel cancelled",
                "confirm coordinationCancel: 是否取消当前跨行业协调单据?", "op cancel cancelled", "op cancel done {afterconfirm=true}");
        // Bill 12 is in status D, so it is rejected before any confirm.
        List<String> handedOn = bill(12, "{\"op\": \"cancel\"}");
        assertLines(handedOn, "error: XT-2跨行业协调单业务状态不为已申请和已交接。", "op cancel cancelled");
        assertNone(handedOn, "confirm");
    }
}
