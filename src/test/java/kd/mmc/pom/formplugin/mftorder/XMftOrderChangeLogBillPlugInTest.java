package kd.mmc.pom.formplugin.mftorder;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.run;

import org.junit.Test;

public class XMftOrderChangeLogBillPlugInTest {
    /**
     * The form decides which table pk 10 loads from: pom_mftorder in org 100 or pom_xmftorder in
     * org 101. The revoke list holds withheld permissions.
     */
    private static String bill(String form, String revoke) {
        return """
            {"revoke": [%s],
             "data": {"pom_mftorder": [{"id": 10, "org": 100, "treeentryentity": [{"id": 11}, {"id": 12}, {"id": 13}]}],
              "pom_xmftorder": [{"id": 10, "org": 101, "treeentryentity": [{"id": 31}, {"id": 32}, {"id": 33}]}]},
             "form": "%s", "plugins": ["kd.mmc.pom.formplugin.mftorder.XMftOrderChangeLogBillPlugIn"], "pk": 10,
             "steps": [{"item": "tblshowchangelog"},
              {"select": "treeentryentity", "rows": [0, 2]}, {"item": "tblshowchangelog"}]}
            """.formatted(revoke, form);
    }

    @Test
    public void xMftOrderChangeLogBillPlugIn1_opensLogOfSelectedRows() {
        // The first click has no selection and only tips. Selected rows 0 and 2 become entry seqs
        // 1 and 3.
        assertLines(run(bill("pom_mftorder", "")), "tip: 没有选中产品信息。",
            "show pom_xmftorderlog list {\"useorgIdFilter\":[\"100\"]} filter: org = 100 and srcbillid = 10 and srcbillentryseq in (1,3)");
        // On the change bill the filter keys switch from src* to x*.
        assertLines(run(bill("pom_xmftorder", "")),
            "show pom_xmftorderlog list {\"useorgIdFilter\":[\"101\"]} filter: org = 101 and xbillid = 10 and xbillentryseq in (1,3)");
        // Without rights on org 100 both clicks give the permission message, so rights are checked
        // before the selection.
        assertLines(run(bill("pom_mftorder", "\"bos_org/100\"")), "message: 请联系管理员以获取“生产工单变更日志”的查看权限。",
            "message: 请联系管理员以获取“生产工单变更日志”的查看权限。");
    }
}
