/*
 * Runs stock bill S-1 of org 100 (form pom_xmftstock) with StockChangeLogBillPlugin. The bill has
 * component rows 101, 102 (pid 101) and 103. script takes the entity names whose view right is
 * revoked and the steps to run.
 */
package kd.mmc.pom.formplugin.changebill;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.run;

import java.util.List;

import org.junit.Test;

public class StockChangeLogBillPluginTest {

    private static List<String> script(String revoke, String steps) {
        return run("""
                {"revoke": [%s],
                 "data": {
                   "bos_org": [{"id": 100}],
                   "pom_xmftstock": [{"id": 1, "billno": "S-1", "org": 100, "supplymodefield": "bd_supplier", "stockentry": [
                     {"id": 101, "seq": 1}, {"id": 102, "seq": 2, "pid": 101}, {"id": 103, "seq": 3}]}]},
                 "form": "pom_xmftstock",
                 "plugins": ["kd.mmc.pom.formplugin.changebill.StockChangeLogBillPlugin"],
                 "pk": 1,
                 "steps": [%s]}""".formatted(revoke, steps));
    }

    /**
     * Clicks the barchangelog toolbar item.
     */
    private static final String CHANGELOG = "{\"item\": \"barchangelog\"}";

    @Test
    public void stockChangeLogBillPlugin1_opensLogListOfSelectedComponents() {
        // The first click has no selection. The second comes after rows 0 and 2 are selected and
        // the bill is saved.
        List<String> out = script("", CHANGELOG + ", {\"select\": \"stockentry\", \"rows\": [0, 2]}, "
                + "{\"item\": \"barsave\"}, " + CHANGELOG);
        // The list is filtered by the bill's org and by the selected entry ids as quoted strings,
        // '101' and '103'.
        assertLines(out, "tip: 没有选中组件信息。",
                "show pom_xmfstockchangelog list {\"useorgIdFilter\":[\"100\"]} filter: org = 100 and stockchangeentryid in ('101','103')");
        // No show line comes after the first two printed lines, so the list opens only once.
        assertNone(out.subList(2, out.size()), "show");
    }

    @Test
    public void stockChangeLogBillPlugin1_noViewRight() {
        // With the change log view right revoked, a message is printed and no list opens.
        List<String> out = script("\"pom_xmfstockchangelog\"", "{\"select\": \"stockentry\", \"rows\": [1]}, " + CHANGELOG);
        assertLines(out, "message: 请联系管理员以获取“组件明细变更日志”的查看权限。");
        assertNone(out, "show");
    }

    @Test
    public void stockChangeLogBillPlugin2_vmiSuppliersOnlyForSupplierMode() {
        // In supplier mode the supplier F7 is limited to enablevmi = '1'; after switching to
        // bd_customer it opens without that filter.
        assertLines(script("", """
                {"f7": "supplierfield"}, {"set": "supplymodefield", "value": "bd_customer"}, {"f7": "supplierfield"}"""),
                "f7 supplierfield bd_supplier filter: enablevmi = '1'", "set supplymodefield bd_customer", "f7 supplierfield bd_supplier");
    }
}
