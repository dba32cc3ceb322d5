/*
 * Setting distrmatchtype to A makes distrtype mandatory, and setting it back to B clears that; the
 * two false lines before the first set are expected from opening the form.
 */
package kd.mmc.pom.formplugin.distribplan;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.run;

import org.junit.Test;

public class DistrplanProgramPluginTest {
    @Test
    public void distrplanProgramPlugin1_distrTypeMandatoryForMatchTypeA() {
        assertLines(run("""
                {"form": "pom_planprogram_distr",
                 "plugins": ["kd.mmc.pom.formplugin.distribplan.DistrplanProgramPlugin"],
                 "steps": [{"set": "distrmatchtype", "value": "A"}, {"set": "distrmatchtype", "value": "B"}]}
                """),
                "mustinput distrtype false", "mustinput distrtype false",
                "set distrmatchtype A", "mustinput distrtype true",
                "set distrmatchtype B", "mustinput distrtype false");
    }
}
