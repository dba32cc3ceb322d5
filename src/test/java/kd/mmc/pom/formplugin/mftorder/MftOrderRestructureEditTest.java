/*
 * Tests a restructure-bill form plugin by scripting user actions against an in-memory data set and
 * checking the lines the script run reports. Each test passes a list of steps (field sets, row
 * adds, operations, picker opens, confirm answers and closed-dialog callbacks) to open, which
 * fills the shared SCRIPT template and hands it to Scripts.run. The resulting output is checked in
 * two ways: assertLines and assertNone match the reported actions, and bill, row and assertRow
 * parse the final bill data that Scripts.data pulls from the same output. Every run starts from
 * the same bill 90, so tests share no state beyond the fixed template.
 */
package kd.mmc.pom.formplugin.mftorder;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.data;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The three %s slots in SCRIPT are filled in order: the restructure type, extra demand rows
 * appended after the first one, and the JSON array of steps.
 */
public class MftOrderRestructureEditTest {
    // Orgs: 100 accounting at the top, 200 accounting under it, 300 inventory under 200. Products 11 (box,
    // 1 box = 10 pcs, supplied by 200) and 12; components 13 and 14. BOMs of product 12: 501 (type 1), 502
    // (type 2, version valid 2020-2030), 503 (disabled); of product 11: 504. Transaction types 601 (BOM type 2,
    // with operations), 602 (BOM type 1, without) and 603 (no BOM types, with). Versions 31 (BOM 502, route 41), 32 (BOM 501), 33 (route
    // 42 of another material). Component list 70 of order entry 7001.
    private static final String SCRIPT = """
            {"types": {"bos_org": {"fisaccounting": "boolean"},
              "bd_material": {"baseunit": "basedata:bd_measureunits", "isenablematerialversion": "boolean"},
              "bd_materialmftinfo": {"masterid": "basedata:bd_material", "mftunit": "basedata:bd_measureunits", "supplyorgunitid": "basedata:bos_org"},
              "mpdm_transactproduct": {"bomtypes": "mulbasedata:pdm_bomtype", "isprocedure": "boolean"},
              "pdm_mftbom": {"material": "basedata:bd_materialmftinfo", "type": "basedata:pdm_bomtype", "version": "basedata:pdm_bomversion",
                "auxproperty": "basedata:bd_auxproperty", "configuredcode": "basedata:bd_configuredcode", "createorg": "basedata:bos_org"},
              "pdm_bomtype": {"isversion": "boolean"},
              "mpdm_manuversion": {"bom": "basedata:pdm_mftbom", "processroute": "basedata:pdm_route"},
              "pdm_route": {"material": "basedata:bd_material", "unit": "basedata:bd_measureunits"},
              "mpdm_workcentre": {"workshop": "basedata:bos_org", "processstrategy": "basedata:mpdm_proctrlstrategy"}},
             "data": {
              "bos_org": [{"id": 100, "fisaccounting": true, "views": "04,05,10"}, {"id": 200, "parent": 100, "fisaccounting": true, "views": "04,05,10"},
                {"id": 300, "parent": 200, "views": "04"}],
              "bd_material": [{"id": 1, "baseunit": 1}, {"id": 2, "baseunit": 1}, {"id": 3, "baseunit": 1}, {"id": 4, "baseunit": 2}],
              "bd_materialmftinfo": [{"id": 11, "masterid": 1, "mftunit": 2, "supplyorgunitid": 200}, {"id": 12, "masterid": 2, "mftunit": 1},
                {"id": 13, "masterid": 3}, {"id": 14, "masterid": 4}],
              "bd_measureunitconv": [{"id": 1, "materialid": 1, "measureunitid": 2, "desmuid": 1, "numerator": 10, "denominator": 1}],
              "pdm_bomtype": [{"id": 1}, {"id": 2, "isversion": true}],
              "pdm_bomversion": [{"id": 1, "effectdate": "2020-01-01", "invaliddate": "2030-01-01"}],
              "pdm_mftbom": [
               {"id": 501, "material": 12, "materialid": 2, "createorg": 100, "enable": "1", "status": "C", "type": 1, "auxproperty": 801},
               {"id": 502, "material": 12, "materialid": 2, "createorg": 100, "enable": "1", "status": "C", "type": 2, "version": 1, "auxproperty": 802},
               {"id": 503, "material": 12, "materialid": 2, "createorg": 100, "enable": "0", "status": "C", "type": 2},
               {"id": 504, "material": 11, "materialid": 1, "createorg": 100, "enable": "1", "status": "C", "type": 1}],
              "mpdm_transactproduct": [{"id": 601, "bomtypes": [2], "isprocedure": true}, {"id": 602, "bomtypes": [1]},
                {"id": 603, "isprocedure": true}],
              "pdm_route": [{"id": 41, "enable": "1", "status": "C", "processtype": "A", "material": 2, "unit": 2},
                {"id": 42, "enable": "1", "status": "C", "processtype": "A", "material": 1}],
              "mpdm_manuversion": [{"id": 31, "bom": 502, "processroute": 41}, {"id": 32, "bom": 501, "processroute": 41},
                {"id": 33, "bom": 502, "processroute": 42}],
              "mpdm_operation": [{"id": 51, "name": "Cut"}], "mpdm_proctrlstrategy": [{"id": 71, "promode": "B"}],
              "mpdm_workcentre": [{"id": 61, "workshop": 300, "processstrategy": 71}],
              "mpdm_workshopsetup": [{"id": 81, "workshoporg": 300, "status": "C", "enable": "1"}, {"id": 82, "workshoporg": 200, "status": "B", "enable": "1"}],
              "pom_mftstock": [{"id": 70, "orderentryid": 7001, "stockentry": [
               {"id": 7101, "seq": 1, "materialid": 13, "processseq": "1", "oprno": "10", "actissueqty": 6, "supplymode": "bos_org", "supplyorgid": 300, "supplierid": 200, "qtynumerator": 2},
               {"id": 7102, "seq": 2, "materialid": 13, "processseq": "1", "oprno": "20", "actissueqty": 2},
               {"id": 7103, "seq": 3, "materialid": 14, "processseq": "1", "oprno": "10", "actissueqty": 3, "configuredcode": 901},
               {"id": 7104, "seq": 4, "materialid": 13, "processseq": "1", "oprno": "10", "actissueqty": 1.5}]}],
              "pom_restructurbill": [{"id": 90, "org": 100, "billdate": "2025-06-01", "restructurtype": "%s", "pborderentryid": 7001, "pbbom": 504,
               "srcentryentity": [{"seq": 1, "srcoprno": "10", "srcoprparent": "1", "srcoprdescription": "Cut"}, {"seq": 2, "srcoprno": "20"}],
               "toentryentity": [{"seq": 1, "tooprno": "99", "tochangetype": "B"}],
               "mrqstockentry": [{"seq": 1, "mrqsourcetype": "A"}%s]}]},
             "form": "pom_restructurbill", "pk": 90,
             "plugins": ["kd.mmc.pom.formplugin.mftorder.MftOrderRestructureEdit"], "steps": %s}
            """;

