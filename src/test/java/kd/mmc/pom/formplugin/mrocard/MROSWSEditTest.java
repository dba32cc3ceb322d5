/*
 * Drives the MROSWSEdit plugin on the pom_mrosws form against sheet 10 and checks the printed
 * lines and stored data. The fixture ties each sheet row to order entries through sourceentryseq,
 * to operations through oprswsentryid, and to a back-up status record by id. Help users come from
 * person plans, and card users from seal holders. The tests cover per-row order status and
 * locking, guarded row operations, zero-hour checks, alter mode, help-work ticking, document-code
 * clearing and the file-code popup.
 */
package kd.mmc.pom.formplugin.mrocard;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.data;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.mmc.pom.formplugin.Scripts;

public class MROSWSEditTest {
    /** Sheet 10: row 1 has a work order, row 2 is a draft with zero hours, rows 3 and 4 are worked on (I, K). */
    private static final String DATA = """
        "types": {"mpdm_manuperson": {"user": "user"}},
        "data": {
          "pom_mrosws": [{"id": 10, "billstatus": "C", "org": 100, "project": 500, "maintrade": 61, "customer": 600, "materielmtc": 700,
            "billentry": [
              {"id": 101, "seq": 1, "workhours": 2, "isexistorder": true, "entrystatus": "B", "datasource": "A", "doctype": 81, "manualcode": "M-1", "filecodedetail_tag": "t1"},
              {"id": 102, "seq": 2, "workhours": 0, "entrystatus": "A", "datasource": "B", "doctype": 82, "manualcode": "M-2"},
              {"id": 103, "seq": 3, "workhours": 1, "entrystatus": "C", "workstatus": "I"},
              {"id": 104, "seq": 4, "workhours": 0, "entrystatus": "D", "workstatus": "K"}]}],
          "pom_mroorder": [
            {"id": 20, "billstatus": "C", "treeentryentity": [{"id": 201, "sourceentryseq": "101", "planstatus": "C", "taskstatus": "B", "bizstatus": "A", "pickstatus": "A"}]},
            {"id": 21, "billstatus": "D", "treeentryentity": [{"id": 211, "sourceentryseq": "102", "planstatus": "C", "taskstatus": "B", "bizstatus": "A", "pickstatus": "B"}]},
            {"id": 22, "billstatus": "C", "treeentryentity": [{"id": 221, "sourceentryseq": "103", "planstatus": "B", "taskstatus": "J", "bizstatus": "A", "pickstatus": "C"},
                                                              {"id": 222, "sourceentryseq": "999", "planstatus": "C", "taskstatus": "C", "bizstatus": "C", "pickstatus": "C"}]}],
          "sfc_mromanuftech": [{"id": 30, "oprentryentity": [
            {"id": 301, "oprswsentryid": 104, "oprstatus": "K", "oprmodifier": {"id": 12}, "oprmodifytime": "2024-05-03 08:00:00"},
            {"id": 302, "oprswsentryid": 101, "oprstatus": "B", "oprmodifier": {"id": 11}, "oprmodifytime": "2024-05-02 10:30:00"}]}],
          "pom_mroswsback": [{"id": 101, "entrystatus": "B"}],
          "mpdm_manuperson": [{"id": 71, "user": 11}, {"id": 72, "user": 12}, {"id": 73, "user": 13}],
          "pmtm_personplan": [{"id": 1, "project": 500, "maintrade": 61, "user": 71}, {"id": 2, "project": 500, "maintrade": 61, "user": 72},
                              {"id": 3, "project": 500, "maintrade": 62, "user": 73}],
          "pom_mroparameter": [{"id": 1, "org": 100, "sealauth": true}],
          "pom_mroseal": [{"id": 1, "user": 12, "enable": true}, {"id": 2, "user": 13, "enable": false}, {"id": 3, "user": 14, "enable": true}]
        },
        "form": "pom_mrosws",
        "plugins": ["kd.mmc.pom.formplugin.mrocard.MROSWSEdit"],
        """;

