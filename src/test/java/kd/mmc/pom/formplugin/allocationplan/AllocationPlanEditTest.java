/*
 * Opens the saved allocation plan 5 (AP-1, status C) with the AllocationPlanEdit plugin and checks
 * the printed lines of its operations. open takes the comma-separated source ids for
 * upperbillid_tag and the steps to run.
 */
package kd.mmc.pom.formplugin.allocationplan;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.run;

import java.util.List;

import org.junit.Test;

public class AllocationPlanEditTest {
    private static List<String> open(String tag, String steps) {
        return run("""
                {"data": {"pom_allocationplan": [{"id": 5, "billno": "AP-1", "billstatus": "C", "upperbillid_tag": "%s"}]},
                 "form": "pom_allocationplan", "pk": 5,
                 "plugins": ["kd.mmc.pom.formplugin.allocationplan.AllocationPlanEdit"], "steps": %s}
                """.formatted(tag, steps));
    }

    @Test
    public void allocationPlanEdit1_everyOperationTagged() {
        // Each finished operation prints the disable=disable option.
        assertLines(open("", "[{\"op\": \"save\"}]"), "saved pom_allocationplan 5", "op save done {disable=disable}");
    }

    @Test
    public void allocationPlanEdit2_trackupOpensSourceComponentLists() {
        // The tag "11,12" becomes the ids [11, 12] of the pom_mftstock list, and trackup itself
        // ends cancelled.
        assertLines(open("11,12", "[{\"op\": \"trackup\"}]"), "show pom_mftstock list ids=[11, 12] {}", "op trackup cancelled");
    }

    @Test
    public void trackupWithoutSourceIdsShowsErrorAndCancels() {
        // With an empty tag the plugin shows an error, cancels, and opens no form.
        List<String> out = open("", "[{\"op\": \"trackup\"}]");
        assertLines(out, "error: 上游单据信息未保存，无法查询。", "op trackup cancelled");
        assertNone(out, "show");
    }

    @Test
    public void allocationPlanEdit3_refreshAfterBizCloseOnly() {
        // bizclose is followed by a refresh, but save is not, as the check on the lines after save
        // confirms.
        List<String> out = open("", "[{\"op\": \"bizclose\"}, {\"op\": \"save\"}]");
        assertLines(out, "op bizclose done {disable=disable}", "op refresh done {disable=disable}", "op save done {disable=disable}");
        assertNone(out.subList(out.indexOf("op save done {disable=disable}"), out.size()), "op refresh");
    }
}