    /**
     * Uses restructure type A and no extra demand rows, which is the setup most tests need.
     */
    private static List<String> open(String steps) {
        return open("A", "", steps);
    }

    /** Opens bill 90 of the restructure type, with more demand rows after its first one. */
    private static List<String> open(String type, String mrqRows, String steps) {
        // mrqRows is pasted straight after the first demand row inside a JSON array, so a
        // non-empty value must begin with a comma, as the callers' strings do.
        return run(SCRIPT.formatted(type, mrqRows, steps));
    }

    /**
     * Parses the bill's final field values, which Scripts.data takes from the run's output.
     */
    private static JSONObject bill(List<String> out) {
        return JSON.parseObject(data(out));
    }

    /**
     * The row index is zero-based, so row 0 is the entry's first row whatever its seq says.
     */
    private static JSONObject row(List<String> out, String entry, int row) {
        return bill(out).getJSONArray(entry).getJSONObject(row);
    }

    /** The row holds these values (and maybe others). */
    private static void assertRow(String expected, JSONObject row) {
        // Values are compared as strings through getString, so 7.5 matches 7.5 whether stored as
        // number or text, and an expected null also matches a key the row lacks.
        JSONObject e = JSON.parseObject(expected);
        for (String k : e.keySet()) {
            // The message names the key and shows the whole row, so a failure shows what the row
            // really held.
            assertEquals(k + " in " + row, e.getString(k), row.getString(k));
        }
    }