    private static List<String> run(String steps) {
        // Every run opens stored sheet 10, so row indexes in steps are 0-based over its four
        // entries.
        return Scripts.run("{" + DATA + "\"pk\": 10, \"steps\": [" + steps + "]}");
    }

    @Test
    public void mroswsEdit1_mapButtonOnlyOnNewSheets() {
        // Without a pk the form opens a new sheet, the only case where the map button shows.
        assertLines(Scripts.run("{" + DATA + "\"steps\": []}"), "visible baritemap true");
        assertLines(run(""), "visible baritemap false");
    }

    @Test
    public void mroswsEdit2_orderStatusPerRowAndFinishedRowsLocked() {
        // Each row's status is built from the order entry whose sourceentryseq equals the row id.
        // Row 101 reads entry 201 (C/B/A/A), row 102 reads 211 with pick B, and row 103 reads 221.
        // Row 104 has no entry, so it gets null, and entry 222's seq 999 matches no row. Work
        // status, user and time come from the operation whose oprswsentryid is the row id.
        List<String> out = run("");
        assertLines(out, "set orderstatus[0] 下达/开工/正常/未领料", "set taskstatus[0] B",
                "set orderstatus[1] 下达/开工/正常/部分领料", "set orderstatus[2] 确认/终止/正常/全部领料", "set taskstatus[2] J",
                "set orderstatus[3] null",
                "set workstatus[0] B", "set updateuser[0] 11", "set updatetime[0] 2024-05-02 10:30:00",
                "set isrowedit[1] false", "set isrowedit[2] false", "set workstatus[3] K", "set updateuser[3] 12", "set isrowedit[3] false");
        // row 1: its order is running and its operation is B, so it stays editable
        assertNone(out, "set isrowedit[0]");
    }

    @Test
    public void mroswsEdit3_copyDeleteAndMoveGuarded() {
        // Copy needs exactly one selected row. Delete stops at the first row that has an order or
        // is not a draft. Deleting the draft row shifts id 103 to index 1; moving it up would
        // cross the ordered row and is refused, while moving down is allowed. Moving the ordered
        // row itself down is refused too.
        assertLines(run("""
                {"select": "billentry", "rows": []}, {"op": "copyentryrow"},
                {"select": "billentry", "rows": [0, 1]}, {"op": "copyentryrow"}, {"op": "deleteentry"},
                {"select": "billentry", "rows": [1, 2]}, {"op": "deleteentry"},
                {"select": "billentry", "rows": [1]}, {"op": "deleteentry"}, {"select": "billentry", "rows": [1]}, {"op": "moveentryup"}, {"op": "moveentrydown"},
                {"select": "billentry", "rows": [0]}, {"op": "moveentrydown"}
                """),
                "tip: 请选择工作内容分录行。", "op copyentryrow cancelled",
                "tip: 不支持批量复制，请重新选择数据。", "op copyentryrow cancelled",
                "tip: 第1行已经生成检修工单，不允许删除。", "op deleteentry cancelled",
                "tip: 第3行为非暂存状态，不允许删除。", "op deleteentry cancelled",
                "op deleteentry done {isAlter=null}",
                "tip: 第1行已经生成检修工单，不允许移动。", "op moveentryup cancelled",
                "op moveentrydown done {isAlter=null}",
                "tip: 第1行已经生成检修工单，不允许移动。", "op moveentrydown cancelled");
    }

    @Test
    public void mroswsEdit3_moveWithNoRowBeyondTheEdgeIsLeftToTheHost() {
        // nothing selected; the last row down; the first row (a new one, focus left on the ordered row) up
        List<String> out = run("""
                {"op": "moveentryup"}, {"select": "billentry", "rows": [3]}, {"op": "moveentrydown"},
                {"addRow": "billentry", "row": 0}, {"select": "billentry", "rows": [0]},
                {"deleteRow": "billentry", "row": 4}, {"deleteRow": "billentry", "row": 3}, {"deleteRow": "billentry", "row": 2}, {"op": "moveentryup"}""");
        // Moves with no selection or past either edge complete without a tip or exception, so the
        // order check is never reached there.
        assertLines(out, "op moveentryup done {isAlter=null}", "op moveentrydown done {isAlter=null}", "op moveentryup done {isAlter=null}");
        assertNone(out, "exception");
        assertNone(out, "tip");
    }

