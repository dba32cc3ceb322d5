/*
 * Tests the BOM query plugin, which opens with a BOM id, quantity and use ratio, expands the BOM
 * into stockbomentry rows, filters them through a quick search and returns the selected rows on
 * OK. DATA is a bare "data" fragment without braces, and open() wraps it with the form, plugin,
 * params and steps. Row counts are taken by counting "level" keys in the grid JSON.
 */
package kd.mmc.pom.formplugin.stock;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.data;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class StockBOMQueryPluginTest {
    /** Product BOM 31: SEMI (2/1, varies with qty) with its own BOM 32 (RAW-04, 3/2), then RAW-03 (1/3, fixed). */
    public static final String DATA = """
        "data": {
          "bos_org": [{"id": 100, "number": "ORG"}],
          "bd_measureunits": [{"id": 7, "precision": 2}],
          "bd_material": [{"id": 10000000001, "number": "P-01"}, {"id": 10000000002, "number": "SEMI-02"},
                          {"id": 10000000003, "number": "RAW-03"}, {"id": 10000000004, "number": "RAW-04"}],
          "bd_materialmftinfo": [{"id": 21, "masterid": 10000000001}, {"id": 22, "masterid": 10000000002},
                                 {"id": 23, "masterid": 10000000003}, {"id": 24, "masterid": 10000000004}],
          "pdm_mftbom": [
            {"id": 31, "material": 21, "createorg": 100, "enable": "1", "status": "C", "entry": [
              {"id": 311, "entrymaterial": 22, "entryunit": 7, "entryqtytype": "A", "entryqtynumerator": 2, "entryqtydenominator": 1},
              {"id": 312, "entrymaterial": 23, "entryunit": 7, "entryqtytype": "B", "entryqtynumerator": 1, "entryqtydenominator": 3,
               "entryprocessseq": "1", "entryoperationnumber": "10", "entrysupplyorg": 100, "entryscraprate": 5}]},
            {"id": 32, "material": 22, "createorg": 100, "enable": "1", "status": "C", "version": 41, "entry": [
              {"id": 321, "entrymaterial": 24, "entryunit": 7, "entryqtynumerator": 3, "entryqtydenominator": 2}]}]
        }""";

    /**
     * params is a raw JSON object; steps are joined into the array as given, so an empty string
     * means no steps.
     */
    private static List<String> open(String params, String steps) {
        return run("{" + DATA + """
            , "form": "pom_bomquery", "plugins": ["kd.mmc.pom.formplugin.stock.StockBOMQueryPlugin"],
            "params": %s, "steps": [%s]}""".formatted(params, steps));
    }

    private static final String PARAMS = "{\"bomIdStr\": \"31\", \"qty\": 4.0, \"useratio\": 0.5}";
    /**
     * The level-1 row for SEMI-02, whose bomreversion 41 is the version of its own BOM 32. It is
     * reused to check what OK returns.
     */
    private static final String SEMI = "{\"seq\":1,\"level\":\"1\",\"materialmftinfo\":22,\"material\":10000000002,\"bomreversion\":41,"
        + "\"baseunit\":7,\"qtynumerator\":\"2\",\"qtydenominator\":\"1\",\"qtytype\":\"A\",\"standqty\":\"4\"}";

    /**
     * Rows come out depth first: RAW-04 under SEMI before the next level-1 row. seq follows that
     * output order. The RAW-04 row has no bomreversion, since RAW-04 has no BOM in the data.
     */
    @Test
    public void stockBOMQueryPlugin1_expandsBomLevelByLevelWithStandardQty() {
        // 4 * 2/1 * 0.5 = 4; the child of SEMI at level 2: 4 * 3/2 * 0.5 = 3; fixed RAW-03: 1/3 * 0.5 = 0.17
        assertEquals("{\"stockbomentry\":[" + SEMI + ","
            + "{\"seq\":2,\"level\":\"2\",\"materialmftinfo\":24,\"material\":10000000004,\"baseunit\":7,\"qtynumerator\":\"3\",\"qtydenominator\":\"2\",\"qtytype\":\"A\",\"standqty\":\"3\"},"
            + "{\"seq\":3,\"level\":\"1\",\"materialmftinfo\":23,\"material\":10000000003,\"baseunit\":7,\"qtynumerator\":\"1\",\"qtydenominator\":\"3\",\"qtytype\":\"B\",\"standqty\":\"0.17\"}]}",
            data(open(PARAMS, "")));
    }

    @Test
    public void stockBOMQueryPlugin1_blankBomNegativeQtyOrUnknownBomLeaveGridEmpty() {
        // A blank id, a negative quantity or an id with no BOM each give an empty data object, so
        // the grid gets no rows.
        assertEquals("{}", data(open("{\"bomIdStr\": \"\", \"qty\": 4.0}", "")));
        assertEquals("{}", data(open("{\"bomIdStr\": \"31\", \"qty\": -1.0}", "")));
        assertEquals("{}", data(open("{\"bomIdStr\": \"99\", \"qty\": 4.0}", "")));
    }

    @Test
    public void stockBOMQueryPlugin2_quickFilterKeepsMatchingMaterials() {
        String search = "{\"search\": \"searchap\", \"text\": \"%s\", \"fields\": [\"number\"]}";
        List<String> out = open(PARAMS, search.formatted("RAW") + "," + search.formatted("NONE"));
        // Two searches run one after the other, and after the "NONE" search the grid is empty.
        assertEquals("{}", data(out));
        String raw = data(open(PARAMS, search.formatted("RAW")));
        // Counting "level" keys gives the row count: RAW keeps RAW-04 and RAW-03.
        assertEquals(2, raw.split("\"level\"").length - 1);
        // SEMI-02 does not match, so its row goes even though its child RAW-04 stays.
        assertEquals(-1, raw.indexOf("10000000002"));
        // Searching with empty text after "NONE" brings back all three rows.
        assertEquals(3, data(open(PARAMS, search.formatted("NONE") + "," + search.formatted(""))).split("\"level\"").length - 1);
    }

    @Test
    public void stockBOMQueryPlugin3_returnsSelectedRowsOrTipsWhenNoneSelected() {
        // Selecting row 0 and pressing OK returns exactly the SEMI row and then closes the form.
        assertLines(open(PARAMS, "{\"select\": \"stockbomentry\", \"rows\": [0]}, {\"click\": \"btnok\"}"),
            "return [" + SEMI + "]", "close");
        List<String> out = open(PARAMS, "{\"click\": \"btnok\"}");
        // Pressing OK with no selection only shows a tip and returns nothing.
        assertLines(out, "tip: 请选择返回数据行。");
        assertNone(out, "return");
    }
}