    /**
     * Setting the before-side product 11 clears the order entry and BOM taken from the template
     * and inserts a D demand row at index 0, which pushes the template's A row to index 1.
     */
    @Test
    public void mftOrderRestructureEdit1_beforeProductFillsBeforeSideAndInsertsDemandRow() {
        List<String> out = open("[{\"set\": \"pbmftmaterial\", \"value\": 11}]");
        // Product 11's manufacturing unit 2 becomes pbunit, and its supply org 200 fills both the
        // supply org and the supplier of the new demand row.
        assertLines(out, "set pbmaterial 1", "set pbunit 2", "set pborderentryid null", "set pbbom null",
                "set mrqsourcetype[0] D", "set mrqsupplyorgid[0] 200", "set mrqsupplierid[0] 200");
        JSONObject bill = bill(out);
        // Besides the cleared order entry, no source operation rows remain in the final data.
        assertTrue(!bill.containsKey("srcentryentity") && !bill.containsKey("pborderentryid"));
        // The inserted row starts with quantity type A, a 100 use ratio, a zero denominator and
        // operation 1/10.
        assertRow("""
                {"mrqsourcetype": "D", "mrqmftmaterial": 11, "mrqmaterial": 1, "mrqbaseunitid": 1, "mrqsupplyorgid": 200,
                 "mrqsupplierid": 200, "mrqsupplymode": "bos_org", "mrqqtydenominator": 0, "mrqqtytype": "A", "mrquseratio": 100,
                 "mrqprocessseq": "1", "mrqoprno": "10", "mrqissuemode": "A"}""", bill.getJSONArray("mrqstockentry").getJSONObject(0));
        // The template's own demand row keeps source type A after being shifted down.
        assertEquals("A", row(out, "mrqstockentry", 1).getString("mrqsourcetype"));
    }

    /**
     * With a D row already present in type A, that row is updated instead of a second one being
     * inserted; type B leaves the demand rows alone.
     */
    @Test
    public void beforeProductUpdatesExistingDemandRowOnlyForTypeA() {
        // The second row passed in is a D row, so after the run it sits at index 1 with the
        // product's values.
        String d = ", {\"seq\": 2, \"mrqsourcetype\": \"D\", \"mrqsupplymode\": \"bos_org\"}";
        List<String> out = open("A", d, "[{\"set\": \"pbmftmaterial\", \"value\": 11}]");
        // Still two rows: the first A row and the updated D row, with nothing inserted.
        assertEquals(2, bill(out).getJSONArray("mrqstockentry").size());
        assertRow("{\"mrqmftmaterial\": 11, \"mrqmaterial\": 1, \"mrqbaseunitid\": 1, \"mrqsupplyorgid\": 200, \"mrqsupplierid\": 200}",
                row(out, "mrqstockentry", 1));
        // Type B bill: setting the before product must not write any mrq field.
        out = open("B", "", "[{\"set\": \"pbmftmaterial\", \"value\": 11}]");
        assertNone(out, "set mrq");
        assertEquals(1, bill(out).getJSONArray("mrqstockentry").size());
    }

    /**
     * Transaction type 601 allows BOM type 2, so for product 12 the only fitting enabled BOM is
     * 502, whose aux property 802 follows it.
     */
    @Test
    public void mftOrderRestructureEdit2_afterProductGivesMaterialUnitAndEffectiveBom() {
        List<String> out = open("[{\"set\": \"patransactiontype\", \"value\": 601}, {\"set\": \"pamftmaterial\", \"value\": 12}]");
        assertLines(out, "set pamaterial 2", "set paunit 1", "set pabom 502", "set paauxproperty 802");
        // A bill date past the end of BOM version 1's validity leaves 502 out of date, so no BOM
        // is chosen although the unit is still set.
        out = open("[{\"set\": \"billdate\", \"value\": \"2031-01-01\"}, {\"set\": \"patransactiontype\", \"value\": 601},"
                + " {\"set\": \"pamftmaterial\", \"value\": 12}]");
        assertLines(out, "set paunit 1", "set pabom null");
    }

    /**
     * Version 32 holds BOM 501 of type 1, which 601 does not allow; version 33's route 42 belongs
     * to material 1, not product 12; only 31 passes and fills BOM and route.
     */
    @Test
    public void mftOrderRestructureEdit3_versionWithUnfitBomTypeOrRouteIsRefused() {
        List<String> out = open("""
                [{"set": "patransactiontype", "value": 601}, {"set": "pamftmaterial", "value": 12},
                 {"set": "pamanuversion", "value": 32}, {"set": "pamanuversion", "value": 33}, {"set": "pamanuversion", "value": 31}]""");
        // Each refused version shows its tip and is set back to null before the next choice is
        // tried.
        assertLines(out, "set pamanuversion 32", "tip: 生产版本中BOM的类型与生产事务类型中BOM类型不一致，请重新选择。", "set pamanuversion null",
                "set pamanuversion 33", "tip: 生产版本中的工艺路线不符合物料过滤条件，请重新选择。", "set pamanuversion null",
                "set pamanuversion 31", "set pabom 502", "set paprocessroute 41");
    }

