/*
 * Runs the distribution-plan list plugin through scripted steps against two plans and checks the
 * printed output lines. DP-1 has sendedqty 0 and DP-2 has sendedqty -3. The list helper builds one
 * JSON script from the given params and steps, and Scripts.run returns the lines it prints.
 */
package kd.mmc.pom.formplugin.distribplan;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.run;

import java.util.List;

import org.junit.Test;

public class DistribPlanListTest {
    /**
     * Fills params and steps in with String.formatted, so both must be valid JSON fragments. Each
     * call runs a fresh script over the same two plans.
     */
    private static List<String> list(String params, String steps) {
        return run("""
                {"data": {"pom_distribplan": [{"id": 1, "billno": "DP-1", "sendedqty": 0}, {"id": 2, "billno": "DP-2", "sendedqty": -3}]},
                 "form": "pom_distribplan", "params": %s,
                 "plugins": ["kd.mmc.pom.formplugin.distribplan.DistribPlanList"], "steps": %s}
                """.formatted(params, steps));
    }

    @Test
    public void distribPlanList1_splitOnePlanAndRefreshWhenDone() {
        List<String> out = list("{}", """
                [{"select": "billlistap", "rows": [1]}, {"op": "split"},
                 {"closed": "split"}, {"closed": "split", "returnData": true}]""");
        // The show passes the selected plan's id as distrbplanId, the parameter the split dialog
        // reads on open.
        assertLines(out, "op split done", "show pom_distriborder_split {\"distrbplanId\":1}", "op refresh done");
        // The sublist ends at the first refresh line, so the split form must be shown before it.
        // The next check finds no refresh in that range, which means the first close, without
        // returnData, refreshes nothing.
        assertLines(out.subList(0, out.indexOf("op refresh done")), "show pom_distriborder_split {\"distrbplanId\":1}");
        assertNone(out.subList(0, out.indexOf("op refresh done")), "op refresh");
    }

    @Test
    public void splitRefusedForSeveralRowsOrSentQuantity() {
        List<String> out = list("{}", """
                [{"select": "billlistap", "rows": [1, 2]}, {"op": "split"},
                 {"select": "billlistap", "rows": [2]}, {"op": "split"}]""");
        // Selecting two rows at once is refused first. The second attempt selects [2] alone, the
        // plan whose sendedqty is not zero, and is refused for its sent quantity. Each refusal
        // cancels the split and shows no form.
        assertLines(out, "tip: 只允许单条配送指令拆分。", "op split cancelled", "tip: 已配送数量大于零不允许拆分。", "op split cancelled");
        assertNone(out, "show");
    }

    @Test
    public void distribPlanList2_refreshAfterLockAndUnlock() {
        // Lock and unlock are each followed by their own refresh.
        assertLines(list("{}", "[{\"select\": \"billlistap\", \"rows\": [1]}, {\"op\": \"lock\"}, {\"op\": \"unlock\"}]"),
                "op lock done", "op refresh done", "op unlock done", "op refresh done");
    }

    @Test
    public void distribPlanList3_runLogDropsOrgAndDateDefaults() {
        // The filter sets defaults for organisation name, creation time and bill number. With
        // isViewDistrPlan true, the expected output keeps only the bill number and prints empty
        // lists for the other two.
        String filter = "[{\"filter\": {\"reqorg.name\": \"Org A\", \"createtime\": \"2026-12-01\", \"billno\": \"X\"}}]";
        assertLines(list("{\"isViewDistrPlan\": true}", filter),
                "filter default reqorg.name []", "filter default createtime []", "filter default billno [\"X\"]");
        // Without the flag, the organisation and date values stay as given.
        assertLines(list("{}", filter), "filter default reqorg.name [\"Org A\"]", "filter default createtime [\"2026-12-01\"]");
    }
}
