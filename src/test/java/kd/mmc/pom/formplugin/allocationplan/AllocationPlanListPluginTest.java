/*
 * Runs the allocation plan list with AllocationPlanListPlugin over three bills: AP-1 (id 5,
 * audited, sources 11 and 12), AP-2 (id 6, status A, no sources) and AP-3 (id 7, audited, source
 * 13). Rows are selected by bill id, an operation runs, and the printed lines are checked.
 */
package kd.mmc.pom.formplugin.allocationplan;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class AllocationPlanListPluginTest {
    private static List<String> list(String steps) {
        return run("""
                {"data": {"pom_allocationplan": [{"id": 5, "billno": "AP-1", "billstatus": "C", "upperbillid_tag": "11,12"},
                   {"id": 6, "billno": "AP-2", "billstatus": "A", "upperbillid_tag": ""},
                   {"id": 7, "billno": "AP-3", "billstatus": "C", "upperbillid_tag": "13"}]},
                 "form": "pom_allocationplan",
                 "plugins": ["kd.mmc.pom.formplugin.allocationplan.AllocationPlanListPlugin"], "steps": %s}
                """.formatted(steps));
    }

    @Test
    public void allocationPlanListPlugin1_trackupOpensOneListOfAllSources() {
        // AP-2 gets an error naming its bill number, while the sources of the other two merge into
        // one list in selection order, [11, 12, 13]; trackup then ends cancelled.
        assertLines(list("[{\"select\": \"billlistap\", \"rows\": [5, 6, 7]}, {\"op\": \"trackup\"}]"),
                "error: （AP-2）未保存上游单据信息，无法查询。", "show pom_mftstock list ids=[11, 12, 13] {}", "op trackup cancelled");
    }

    @Test
    public void trackupWithNothingSelectedRunsOn() {
        // With no selection, trackup is not stopped and ends done.
        assertLines(list("[{\"op\": \"trackup\"}]"), "op trackup done");
    }

    @Test
    public void allocationPlanListPlugin2_pushesOnlyAuditedBills() {
        // The first push selects AP-1 and AP-2, and the second selects AP-2 alone.
        List<String> out = list("[{\"select\": \"billlistap\", \"rows\": [5, 6]}, {\"op\": \"push\"},"
                + " {\"select\": \"billlistap\", \"rows\": [6]}, {\"op\": \"push\"}]");
        // Across both pushes exactly one pushed line is printed.
        assertEquals(1, out.stream().filter(l -> l.startsWith("pushed pom_allocationplan")).count());
        // The first push completes, while the second, with only an unaudited bill, gets a tip and
        // is cancelled.
        assertLines(out, "op push done", "tip: 只能下推已审核的单据。", "op push cancelled");
    }

    @Test
    public void allocationPlanListPlugin3_refreshAfterBizCloseWithSuccess() {
        // bizunclose on AP-1 saves the bill, completes, and then refreshes the list.
        assertLines(list("[{\"select\": \"billlistap\", \"rows\": [5]}, {\"op\": \"bizunclose\"}]"),
                "saved pom_allocationplan 5", "op bizunclose done", "op refresh done");
        // bizclose with nothing selected prints no refresh.
        assertNone(list("[{\"op\": \"bizclose\"}]"), "op refresh");
    }
}