    /**
     * Transaction type 603 lists no BOM types, so version 32 with its type 1 BOM is taken without
     * a tip.
     */
    @Test
    public void transactionTypeWithoutBomTypesRestrictsNoBom() {
        List<String> out = open("""
                [{"set": "patransactiontype", "value": 603}, {"set": "pamftmaterial", "value": 12}, {"set": "pamanuversion", "value": 32},
                 {"set": "patransactiontype", "value": 601}, {"set": "pamanuversion", "value": 31}, {"set": "patransactiontype", "value": 603}]""");
        // Switching back to 603 last does not clear the BOM chosen through version 31.
        assertLines(out, "set pamanuversion 32", "set paprocessroute 41", "set pamanuversion 31", "set pabom 502", "set patransactiontype 603");
        assertNone(out, "tip:");
        // The last pabom line reported is still 502, confirming that no later clear happened.
        assertEquals("set pabom 502", out.stream().filter(l -> l.startsWith("set pabom")).reduce((a, b) -> b).get());
    }

    /**
     * 601 has operations and 602 does not, so the operation tab is shown and then hidden; 602
     * allows only BOM type 1, so BOM 502 and its aux property are cleared.
     */
    @Test
    public void transactionTypeChangeClearsBomOfOtherTypeAndSwitchesTabs() {
        List<String> out = open("""
                [{"set": "patransactiontype", "value": 601}, {"set": "pamftmaterial", "value": 12},
                 {"set": "patransactiontype", "value": 602}, {"set": "pabiztype", "value": 701}]""");
        // Changing the business type to 701 clears the transaction type at the end.
        assertLines(out, "visible taroprpage true", "activetab tabap1 taroprpage", "set pabom 502", "set patransactiontype 602",
                "set pabom null", "set paauxproperty null", "visible taroprpage false", "activetab tabap1 restockpage",
                "set pabiztype 701", "set patransactiontype null");
    }

    /**
     * Choosing an aux property looks up the product's BOM with it, and choosing a BOM brings its
     * aux property; a configured code change clears both.
     */
    @Test
    public void bomAuxPropertyAndConfiguredCodeFollowEachOther() {
        List<String> out = open("""
                [{"set": "pamftmaterial", "value": 12}, {"set": "paauxproperty", "value": 802},
                 {"set": "patransactiontype", "value": 601}, {"set": "paauxproperty", "value": 801},
                 {"set": "pabom", "value": 502}, {"set": "paconfiguredcode", "value": 901}]""");
        // 501 comes with its aux property 801; 802 finds 502; with BOM type 2 no BOM has 801: the BOM is
        // cleared and the aux property the user chose stays.
        assertLines(out, "set pabom 501", "set paauxproperty 801", "set paauxproperty 802", "set pabom 502",
                "set paauxproperty 801", "set pabom null", "set pabom 502", "set paauxproperty 802",
                "set paconfiguredcode 901", "set pabom null", "set paauxproperty null");
        // The line after the BOM is cleared is the user's own choice of 502.
        assertEquals("set pabom 502", out.get(out.indexOf("set pabom null") + 1));
    }

    /**
     * A before-side aux property is written only to D demand rows, so row 0 (type A) gets no aux
     * property.
     */
    @Test
    public void beforeAuxPropertyGoesToDemandRowsOfTheProduct() {
        String d = ", {\"seq\": 2, \"mrqsourcetype\": \"D\"}";
        List<String> out = open("A", d, "[{\"set\": \"pbauxproperty\", \"value\": 802}, {\"set\": \"pbbom\", \"value\": 501}]");
        // Row 1 is the D row passed in as mrqRows.
        assertEquals(802, row(out, "mrqstockentry", 1).getIntValue("mrqauxpropertyid"));
        assertTrue(!row(out, "mrqstockentry", 0).containsKey("mrqauxpropertyid"));
        // pbbom 501 is expected to be reported twice.
        assertLines(out, "set pbbom 501", "set pbbom 501");
    }

    /**
     * Material numbers follow from the manufacturing info: 13 maps to material 3 with base unit 1,
     * 14 to material 4 with base unit 2.
     */
    @Test
    public void mftOrderRestructureEdit4_rowMaterialUnitAndReceivedQty() {
        // The demand row added here lands at index 1, after the template's first row.
        List<String> out = open("""
                [{"addRow": "retstockentry"}, {"addRow": "scrapstockentry"}, {"addRow": "mrqstockentry"},
                 {"set": "retoprparent", "value": "1", "row": 0}, {"set": "retoprno", "value": "10", "row": 0},
                 {"set": "retmftmaterial", "value": 13, "row": 0},
                 {"set": "scrapconfiguredcode", "value": 901, "row": 0}, {"set": "scrapoprparent", "value": "1", "row": 0},
                 {"set": "scrapmftmaterial", "value": 14, "row": 0}, {"set": "scrapoprno", "value": "10", "row": 0},
                 {"set": "mrqmftmaterial", "value": 14, "row": 1}]""");
        // Received qty sums actissueqty of component-list rows with the same material, process seq
        // and operation: for 13 at 1/10 that is 6 + 1.5 = 7.5 (row 7102 is at 20); for 14 it is 3,
        // and 0 before the operation number is set.
        assertLines(out, "set retmaterial[0] 3", "set retmaterialunitid[0] 1", "set retreceivedbaseqty[0] 7.5",
                "set scrapmaterial[0] 4", "set scrapmaterialunit[0] 2", "set scrapreceivedbaseqty[0] 0",
                "set scrapreceivedbaseqty[0] 3", "set mrqmaterial[1] 4", "set mrqbaseunitid[1] 2");
    }

