/*
 * Checks that the order-split form opens with POMOrderSplitEdit as its only plugin without
 * producing an exception line.
 */
package kd.mmc.pom.formplugin.ordersplit;

import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.run;

import org.junit.Test;

public class POMOrderSplitEditTest {
    @Test
    public void pOMOrderSplitEdit1_opensOnBaseSplitPluginAlone() {
        assertNone(run("""
                {"form": "pom_ordersplit", "plugins": ["kd.mmc.pom.formplugin.ordersplit.POMOrderSplitEdit"], "steps": []}
                """), "exception");
    }
}
