package kd.mmc.pom.formplugin.resready;

import static kd.mmc.pom.formplugin.Scripts.assertLines;

import java.util.List;

import org.junit.Test;

/**
 * Only the restype 1 lines give the equipment status, and materielmtc comes from whichever bill of
 * the project carries one.
 */
public class ResReadyEquipSumReportTest {

    @Test
    public void resReadyEquipSumReport1_worstEquipmentStatusPerProject() {
        // project 501: B (CB-1) and C (CB-2) give C; project 502: A, then a D that does not replace it
        List<String> out = ResReadySumReportPluginTest.report(100, "pom_resreadyequiprpt", "ResReadyEquipSumReport", "{\"query\": {}}");
        assertLines(out,
                "row {\"equipprojectnumbersum\":501,\"equipmaterielmtc\":9,\"equipstatussum\":\"C\"}",
                "row {\"equipprojectnumbersum\":502,\"equipmaterielmtc\":8,\"equipstatussum\":\"A\"}",
                "column equipstatussum shown");
    }
}
