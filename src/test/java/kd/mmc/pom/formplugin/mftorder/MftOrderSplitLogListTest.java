package kd.mmc.pom.formplugin.mftorder;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.run;

import org.junit.Test;

public class MftOrderSplitLogListTest {
    /**
     * Split log 80 of order 10 has three entries: 801 points at production order 20, 802 at
     * outsourced order 60 with an entry id, and 803 at 21, which neither table holds.
     */
    private static String log(String params, String steps) {
        return """
            {"data": {
              "pom_mftorder": [{"id": 10, "billno": "MO-1"}, {"id": 20, "billno": "MO-2"}], "om_mftorder": [{"id": 60, "billno": "OM-1"}],
              "pom_mftorder_splitlog": [{"id": 80, "org": 100, "orderid": 10, "billentry": [
               {"id": 801, "torderid": 20}, {"id": 802, "torderid": 60, "tomorderentryid": 61}, {"id": 803, "torderid": 21}]}]},
             "form": "pom_mftorder_splitlog", "plugins": ["kd.mmc.pom.formplugin.mftorder.MftOrderSplitLogList"],
             "params": {%s}, "steps": [%s]}
            """.formatted(params, steps);
    }

    @Test
    public void mftOrderSplitLogList1_opensOrderBehindTheCell() {
        // The outsourced form opens only for 802, where tomorderentryid is set. Entry 803 ends in
        // a message. Selecting by pk alone, with no entry id, throws.
        assertLines(run(log("", """
            {"select": "billlistap", "rows": [{"pk": 80, "entry": 801}]}, {"hyperlink": "orderno", "row": 0}, {"hyperlink": "torderno", "row": 0},
            {"select": "billlistap", "rows": [{"pk": 80, "entry": 802}]}, {"hyperlink": "torderno", "row": 0},
            {"select": "billlistap", "rows": [{"pk": 80, "entry": 803}]}, {"hyperlink": "torderno", "row": 0},
            {"select": "billlistap", "rows": [80]}, {"hyperlink": "orderno", "row": 0}""")),
            "show pom_mftorder pk=10 {}", "show pom_mftorder pk=20 {}", "show om_mftorder pk=60 {}",
            "message: 当前工单不存在，或已被删除。", "exception: KDBizException: 无法获取单据分录的主键，请检查列表数据显示的准确性。");
    }

    @Test
    public void mftOrderSplitLogList2_presetsSingleOrgOnly() {
        String steps = "{\"filter\": {\"org.name\": \"1\", \"billno\": \"X\"}}";
        // A single useorgIdFilter org replaces the typed org.name default and leaves other
        // defaults such as billno untouched.
        assertLines(run(log("\"useorgIdFilter\": [101]", steps)), "filter default org.name [\"101\"]", "filter default billno [\"X\"]");
        // Two orgs clear the org default, and an absent parameter keeps what was typed.
        assertLines(run(log("\"useorgIdFilter\": [100, 101]", steps)), "filter default org.name []");
        assertLines(run(log("", steps)), "filter default org.name [\"1\"]");
    }
}
