/*
 * Exercises the plugin that starts a distribution-plan run. It covers the default scheduling org
 * on open, clearing the scheme when the org changes, and the exec operation. Exec takes a global
 * lock on the scheme and one lock per selected manufacturing order, writes a run log, opens it,
 * and then releases the order locks and finally the scheme lock. Each test varies the shared
 * SCRIPT by string replacement and reads the printed lines, the form data returned by data(out)
 * and the stored log fields.
 */
package kd.mmc.pom.formplugin.distribplan;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.data;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class DistributePlanExecPluginTest {
    /**
     * A store step printing the run-log fields. It is spliced into SCRIPT as the last step, so it
     * runs after exec.
     */
    private static final String LOG = """
            {"store": "mrp_caculate_log", "fields": ["createorg", "useorg", "status", "plangram", "programname", "programnumber",
              "plangramentity", "plandate", "creator", "operatmodekey", "runtype", "number", "calculatestatus"]}""";
    /**
     * The cached selection sel1 holds order ids 11, 12 and 11 again. locks lists locks already
     * held before the run and starts empty. The expected results treat org 100 as the current org.
     */
    private static final String SCRIPT = """
            {"data": {"bos_org": [{"id": 100, "name": "Org 1"}, {"id": 200, "name": "Org 2"}],
                      "pom_planprogram_distr": [{"id": 5, "number": "S-1", "name": "Scheme 1"}],
                      "pom_distrrunset": [{"id": 1, "number": "night", "scheduling_org": 200, "scheduling_scheme": 5}]},
             "cachedDataSets": {"sel1": {"fields": ["entryentity.billid"], "rows": [[11], [12], [11]]}},
             "locks": [],
             "form": "pom_distrplan_exec",
             "plugins": ["kd.mmc.pom.formplugin.distribplan.DistributePlanExecPlugin"],
             "params": {"algoCacheId": "sel1"},
             "steps": [{"set": "scheduling_scheme", "value": 5}, {"set": "plandate", "value": "2024-05-01"}, {"op": "exec"}, LOG]}
            """.replace("LOG", LOG);

    @Test
    public void distributePlanExecPlugin1_defaultsToFirstPermittedOrgWhenCurrentIsNot() {
        // Revoking permission on org 100 makes the default fall to org 200, the next permitted
        // org. The steps are replaced by an empty list, so only the effect of opening the form is
        // seen.
        List<String> out = run(SCRIPT.replace("\"locks\"", "\"revoke\": [\"bos_org/100\"], \"locks\"")
                .replaceAll("(?s)\"steps\": .*", "\"steps\": []}"));
        assertEquals("{\"scheduling_org\":200}", data(out));
    }

    @Test
    public void orgDefault_allOrgPermissionGivesCurrentOrgAndNoPermissionNone() {
        String open = SCRIPT.replaceAll("(?s)\"steps\": .*", "\"steps\": []}");
        // With the bos_org table removed, the default is the current org 100. Revoking the form
        // itself leaves the data empty.
        assertEquals("{\"scheduling_org\":100}", data(run(open.replaceAll("\"bos_org\": \\[.*?\\],", ""))));
        assertEquals("{}", data(run(open.replace("\"locks\"", "\"revoke\": [\"pom_distrplan_exec\"], \"locks\""))));
    }

    @Test
    public void distributePlanExecPlugin2_orgChangeClearsScheme() {
        List<String> out = run(SCRIPT.replaceAll("(?s)\"steps\": .*",
                "\"steps\": [{\"set\": \"scheduling_scheme\", \"value\": 5}, {\"set\": \"scheduling_org\", \"value\": 200}]}"));
        // Setting the org after the scheme resets the scheme to null, so the data ends with only
        // scheduling_org 200.
        assertLines(out, "set scheduling_scheme 5", "set scheduling_org 200", "set scheduling_scheme null");
        assertEquals("{\"scheduling_org\":200}", data(out));
    }

    @Test
    public void distributePlanExecPlugin3_runLocksWritesLogOpensItAndReleases() {
        List<String> out = run(SCRIPT);
        // The scheme lock comes first, then the locks for orders 11 and 12, then the close and the
        // show of the new log 100002. Order 11 is released before order 12, and the scheme last.
        // The stored log gets status C, calculatestatus A, runtype DISTR and number 1. The scheme
        // name and number are copied from scheme 5, and the plan date from the form.
        assertLines(out, "lock pom_planprogram_distr/5/globaexec", "lock pom_mftorder/11/distrplan",
                "lock pom_mftorder/12/distrplan", "close",
                "show pom_distrcaculate_log pk=100002 EDIT {\"id\":100002,\"forward\":\"distrplan\"}",
                "unlock pom_mftorder/11/distrplan", "unlock pom_mftorder/12/distrplan",
                "unlock pom_planprogram_distr/5/globaexec", "op exec done",
                "store mrp_caculate_log {\"createorg\":100,\"useorg\":100,\"status\":\"C\",\"plangram\":5,"
                        + "\"programname\":\"Scheme 1\",\"programnumber\":\"S-1\",\"plangramentity\":\"pom_planprogram_distr\","
                        + "\"plandate\":\"2024-05-01\",\"creator\":1,\"operatmodekey\":\"pom_distrplan_exec\","
                        + "\"runtype\":\"DISTR\",\"number\":\"1\",\"calculatestatus\":\"A\"}");
        // Id 11 appears twice in the cached rows but is locked once, which gives exactly two order
        // locks.
        assertEquals(2, out.stream().filter(l -> l.startsWith("lock pom_mftorder")).count());
    }

    @Test
    public void run_refusedWhenSelectionExpiredSchemeRunningOrOrderLocked() {
        // An unknown cache id shows the expired-selection tip before any lock is taken.
        List<String> out = run(SCRIPT.replace("\"sel1\"}", "\"gone\"}"));
        assertLines(out, "tip: 选单数据不存在或者已过期，请重新选择数据。");
        assertNone(out, "lock");
        // A lock already held on scheme 5 gives an error, and no order lock or log follows.
        out = run(SCRIPT.replace("\"locks\": []", "\"locks\": [[\"pom_planprogram_distr\", \"5\", \"globaexec\"]]"));
        assertLines(out, "error: 该方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。");
        assertNone(out, "lock pom_mftorder");
        assertNone(out, "store");
        // A lock held on order 12 stops the run after order 11 is locked. Order 11 and the scheme
        // are then released, order 12 never is, and no log is stored.
        out = run(SCRIPT.replace("\"locks\": []", "\"locks\": [[\"pom_mftorder\", \"12\", \"distrplan\"]]"));
        assertLines(out, "lock pom_mftorder/11/distrplan", "tip: pom_mftorder 12 is locked by distrplan.",
                "unlock pom_mftorder/11/distrplan", "unlock pom_planprogram_distr/5/globaexec");
        assertNone(out, "unlock pom_mftorder/12");
        assertNone(out, "store");
    }

    @Test
    public void distributePlanExecPlugin4_autoTriggerRunsSavedSetting() {
        // autoTrigger names the saved setting night, and the regex drops every step before LOG,
        // including exec. Opening the form alone then sets org 200 and scheme 5 from that setting
        // and starts the run.
        String auto = SCRIPT.replace("\"algoCacheId\": \"sel1\"", "\"autoTrigger\": \"night\"")
                .replaceAll("\"steps\": \\[.*\\{\"op\": \"exec\"}, ", "\"steps\": [");
        List<String> out = run(auto);
        assertLines(out, "set scheduling_org 200", "set scheduling_scheme 5", "lock pom_planprogram_distr/5/globaexec",
                "show pom_distrcaculate_log pk=100002 EDIT {\"id\":100002,\"forward\":\"distrplan\"}");
        assertEquals("{\"scheduling_org\":200,\"scheduling_scheme\":5}", data(out));
        // An unknown setting name falls back to a plain open, with org 100 and no lock.
        out = run(auto.replace("\"night\"}", "\"day\"}"));
        assertNone(out, "lock");
        assertEquals("{\"scheduling_org\":100}", data(out));
    }
}
