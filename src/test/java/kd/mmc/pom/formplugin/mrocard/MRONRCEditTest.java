/*
 * Drives the MRONRCEdit plugin on the pom_mronrc form through scripted runs and checks the lines
 * the run prints, such as set, show, f7, confirm, tip, op and pushed. Each test joins the shared
 * DATA fixture, given fresh creation times by script(), with a card pk (none for a new card) and a
 * list of user steps. It then asserts which lines appear or are absent and, where stored values
 * matter, what data(out) contains. Cases include work-stage lookup, new-card defaults, trade-scope
 * flags, source-order rules, multi-select caps, the audit push, change mode and F7 filters.
 */
package kd.mmc.pom.formplugin.mrocard;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.data;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Test;

import kd.mmc.pom.formplugin.Scripts;

public class MRONRCEditTest {
    /** Card 10 comes from order 20 (types RII, CDCCL); card 11 has no project; cards 12-17 are the user's recent and other cards. */
    private static final String DATA = """
        "types": {"mpdm_workcategories": {"alias": "muilang", "number": "text"}, "mpdm_typeidentity": {"number": "text"}, "pmpd_project": {"customersign": "boolean"}},
        "data": {
          "mpdm_workcategories": [{"id": 41, "number": "WC-01", "alias": "结构"}, {"id": 42, "number": "WC-02", "alias": "WC-01"}, {"id": 43, "number": "WC-03", "alias": "发动机"}],
          "mpdm_typeidentity": [{"id": 31, "number": "RII"}, {"id": 32, "number": "CDCCL"}, {"id": 33, "number": "EWIS"}, {"id": 34, "number": "ALI"}],
          "bos_billtype": [{"id": 91, "billformid": "pom_mroorder", "isdefault": false}, {"id": 92, "billformid": "pom_mroorder", "isdefault": true},
                           {"id": 93, "billformid": "pom_mftorder", "isdefault": true}],
          "mpdm_transactproduct": [{"id": 51, "isfault": "1", "transactiontype": 1462166912032073728, "status": "C", "enable": "1"},
                                   {"id": 52, "isfault": "0", "transactiontype": 1462166912032073728, "status": "C", "enable": "1"},
                                   {"id": 53, "isfault": "1", "transactiontype": 1, "status": "C", "enable": "1"}],
          "pmpd_project": [{"id": 500, "customersign": true}, {"id": 501}],
          "pom_mroparameter": [{"id": 1, "org": 100, "sealauth": true, "nrcmodifysrcorder": true}],
          "pom_mroseal": [{"id": 1, "user": 12, "enable": true}],
          "pom_mroorder": [
            {"id": 20, "treeentryentity": [{"id": 201, "project": 500, "workstage": 41, "multypeid": [31]}, {"id": 202, "workstage": 43, "multypeid": [31, 32]}]},
            {"id": 17, "org": 100, "creator": 1, "createtime": "%1$s", "treeentryentity": [{"id": 171, "project": 501}]}],
          "pom_mronrc": [
            {"id": 10, "billstatus": "A", "org": 100, "entryproject": 500, "srcorderno": 20, "entryspecialwt": [31, 32], "singletrade": true,
             "entryplanstatus": "C", "entryisimmediately": true, "treeentryentity": [{"id": 101, "project": 500, "workstage": 41}]},
            {"id": 11, "billstatus": "C", "org": 100, "treeentryentity": [{"id": 111}]},
            {"id": 12, "org": 100, "creator": 1, "createtime": "%2$s", "treeentryentity": [{"id": 121, "project": 501}]},
            {"id": 13, "org": 100, "creator": 1, "createtime": "%3$s", "treeentryentity": [{"id": 131, "project": 500}]},
            {"id": 14, "org": 100, "creator": 2, "createtime": "%1$s", "treeentryentity": [{"id": 141, "project": 501}]},
            {"id": 15, "org": 200, "creator": 1, "createtime": "%1$s", "treeentryentity": [{"id": 151, "project": 501}]},
            {"id": 16, "org": 100, "creator": 1, "createtime": "%4$s", "treeentryentity": [{"id": 161, "project": 501}]}]
        },
        "form": "pom_mronrc",
        "plugins": ["kd.mmc.pom.formplugin.mrocard.MRONRCEdit"],
        """;