    @Test
    public void mroswsEdit4_zeroWorkHoursRejected() {
        // Rows 2 and 4 have zero hours; the tip lists their 1-based seqs joined by ", ". Once both
        // have hours, submit saves.
        assertLines(run("""
                {"op": "save"}, {"set": "workhours", "row": 1, "value": 1.5}, {"set": "workhours", "row": 3, "value": 2}, {"op": "submit"}
                """),
                "tip: 第2, 4行【工时】不允许零。", "op save cancelled", "saved pom_mrosws 10", "op submit done {isAlter=null}");
    }

    @Test
    public void mroswsEdit4_alterModeSkipsRowsBeingWorked() {
        // In alter mode only row 2 is reported: row 4, which has a work status, is left out of the
        // zero-hour check. The second save passes with isAlter=1.
        assertLines(run("""
                {"op": "alter"}, {"op": "save"}, {"set": "workhours", "row": 1, "value": 1}, {"op": "save"}
                """),
                "tip: 第2行【工时】不允许零。", "op save cancelled", "op save done {isAlter=1}");
    }

    @Test
    public void mroswsEdit5_alterThenSaveBackToAudited() {
        // Alter reopens the sheet as A and hides submit and delete. Its save is marked isAlter=1
        // and writes the statuses back: seq 1 and seq 4 end as C, while draft seq 2 stays A. The
        // second alter is then closed without a data-change check.
        List<String> out = run("""
                {"op": "alter"}, {"set": "workhours", "row": 1, "value": 1}, {"set": "workhours", "row": 3, "value": 1}, {"op": "save"},
                {"op": "alter"}, {"close": true}, {"op": "batchnew"}
                """);
        assertLines(out, "op alter done {isAlter=null}", "set billstatus A", "visible bar_submit false", "visible bar_del false",
                "saved pom_mrosws 10", "op save done {isAlter=1}", "saved pom_mrosws 10",
                "op alter done {isAlter=0}", "closing checkDataChange=false",
                // the stored sheet is audited while the page shows A: the alter mark is dropped
                "op batchnew done {isAlter=0}");
        String d = data(out);
        assertTrue(d, d.contains("\"seq\":1,\"isexistorder\":true,\"entrystatus\":\"C\"") && d.contains("\"seq\":2,\"entrystatus\":\"A\"")
                && d.contains("\"seq\":4,\"entrystatus\":\"C\""));
    }

    @Test
    public void mroswsEdit6_batchNewOpensBatchForm() {
        // Batch new opens pom_mroswsbatch with no parameters.
        assertLines(run("{\"op\": \"batchnew\"}"), "show pom_mroswsbatch {}");
    }

    @Test
    public void mroswsEdit7_helpUsersFromPersonPlan() {
        // With trade 61 on project 500, plans 1 and 2 give persons 71 and 72, so users 11 and 12.
        // Without a trade, every plan of the project counts, adding 13. Trade 63 has no plan, so
        // the id list is empty.
        assertLines(run("""
                {"f7": "helpuser", "row": 0}, {"set": "maintrade", "value": null}, {"f7": "helpuser", "row": 0},
                {"set": "maintrade", "value": 63}, {"f7": "helpuser", "row": 0}
                """),
                "f7 helpuser bos_user filter: id in (11,12)", "f7 helpuser bos_user filter: id in (11,12,13)",
                "f7 helpuser bos_user filter: id in ()");
    }

    @Test
    public void mroswsEdit7_helpUserNeedsProjectAndPlan() {
        // Project 501 has no person plan, so the service error text becomes a tip. Without a
        // project, the tip asks for one first.
        assertLines(run("""
                {"set": "project", "value": 501}, {"f7": "helpuser", "row": 0}, {"set": "project", "value": null}, {"f7": "helpuser", "row": 0}
                """),
                "tip: 调用项目管理人员预排服务失败：project 501 has no person plan。", "f7 helpuser cancelled",
                "tip: 请先录入项目号。", "f7 helpuser cancelled");
    }

