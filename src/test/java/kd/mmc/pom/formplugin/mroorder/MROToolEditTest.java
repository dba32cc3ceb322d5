/*
 * Tests the tool-demand bill plugin on bill 20, whose three stock rows differ in source, replace
 * group and downstream links. Checks cover the row-delete guards, the cells locked on bind, and
 * field cascades when the material, group, warehouse or supply org changes. They also cover the F7
 * filters built from the org tree and warehouse setups. Row 2 is the one linked downstream through
 * botp_link, and row 1 is the only source B row.
 */
package kd.mmc.pom.formplugin.mroorder;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.data;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class MROToolEditTest {
    /** Org 110 sits under the accounting org 100; 120 is accounting itself; 130 has no finished warehouses. */
    private static final String SCRIPT = """
            {"types": {"bos_org": {"fisaccounting": "boolean"}},
             "data": {
              "bos_org": [{"id": 100, "fisaccounting": true}, {"id": 110, "parent": 100, "views": "04,05"},
                          {"id": 120, "parent": 100, "fisaccounting": true, "views": "05"}, {"id": 130, "views": "05"}],
              "bd_material": [{"id": 31, "baseunit": 7}, {"id": 32, "baseunit": 8}],
              "bd_warehouse": [{"id": 51, "entryentity": [{"location": {"id": 61}}, {"location": {"id": 62}}]}, {"id": 52}],
              "im_warehousesetup": [{"org": 110, "warehouse": 51, "isfinishinit": true}, {"org": 110, "warehouse": 52},
                                    {"org": 120, "warehouse": 52, "isfinishinit": true}],
              "pom_mroorder": [{"id": 10, "billno": "MO-1", "treeentryentity": [{"id": 1001, "taskstatus": "B"}]}],
              "pom_mrotool": [{"id": 20, "org": 100, "orderid": 10, "orderentryid": 1001, "stockentry": [
                {"id": 2001, "stocksource": "A", "materielmasterid": 31, "entryreplacegroup": "G1", "supplymode": "bos_org"},
                {"id": 2002, "stocksource": "B", "materielmasterid": 32},
                {"id": 2003, "stocksource": "A", "supplymode": "bos_org"}]}],
              "botp_link": [{"sentity": "pom_mrotool", "sentry": "stockentry", "sentryid": 2003}]},
             "form": "pom_mrotool", "plugins": ["kd.mmc.pom.formplugin.mroorder.MROToolEdit"], "pk": 20,
             "steps": [%s]}
            """;

    private static List<String> steps(String steps) {
        // The steps are pasted into a script that opens stored bill 20, so every test starts from
        // the same three rows.
        return run(SCRIPT.formatted(steps));
    }

    @Test
    public void mroToolEdit1_deleteGuardsHandAddedAndPushedRows() {
        List<String> out = steps("""
                {"select": "stockentry", "rows": [0, 2]}, {"op": "deleteentry"},
                {"select": "stockentry", "rows": [0, 1, 2]}, {"op": "deleteentry"},
                {"select": "stockentry", "rows": [0]}, {"op": "deleteentry"}""");
        // Rows 0 and 2 fail because row 2 (seq 3) has a downstream bill. Rows 0 to 2 fail because
        // row 1 (seq 2, source B) is not hand-added. Row 0 alone is deleted.
        assertLines(out, "tip: 第[3]行分录存在下游单据。", "op deleteentry cancelled",
                "tip: 第[2]行分录不是手工新增。", "op deleteentry cancelled", "op deleteentry done");
        // After the delete, the entry starts with 2002 renumbered to seq 1, and 2001 is absent.
        assertTrue(data(out), data(out).contains("\"stockentry\":[{\"id\":2002,\"seq\":1,") && !data(out).contains("2001"));
    }

    @Test
    public void mroToolEdit2_bindShowsOrderStatusAndLocksCells() {
        assertLines(steps(""), "set orderstatus B",
                "enable materielmasterid[0] true", "enable entrylevel[0] true",
                "enable materielmasterid[1] false", "enable entrylevel[1] false",
                "enable materielmasterid[2] true", "enable entrylevel[2] false");
    }

    @Test
    public void mroToolEdit3_updatetoolRefreshesAndNewRowGetsLevelLock() {
        List<String> out = steps("""
                {"set": "entryreplacegroup", "value": "G2", "row": 2}, {"op": "newentry"}, {"op": "updatetool"}""");
        // Giving row 2 group G2 unlocks its level, and the new row 3 starts with level locked.
        // updatetool refreshes the bill, after which row 2's level is locked again, as in the
        // stored row without a group.
        assertLines(out, "enable entrylevel[2] true", "op newentry done", "enable entrylevel[3] false",
                "op updatetool done", "set orderstatus B", "enable entrylevel[2] false", "op refresh done");
    }

    @Test
    public void mroToolEdit4_rowCascades() {
        List<String> out = steps("""
                {"set": "materielmasterid", "value": 32, "row": 2},
                {"set": "entryreplacegroup", "value": "", "row": 0},
                {"set": "warehouseid", "value": 51, "row": 2}, {"set": "location", "value": 61, "row": 2},
                {"set": "supplyorgid", "value": 110, "row": 2},
                {"set": "supplyorgid", "value": 120, "row": 0},
                {"set": "supplyorgid", "value": 130, "row": 2},
                {"set": "supplyorgid", "value": 120, "row": 1}""");
        // Trace: material 32 on row 2 sets unit 8, its base unit, and clearing row 0's group locks
        // its level and sets it to 0. A warehouse change clears location before location 61 is
        // set. Each supply org change clears warehouse and location. Orgs 110 and 120 under 100
        // give supplier 100, and 130 with no parent gives null.
        assertLines(out, "set materialunitid[2] 8", "enable entrylevel[0] false", "set entrylevel[0] 0",
                "set location[2] null", "set location[2] 61",
                "set supplyorgid[2] 110", "set warehouseid[2] null", "set location[2] null", "set location[2] null",
                "set supplierid[2] 100",
                "set supplyorgid[0] 120", "set warehouseid[0] null", "set location[0] null", "set supplierid[0] 100",
                "set supplyorgid[2] 130", "set warehouseid[2] null", "set location[2] null", "set supplierid[2] null",
                "set supplyorgid[1] 120", "set warehouseid[1] null", "set location[1] null");
        // Row 1 is source B: its supply org change still clears warehouse and location but sets no
        // supplier.
        assertNone(out, "set supplierid[1]");
        assertNone(out, "set materialunitid[0]");
    }

    @Test
    public void mroToolEdit5_pickersLimitedToOrgsWarehousesLocationsAndOwners() {
        List<String> out = steps("""
                {"f7": "warehouseid", "row": 0}, {"f7": "location", "row": 0}, {"f7": "supplyorgid", "row": 0},
                {"set": "supplyorgid", "value": 110, "row": 0}, {"f7": "warehouseid", "row": 0}, {"f7": "supplierid", "row": 0},
                {"set": "warehouseid", "value": 51, "row": 0}, {"f7": "location", "row": 0},
                {"set": "supplyorgid", "value": 120, "row": 0}, {"f7": "warehouseid", "row": 0}, {"f7": "supplierid", "row": 0},
                {"set": "supplyorgid", "value": 130, "row": 0}, {"f7": "warehouseid", "row": 0},
                {"set": "supplyorgid", "value": 120, "row": 1}, {"f7": "supplierid", "row": 1}""");
        // Without a supply org or warehouse the pickers are cancelled with a tip. The org picker
        // lists 100, 110 and 120. Org 110 offers only warehouse 51, because its setup for 52 is
        // not finished. Org 120 offers 52 and suppliers 100 and 120. Org 130 has no finished
        // setups and gets filter "in 0". The source B row's supplier picker is unfiltered.
        assertLines(out, "tip: 请先录入供货组织", "f7 warehouseid cancelled", "tip: 请先录入供货仓库。", "f7 location cancelled",
                "f7 supplyorgid bos_org {\"isIncludeAllSub\":true} filter: id in (100,110,120)",
                "f7 warehouseid bd_warehouse filter: id in (51)", "f7 supplierid bos_org filter: id in (100)",
                "f7 location bd_location filter: id in (61,62)",
                "f7 warehouseid bd_warehouse filter: id in (52)", "f7 supplierid bos_org filter: id in (100,120)",
                "f7 warehouseid bd_warehouse filter: id in 0", "f7 supplierid bos_org");
    }
}
