/*
 * Tests a repair form that rounds the chosen quantity fields of stock bill entries to the
 * precision of each row's measure unit and saves the bills it changes. SCRIPT sets the entity,
 * unit property and quantity properties, takes the bill numbers and entry key through formatted,
 * and runs excuterepair; qty reads a stored value back afterwards.
 */
package kd.mmc.pom.formplugin.repaire;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Host;

public class ManufstockHsRepaireFormPluginTest {
    private static final String SCRIPT = """
        {"data": {
          "bos_entityobject": [{"id": 1, "number": "pom_mftstock"}],
          "bd_measureunits": [{"id": 7, "precision": 2}, {"id": 8, "precision": 0}],
          "pom_mftstock": [
            {"id": 10, "billno": "S-1", "stockentry": [{"id": 101, "materialunitid": 7, "demandqty": 1.23456, "actissueqty": 2.005},
                                                       {"id": 102, "materialunitid": 8, "demandqty": 7.5}, {"id": 103, "demandqty": 1.23456}]},
            {"id": 20, "billno": "S-2", "stockentry": [{"id": 201, "materialunitid": 7, "demandqty": 9.999}]},
            {"id": 30, "billno": "S-3", "stockentry": [{"id": 301, "materialunitid": 7, "demandqty": 3.14159}]}]},
         "form": "pom_manufstockhsrepaire", "plugins": ["kd.mmc.pom.formplugin.repaire.ManufstockHsRepaireFormPlugin"],
         "steps": [{"set": "entityobj", "value": 1}, {"set": "unitprop", "value": "materialunitid"},
           {"set": "qtyprop", "value": "demandqty,actissueqty"}, {"set": "billno", "value": "%s"}, {"set": "entrykey", "value": "%s"},
           {"op": "excuterepair"}]}""";

    /**
     * The bill is reloaded from the store after the run. toPlainString keeps the scale, so "10.00"
     * and "10" are distinguished.
     */
    private static String qty(long bill, int row, String key) {
        DynamicObject o = Host.store().load("pom_mftstock", bill);
        return o.getDynamicObjectCollection("stockentry").get(row).getBigDecimal(key).toPlainString();
    }

    @Test
    public void manufstockHsRepaireFormPlugin1_roundsChosenBillsToUnitPrecision() {
        // Only S-1 and S-2 are named, so only bills 10 and 20 are saved.
        assertLines(run(SCRIPT.formatted("S-1,S-2", "stockentry")), "op excuterepair done", "saved pom_mftstock 10", "saved pom_mftstock 20");
        // 1.23456 at precision 2 gives 1.23, 2.005 gives 2.01 (consistent with rounding half up),
        // and 7.5 at precision 0 gives 8. Row 103 has no unit and is left as is, 9.999 becomes
        // 10.00, and unchosen bill 30 is unchanged.
        assertEquals("1.23 2.01 8 1.23456 10.00 3.14159", String.join(" ", qty(10, 0, "demandqty"), qty(10, 0, "actissueqty"),
            qty(10, 1, "demandqty"), qty(10, 2, "demandqty"), qty(20, 0, "demandqty"), qty(30, 0, "demandqty")));
    }

    @Test
    public void manufstockHsRepaireFormPlugin1_blankBillnoRepairsAllAndUnknownEntryKeyFails() {
        // A blank bill number repairs every bill, and all three are saved.
        assertLines(run(SCRIPT.formatted("", "stockentry")), "saved pom_mftstock 10", "saved pom_mftstock 20", "saved pom_mftstock 30");
        List<String> out = run(SCRIPT.formatted("S-1", "nosuchentry"));
        // An entry key the entity lacks raises a KDBizException, and no bill is saved.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("exception: KDBizException: data error:") && l.contains("entrykey is no exist")));
        assertNone(out, "saved");
    }
}
