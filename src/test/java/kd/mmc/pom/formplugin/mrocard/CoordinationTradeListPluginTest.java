package kd.mmc.pom.formplugin.mrocard;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Host;

public class CoordinationTradeListPluginTest {
    /**
     * Current user is 1. Bill 13 has bill status A, and bills 12 to 15 show each business status.
     */
    private static final String SCRIPT = """
            {"user": 1,
             "data": {
              "bos_user": [{"id": 1}, {"id": 2}, {"id": 3}],
              "pom_coordination": [
                {"id": 11, "billno": "XT-1", "billstatus": "B", "businessstatus": "A", "apply": 2, "applytrade": 402},
                {"id": 12, "billno": "XT-2", "billstatus": "C", "businessstatus": "D", "apply": 3},
                {"id": 13, "billno": "XT-3", "billstatus": "A", "businessstatus": "A", "apply": 3},
                {"id": 14, "billno": "XT-4", "billstatus": "C", "businessstatus": "B", "apply": 3},
                {"id": 15, "billno": "XT-5", "billstatus": "C", "businessstatus": "C", "apply": 3}]},
             "form": "pom_coordination", "plugins": ["kd.mmc.pom.formplugin.mrocard.CoordinationTradeListPlugin"],
             "steps": [%s]}
            """;

    @Test
    public void coordinationTradeListPlugin1_joinFromTheListWritesTheDialogsResult() {
        List<String> out = run(SCRIPT.formatted("""
                {"op": "applyjoin"},
                {"select": "billlistap", "rows": [11, 12]}, {"op": "helpjoin"},
                {"select": "billlistap", "rows": [13]}, {"op": "applyjoin"},
                {"select": "billlistap", "rows": [11]}, {"op": "applyjoin"},
                {"closed": "applyjoincallback", "returnData": {"provider": 3, "providdate": "2024-07-01", "recipient": 1, "preenddate": "2024-08-01"}},
                {"select": "billlistap", "rows": [14]}, {"op": "helpjoin"}, {"closed": "helpjoincallback", "returnData": null},
                {"closed": "helpjoincallback", "returnData": {"certifier": 1, "picker": 3, "pickdate": "2024-07-05"}}"""));
        // A selection of 0 or 2 rows, or an unsubmitted bill, cancels. The list refresh comes
        // before the save line.
        assertLines(out, "error: 需选择一张来源单据。", "op applyjoin cancelled", "error: 只能选择一张来源单据。", "op helpjoin cancelled",
                "error: 单据状态不为已提交/已审核。", "op applyjoin cancelled",
                "op applyjoin done", "refresh billlistap", "saved pom_coordination 11", "op refresh done",
                "op helpjoin done", "refresh billlistap", "saved pom_coordination 14", "op refresh done");
        assertEquals(1, out.stream().filter(l -> l.startsWith("show pom_apply_dig {\"apply\":\"2\",\"userid\":1,")
                && l.endsWith("\"applytrade\":\"402\"}")).count());
        // Bill 14 has no applytrade, so the dialog gets "0".
        assertEquals(1, out.stream().filter(l -> l.startsWith("show pom_help_dig {\"apply\":\"3\",")
                && l.endsWith("\"applytrade\":\"0\"}")).count());
        // The null dialog result saves nothing.
        assertEquals(2, out.stream().filter(l -> l.startsWith("saved")).count());
        DynamicObject applied = Host.store().load("pom_coordination", 11L);
        // Applying moves status A to B and keeps preenddate from the dialog.
        assertEquals("B", applied.getString("businessstatus"));
        assertEquals(3L, applied.getLong("provider"));
        assertEquals(1L, applied.getLong("recipient"));
        assertEquals("2024-08-01", Host.show(applied.getDate("preenddate")));
        DynamicObject helped = Host.store().load("pom_coordination", 14L);
        // Help moves status B to D.
        assertEquals("D", helped.getString("businessstatus"));
        assertEquals(1L, helped.getLong("certifier"));
        assertEquals("2024-07-05", Host.show(helped.getDate("pickdate")));
    }

    @Test
    public void coordinationTradeListPlugin2_cancelChecksEveryBillThenAsks() {
        List<String> out = run(SCRIPT.formatted("""
                {"select": "billlistap", "rows": [11, 12, 14, 15]}, {"op": "cancel"},
                {"select": "billlistap", "rows": [11, 14]}, {"op": "cancel"}, {"confirm": "coordinationCancel", "result": "Yes"},
                {"select": "billlistap", "rows": []}, {"op": "cancel"}"""));
        // Every failing bill gets its own line, each ending in a newline; 12 (D) and 15 (C) fail.
        // An empty selection still asks.
        assertLines(out, "error: XT-2跨行业协调单业务状态不为已申请和已交接。\nXT-5跨行业协调单业务状态不为已申请和已交接。\n",
                "op cancel cancelled", "confirm coordinationCancel: 是否取消当前跨行业协调单据?", "op cancel cancelled",
                "op cancel done {afterconfirm=true}", "refresh billlistap",
                "confirm coordinationCancel: 是否取消当前跨行业协调单据?", "op cancel cancelled");
    }

    @Test
    public void coordinationTradeListPlugin3_listRefreshedAfterBusinessOperations() {
        List<String> out = run(SCRIPT.formatted("""
                {"op": "workend"}, {"op": "workclose"}, {"op": "view"}"""));
        // Workend and workclose refresh the list.
        assertLines(out, "op workend done", "refresh billlistap", "op workclose done", "refresh billlistap", "op view done");
        // View does not refresh.
        assertNone(out.subList(out.indexOf("op view done"), out.size()), "refresh");
    }
}
