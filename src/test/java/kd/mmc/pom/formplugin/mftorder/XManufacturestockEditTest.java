package kd.mmc.pom.formplugin.mftorder;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.run;

import java.util.List;

import org.junit.Test;

public class XManufacturestockEditTest {
    // Transaction types 601 and 602 are default component-change types of business type 738166303168232448;
    // 603 is not a component-change type, 604 not a default one. Material 11 uses aux properties, 12 doesn't.
    private static final String SCRIPT = """
            {"org": %s, "types": {"bd_materialmftinfo": {"masterid": "basedata:bd_material"}},
             "data": {
              "bd_material": [{"id": 1, "isuseauxpty": true}, {"id": 2}],
              "bd_materialmftinfo": [{"id": 11, "masterid": 1}, {"id": 12, "masterid": 2}],
              "mpdm_transactproduct": [
               {"id": 601, "number": "T-1", "isfault": "1", "pomorom": "P", "transactiontype": 738166303168232448, "status": "C", "enable": "1", "isstockchange": "1"},
               {"id": 602, "number": "T-2", "isfault": "1", "pomorom": "P", "transactiontype": 738166303168232448, "status": "%s", "enable": "1", "isstockchange": "1"},
               {"id": 603, "number": "T-3", "isfault": "1", "pomorom": "P", "transactiontype": 738166303168232448, "status": "C", "enable": "1", "isstockchange": "0"},
               {"id": 604, "number": "T-4", "isfault": "0", "pomorom": "P", "transactiontype": 738166303168232448, "status": "C", "enable": "1", "isstockchange": "1"}],
              "pom_xmftstock": [{"id": 10, "org": 100, "stockentry": [{"materialid": 11}, {"materialid": 12}, {}]}]},
             "form": "pom_xmftstock", %s
             "plugins": ["kd.mmc.pom.formplugin.mftorder.XManufacturestockEdit"], "steps": %s}
            """;

    @Test
    public void xManufacturestockEdit1_defaultTransactionTypeOnlyWhenOneFits() {
        // With 602 only in status B, just 601 fits and is set. In status C both 601 and 602 fit,
        // so none is set.
        assertLines(run(SCRIPT.formatted(100, "B", "", "[]")), "set org 100", "set transactiontypeid 601");
        assertNone(run(SCRIPT.formatted(100, "C", "", "[]")), "set transactiontypeid");
        // Org 0 sets nothing at all, not even the org.
        assertNone(run(SCRIPT.formatted(0, "B", "", "[]")), "set ");
    }

    @Test
    public void xManufacturestockEdit2_rowClickLocksAuxPropertyPerMaterial() {
        // Row 0 holds material 11 (aux properties), row 1 material 12, row 2 no material, and row
        // -1 is no row.
        List<String> out = run(SCRIPT.formatted(100, "B", "\"pk\": 10,", """
                [{"rowClick": "stockentry", "row": 0}, {"rowClick": "stockentry", "row": 1}, {"rowClick": "stockentry", "row": 2},
                 {"rowClick": "stockentry", "row": -1}]"""));
        assertLines(out, "enable auxpropertyfield true", "enable auxpropertyfield false");
        // Only rows 0 and 1 toggle the aux field. The empty row and row -1 emit nothing.
        assertNone(out.subList(2, out.size()), "enable");
    }
}
