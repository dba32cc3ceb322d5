/*
 * Clicks three stockentry rows on an opened stock bill. The aux property field is enabled for a
 * material whose master uses aux properties (11 → 1) and disabled otherwise (12 → 2). The row
 * without a material emits no enable line. The comparison leaves out the last output line.
 */
package kd.mmc.pom.formplugin.stock;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.mmc.pom.formplugin.Scripts;

public class MftStockEditTest {
    @Test
    public void mftStockEdit1_rowClickLocksAuxPropertyByMaterial() {
        List<String> out = Scripts.run("""
                {"types": {"bd_materialmftinfo": {"masterid": "basedata:bd_material"}},
                 "data": {
                   "bd_material": [{"id": 1, "isuseauxpty": true}, {"id": 2, "isuseauxpty": false}],
                   "bd_materialmftinfo": [{"id": 11, "masterid": 1}, {"id": 12, "masterid": 2}],
                   "pom_mftstock": [{"id": 10, "stockentry": [{"materialid": 11}, {"materialid": 12}, {}]}]},
                 "form": "pom_mftstock", "plugins": ["kd.mmc.pom.formplugin.stock.MftStockEdit"], "pk": 10,
                 "steps": [{"rowClick": "stockentry", "row": 0}, {"rowClick": "stockentry", "row": 1},
                           {"rowClick": "stockentry", "row": 2}]}
                """);
        // the third row has no material: nothing is told
        assertEquals(List.of("enable auxpropertyfield true", "enable auxpropertyfield false"), out.subList(0, out.size() - 1));
    }
}
