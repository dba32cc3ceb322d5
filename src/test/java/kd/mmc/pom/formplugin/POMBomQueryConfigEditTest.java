/*
 * Runs the pom_querybomconfig form with the POMBomQueryConfigEdit plugin through the script runner
 * and checks the lines it prints. open builds each script from the shared stock BOM data, the
 * parent form with its values, the params and the steps. The tests cover four things: the prefill
 * from a restructure bill parent, the BOM expansion into the grid, the tips on missing or
 * unmatched input, and what btnok returns.
 */
package kd.mmc.pom.formplugin;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.data;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.mmc.pom.formplugin.stock.StockBOMQueryPluginTest;

public class POMBomQueryConfigEditTest {
    /**
     * The four text params a restructure bill parent passes; a test blanks the quantity by
     * replacing "2" with an empty string.
     */
    private static final String PARAMS = """
        {"bomIdStr": "31", "expendbomtimeStr": "2024-05-01 08:00:00.000", "qtyStr": "2", "materialidStr": "21"}""";
    /**
     * Expected grid rows as they print in the form data; ROW3 adds a process seq, an operation
     * number and a supply org, with a 1/3 quantity of type B and a scrap rate of 5.
     */
    private static final String ROW1 = "{\"seq\":1,\"entrymaterial\":22,\"entrymaterialid\":10000000002,\"baseunit\":7,"
        + "\"entryqtynumerator\":\"2\",\"entryqtydenominator\":\"1\",\"entryqtytype\":\"A\",\"entryfixscrap\":\"0\",\"entryscraprate\":\"0\"}";
    private static final String ROW3 = "{\"seq\":3,\"entrymaterial\":23,\"entrymaterialid\":10000000003,\"baseunit\":7,"
        + "\"entryqtynumerator\":\"1\",\"entryqtydenominator\":\"3\",\"entryqtytype\":\"B\",\"entryfixscrap\":\"0\",\"entryscraprate\":\"5\","
        + "\"entryprocessseq\":\"1\",\"entryoperationnumber\":\"10\",\"entrysupplyorg\":100}";

    /**
     * Only a pom_restructurbill parent gets the values org 100; any other parent form is opened
     * without values.
     */
    private static List<String> open(String parent, String params, String steps) {
        return run("{\"types\": {\"bd_materialmftinfo\": {\"masterid\": \"basedata:bd_material\"}, \"pom_restructurbill\": {\"org\": \"org\"}},"
            + StockBOMQueryPluginTest.DATA + """
            , "form": "pom_querybomconfig", "plugins": ["kd.mmc.pom.formplugin.POMBomQueryConfigEdit"],
            "parent": {"form": "%s"%s}, "params": %s, "steps": [%s]}""".formatted(parent, parent.equals("pom_restructurbill") ? ", \"values\": {\"org\": 100}" : "", params, steps));
    }

    @Test
    public void pOMBomQueryConfigEdit1_prefillsFromRestructureBillOnlyWithAllParams() {
        // The expand time prints without its milliseconds, and the expand config id is expected as
        // printed.
        assertLines(open("pom_restructurbill", PARAMS, ""), "set bom 31", "set expendbomtime 2024-05-01 08:00:00", "set qty 2",
            "set mftmaterial 21", "set bomexpandconfig 1637711947497568256");
        // A blank quantity makes the plugin set no field at all, so every param must be filled for
        // the prefill to happen.
        assertNone(open("pom_restructurbill", PARAMS.replace("\"2\"", "\"\""), ""), "set bom");
    }

    @Test
    public void pOMBomQueryConfigEdit2_expandsBomIntoGridWithBomEntryDetails() {
        String out = data(open("pom_restructurbill", PARAMS, "{\"click\": \"btnquery\"}"));
        // The grid must start with ROW1, then a seq 2 row of material 24, and its data must end
        // with ROW3.
        assertTrue(out, out.contains("\"entryentity\":[" + ROW1 + ",{\"seq\":2,\"entrymaterial\":24,") && out.endsWith(ROW3 + "]}"));
    }

    @Test
    public void pOMBomQueryConfigEdit2_findsTheMaterialsBomWithoutBomAndTipsWhenNoneFits() {
        // The first query runs for material 22 and the second for material 23, for which no BOM
        // fits.
        String steps = """
            {"set": "mftmaterial", "value": 22}, {"set": "bomexpandconfig", "value": 1}, {"set": "qty", "value": 1},
            {"click": "btnquery"}, {"set": "mftmaterial", "value": 23}, {"click": "btnquery"}""";
        List<String> out = open("pom_mftorder", "{}", steps);
        assertLines(out, "tip: 查询结果为空，请检查查询条件。");
        // Counting the occurrences of "seq" shows that exactly one grid row, of material 24, is
        // left in the last printed data.
        assertTrue(data(out).contains("\"entryentity\":[{\"seq\":1,\"entrymaterial\":24,"));
        assertEquals(1, data(out).split("\"seq\"").length - 1);
    }

    @Test
    public void pOMBomQueryConfigEdit2_tipsWhenMaterialOrExpandConfigMissing() {
        List<String> out = open("pom_mftorder", "{}", "{\"click\": \"btnquery\"}, {\"set\": \"mftmaterial\", \"value\": 21}, {\"click\": \"btnquery\"}");
        // The tip is printed twice: once with nothing set, and once with the material set but no
        // expand config.
        assertLines(out, "tip: 请先填写“物料”和“展开配置”。", "tip: 请先填写“物料”和“展开配置”。");
        assertNone(out, "exception");
    }

    @Test
    public void pOMBomQueryConfigEdit3_returnsSelectedRowsBySeq() {
        // The selected rows 0 and 2 come back in a map keyed by their seq, "1" and "3".
        assertLines(open("pom_restructurbill", PARAMS, "{\"click\": \"btnquery\"}, {\"select\": \"entryentity\", \"rows\": [0, 2]}, {\"click\": \"btnok\"}"),
            "return {\"1\":" + ROW1 + ",\"3\":" + ROW3 + "}", "close");
        // Without a query the grid is empty, yet btnok still returns an empty map and closes.
        assertLines(open("pom_restructurbill", PARAMS, "{\"click\": \"btnok\"}"), "return {}", "close");
    }
}
