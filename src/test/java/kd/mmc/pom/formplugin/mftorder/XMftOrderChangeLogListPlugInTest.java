package kd.mmc.pom.formplugin.mftorder;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.run;

import org.junit.Test;

public class XMftOrderChangeLogListPlugInTest {
    /**
     * Org 101 is always revoked, and order 20 is the only one in it.
     */
    private static String list(String form, String params, String steps) {
        return """
            {"revoke": ["bos_org/101"],
             "data": {"bos_org": [{"id": 100}, {"id": 101}, {"id": 102}],
              "%1$s": [{"id": 10, "org": 100, "treeentryentity": [{"id": 11}, {"id": 12}]},
               {"id": 20, "org": 101, "treeentryentity": [{"id": 21}]}, {"id": 30, "org": 100, "treeentryentity": [{"id": 31}]}]},
             "form": "%1$s", "plugins": ["kd.mmc.pom.formplugin.mftorder.XMftOrderChangeLogListPlugIn"],
             "params": {%2$s}, "steps": [%3$s]}
            """.formatted(form, params, steps);
    }

    /**
     * The clicks are: no selection, four entries across orgs, only the revoked org's entry, then a
     * pk without an entry id.
     */
    private static final String SHOW = """
        {"item": "tblshowchangelog"},
        {"select": "billlistap", "rows": [{"pk": 10, "entry": 11}, {"pk": 20, "entry": 21}, {"pk": 30, "entry": 31}, {"pk": 10, "entry": 12}]},
        {"item": "tblshowchangelog"},
        {"select": "billlistap", "rows": [{"pk": 20, "entry": 21}]}, {"item": "tblshowchangelog"},
        {"select": "billlistap", "rows": [10]}, {"item": "tblshowchangelog"}""";

    @Test
    public void xMftOrderChangeLogListPlugIn1_opensLogOfLinesForPermittedOrgs() {
        // Entry 21 of the revoked org still goes into the filter in selection order.
        // useorgIdFilter lists only the permitted org 100.
        assertLines(run(list("pom_mftorder", "", SHOW)),
            "show pom_xmftorderlog list {\"useorgIdFilter\":[100]} filter: srcbillentryid in (11,21,31,12)",
            "message: 请联系管理员以获取“生产工单变更日志”的查看权限。",
            "exception: KDBizException: 无法获取单据分录的主键，请检查列表数据显示的准确性。");
        // The change bill list filters on xbillentryid instead.
        assertLines(run(list("pom_xmftorder", "", SHOW)),
            "show pom_xmftorderlog list {\"useorgIdFilter\":[100]} filter: xbillentryid in (11,21,31,12)");
    }

    @Test
    public void xMftOrderChangeLogListPlugIn2_presetsOrgFilterOfLogList() {
        String steps = "{\"filter\": {\"org.name\": \"1\"}}";
        // One org presets org.name to it, and two orgs clear the default.
        assertLines(run(list("pom_xmftorderlog", "\"useorgIdFilter\": [100]", steps)), "filter default org.name [\"100\"]");
        assertLines(run(list("pom_xmftorderlog", "\"useorgIdFilter\": [100, 102]", steps)), "filter default org.name []");
    }

    @Test
    public void xMftOrderChangeLogListPlugIn3_opensCurrentLogReadOnly() {
        // Without a selection nothing opens. With rows 20 and 10 only the first opens, read-only.
        assertLines(run(list("pom_xmftorderlog", "", """
            {"op": "changelogdetail"}, {"select": "billlistap", "rows": [20, 10]}, {"op": "changelogdetail"}""")),
            "op changelogdetail done", "op changelogdetail done", "show pom_xmftorderlog pk=20 VIEW {}");
    }
}