    /**
     * The supplier becomes the nearest accounting org above the supply org: 300 gives its parent
     * 200 and 200 gives its parent 100.
     */
    @Test
    public void mftOrderRestructureEdit5_supplierIsFirstOwnerOfSupplyOrg() {
        // On the scrap row the supply org is set before the supply mode, so the supplier is only
        // filled once the mode is chosen.
        List<String> out = open("""
                [{"addRow": "retstockentry"}, {"set": "retsupplymode", "value": "bos_org", "row": 0},
                 {"set": "retsupplyorgid", "value": 300, "row": 0}, {"set": "retsupplyorgid", "value": 200, "row": 0},
                 {"set": "retsupplyorgid", "value": null, "row": 0},
                 {"addRow": "scrapstockentry"}, {"set": "scrapsupplyorgid", "value": 300, "row": 0},
                 {"set": "scrapsupplymode", "value": "bos_org", "row": 0}]""");
        // Clearing the supply org clears the supplier as well.
        assertLines(out, "set retsupplierid[0] 200", "set retsupplierid[0] 100", "set retsupplyorgid[0] null",
                "set retsupplierid[0] null", "set scrapsupplymode[0] bos_org", "set scrapsupplierid[0] 200");
        // Exactly three supplier lines for the return row: 200, 100 and null.
        assertEquals(3, out.stream().filter(l -> l.startsWith("set retsupplierid")).count());
    }

    /**
     * Covers adding target operation rows, operation and work-centre defaults, the org change that
     * clears them, and the storage point flags.
     */
    @Test
    public void mftOrderRestructureEdit6_targetOperationRows() {
        // Route 41 is chosen between the second and third newtoentry calls, and its unit 2 shows
        // up on the row added after it.
        List<String> out = open("""
                [{"set": "paunit", "value": 1}, {"op": "newtoentry"},
                 {"set": "tooprparent", "value": "1", "row": 1}, {"set": "tooprno", "value": "25", "row": 1},
                 {"op": "newtoentry"}, {"set": "paprocessroute", "value": 41}, {"op": "newtoentry"},
                 {"set": "tooproperation", "value": 51, "row": 0}, {"set": "tooprworkcenter", "value": 61, "row": 0},
                 {"set": "tooprorg", "value": 100, "row": 0}, {"set": "tooprctrlstrategy", "value": null, "row": 0},
                 {"set": "tochangetype", "value": "A", "row": 0}, {"set": "tochangetype", "value": "C", "row": 2},
                 {"set": "tostoragepoint", "value": true, "row": 0}, {"set": "tostoragepoint", "value": true, "row": 2},
                 {"set": "tostoragepoint", "value": true, "row": 3}]""");
        // Work centre 61 gives workshop 300 and strategy 71, whose mode B becomes the machining
        // type; changing the operation org then clears workshop, work centre and machining type.
        assertLines(out, "set tooprno[1] 10", "set tooprunit[1] 1", "op newtoentry cancelled", "set tooprno[2] 30",
                "set tooprno[3] 30", "set tooprunit[3] 2", "set tooprdescription[0] Cut", "set tooprworkshop[0] 300",
                "set tooprctrlstrategy[0] 71", "set tomachiningtype[0] B", "set tooprworkshop[0] null",
                "set tooprworkcenter[0] null", "set tomachiningtype[0] null", "set tostoragepoint[2] true",
                "set tostoragepoint[1] false", "set tostoragepoint[3] true", "set tostoragepoint[1] false", "set tostoragepoint[2] false");
        // Row 0, set first, keeps its storage point even though later rows were set afterwards.
        JSONObject first = row(out, "toentryentity", 0);
        assertTrue(first.getBooleanValue("tostoragepoint"));
    }

