/*
 * Tests the batch maintenance plugin for production stock component lines. A single script runs
 * once into OUT: it opens the form with a list of entry ids, selects row 0, adds a row and then
 * changes isbackflush on row 0. Each test reads either the output lines in OUT or the final
 * entryentity grid through rows(). So one fixture and one session back every check, from loading
 * and selection through new-row defaults to per-row field locks.
 */
package kd.mmc.pom.formplugin.stock;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.data;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;

public class MftStockBatchMaintainPluginTest {
    /**
     * Bill S-1 (draft, org 100): 101 and 102 share replace plan 81 (102 its substitute, bulk, negative issue); 103 is a
     * jump-level row under 104; 105 is no top-level row. S-2 is audited, S-3 of another org.
     */
    private static final String SCRIPT = """
        {"types": {"bd_materialmftinfo": {"masterid": "basedata:bd_material"}},
         "data": {
          "bd_material": [{"id": 1, "isuseauxpty": true}, {"id": 2, "isuseauxpty": false}],
          "bd_materialmftinfo": [{"id": 21, "masterid": 1}, {"id": 22, "masterid": 2}],
          "bd_materialinventoryinfo": [{"id": 51, "enablelot": true}],
          "bd_warehouse": [{"id": 501, "isopenlocation": true}, {"id": 502, "isopenlocation": false}],
          "mpdm_transactproduct": [{"id": 61, "producttype": "D", "isconsiderloss": false}],
          "pom_mftstock": [
            {"id": 10, "billno": "S-1", "billstatus": "A", "org": 100, "transactiontypeid": 61, "productid": 21, "stockentry": [
              {"id": 101, "materialid": 21, "materielinv": 51, "warehouseid": 501, "isbackflush": "B", "overissuecontrl": "B", "isstockallot": true, "replaceplan": {"id": 81}},
              {"id": 102, "materialid": 22, "replaceplan": {"id": 81}, "pid": 101, "isbulkmaterial": true, "iscannegative": true, "warehouseid": 502},
              {"id": 103, "materialid": 22, "isjumplevel": true, "pstockentryid": 104},
              {"id": 104, "materialid": 21},
              {"id": 105, "materialid": 21, "parentid": 101}]},
            {"id": 20, "billno": "S-2", "billstatus": "C", "org": 100, "stockentry": [{"id": 201, "materialid": 21}]},
            {"id": 30, "billno": "S-3", "billstatus": "A", "org": 200, "stockentry": [{"id": 301, "materialid": 21}]}]},
         "form": "pom_stockbatchmaintain", "plugins": ["kd.mmc.pom.formplugin.stock.MftStockBatchMaintainPlugin"],
         "params": {"entryIds": [101, 103, 104, 105, 201, 301]},
         "steps": [{"select": "entryentity", "rows": [0]}, {"addRow": "entryentity"}, {"set": "isbackflush", "value": "A", "row": 0}]}""";
    /**
     * Computed once when the class loads and shared by all tests, which only read it, so test
     * order does not matter.
     */
    private static final List<String> OUT = run(SCRIPT);

    /**
     * OrderedField keeps keys in document order, which the exact string comparison of the added
     * row depends on. Each call parses the data again.
     */
    private static JSONArray rows() {
        return JSON.parseObject(data(OUT), Feature.OrderedField).getJSONArray("entryentity");
    }

    @Test
    public void mftStockBatchMaintainPlugin1_setsUpColumnsAndLoadsDraftTopLevelRowsOfTheOrg() {
        // Column setup at open: baseqty hidden, supplymode and oprno shown, and oprno editable.
        assertLines(OUT, "visible baseqty false", "visible supplymode true", "visible oprno true", "enable oprno true");
        // Of the requested ids, 105 drops out (it has a parentid), 201 drops out (S-2 is status C)
        // and 301 drops out (org 200). The trailing null is the added row, which has no id.
        // Elements are cast to Map because JSONArray yields plain objects.
        assertEquals("[101, 102, 103, 104, null]", rows().stream().map(r -> ((java.util.Map<?, ?>) r).get("id")).toList().toString());
        assertEquals("S-1", rows().getJSONObject(3).getString("billno"));
    }

