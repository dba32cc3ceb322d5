package kd.mmc.pom.formplugin.mftorder;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.data;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class XMftOrderEditTest {
    /** Change bill 10 (org 100, type 1): a modified main row, a cancelled co-product, an added main row. */
    private static String bill(String steps) {
        // Orders 100, 101 and 102 are source candidates: 101 differs only in type, 102 only in
        // bill status. Warehouse 500 uses locations and 501 does not.
        return """
            {"data": {
              "mpdm_transactproduct": [{"id": 1}, {"id": 2}],
              "bd_warehouse": [{"id": 500, "isopenlocation": true}, {"id": 501, "isopenlocation": false}],
              "pom_mftorder": [
               {"id": 100, "billno": "MO-1", "billstatus": "C", "org": 100, "transactiontype": 1, "treeentryentity": [{"planstatus": "C", "bizstatus": "A"}]},
               {"id": 101, "billno": "MO-2", "billstatus": "C", "org": 100, "transactiontype": 2, "treeentryentity": [{"planstatus": "C", "bizstatus": "A"}]},
               {"id": 102, "billno": "MO-3", "billstatus": "A", "org": 100, "transactiontype": 1, "treeentryentity": [{"planstatus": "C", "bizstatus": "A"}]}],
              "pom_xmftorder": [{"id": 10, "org": 100, "transactiontype": 1, "treeentryentity": [
               {"id": 11, "seq": 1, "pid": 99, "producttype": "C", "changetype": "B", "taskstatus": "B", "warehouse": 500},
               {"id": 12, "seq": 2, "producttype": "A", "changetype": "C", "warehouse": 501},
               {"id": 13, "seq": 3, "pid": 12, "producttype": "C", "changetype": "A"}]}]},
             "form": "pom_xmftorder", "plugins": ["kd.mmc.pom.formplugin.mftorder.XMftOrderEdit"], "pk": 10,
             "steps": [%s]}
            """.formatted(steps);
    }

    /**
     * No org, type or pk, so the bill starts empty.
     */
    private static String newBill(String steps) {
        return """
            {"data": {"mpdm_transactproduct": [{"id": 1}]}, "form": "pom_xmftorder",
             "plugins": ["kd.mmc.pom.formplugin.mftorder.XMftOrderEdit"], "steps": [%s]}
            """.formatted(steps);
    }

    @Test
    public void xMftOrderEdit1_repairsTreeParentsOnLoad() {
        // The stored pids 99, which matches no row, and 12 are both overwritten.
        String data = data(run(bill("")));
        // main rows are roots, the co-product hangs under the main row above it
        assertTrue(data, data.contains("{\"id\":11,\"seq\":1,\"pid\":0,") && data.contains("{\"id\":12,\"seq\":2,\"pid\":11,")
            && data.contains("{\"id\":13,\"seq\":3,\"pid\":0,"));
    }

    @Test
    public void xMftOrderEdit2_drawAndNewRowNeedOrgAndType() {
        List<String> out = run(newBill("""
            {"op": "draw"}, {"set": "org", "value": 100}, {"op": "newentry"},
            {"set": "transactiontype", "value": 1}, {"op": "newentry"}, {"op": "draw"}"""));
        // Draw names every missing field. Newentry with an org but no type names only the type,
        // and once both are set the new row is marked added.
        assertLines(out, "tip: 生产组织为空，生产事务类型为空，不允许选单。", "op draw cancelled",
            "tip: 生产事务类型为空，不允许增行。", "op newentry cancelled", "set changetype[0] A", "op newentry done", "op draw done");
    }

    @Test
    public void xMftOrderEdit3_typeChangeClearsLinesOnlyWhenConfirmed() {
        List<String> out = run(bill("""
            {"set": "transactiontype", "value": null},
            {"set": "transactiontype", "value": 2}, {"confirm": "tranChange", "result": "No"},
            {"set": "transactiontype", "value": 2}, {"confirm": "tranChange", "result": "Yes"}"""));
        // Clearing the type is reverted with a tip. Answering No restores type 1, and Yes keeps 2
        // and empties the entries.
        assertLines(out, "set transactiontype null", "set transactiontype 1", "tip: 生产事务类型不允许清空。",
            "set transactiontype 2", "confirm tranChange: 生产事务类型切换，将清除单据信息，是否确认切换？", "set transactiontype 1",
            "set transactiontype 2", "set entrymaterial null", "set entryseq -1", "enable entryoutputoperation false");
        // No treeentryentity remains after the confirmed switch.
        assertEquals("{\"id\":10,\"org\":100,\"transactiontype\":2,\"entryseq\":-1}", data(out));
    }

    @Test
    public void xMftOrderEdit4_typedSourceNumberResolvesReleasedOrderOfSameTypeAndOrg() {
        List<String> out = run(bill("""
            {"rowClick": "treeentryentity", "row": 2}, {"set": "srcbillno", "value": "MO-1", "row": 2},
            {"set": "srcbillno", "value": "MO-2", "row": 2}, {"set": "srcbillno", "value": "MO-1", "row": 2},
            {"set": "srcbillno", "value": "MO-3", "row": 2}"""));
        // Only MO-1, released and of the same type and org, resolves to id 100. MO-2, another
        // type, clears both number and id, and MO-3, not released, leaves the id null.
        assertLines(out, "set srcbillno[2] MO-1", "set srcbillid[2] 100", "set srcbillno[2] MO-2", "set srcbillid[2] null",
            "set srcbillno[2] null", "set srcbillid[2] 100", "set srcbillno[2] MO-3", "set srcbillid[2] null");
    }

    @Test
    public void xMftOrderEdit5and6_pickSourceOrderFromListAndOpenIt() {
        List<String> out = run(bill("""
            {"rowClick": "treeentryentity", "row": 2}, {"click": "srcbillno"},
            {"closed": "srcbillno", "rows": [100], "entity": "pom_mftorder"},
            {"hyperlink": "srcbillno", "row": 2, "entry": "treeentryentity"}"""));
        // The picker filter repeats the typed-number rules. The picked id is written before the
        // number, and the hyperlink opens the source read-only.
        assertLines(out, "show pom_mftorder list {} filter: billstatus = 'C' and treeentryentity.planstatus in ('C','B') "
            + "and treeentryentity.bizstatus = 'A' and isinitbill = false and transactiontype = 1 and org = 100",
            "set srcbillid[2] 100", "set srcbillno[2] MO-1", "show pom_mftorder pk=100 VIEW {}");
    }

    @Test
    public void xMftOrderEdit7_locksModifiedAndCancelledRows() {
        List<String> out = run(bill("{\"op\": \"save\"}"));
        // On load, billtype and the header fields lock. Modified row 0 locks its source and start
        // time, cancelled row 1 its qty and location, and save re-applies the row locks.
        assertLines(out, "enable billtype false", "enable srcbillno[0] false", "enable planbegintime[0] false",
            "enable qty[1] false", "enable location[1] false", "enable entrustdept false", "enable remark false",
            "op save done", "enable planbegintime[0] false", "enable qty[1] false");
        // group "a" stays open on the modified row; the added row is not locked
        assertNone(out, "enable qty[0]");
        assertNone(out, "enable planendtime[0]");
        assertNone(out, "enable srcbillno[2]");
        // A new bill leaves billtype editable.
        assertLines(run(newBill("")), "enable billtype true");
    }

    @Test
    public void xMftOrderEdit8to10_rowsMarkedAddedCancelledAndLocked() {
        List<String> out = run(bill("""
            {"addRow": "treeentryentity"}, {"rowClick": "treeentryentity", "row": 0}, {"rowClick": "treeentryentity", "row": 1},
            {"rowClick": "treeentryentity", "row": 2}, {"op": "cancelentry"}, {"op": "insertentry"},
            {"select": "treeentryentity", "rows": [0]}, {"op": "insertentry"}"""));
        // Modified row 0 in warehouse 500 keeps location open, while cancelled row 1 in warehouse
        // 501 locks it. Inserted rows are marked added with a locked source number.
        assertLines(out, "set changetype[3] A", "enable entrystockqty false", "enable entryscrapqty false",
            "enable entrylocation true", "enable entrystockqty false", "enable entrylocation false",
            "op cancelentry done", "set changetype[2] C", "set changetype[2] A", "op insertentry done",
            "enable srcbillno[2] false", "set changetype[0] A", "op insertentry done", "enable srcbillno[0] false");
        // the added main row clicked last locks nothing
        assertEquals(2, out.stream().filter(l -> l.equals("enable entrystockqty false")).count());
    }

    @Test
    public void xMftOrderEdit11_importDefaultsPrepareTime() {
        // Planbegintime is copied into an empty planpreparetime, while a given prepare time is
        // kept. The empty row and the entry-less second bill stay as imported.
        List<String> out = run(newBill("""
            {"import": [{"billno": "XO-9", "treeentryentity": [{"planbegintime": "2024-05-01 08:00:00"},
              {"planbegintime": "2024-05-02 08:00:00", "planpreparetime": "2024-04-30 08:00:00"}, {}]}, {"billno": "XO-10"}]},
            {"store": "pom_xmftorder", "fields": ["billno", "treeentryentity"]}"""));
        assertLines(out, "store pom_xmftorder {\"billno\":\"XO-9\",\"treeentryentity\":[{\"id\":100003,\"seq\":1,"
            + "\"planbegintime\":\"2024-05-01 08:00:00\",\"planpreparetime\":\"2024-05-01 08:00:00\"},{\"id\":100004,\"seq\":2,"
            + "\"planbegintime\":\"2024-05-02 08:00:00\",\"planpreparetime\":\"2024-04-30 08:00:00\"},{\"id\":100005,\"seq\":3}]}",
            "store pom_xmftorder {\"billno\":\"XO-10\"}");
    }
}