    /**
     * Changing the restructure type asks for confirmation: No puts A back and returns to the
     * operation tab, while Yes keeps B and clears the before side and the quantity.
     */
    @Test
    public void mftOrderRestructureEdit7_switchTypeAfterConfirm() {
        List<String> out = open("""
                [{"set": "paplanbegintime", "value": "2025-06-02 08:00:00"}, {"set": "parestructurqty", "value": 4},
                 {"set": "restructurtype", "value": "B"}, {"confirm": "restructurtypeconfirm", "result": "No"},
                 {"set": "restructurtype", "value": "B"}, {"confirm": "restructurtypeconfirm", "result": "Yes"}]""");
        // The confirm line carries the question text the plugin shows.
        assertLines(out, "confirm restructurtypeconfirm: 切换改制类型将会清空页面信息，是否继续?", "set restructurtype A",
                "activetab tabap1 taroprpage", "set restructurtype B", "set pborderentryid null", "set pbbom null",
                "set parestructurqty null", "activetab tabap1 srcoprpage");
        // The plan start time survives the type switch.
        assertNone(out, "set paplanbegintime null");
        // The full data shows the entries and other fields gone, leaving only id, org, bill date,
        // the new type and the plan start time.
        assertEquals("{\"id\":90,\"org\":100,\"billdate\":\"2025-06-01\",\"restructurtype\":\"B\",\"paplanbegintime\":\"2025-06-02 08:00:00\"}", data(out));
    }

    /**
     * Importing needs an order entry: setting product 11 cleared it, so the scrap import is
     * refused; after setting it again the list opens filtered to entry 7001.
     */
    @Test
    public void mftOrderRestructureEdit8_importRowsFromComponentList() {
        // pbrestructurqty 3 in unit 2 (1 box = 10 pcs) gives a denominator of 30 on the imported
        // rows.
        List<String> out = open("""
                [{"set": "pborderentryid", "value": 7001}, {"set": "pbmftmaterial", "value": 11}, {"op": "scrapstockimport"},
                 {"set": "pborderentryid", "value": 7001}, {"set": "pbunit", "value": 2}, {"set": "pbrestructurqty", "value": 3},
                 {"op": "retstockimport"},
                 {"closed": "retstockimport", "entity": "pom_mftstock", "rows": [{"pk": 70, "entry": 7104}, {"pk": 70, "entry": 7101}]},
                 {"closed": "retstockimport", "rows": []}]""");
        // The second closed callback, with no rows, adds nothing.
        assertLines(out, "error: 请先选择改制前生产工单分录信息。", "op scrapstockimport cancelled",
                "show pom_mftstock list {} filter: orderentryid = 7001", "op retstockimport done");
        // Row 0 carries entry 7101's supply org, supplier and numerator although 7104 was listed
        // first in the callback; its received qty is 6 + 1.5 = 7.5.
        assertRow("""
                {"retmftmaterial": 13, "retmaterial": 3, "retmaterialunitid": 1, "retoprparent": "1", "retoprno": "10", "retsupplymode": "bos_org",
                 "retsupplyorgid": 300, "retsupplierid": 200, "retqtynumerator": 2, "retreceivedbaseqty": 7.5, "retqtydenominator": 30}""",
                row(out, "retstockentry", 0));
        // The second imported row is the other material 13 row, with the same received qty and
        // denominator.
        assertRow("{\"retmftmaterial\": 13, \"retreceivedbaseqty\": 7.5, \"retqtydenominator\": 30}", row(out, "retstockentry", 1));
        // Only two rows: the empty callback added none.
        assertEquals(2, bill(out).getJSONArray("retstockentry").size());
    }

    /**
     * BOM entries as the BOM dialog returns them, keyed by a row number; entryowner 0 on the
     * material 14 row leaves its return-row supplier empty.
     */
    private static final String BOM_ROWS = """
            {"2": {"entrymaterial": 14, "entrymaterialid": 4, "baseunit": 2, "entryqtynumerator": 3, "entryqtydenominator": 2, "entryqtytype": "A",
                   "entryprocessseq": "1", "entryoperationnumber": "20", "entryownertype": "bos_org", "entryowner": 0, "entrysupplyorg": 300,
                   "entryconfiguredcode": 0, "entryauxproperty": 801},
             "1": {"entrymaterial": 13, "entrymaterialid": 3, "baseunit": 1, "entryqtynumerator": 2, "entryqtydenominator": 1,
                   "entryprocessseq": "1", "entryoperationnumber": "10", "entryownertype": "bos_org", "entryowner": 100, "entrysupplyorg": 200,
                   "entryconfiguredcode": 0}}""";

