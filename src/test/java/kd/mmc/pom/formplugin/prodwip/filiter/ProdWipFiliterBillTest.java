/*
 * Tests the WIP filter dialog plugin: the presets on open, picking orders and material names into
 * multi-value text fields, and btnok building a returned filter map after checking required
 * statuses and date order. script seeds materials, business types and orders and passes org 100 as
 * a form parameter; btncancel returns null. Each path ends with a close line.
 */
package kd.mmc.pom.formplugin.prodwip.filiter;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

public class ProdWipFiliterBillTest {

    /**
     * Multi-select values are wrapped in commas, such as ",A,B,", which the returned map shows as
     * arrays without empty ends. The block ends with a comma so more steps can follow it.
     */
    private static final String STATUSES = """
            {"set": "bizstatus", "value": ",A,B,"}, {"set": "planstatus", "value": ",C,"},
            {"set": "taskstatus", "value": ",A,"}, {"set": "pickstatus", "value": ",B,C,"},""";

    private static List<String> script(String steps) {
        return run("""
                {"types": {"bd_materialmftinfo": {"masterid": "basedata:bd_material"}},
                 "data": {
                   "bos_org": [{"id": 100}],
                   "bd_material": [{"id": 1, "name": "Shaft"}, {"id": 2, "name": "Gear"}, {"id": 3}],
                   "bd_materialmftinfo": [{"id": 11, "masterid": 1}, {"id": 12, "masterid": 2}, {"id": 13, "masterid": 3}],
                   "bd_biztype": [{"id": 41}, {"id": 42}],
                   "pom_mftorder": [{"id": 61, "billno": "MO-61"}, {"id": 62, "billno": "MO-62"}]},
                 "form": "pom_prodwipfilter",
                 "plugins": ["kd.mmc.pom.formplugin.prodwip.filiter.ProdWipFiliterBill"],
                 "params": {"org": 100},
                 "steps": [%s]}""".formatted(steps));
    }

    @Test
    public void prodWipFiliterBill1and2_presetOrgAndDateRanges() {
        List<String> out = script("");
        LocalDate today = LocalDate.now();
        for (String range : new String[]{"bct", "pbt", "pet"}) {
            // startsWith accepts anything after the date, and each of the bct, pbt and pet ranges
            // runs from the first day of the current month to today.
            assertTrue(out.stream().anyMatch(l -> l.startsWith("set " + range + "begin " + today.withDayOfMonth(1))));
            assertTrue(out.stream().anyMatch(l -> l.startsWith("set " + range + "end " + today)));
        }
        assertLines(out, "set org 100");
    }

    @Test
    public void prodWipFiliterBill3_picksOrdersOnceEach() {
        // The order list is limited to producing orgs and org 100. Picking rows 62, 61, 62 yields
        // each bill number once, in pick order, joined with ";".
        assertLines(script("""
                {"click": "prodnomul"},
                {"closed": "prodnomul", "entity": "pom_mftorder", "rows": [62, 61, 62]}, {"closed": "prodnomul"}"""),
                "show pom_mftorder list {} filter: org.fisproduce = true and org.id = 100", "set prodnomul MO-62;MO-61");
    }

    @Test
    public void prodWipFiliterBill4_moduleNames() {
        // Manufacturing infos 11 to 13 map to materials 1 to 3; material 3 has no name, so only
        // two names are joined.
        assertLines(script("{\"set\": \"modulenomul\", \"value\": [11, 12, 13]}"), "set modulenamemul Shaft;Gear");
    }

    @Test
    public void prodWipFiliterBill5_returnsTheFilterAndCloses() {
        List<String> out = script(STATUSES + """
                {"set": "biztypemul", "value": [41, 42]}, {"set": "prodnomul", "value": "MO-61;MO-62"},
                {"set": "bctbegin", "value": "2024-01-01"}, {"set": "bctend", "value": "2024-01-31"},
                {"set": "pbtbegin", "value": "2024-01-02"}, {"set": "pbtend", "value": "2024-01-30"},
                {"set": "petbegin", "value": "2024-01-03"}, {"set": "petend", "value": "2024-01-30"},
                {"click": "btnok"}""");
        // The statuses become arrays, prodnomul is split on ";", and multi-value fields that were
        // never set come back as empty arrays.
        assertLines(out, "return {\"pbtend\":\"2024-01-30\",\"follownomul\":[],\"pbtbegin\":\"2024-01-02\","
                + "\"bctend\":\"2024-01-31\",\"modulenomul\":[],\"biztypemul\":[41,42],\"taskstatus\":[\"A\"],"
                + "\"bctbegin\":\"2024-01-01\",\"petbegin\":\"2024-01-03\",\"bizstatus\":[\"A\",\"B\"],"
                + "\"planstatus\":[\"C\"],\"petend\":\"2024-01-30\",\"transactmul\":[],\"projectnomul\":[],"
                + "\"pickstatus\":[\"B\",\"C\"],\"prodnomul\":[\"MO-61\",\"MO-62\"],\"productnomul\":[]}", "close");
    }

    @Test
    public void prodWipFiliterBill5_missingStatusesAndDatesOutOfOrder() {
        List<String> out = script("""
                {"set": "planstatus", "value": ",C,"}, {"set": "pickstatus", "value": ",B,"},
                {"set": "pbtbegin", "value": "2024-01-10"}, {"set": "pbtend", "value": "2024-02-01"},
                {"set": "petbegin", "value": "2024-01-05"}, {"set": "petend", "value": "2024-01-20"},
                {"click": "btnok"},
                {"set": "bizstatus", "value": ",A,"}, {"set": "taskstatus", "value": ",A,"}, {"set": "petend", "value": ""},
                {"click": "btnok"}""");
        // On the first click business and task statuses are empty. Also, pet begin 2024-01-05
        // precedes pbt begin 2024-01-10, and pet end 2024-01-20 precedes pbt end 2024-02-01,
        // giving two date-order lines.
        assertLines(out, "message: 请填写完整的查询条件。 | “业务状态”不能为空。 \n“任务状态”不能为空。 \n"
                + "最早计划完工日期应晚于等于最早计划开工日期。\r\n最晚计划完工日期应晚于等于最晚计划开工日期。\r\n", "close");
        assertNone(out, "return null");
    }

    @Test
    public void prodWipFiliterBill6_cancelReturnsNullAndCloses() {
        // Cancel returns null before closing.
        assertLines(script("{\"click\": \"btncancel\"}"), "return null", "close");
    }
}
