/*
 * Tests the split dialog for a distribution plan. Opening with distrbplanId prefills the header
 * from plan P1. The warehouse and location pickers are filtered by supply org and by warehouse,
 * and btnok moves the split quantity from the plan's last entry rows into a new plan. The local
 * run helper replaces the STEPS placeholder with the given steps, and every script ends with a
 * store of plan fields.
 */
package kd.mmc.pom.formplugin.distribsplit;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.data;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class DistribOrderSplitEditTest {
    /**
     * Plan 1 asks for 12 across entries of 5, 3 and 4, and entry 12 carries a link row. Org 100
     * has an initialised warehouse 31 and an uninitialised warehouse 32. Warehouse 31 lists
     * locations 41 and 42 and one entry without a location.
     */
    private static final String SCRIPT = """
            {"data": {"bos_org": [{"id": 100}, {"id": 200}],
               "im_warehousesetup": [{"id": 91, "org": 100, "warehouse": 31, "isfinishinit": true}, {"id": 92, "org": 100, "warehouse": 32},
                 {"id": 93, "org": 200, "warehouse": 33, "isfinishinit": true}],
               "bd_warehouse": [{"id": 31, "entryentity": [{"id": 1, "location": {"id": 41}}, {"id": 2, "location": {"id": 42}}, {"id": 3}]},
                 {"id": 32}, {"id": 33}],
               "pom_distribplan": [{"id": 1, "billno": "P1", "material": 7, "unit": 8, "reqqty": 12, "supplyorg": 100, "logid": 900,
                 "entryentity": [{"id": 11, "seq": 1, "rqty": 5}, {"id": 12, "seq": 2, "rqty": 3, "entryentity_lk": [{"id": 121, "entryentity_lk_sbillid": 1, "entryentity_lk_sid": 2}]},
                   {"id": 13, "seq": 3, "rqty": 4}]}]},
             "form": "pom_distriborder_split",
             "plugins": ["kd.mmc.pom.formplugin.distribsplit.DistribOrderSplitEdit"],
             "params": {"distrbplanId": 1},
             "steps": [STEPS,
               {"store": "pom_distribplan", "fields": ["id", "billno", "reqqty", "warehouse", "stocklocat", "creator", "logid", "entryentity"]}]}
            """;

    /**
     * Shadows the static import, so inside this class run takes only the steps fragment.
     */
    private static List<String> run(String steps) {
        return kd.mmc.pom.formplugin.Scripts.run(SCRIPT.replace("STEPS", steps));
    }

    @Test
    public void distribOrderSplitEdit1_prefillsFromPlan() {
        // The f7 step only triggers the plugin. The data shows material 7, unit 8, required
        // quantity 12 and supply org 100, all copied from plan 1.
        assertEquals("{\"material\":7,\"unit\":8,\"reqqty\":\"12\",\"supplyorg\":100}", data(run("{\"f7\": \"warehouse\"}")));
    }

    @Test
    public void distribOrderSplitEdit2_warehousePickerLimitedToInitialisedOnesOfSupplyOrg() {
        // Only warehouses with isfinishinit for the supply org qualify: 31 for org 100 and 33 for
        // org 200.
        assertLines(run("{\"f7\": \"warehouse\"}"), "f7 warehouse bd_warehouse filter: id in (31)");
        assertLines(run("{\"set\": \"supplyorg\", \"value\": 200}, {\"f7\": \"warehouse\"}"), "f7 warehouse bd_warehouse filter: id in (33)");
        // Org 300 has no warehouses, so the filter becomes id = 0. A null supply org leaves the
        // picker unfiltered.
        assertLines(run("{\"set\": \"supplyorg\", \"value\": 300}, {\"f7\": \"warehouse\"}"), "f7 warehouse bd_warehouse filter: id = 0");
        assertLines(run("{\"set\": \"supplyorg\", \"value\": null}, {\"f7\": \"warehouse\"}"), "f7 warehouse bd_warehouse");
    }

    @Test
    public void distribOrderSplitEdit3_locationPickerNeedsWarehouseAndTakesItsLocations() {
        // Without a warehouse, the location picker shows a tip and is cancelled. Once warehouse 31
        // is set, it offers 41 and 42 and skips the entry with no location.
        assertLines(run("{\"f7\": \"stocklocat\"}, {\"set\": \"warehouse\", \"value\": 31}, {\"f7\": \"stocklocat\"}"),
                "tip: 请先录入拆分后仓库。", "f7 stocklocat cancelled", "f7 stocklocat bd_location filter: id in (41,42)");
    }

    @Test
    public void distribOrderSplitEdit4_splitsFromLastRowsIntoNewPlan() {
        // Splitting 6 takes from the last rows: all 4 of entry 13 and 2 of entry 12's 3. Plan 1
        // keeps 5 and 1, so its reqqty is 6. The new plan 100002 gets rows of 4 and 2 with qty 0,
        // plus warehouse 31, location 42, log 900 and creator 1. The part of entry 12 that stays
        // keeps its link row, and the new rows have none.
        List<String> out = run("{\"set\": \"warehouse\", \"value\": 31}, {\"set\": \"stocklocat\", \"value\": 42},"
                + " {\"set\": \"splitqty\", \"value\": 6}, {\"click\": \"btnok\"}");
        assertLines(out, "saved pom_distribplan 1", "saved pom_distribplan 100002", "return true", "close",
                "store pom_distribplan {\"id\":1,\"billno\":\"P1\",\"logid\":900,\"reqqty\":\"6\",\"entryentity\":[{\"id\":11,\"seq\":1,\"rqty\":\"5\"},"
                        + "{\"id\":12,\"seq\":2,\"rqty\":\"1\",\"entryentity_lk\":[{\"id\":121,\"seq\":1,\"entryentity_lk_sbillid\":1,\"entryentity_lk_sid\":2}]}]}",
                "store pom_distribplan {\"id\":100002,\"billno\":\"1\",\"warehouse\":31,\"stocklocat\":42,\"logid\":900,\"reqqty\":\"6\","
                        + "\"creator\":1,\"entryentity\":[{\"id\":100003,\"seq\":1,\"qty\":\"0\",\"rqty\":\"4\"},{\"id\":100004,\"seq\":2,\"qty\":\"0\",\"rqty\":\"2\"}]}");
    }

    @Test
    public void split_wholeRowsMoveAndQtyOutsideRangeRefused() {
        // Splitting 4 moves entry 13 whole, so plan 1 keeps entries 11 and 12 unchanged with
        // reqqty 8. The new plan gets one row of 4 and no warehouse.
        List<String> out = run("{\"set\": \"splitqty\", \"value\": 4}, {\"click\": \"btnok\"}");
        assertLines(out, "store pom_distribplan {\"id\":1,\"billno\":\"P1\",\"logid\":900,\"reqqty\":\"8\",\"entryentity\":[{\"id\":11,\"seq\":1,\"rqty\":\"5\"},"
                + "{\"id\":12,\"seq\":2,\"rqty\":\"3\",\"entryentity_lk\":[{\"id\":121,\"seq\":1,\"entryentity_lk_sbillid\":1,\"entryentity_lk_sid\":2}]}]}",
                "store pom_distribplan {\"id\":100002,\"billno\":\"1\",\"logid\":900,\"reqqty\":\"4\",\"creator\":1,"
                        + "\"entryentity\":[{\"id\":100003,\"seq\":1,\"qty\":\"0\",\"rqty\":\"4\"}]}");
        // A quantity of 12, equal to the required quantity, and a quantity of 0 are both refused,
        // and nothing is saved.
        for (String qty : new String[]{"12", "0"}) {
            out = run("{\"set\": \"splitqty\", \"value\": " + qty + "}, {\"click\": \"btnok\"}");
            assertLines(out, "tip: 拆分数量必须大于零，小于需求数量。");
            assertNone(out, "saved");
        }
    }
}