    /**
     * BOM imports first check restructure quantity, after product and after BOM; then return rows
     * come from before BOM 504 and demand rows from after BOM 501.
     */
    @Test
    public void mftOrderRestructureEdit9_importRowsFromBom() {
        // The same BOM_ROWS text feeds both closed callbacks.
        List<String> out = open("""
                [{"op": "mrqbomimport"}, {"set": "parestructurqty", "value": 4}, {"set": "pamftmaterial", "value": 12},
                 {"set": "pbmftmaterial", "value": 11}, {"set": "pbbom", "value": 504}, {"set": "pborderentryid", "value": 7001},
                 {"op": "retbomimport"}, {"closed": "retbomimport", "objects": %s},
                 {"op": "mrqbomimport"}, {"closed": "mrqbomimport", "objects": %s}]""".formatted(BOM_ROWS, BOM_ROWS));
        // Setting product 12 without a transaction type picks BOM 501 by itself.
        assertLines(out, "error: 改制数量不允许为空，请修改。", "error: 改制后产品不允许为空，请修改。", "error: 改制后bom不允许为空，请修改。",
                "op mrqbomimport cancelled", "set pabom 501", "op retbomimport done");
        // Two BOM dialogs opened: one for the return import and one for the demand import.
        List<String> shown = out.stream().filter(l -> l.startsWith("show pom_querybomconfig")).toList();
        assertEquals(2, shown.size());
        // The first dialog gets before BOM 504, product 11, quantity 4 and a time with
        // milliseconds, so only its shape is matched.
        assertTrue(shown.get(0), shown.get(0).matches("show pom_querybomconfig \\{\"bomIdStr\":\"504\",\"expendbomtimeStr\":\"\\d{4}-\\d\\d-\\d\\d "
                + "\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\",\"qtyStr\":\"4\",\"materialidStr\":\"11\"}"));
        // The demand import uses after BOM 501 and after product 12.
        assertTrue(shown.get(1), shown.get(1).contains("\"bomIdStr\":\"501\"") && shown.get(1).contains("\"materialidStr\":\"12\""));
        // Row 0 comes from the material 13 entry: org 200 and owner 100 become supply org and
        // supplier; received qty is again 6 + 1.5 = 7.5.
        assertRow("""
                {"retmftmaterial": 13, "retmaterial": 3, "retmaterialunitid": 1, "retqtynumerator": 2, "retoprparent": "1", "retoprno": "10",
                 "retsupplymode": "bos_org", "retsupplyorgid": 200, "retsupplierid": 100, "retreceivedbaseqty": 7.5}""", row(out, "retstockentry", 0));
        // With owner 0 the supplier stays null, and no component-list row matches 14 at operation
        // 20, so received qty is 0.
        assertRow("{\"retmftmaterial\": 14, \"retoprno\": \"20\", \"retsupplyorgid\": 300, \"retsupplierid\": null, \"retreceivedbaseqty\": 0}",
                row(out, "retstockentry", 1));
        // Demand rows are added outside init mode, so the supply org gives its default supplier.
        assertRow("""
                {"mrqsourcetype": "A", "mrqmftmaterial": 14, "mrqmaterial": 4, "mrqbaseunitid": 2, "mrqqtynumerator": 3, "mrqqtydenominator": 2,
                 "mrqqtytype": "A", "mrqauxpropertyid": 801, "mrqprocessseq": "1", "mrqoprno": "20", "mrqsupplyorgid": 300, "mrqsupplierid": 200}""",
                row(out, "mrqstockentry", 3));
    }

    /**
     * Type B checks the before side instead: this-time quantity, before product and before BOM.
     */
    @Test
    public void bomImportOfTypeBChecksBeforeQuantityAndProduct() {
        // The template's pbbom 504 is cleared first so that the BOM check fails too.
        List<String> out = open("B", "", "[{\"set\": \"pbbom\", \"value\": null}, {\"op\": \"scrapbomimport\"}]");
        assertLines(out, "error: 本次改制数量不允许为空，请修改。", "error: 改制前产品不允许为空，请修改。", "error: 改制前bom不允许为空，请修改。",
                "op scrapbomimport cancelled");
    }

    /**
     * loadinfo replaces the target operations with copies of the two source operation rows,
     * dropping the template's row 99.
     */
    @Test
    public void mftOrderRestructureEdit10_loadInfoRebuildsTargetOperations() {
        List<String> out = open("[{\"op\": \"loadinfo\"}]");
        // Two rows, one per source operation.
        assertEquals(2, bill(out).getJSONArray("toentryentity").size());
        // Row 0 copies parent, number and description from source row 1, with change type A.
        assertRow("{\"tooprno\": \"10\", \"tooprparent\": \"1\", \"tooprdescription\": \"Cut\", \"tochangetype\": \"A\"}", row(out, "toentryentity", 0));
        assertRow("{\"tooprno\": \"20\", \"tochangetype\": \"A\"}", row(out, "toentryentity", 1));
    }

