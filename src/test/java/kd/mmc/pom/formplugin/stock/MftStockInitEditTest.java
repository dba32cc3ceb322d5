package kd.mmc.pom.formplugin.stock;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.data;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

public class MftStockInitEditTest {
    /** Production org 100 (accounting) with inventory org 101 below it; 102 is outside. Order line 711: qty 10, 4 in stock. */
    private static final String SCRIPT = """
        {"types": {"bd_materialmftinfo": {"masterid": "basedata:bd_material", "supplyorgunitid": "org", "warehouse": "basedata:bd_warehouse"},
                   "bd_material": {"baseunit": "basedata:bd_measureunits"}, "bd_materialinventoryinfo": {"warehouse": "basedata:bd_warehouse"}},
         "data": {
          "bos_org": [{"id": 100, "views": "04,10", "fisaccounting": true}, {"id": 101, "parent": 100, "views": "05", "fisaccounting": true},
                      {"id": 102, "views": "05", "fisaccounting": true}],
          "bd_measureunits": [{"id": 7, "precision": 2}],
          "bd_material": [{"id": 1, "baseunit": 7}, {"id": 2, "baseunit": 7}, {"id": 3, "baseunit": 7}],
          "bd_materialmftinfo": [{"id": 21, "masterid": 1},
            {"id": 22, "masterid": 2, "isbackflush": "A", "iskeypart": true, "issinhighlimit": 10, "issinlowlimit": 5, "isquotacontrol": "true",
             "supplyorgunitid": 101, "isbulkmaterial": false, "isstockallot": false, "issuemode": "A", "warehouse": 501},
            {"id": 23, "masterid": 3, "isbackflush": "B", "supplyorgunitid": 101, "isbulkmaterial": true, "isstockallot": false, "issuemode": "B"}],
          "mpdm_materialplan": [{"id": 41, "masterid": 2, "createorg": 100, "wastagerateformula": "A"}],
          "bd_materialinventoryinfo": [{"id": 51, "masterid": 2, "createorg": 101}, {"id": 52, "masterid": 3, "createorg": 100, "warehouse": 502}],
          "bd_warehouse": [{"id": 501, "isopenlocation": true}, {"id": 502}],
          "mpdm_transactproduct": [{"id": 61, "isconsiderloss": true}],
          "pom_mftorder": [{"id": 71, "treeentryentity": [{"id": 711, "qty": 10, "stockqty": 4}]}]},
         "form": "pom_mftstock", "plugins": ["kd.mmc.pom.formplugin.stock.MftStockInitEdit"],
         "steps": [{"import": {"isinitbill": %s, "org": 100, "orderentryid": 711, "transactiontypeid": 61, "productid": 21, "qty": 10,
          "stockentry": [
            {"sourcetype": "B", "materialid": 22, "qtytype": "A", "qtynumerator": 2, "qtydenominator": 1, "useratio": 100, "scraprate": 10, "wastagerateformula": "A",
             "isbackflush": "A", "supplymode": "bos_org", "supplyorgid": %s, "overissuecontrl": "B", "actissueqty": 15, "rejectedqty": 1, "feedingqty": 2},
            {"sourcetype": "B", "materialid": 23, "qtytype": "B", "qtynumerator": 3, "qtydenominator": 1, "useratio": 100, "wastagerateformula": "B", "isbackflush": "A",
             "iscannegative": true, "supplyorgid": 101, "rejectedqty": %s}]}}%s]}""";

    /**
     * steps must be empty or start with a comma, because it follows the import step inside the
     * steps array.
     */
    private static List<String> importBill(String isinitbill, String supplyorg, String rejected, String steps) {
        return run(SCRIPT.formatted(isinitbill, supplyorg, rejected, steps));
    }