    @Test
    public void mftStockBatchMaintainPlugin2_widensSelectionToReplacePlanGroup() {
        // 102 was never requested, yet it sits next to 101 because both share replace plan 81.
        assertEquals(102, rows().getJSONObject(1).getIntValue("id"));
    }

    @Test
    public void mftStockBatchMaintainPlugin3_newRowCopiesFocusRowHeadFieldsAndDefaults() {
        String row = rows().getJSONObject(4).toJSONString();
        // The new row at index 4 gets seq 5 and S-1's billno, transactiontypeid and productid,
        // copied from the focused row 0. It also gets defaults baseqty 0, processseq 1 and oprno
        // 10. Any extra field on the new row breaks this exact match.
        assertEquals("{\"seq\":5,\"billno\":\"S-1\",\"transactiontypeid\":61,\"productid\":21,\"baseqty\":\"0\",\"processseq\":\"1\",\"oprno\":\"10\"}", row);
    }

    @Test
    public void mftStockBatchMaintainPlugin4_locksFieldsPerRow() {
        // row 0: lot on, rework (type D), loss off, material locked by the plan, limits on, location by warehouse, backflush time on
        assertLines(OUT, "enable batchno[0] true", "enable rework[0] true", "enable backflushtime[0] true", "enable childauxpropertyid[0] true",
            "enable location[0] true", "enable outorgunitid[0] true", "enable useratio[0] false", "enable wastagerateformula[0] false",
            "enable materialid[0] false", "enable outlocation[0] false");
        // row 1: substitute (ratio on); negative issue and bulk lock issue fields and write C / A
        assertLines(OUT, "enable useratio[1] true", "enable overissuecontrl[1] false", "enable childauxpropertyid[1] false",
            "enable isbackflush[1] false", "enable issuemode[1] false", "enable location[1] false");
        // Row 1 is item 102, which is a bulk material that allows negative issue.
        assertEquals("C A", rows().getJSONObject(1).getString("issuemode") + " " + rows().getJSONObject(1).getString("isbackflush"));
        // added row without material: its aux property locked on that row only
        assertLines(OUT, "enable childauxpropertyid[4] false", "enable isstockallot[4] false");
        // The lock on the added row must carry a row index; no line may lock the whole column.
        assertNone(OUT, "enable childauxpropertyid false");
        // a changed field reruns the row's rules
        assertLines(OUT, "set isbackflush[0] A", "enable backflushtime[0] false");
    }

    @Test
    public void mftStockBatchMaintainPlugin5_locksJumpLevelRowsAndFillsParentSeq() {
        // the last word on each locked field of the jump-level row, after parentseq is written
        for (String f : new String[]{"materialid", "qtynumerator", "ecostcenter", "batchno"}) {
            // Only the last enable line for the field on row 2 counts, since earlier lines for the
            // same cell may differ. get() fails the test if no such line exists.
            assertEquals("enable " + f + "[2] false", OUT.stream().filter(l -> l.startsWith("enable " + f + "[2] ")).reduce((a, b) -> b).get());
        }
        // Row 2 (item 103) takes 4, the seq of row 104 that its pstockentryid names; the other
        // rows hold 0.
        assertEquals("[0, 0, 4, 0]", rows().stream().limit(4).map(r -> ((java.util.Map<?, ?>) r).get("parentseq")).toList().toString());
        // Rows 0 and 3 get no set line, so their 0 is not written by the plugin.
        assertTrue(OUT.stream().noneMatch(l -> l.startsWith("set parentseq[0]") || l.startsWith("set parentseq[3]")));
    }
}
