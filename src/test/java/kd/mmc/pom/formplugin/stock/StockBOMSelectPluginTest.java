/*
 * Runs StockBOMSelectPlugin through the Scripts runner on component list 10. The bomselect
 * operation opens the BOM query form. Closing that form returns rows with materialmftinfo 22 and
 * 23, which go into the stockentry entry. SCRIPT's first %s completes the head's qty and may add
 * bomid; the second %s adds fields to the existing row 101.
 */
package kd.mmc.pom.formplugin.stock;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.data;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class StockBOMSelectPluginTest {
    private static final String SCRIPT = """
        {"data": {"bd_materialmftinfo": [{"id": 22}, {"id": 23}], "pdm_mftbom": [{"id": 31}],
                  "pom_mftstock": [{"id": 10, "qty": %s, "stockentry": [{"id": 101, "useratio": 12.5%s}]}]},
         "form": "pom_mftstock", "pk": 10, "plugins": ["kd.mmc.pom.formplugin.stock.StockBOMSelectPlugin"],
         "steps": [{"op": "bomselect"}, {"closed": "bomselect", "objects": [
           {"materialmftinfo": 22, "qtynumerator": 2, "qtydenominator": 1}, {"materialmftinfo": 23, "qtynumerator": 1, "qtydenominator": 3}]}]}""";

    @Test
    public void stockBOMSelectPlugin1_opensBomQueryAndFillsCurrentThenNewRows() {
        List<String> out = run(SCRIPT.formatted("4, \"bomid\": 31", ""));
        // The row's useratio 12.5 is passed on as a fraction, 12.5 / 100 = 0.125, while qty and
        // the BOM id go as text.
        assertLines(out, "op bomselect done", "show pom_bomquery {\"bomIdStr\":\"31\",\"qty\":\"4\",\"useratio\":\"0.125\"}");
        // Row 101 keeps its id and useratio and takes the first returned material, 22 with 2/1;
        // material 23 becomes a new row with seq 2.
        assertEquals("{\"id\":10,\"qty\":\"4\",\"bomid\":31,\"stockentry\":["
            + "{\"id\":101,\"seq\":1,\"materialid\":22,\"useratio\":\"12.5\",\"qtynumerator\":\"2\",\"qtydenominator\":\"1\",\"isbomextend\":false},"
            + "{\"seq\":2,\"materialid\":23,\"qtynumerator\":\"1\",\"qtydenominator\":\"3\",\"isbomextend\":false}]}", data(out));
        // a current row that already has a material keeps it: every returned row is added
        assertEquals(3, data(run(SCRIPT.formatted("4, \"bomid\": 31", ", \"materialid\": 23"))).split("\"materialid\"").length - 1);
    }

    @Test
    public void stockBOMSelectPlugin1_noQtyAndNoBomGiveBothTipsAndNoForm() {
        // Qty 0 and no bomid fail both checks, and both tips come before the cancel, so checking
        // goes on past the first failure.
        List<String> out = run(SCRIPT.formatted("0", ""));
        assertLines(out, "tip: 数量不允许为空，请检查。", "tip: 组件清单bom为空，请检查。", "op bomselect cancelled");
        assertNone(out, "show");
    }
}