    /**
     * i is zero-based, and a missing key prints as null. data(out) is parsed again on each call.
     */
    private static String row(List<String> out, int i, String... keys) {
        JSONArray rows = JSON.parseObject(data(out)).getJSONArray("stockentry");
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            sb.append(k).append('=').append(rows.getJSONObject(i).get(k)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void mftStockInitEdit2_importDefaultsRowsFromMaterialAndComputesQuantities() {
        List<String> out = importBill("true", "101", "0", "");
        // Apart from the trace below, unissueqty on row 0 is 22.22 - 15 + 1 - 2 = 6.22 (demand
        // minus issued plus rejected minus fed). cansendqty is 24.442 - 15 + 1 - 2 = 8.442, the
        // same sum taken from the upper limit.
        assertLines(out, "import saved pom_mftstock 100002");
        // the material's limit on row 1 starts from row 1's own demand (0 then), not the current row's
        assertEquals("set extraratioqty[1] 0", out.get(out.indexOf("set issinhighlimit[1] 0") + 1));
        // stand 10 * 2/1 = 20; demand 20 / (1 - 10%) = 22.22; limits +10% / -5%; used 4 * 22.22 / 10; WIP 15 - 1 - 8.89
        assertEquals("materielmasterid=2 materialunitid=7 supplierid=100 materielinv=51 warehouseid=501 iskeypart=true standqty=20 demandqty=22.22"
            + " extraratioqty=24.442 lackraitioqty=21.109 unissueqty=6.22 cansendqty=8.442 useqty=8.89 wipqty=5.11",
            row(out, 0, "materielmasterid", "materialunitid", "supplierid", "materielinv", "warehouseid", "iskeypart", "standqty", "demandqty",
                "extraratioqty", "lackraitioqty", "unissueqty", "cansendqty", "useqty", "wipqty"));
        // negative issue: control A, issue mode C, limits = demand; fixed type: 3/1; warehouse from the inventory info at the org
        assertEquals("overissuecontrl=A issuemode=C warehouseid=502 standqty=3 demandqty=3 extraratioqty=3 useqty=1.2",
            row(out, 1, "overissuecontrl", "issuemode", "warehouseid", "standqty", "demandqty", "extraratioqty", "useqty"));
    }

    @Test
    public void mftStockInitEdit2_refusesNonInitialBill() {
        // A non-initial bill is refused as a whole.
        List<String> out = importBill("false", "101", "0", "");
        assertLines(out, "import cancelled [\"不允许导入“初始化”为“否”的单据。\"]");
        // No field is written at all once the import is cancelled.
        assertNone(out, "set ");
    }

    @Test
    public void mftStockInitEdit2_refusesSupplyOrgOutsideRelationAndReturnsOverIssued() {
        // on the outsourcing component list (om_mftstock of om_mftorder's line)
        assertLines(run(SCRIPT.formatted("true", "102", "5", "").replace("pom_mft", "om_mft")), "import cancelled [\"第1行分录的“供货组织”，不在可选范围之内。"
            + "第2行分录的“退回数量”与“线边仓余料”之和大于“实发数量”。\\n\"]");
    }

    @Test
    public void mftStockInitEdit1_recalculatesSelectedRowAfterImport() {
        // Row 0 is selected before the field values are set; the last set, actual issue 12, is the
        // one whose recalculation lines are checked.
        String steps = """
            , {"select": "stockentry", "rows": [0]}, {"set": "demandqtyfield", "value": 20}, {"set": "extraratioqtyfield", "value": 22},
            {"set": "rejectedqtyfield", "value": 1}, {"set": "feedingqtyfield", "value": 2}, {"set": "actissueqtyfield", "value": 12}""";
        // on om_mftstock: unissued 20 - 12 + 1 - 2 = 7; can-send 22 - 12 + 1 - 2 = 9; used 4 * 22.22 / 10; WIP 12 - 1 - 8.89
        assertLines(run(SCRIPT.formatted("true", "101", "0", steps).replace("pom_mft", "om_mft")), "import saved om_mftstock 100002",
            "set actissueqtyfield 12", "set cansendqtyfield 9", "set outqty[0] 12",
            "set unissueqty[0] 7", "set actissueqty[0] 12", "set cansendqty[0] 9", "set useqtyfield 8.89", "set useqty[0] 8.89",
            "set wipqtyfield 2.11", "set wipqty[0] 2.11");
    }

    @Test
    public void mftStockInitEdit1_usedQtyOfProductionBillFromProductionOrder() {
        String steps = ", {\"select\": \"stockentry\", \"rows\": [0]}, {\"set\": \"actissueqtyfield\", \"value\": 12}";
        // on pom_mftstock the order line is pom_mftorder's: used 4 * 22.22 / 10
        assertLines(importBill("true", "101", "0", steps), "set actissueqtyfield 12", "set useqtyfield 8.89", "set useqty[0] 8.89");
    }

    @Test
    public void mftStockInitEdit1_nothingWithoutSelectedRowOrOnNonInitialBill() {
        // The first slot is the isinitbill value; the second is either empty or a select step
        // ending in a comma.
        String steps = ", {\"set\": \"isinitbill\", \"value\": %s}, %s{\"set\": \"actissueqtyfield\", \"value\": 12}";
        // The first run keeps the bill initial but selects no row; the second selects row 0 but
        // marks the bill non-initial.
        for (List<String> out : List.of(importBill("true", "101", "0", steps.formatted("true", "")),
                importBill("true", "101", "0", steps.formatted("false", "{\"select\": \"stockentry\", \"rows\": [0]}, ")))) {
            // In both runs the set itself is the second-to-last line, so no recalculation line
            // follows it.
            assertEquals("set actissueqtyfield 12", out.get(out.size() - 2));
        }
    }
}
