/*
 * Checks how the run-log form handles progress. Each progress step reads the log's calculatestatus
 * and progress. For a finished run opened with forward distrplan, it opens the plan list filtered
 * by that log once and ends with the bar at 100. The scheme's distrrtype decides which list opens.
 */
package kd.mmc.pom.formplugin.distribplan;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class PomCaculateLogEditTest {
    /**
     * Log 900 has calculatestatus A on scheme 5 of type 1. Log 901 has status D and progress 40 on
     * scheme 6 of type 0. Two progress steps show that the list opens only once.
     */
    private static final String SCRIPT = """
            {"data": {"pom_planprogram_distr": [{"id": 5, "distrrtype": "1"}, {"id": 6, "distrrtype": "0"}],
               "mrp_caculate_log": [{"id": 900, "calculatestatus": "A", "plangram": 5, "plangramentity": "pom_planprogram_distr"},
                 {"id": 901, "calculatestatus": "D", "progress": 40, "plangram": 6, "plangramentity": "pom_planprogram_distr"}]},
             "form": "pom_distrcaculate_log",
             "plugins": ["kd.mmc.pom.formplugin.distribplan.PomCaculateLogEdit"],
             "pk": 900,
             "params": {"forward": "distrplan"},
             "steps": [{"progress": "progressbarap"}, {"progress": "progressbarap"}]}
            """;

    @Test
    public void pomCaculateLogEdit1_finishedRunOpensItsPlanListOnce() {
        List<String> out = run(SCRIPT);
        assertLines(out, "show pom_distribplan list {\"isViewDistrPlan\":true} filter: logid = 900",
                "progress progressbarap stopped", "progress progressbarap 100");
        assertEquals(1, out.stream().filter(l -> l.startsWith("show")).count());
        assertEquals(1, out.stream().filter(l -> l.equals("progress progressbarap 100")).count());
    }

    @Test
    public void progress_runningRunOpensNothingTypeZeroOpensInstructionsOtherForwardNothing() {
        // Log 901 reports its progress of 40 at both steps and opens nothing.
        List<String> out = run(SCRIPT.replace("\"pk\": 900", "\"pk\": 901"));
        assertLines(out, "progress progressbarap 40", "progress progressbarap 40");
        assertNone(out, "show");
        // Pointing log 900 at scheme 6, of type 0, opens the instruction list instead.
        out = run(SCRIPT.replace("\"plangram\": 5", "\"plangram\": 6"));
        assertLines(out, "show pom_distribplan_instruct list {\"isViewDistrPlan\":true} filter: logid = 900");
        // A forward other than distrplan only fills the bar.
        out = run(SCRIPT.replace("\"distrplan\"", "\"mrp\""));
        assertLines(out, "progress progressbarap 100");
        assertNone(out, "show");
    }
}