    /**
     * Times are taken relative to now, so the recent-card window behaves the same on any day. For
     * user 1 in org 100, cards 14 (creator 2) and 15 (org 200) drop out even though they are an
     * hour old, and card 16 at four days is too old. That leaves card 12 (two days) and card 13
     * (one day).
     */
    private static String script() {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        // The fixture uses positional placeholders, so the argument order fixes the meaning: %1$s
        // is one hour ago, %2$s two days, %3$s one day, %4$s four days.
        return DATA.formatted(f.format(now.minusHours(1)), f.format(now.minusDays(2)), f.format(now.minusDays(1)), f.format(now.minusDays(4)));
    }

    private static List<String> run(int pk, String steps) {
        // The fixture ends with a trailing comma after "plugins", so the pk and steps keys can be
        // appended directly before the closing brace.
        return Scripts.run("{" + script() + "\"pk\": " + pk + ", \"steps\": [" + steps + "]}");
    }

    @Test
    public void mronrcEdit1_workStageFromList() {
        // Clicking the text field opens the work-category list limited to non-empty aliases.
        // Closing it with row 43 writes the alias to the text field and the id to the header
        // field. data(out) then shows the id stored on the entry's workstage too.
        List<String> out = run(10, """
                {"click": "workstage_text"}, {"closed": "workstage_click", "rows": [43], "entity": "mpdm_workcategories"}
                """);
        assertLines(out, "show mpdm_workcategories list {} filter: alias != and alias != ''", "set workstage_text 发动机", "set entryworkstage 43");
        assertTrue(data(out).contains("\"workstage\":43"));
    }

    @Test
    public void mronrcEdit2_typedWorkStageMatchesAliasThenNumber() {
        // "WC-01" is the alias of 42 and also the number of 41, and 42 wins, so aliases are tried
        // before numbers. "WC-03" matches only 43's number and the text is rewritten to its alias.
        // "xx" matches nothing, so the previous text returns along with an error. An empty value
        // clears the ids to null.
        assertLines(run(10, """
                {"set": "workstage_text", "value": "WC-01"}, {"set": "workstage_text", "value": "WC-03"},
                {"set": "workstage_text", "value": "xx"}, {"set": "workstage_text", "value": ""}
                """),
                "set workstage_text WC-01", "set entryworkstage 42", "set workstage[0] 42",
                "set workstage_text 发动机", "set entryworkstage 43", "set workstage[0] 43",
                "set workstage_text xx", "set workstage_text 发动机", "error: xx匹配不到非例行工作类别",
                "set workstage_text ", "set entryworkstage null", "set workstage[0] null");
    }

    @Test
    public void mronrcEdit2_typedWorkStageIgnoredOutsideDraft() {
        // Card 11 has billstatus C rather than draft A, so a typed stage is not resolved into an
        // id.
        assertNone(run(11, "{\"set\": \"workstage_text\", \"value\": \"WC-01\"}"), "set entryworkstage");
    }

    @Test
    public void mronrcEdit3_newCardDefaults() {
        // Bill type 92 is the only default pom_mroorder type, since 91 is not default and 93
        // belongs to another form. Transaction type 51 is the only isfault "1" row sharing 52's
        // transaction type value. Project 500 carries customersign true, hence needcustomer.
        List<String> out = Scripts.run("{" + script() + "\"steps\": []}");
        // newest of the user's own pom_mronrc cards in this org of the last three days: card 13
        assertLines(out, "set orderbilltype 92", "set transactiontype 51", "set entryproject 500", "set needcustomer true");
    }

    @Test
    public void mronrcEdit3_noDefaultsWithoutRecentCardOrSingleTransType() {
        // Giving card 13 another entitytype removes it, so card 12's project 501 is used, and 501
        // has no customersign. Turning 52 into isfault "1" leaves two candidates, so no single
        // transaction type is chosen.
        List<String> out = Scripts.run("{" + script().replace("\"id\": 13,", "\"id\": 13, \"entitytype\": \"x\",")
                .replace("\"isfault\": \"0\"", "\"isfault\": \"1\"") + "\"steps\": []}");
        assertLines(out, "set transactiontype null", "set entryproject 501");
        assertNone(out, "set needcustomer");
        // User 3 created no cards, so no project default is written.
        out = Scripts.run("{" + script() + "\"user\": 3, \"steps\": []}");
        assertNone(out, "set entryproject");
    }

