/*
 * Checks closing distribution plans by their calculation run. Selecting plans 1, 2 and 3 touches
 * runs R-900 and R-901, and a confirm dialog names those runs before anything is written. The
 * answer decides whether any plan is closed. Results are read back twice: with a SQL query on the
 * plan table and with store dumps of the id, close type and entries.
 */
package kd.mmc.pom.formplugin.distribplan;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.run;

import java.util.List;

import org.junit.Test;

public class DistribPlanLockListPluginTest {
    /**
     * Four plans over three run logs. Plans 1 and 2 share log 900, plan 3 (log 901) has
     * mtfdeliveryqty 5, and plan 4 (log 902) is not selected. All start with closetype A, and
     * plans 1, 3 and 4 carry link rows under entryentity_lk.
     */
    private static final String SCRIPT = """
            {"data": {"mrp_caculate_log": [{"id": 900, "number": "R-900"}, {"id": 901, "number": "R-901"}, {"id": 902, "number": "R-902"}],
               "pom_distribplan": [
                 {"id": 1, "logid": 900, "closetype": "A", "entryentity": [{"id": 11, "rqty": 2, "entryentity_lk": [{"id": 111, "entryentity_lk_sbillid": 7, "entryentity_lk_sid": 70}]}]},
                 {"id": 2, "logid": 900, "closetype": "A", "entryentity": [{"id": 21, "rqty": 3}]},
                 {"id": 3, "logid": 901, "closetype": "A", "mtfdeliveryqty": 5, "entryentity": [{"id": 31, "rqty": 1, "entryentity_lk": [{"id": 311, "entryentity_lk_sbillid": 8, "entryentity_lk_sid": 80}]}]},
                 {"id": 4, "logid": 902, "closetype": "A", "entryentity": [{"id": 41, "rqty": 1, "entryentity_lk": [{"id": 411, "entryentity_lk_sbillid": 9, "entryentity_lk_sid": 90}]}]}]},
             "form": "pom_distribplan",
             "plugins": ["kd.mmc.pom.formplugin.distribplan.DistribPlanLockListPlugin"],
             "steps": [{"select": "billlistap", "rows": [1, 2, 3]}, {"op": "lockbylog"}, {"confirm": "lockbylog", "result": "Yes"},
               {"sql": "select fid, fclosetype, fclosetime is not null closed from t_pom_distribplanx order by fid"},
               {"store": "pom_distribplan", "fields": ["id", "closetype", "entryentity"]}]}
            """;

    @Test
    public void distribPlanLockListPlugin1_closesRunsAndCountsDeliveredRunAsFailed() {
        List<String> out = run(SCRIPT);
        // Run R-901 fails because its plan has a production delivery quantity, so the message
        // counts 2 runs, 1 success and 1 failure. Both plans of R-900 become closetype B with a
        // close time, but only plan 1 prints a saved line. Plan 1's stored entry has lost its link
        // row, while plans 3 and 4 keep theirs.
        assertLines(out, "confirm lockbylog: 是否将计划运算号为'R-900,R-901'的配送指令关闭？", "saved pom_distribplan 1",
                "message: 共2个计划运算号，成功1条，失败1条 | 计划运算号'R-901':存在生产出库数量>0的配送指令，不允许关闭。",
                "row {FID=1, FCLOSETYPE=B, CLOSED=true}", "row {FID=2, FCLOSETYPE=B, CLOSED=true}",
                "row {FID=3, FCLOSETYPE=A, CLOSED=false}", "row {FID=4, FCLOSETYPE=A, CLOSED=false}",
                "store pom_distribplan {\"id\":1,\"closetype\":\"B\",\"entryentity\":[{\"id\":11,\"seq\":1,\"rqty\":\"2\"}]}",
                "store pom_distribplan {\"id\":3,\"closetype\":\"A\",\"entryentity\":[{\"id\":31,\"seq\":1,\"rqty\":\"1\",\"entryentity_lk\":[{\"id\":311,\"seq\":1,\"entryentity_lk_sbillid\":8,\"entryentity_lk_sid\":80}]}]}",
                "store pom_distribplan {\"id\":4,\"closetype\":\"A\",\"entryentity\":[{\"id\":41,\"seq\":1,\"rqty\":\"1\",\"entryentity_lk\":[{\"id\":411,\"seq\":1,\"entryentity_lk_sbillid\":9,\"entryentity_lk_sid\":90}]}]}");
        assertNone(out, "saved pom_distribplan 2");
    }

    @Test
    public void closeByLog_allRunsClosedGivesSuccessAndNoLeavesAllOpen() {
        // Selecting [2, 4] covers logs 900 and 902, neither with a delivered quantity, so the
        // plain success tip appears. Plan 1 closes with plan 2 because they share a log, and plan
        // 4's entry also loses its link row.
        List<String> out = run(SCRIPT.replace("[1, 2, 3]", "[2, 4]"));
        assertLines(out, "success: 操作成功。", "row {FID=1, FCLOSETYPE=B, CLOSED=true}", "row {FID=2, FCLOSETYPE=B, CLOSED=true}",
                "row {FID=3, FCLOSETYPE=A, CLOSED=false}", "row {FID=4, FCLOSETYPE=B, CLOSED=true}",
                "store pom_distribplan {\"id\":4,\"closetype\":\"B\",\"entryentity\":[{\"id\":41,\"seq\":1,\"rqty\":\"1\"}]}");
        // Only the answer changes here, so the selection is again [1, 2, 3]. Answering No leaves
        // every plan unsaved and open.
        out = run(SCRIPT.replace("\"Yes\"", "\"No\""));
        assertNone(out, "saved");
        assertNone(out, "row {FID=1, FCLOSETYPE=B");
    }
}