    @Test
    public void mroswsEdit8_cardUsersAreEnabledSealHolders() {
        // Org 100 needs seals: user 13's seal is disabled, leaving 12 and 14. Org 200 has no
        // parameter row, so its picker is unfiltered.
        assertLines(run("""
                {"f7": "entrycarduser", "row": 0}, {"set": "org", "value": 200}, {"f7": "entrycarduser", "row": 0}
                """),
                "f7 entrycarduser mpdm_manuperson {\"isIncludeAllSub\":true} filter: user in (12,14)",
                "f7 entrycarduser mpdm_manuperson");
    }

    @Test
    public void mroswsEdit9_projectChangeClearsDocTypeAndCode() {
        // A project change removes doctype and manualcode from every row.
        String d = data(run("{\"set\": \"project\", \"value\": 501}"));
        assertTrue(d, !d.contains("doctype") && !d.contains("manualcode"));
    }

    @Test
    public void mroswsEdit10_docTypeChangeClearsCode() {
        // Only the changed row loses its code; row 0 keeps M-1.
        List<String> out = run("{\"set\": \"doctype\", \"row\": 1, \"value\": 83}");
        assertLines(out, "set doctype[1] 83", "set manualcode[1] ");
        assertTrue(data(out).contains("\"manualcode\":\"M-1\""));
    }

    @Test
    public void mroswsEdit11_contractWorkTickAndUntick() {
        // Ticking enables the three help fields and sets F on rows that were not D. Unticking row
        // 0 restores B from back-up record 101. A new row ticked and unticked returns to draft A.
        List<String> out = run("""
                {"set": "ishelp", "row": 0, "value": true}, {"set": "ishelp", "row": 3, "value": true},
                {"set": "ishelp", "row": 0, "value": false}, {"set": "ishelp", "row": 2, "value": true}, {"set": "ishelp", "row": 2, "value": false},
                {"addRow": "billentry"}, {"set": "ishelp", "row": 4, "value": true}, {"set": "ishelp", "row": 4, "value": false}
                """);
        assertLines(out, "set ishelp[0] true", "enable helpuser[0] true", "enable ishelpmanual[0] true", "enable ishelphours[0] true",
                "set entrystatus[0] F", "set ishelp[3] true", "set ishelp[0] false", "set entrystatus[0] B",
                "set ishelp[2] true", "set entrystatus[2] F", "set ishelp[2] false",
                "set ishelp[4] true", "set entrystatus[4] F", "set ishelp[4] false", "set entrystatus[4] A");
        // row 4 is D and stays so; row 3 has no back-up record and keeps F
        assertNone(out, "set entrystatus[3]");
        assertTrue(data(out), data(out).contains("\"seq\":3,\"entrystatus\":\"F\""));
    }

    @Test
    public void mroswsEdit12_fileCodePopupFillsSelectedRow() {
        // The popup's parameters mix header values (project, materielmtc, customer) with the
        // selected row's doctype as filetype and its tag as entryResult. The result goes to row 0,
        // the selected row, even after a row is added. A null return writes nothing.
        List<String> out = run("""
                {"select": "billentry", "rows": [0]}, {"click": "manualcode"}, {"addRow": "billentry"},
                {"closed": "manualcode", "returnData": {"filetype": 84, "result": "FC-9", "entryResult": "t9"}},
                {"closed": "manualcode", "returnData": null}
                """);
        assertLines(out, "show mpdm_filecodeinfo {\"file_code_params\":{\"filetype\":81,\"modelid\":10,\"modelname\":\"pom_mrosws\","
                        + "\"project\":500,\"entryResult\":\"t1\",\"materielmtc\":700,\"customer\":600}}",
                "set doctype[0] 84", "set manualcode[0] FC-9", "set filecodedetail_tag[0] t9");
        assertNone(out, "set filecodedetail_tag[4]");
    }
}