    /**
     * Pickers refuse to open until org, product or business type are set, then open with filters
     * built from org 100, product 12, business type 701, the allowed BOMs and the supply org's
     * ancestors.
     */
    @Test
    public void mftOrderRestructureEdit11_pickersFitProductOrgTypesAndDates() {
        // Picker steps run twice: first with org cleared, then after setting org, product and
        // business type.
        List<String> out = open("""
                [{"set": "org", "value": null}, {"f7": "paprocessroute"}, {"f7": "pamanuversion"}, {"f7": "patransactiontype"},
                 {"f7": "pabom"}, {"f7": "paconfiguredcode"},
                 {"set": "org", "value": 100}, {"set": "pamftmaterial", "value": 12}, {"set": "pabiztype", "value": 701},
                 {"f7": "paprocessroute"}, {"f7": "pamanuversion"}, {"f7": "patransactiontype"}, {"f7": "pabom"}, {"f7": "paconfiguredcode"},
                 {"addRow": "retstockentry"}, {"set": "retsupplymode", "value": "bos_org", "row": 0}, {"set": "retsupplyorgid", "value": 300, "row": 0},
                 {"f7": "retsupplierid", "row": 0}, {"f7": "retsupplyorgid", "row": 0}, {"f7": "retmftmaterial", "row": 0},
                 {"set": "entrustdept", "value": 300}, {"f7": "inwardept"}, {"f7": "paproducedept"},
                 {"f7": "tooprworkcenter", "row": 0}, {"set": "tooprorg", "value": 100, "row": 0}, {"f7": "tooprworkcenter", "row": 0}]""");
        // The supplier list holds the accounting orgs above 300 (200 and 100), and the product's
        // own material 12 is kept out of the component picker.
        assertLines(out, "tip: 请先录入“生产组织”。", "f7 paprocessroute cancelled", "tip: 请先录入“产品编码”。", "f7 pamanuversion cancelled",
                "tip: 请先录入“业务类型”。", "f7 patransactiontype cancelled", "f7 pabom cancelled", "f7 paconfiguredcode cancelled",
                "f7 paprocessroute pdm_route filter: (1 = 1 and (createorg in (100) or createorg is null) and status = 'C' and (processtype = 'A' and material.id = 2 or processtype = 'C'))",
                "f7 pamanuversion mpdm_manuversion filter: (begindate <= 2025-06-01 and enddate >= 2025-06-01 and material = 12)",
                "f7 patransactiontype mpdm_transactproduct {\"isIncludeAllSub\":true} filter: transactiontype = 701 and producttype = 'D'",
                "f7 pabom pdm_mftbom filter: materialid = 2 and id in (501,502)",
                "f7 paconfiguredcode bd_configuredcode filter: material.id = 2",
                "f7 retsupplierid bos_org filter: id in (200,100)",
                "f7 retsupplyorgid bos_org {\"isIncludeAllSub\":true} filter: id in (100,200)",
                "f7 retmftmaterial bd_materialmftinfo filter: id not in (12)",
                "f7 inwardept bos_org filter: id in (200,100,200)", "f7 paproducedept bos_org {\"isIncludeAllSub\":true} filter: id in (300)",
                "f7 tooprworkcenter mpdm_workcentre", "f7 tooprworkcenter mpdm_workcentre filter: createorg = 100");
    }

    /**
     * Denominators are the restructure quantity in base units: 3 boxes × 10 = 30 in type A.
     */
    @Test
    public void mftOrderRestructureEdit12_denominatorsFollowRestructureQuantity() {
        // newretentry adds a return row, which gets the same denominator of 30.
        List<String> out = open("""
                [{"set": "pbmftmaterial", "value": 11}, {"set": "pborderentryid", "value": 7001}, {"addRow": "scrapstockentry"},
                 {"set": "scrapmftmaterial", "value": 13, "row": 0}, {"set": "scrapoprparent", "value": "1", "row": 0},
                 {"set": "pbcanrestructurqty", "value": 10}, {"set": "pbrestructurqty", "value": 3},
                 {"set": "scrapoprno", "value": "10", "row": 0}, {"op": "newretentry"}]""");
        // Setting scrapoprno reruns the received-qty sum for material 13 at 1/10: 6 + 1.5 = 7.5.
        assertLines(out, "set scrapqtydenominator[0] 30", "set scrapreceivedbaseqty[0] 7.5", "set retqtydenominator[0] 30",
                "op newretentry done", "set retqtydenominator[0] 30", "set scrapqtydenominator[0] 30", "set scrapreceivedbaseqty[0] 7.5");
        // Type B starts from 0, goes to 10 × 10 = 100 with the restructurable qty, then to 70,
        // which matches (10 − 3) × 10 once this-time qty 3 is set.
        out = open("B", "", """
                [{"set": "pbmftmaterial", "value": 11}, {"addRow": "retstockentry"}, {"set": "pbcanrestructurqty", "value": 10},
                 {"set": "pbrestructurqty", "value": 3}]""");
        assertLines(out, "set retqtydenominator[0] 0", "set retqtydenominator[0] 100", "set retqtydenominator[0] 70");
    }
}
