/*
 * Pushes two distribution requirements to pom_distribplan with DistribPlanConvertPlugIn and checks
 * which head fields are kept.
 */
package kd.mmc.pom.formplugin.distribplan;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.run;

import org.junit.Test;

public class DistribPlanConvertPlugInTest {
    @Test
    public void distribPlanConvertPlugIn1_clearsHeadFieldsOutsideMergeDimension() {
        // Type 40's merge dimension lists material and instock, so only material and warehouse are
        // kept beside distrtype, and project and mftno are cleared. Type 41 has no merge
        // dimension, which leaves only distrtype.
        assertLines(run("""
                {"types": {"mpdm_distrtype": {"mergedimension": "basedata:mpdm_mergedimension"}},
                 "data": {
                   "mpdm_mergedimension": [{"id": 50, "entryentity": [{"attridentif": "entryentity.material"},
                                                                     {"attridentif": "entryentity.instock"}]}],
                   "mpdm_distrtype": [{"id": 40, "mergedimension": 50}, {"id": 41}],
                   "mrp_distrrequire": [{"id": 10, "distrtype": 40, "material": 1, "warehouse": 7, "project": 9, "mftno": "MO-1"},
                                        {"id": 11, "distrtype": 41, "material": 1, "warehouse": 7, "project": 9}]},
                 "steps": [{"push": {"source": "mrp_distrrequire", "target": "pom_distribplan", "rows": [10, 11]}}]}
                """),
                "pushed mrp_distrrequire -> pom_distribplan {\"distrtype\":40,\"material\":1,\"warehouse\":7}",
                "pushed mrp_distrrequire -> pom_distribplan {\"distrtype\":41}");
    }
}