    @Test
    public void mronrcEdit4_formPreparedOnBind() {
        // Card 10 is a draft: three entry fields become mandatory, the stage text shows 41's
        // alias, and the source order field is enabled. Audited card 11 gets it disabled.
        assertLines(run(10, ""), "mustinput entrymaintrade true", "mustinput entryproject true", "mustinput entryplanhours true",
                "set workstage_text 结构", "enable srcorderno true");
        assertLines(run(11, ""), "enable srcorderno false");
    }

    @Test
    public void mronrcEdit5_tradeScopeFlagsActAsRadioGroup() {
        // The four scope flags behave as one radio group: setting one clears the other three.
        // Clearing carriedforward, which was the only one set, falls back to singletrade.
        assertLines(run(10, """
                {"set": "multitrades", "value": true}, {"set": "carriedforward", "value": true}, {"set": "carriedforward", "value": false}
                """),
                "set multitrades true", "set singletrade false", "set carriedforward false", "set noactionrequired false",
                "set carriedforward true", "set multitrades false", "set singletrade false", "set noactionrequired false",
                "set carriedforward false", "set singletrade true");
    }

    @Test
    public void mronrcEdit6_sourceOrderGivesStageAndTypes() {
        // Stage 43 and types [31, 32] are those of order 20's entry 202, not entry 201. The types
        // are written both to the header and to row 0's multypeid.
        assertLines(run(12, "{\"set\": \"srcorderno\", \"value\": 20}"),
                "set workstage[0] 43", "set workstage_text 发动机", "set entryworkstage 43", "set entryspecialwt [31, 32]", "set multypeid[0] [31, 32]");
    }

    @Test
    public void mronrcEdit7_multiSelectsCappedAndTypesMirrored() {
        // Specialty types are cut to the first two and defect types to the first three. Defect
        // reasons are cut to two, while three defect sites are within their limit and stay
        // untouched.
        List<String> out = run(10, """
                {"set": "entryspecialwt", "value": [33, 34, 31, 32]}, {"set": "entrydefecttype", "value": [61, 62, 63, 64]},
                {"set": "defectreasonhead", "value": [71, 72, 73]}, {"set": "defectsitehead", "value": [81, 82, 83]}
                """);
        assertLines(out, "set entryspecialwt [33, 34]", "set multypeid[0] [33, 34]", "set entrydefecttype [61, 62, 63]",
                "set defectreasonhead [71, 72]", "set defectsitehead [81, 82, 83]");
        // The mirrored types are stored as the text "[33, 34]", not as a JSON array.
        assertTrue(data(out), data(out).contains("\"multypeid\":\"[33, 34]\""));
        assertNone(out, "set defectsitehead [81, 82]");
    }

    @Test
    public void mronrcEdit8_releasedImmediateCardPushedOnAudit() {
        // Card 10 is released (plan status C) and marked immediate, so a successful audit pushes
        // pom_mroorder into pom_mrosws and opens the pushed bill.
        assertLines(run(10, "{\"op\": \"audit\"}"), "saved pom_mronrc 10", "op audit done",
                "pushed pom_mroorder -> pom_mrosws {\"org\":100,\"billentry\":[{\"seq\":1}]}", "show pom_mrosws pushed [0]");
        // With plan status B the submit completes but nothing is pushed.
        List<String> out = run(10, "{\"set\": \"entryplanstatus\", \"value\": \"B\"}, {\"op\": \"submit\"}");
        assertLines(out, "op submit done {formedit=true}");
        assertNone(out, "pushed");
    }

    @Test
    public void mronrcEdit9_changeThenSaveBackToAudited() {
        // Change on audited card 11 disables the immediate flag, reopens the bill as A with
        // approval F, and shows submit and delete. Only the first save after it carries
        // ischange=1. The stored card is then back to billstatus C and approvalstatus C.
        List<String> out = run(11, "{\"op\": \"change\"}, {\"op\": \"save\"}, {\"op\": \"save\"}");
        assertLines(out, "enable entryisimmediately false", "op change done", "set approvalstatus F", "set billstatus A",
                "visible bar_submit true", "visible bar_del true", "enable srcorderno true",
                "op save done {ischange=1, formedit=true}", "saved pom_mronrc 11", "op save done {formedit=true}");
        assertTrue(data(out), data(out).contains("\"billstatus\":\"C\",\"approvalstatus\":\"C\""));
    }

    @Test
    public void mronrcEdit10_saveRefillsTransactionType() {
        // The transaction type is refilled with 51 before the save is written.
        assertLines(run(11, "{\"op\": \"save\"}"), "set transactiontype 51", "saved pom_mronrc 11", "op save done {formedit=true}");
        // With the org cleared, submit no longer refills the transaction type.
        assertNone(run(11, "{\"set\": \"org\", \"value\": null}, {\"op\": \"submit\"}"), "set transactiontype");
    }

    @Test
    public void mronrcEdit11_cardUsersAreSealHolders() {
        // Org 100 has sealauth on, so the person F7 is limited to seal holder user 12. Org 200 has
        // no parameter row and gets no filter.
        assertLines(run(10, "{\"f7\": \"entrycarduser\"}, {\"set\": \"org\", \"value\": 200}, {\"f7\": \"entrycarduser\"}"),
                "f7 entrycarduser mpdm_manuperson {\"isIncludeAllSub\":true} filter: user in (12)", "f7 entrycarduser mpdm_manuperson");
    }

    @Test
    public void mronrcEdit12_sourceOrdersOfTheProject() {
        // The source-order F7 excludes the card's own id and keeps orders with an entry on the
        // card's project 500. Card 11 has no project, so the picker is cancelled with a tip.
        assertLines(run(10, "{\"f7\": \"srcorderno\"}"),
                "f7 srcorderno pom_mroorder {\"isIncludeAllSub\":true} filter: id != 10 and treeentryentity.project = 500");
        assertLines(run(11, "{\"f7\": \"srcorderno\"}"), "tip: 请先录入项目号。", "f7 srcorderno cancelled");
    }

    @Test
    public void mronrcEdit13_projectChangeConfirmedWhenSourceOrderSet() {
        // The first F7 is cancelled while the confirm is open. "Yes" reopens it and clears source
        // order 20. After the order is set again, typing 501 asks again: "No" puts 500 back, and a
        // second "Yes" keeps 501 and clears the order. The last F7 opens at once because no source
        // order is left.
        List<String> out = run(10, """
                {"f7": "entryproject"}, {"confirm": "entryproject_F7Select", "result": "Yes"},
                {"set": "srcorderno", "value": 20}, {"f7": "entryproject", "typed": true, "pick": [501]},
                {"confirm": "entryproject_TypeIn", "result": "No"}, {"f7": "entryproject", "typed": true, "pick": [501]},
                {"confirm": "entryproject_TypeIn", "result": "Yes"}, {"f7": "entryproject"}
                """);
        assertLines(out, "confirm entryproject_F7Select: 项目号变更时，会同步清空源工单，是否更改？", "f7 entryproject cancelled",
                "f7 entryproject pmpd_project", "set srcorderno null",
                "set srcorderno 20", "confirm entryproject_TypeIn: 项目号变更时，会同步清空源工单，是否更改？", "set entryproject 501", "set entryproject 500",
                "confirm entryproject_TypeIn: 项目号变更时，会同步清空源工单，是否更改？", "set entryproject 501", "set srcorderno null",
                "f7 entryproject pmpd_project");
        assertTrue(data(out), data(out).contains("\"entryproject\":501"));
    }

    @Test
    public void mronrcEdit14_sourceOrderTypesCannotBeRemoved() {
        // Picking [32, 33] drops RII (31), which source order 20 supplies, so a tip is shown and
        // the previous [31, 32] is written back.
        List<String> out = run(10, """
                {"f7": "entryspecialwt", "pick": [32, 33]}, {"f7": "entryspecialwt", "pick": []}
                """);
        assertLines(out, "set entryspecialwt [32, 33]", "tip: 特殊工作类型RII不允许删除。", "set entryspecialwt [31, 32]",
                "f7 entryspecialwt mpdm_typeidentity");
        // an empty pick keeps the current types
        assertNone(out.subList(out.lastIndexOf("f7 entryspecialwt mpdm_typeidentity"), out.size()), "tip");
        assertTrue(data(out), data(out).contains("\"entryspecialwt\":\"[31, 32]\""));
    }
}
