/*
 * Runs the pom_partreplacerecord form with PartReplaceRecordBillPlugin over a script of pick
 * bills, serial relations and replacement records. script takes the entity names whose view right
 * is revoked, the materialseq that record PR-0 holds, a further record, the pk to open and the
 * steps. The tests check three things: the rows filled on open from the order's free serials, the
 * serial picker opened from a blank row and the rows its return data adds, and the tip or message
 * printed for each way the order number can fail.
 */
package kd.mmc.pom.formplugin.changebill;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static kd.mmc.pom.formplugin.Scripts.data;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class PartReplaceRecordBillPluginTest {

    /**
     * Audited pick bill PK-1 of order WO-1: line 1001 (M-01, process 10, serials SN1, SN2), line 1002 (M-02, process 20, SN3, SN4);
     * record PR-0 has taken the key given. PK-2 is not audited. Order WO-2's pick bill PK-3 has a line without serials.
     * Order WO-3's pick bill PK-4 has a line whose material 13 has no inventory record.
     */
    private static List<String> script(String revoke, String taken, String records, long pk, String steps) {
        return run("""
                {"revoke": [%s],
                 "types": {"bd_materialinventoryinfo": {"masterid": "basedata:bd_material"}},
                 "data": {
                   "bos_org": [{"id": 100}],
                   "bd_material": [{"id": 1, "number": "M-01", "name": "Pump"}, {"id": 2, "number": "M-02", "name": "Valve"}],
                   "bd_materialinventoryinfo": [{"id": 11, "masterid": 1}, {"id": 12, "masterid": 2}],
                   "im_mdc_mftproorder": [
                     {"id": 1, "billno": "PK-1", "billstatus": "C", "bizorg": {"id": 100}, "billentry": [
                       {"id": 1001, "seq": 1, "manubill": "WO-1", "material": {"id": 11}, "lotnumber": "L1", "processseq": "10"},
                       {"id": 1002, "seq": 2, "manubill": "WO-1", "material": {"id": 12}, "processseq": "20"}]},
                     {"id": 2, "billno": "PK-2", "billstatus": "A", "billentry": [{"id": 2001, "seq": 1, "manubill": "WO-1", "material": {"id": 11}}]},
                     {"id": 3, "billno": "PK-3", "billstatus": "C", "billentry": [{"id": 3001, "seq": 1, "manubill": "WO-2", "material": {"id": 11}}]},
                     {"id": 4, "billno": "PK-4", "billstatus": "C", "billentry": [{"id": 4001, "seq": 1, "manubill": "WO-3", "material": {"id": 13}}]}],
                   "sbs_billsnrelation": [
                     {"id": 51, "billid": 1, "entryid": 1001, "entryentity": [{"snnumber": "SN1", "invorg": {"id": 100}}, {"snnumber": "SN2"}]},
                     {"id": 52, "billid": 1, "entryid": 1002, "entryentity": [{"snnumber": "SN3"}, {"snnumber": "SN4"}]},
                     {"id": 53, "billid": 2, "entryid": 2001, "entryentity": [{"snnumber": "SN9"}]},
                     {"id": 54, "billid": 4, "entryid": 4001, "entryentity": [{"snnumber": "SN7"}]}],
                   "pom_partreplacerecord": [
                     {"id": 901, "billno": "PR-0", "orderno": "WO-1", "org": 100, "entryentity": [{"id": 9011, "seq": 1, "materialseq": "%s"}]},
                     %s]},
                 "form": "pom_partreplacerecord",
                 "plugins": ["kd.mmc.pom.formplugin.changebill.PartReplaceRecordBillPlugin"],
                 "pk": %d,
                 "steps": [%s]}""".formatted(revoke, taken, records, pk, steps));
    }

    private static final String TAKEN = "1002-M-02-SN3";

    /**
     * A record without rows for order WO-1 in org 100, opened as pk 900.
     */
    private static final String PR1 = "{\"id\": 900, \"billno\": \"PR-1\", \"orderno\": \"WO-1\", \"org\": 100}";

    /** PR-2 has a filled row (SN1) and a blank one. */
    private static final String PR2 = """
            {"id": 902, "billno": "PR-2", "orderno": "WO-1", "org": 100, "entryentity": [
              {"id": 9021, "seq": 1, "reqmaterialnum": "M-01", "materialseq": "1001-M-01-SN1"}, {"id": 9022, "seq": 2}]}""";

    /**
     * Clicks reqmaterialnum on row 1, which is PR-2's blank second row.
     */
    private static final String CLICK_BLANK = "{\"cellClick\": \"entryentity\", \"field\": \"reqmaterialnum\", \"row\": 1}";

    @Test
    public void partReplaceRecordBillPlugin1_fillsUnusedSerialsOnOpen() {
        // SN3 is taken by PR-0, which leaves three
        List<String> out = script("", TAKEN, PR1, 900, "");
        // SN1, SN2 and SN4 are free, three candidates, so each becomes a row. Each row takes its
        // part description from the material name, replemateral from the inventory record id, and
        // useseq from the line's process seq.
        assertEquals("{\"id\":900,\"billno\":\"PR-1\",\"orderno\":\"WO-1\",\"org\":100,\"entryentity\":["
                + "{\"seq\":1,\"partdescription\":\"Pump\",\"replemateral\":11,\"reqmaterialnum\":\"M-01\",\"useseq\":\"10\",\"materialseq\":\"1001-M-01-SN1\"},"
                + "{\"seq\":2,\"partdescription\":\"Pump\",\"replemateral\":11,\"reqmaterialnum\":\"M-01\",\"useseq\":\"10\",\"materialseq\":\"1001-M-01-SN2\"},"
                + "{\"seq\":3,\"partdescription\":\"Valve\",\"replemateral\":12,\"reqmaterialnum\":\"M-02\",\"useseq\":\"20\",\"materialseq\":\"1002-M-02-SN4\"}]}",
                data(out));
    }

    @Test
    public void lineWithoutMaterialRecordIsOfferedWithoutMaterial() {
        // WO-3's only pick line has material 13, which has no inventory record, so the record
        // opens with a single row that holds just its seq and no exception is thrown.
        List<String> out = script("", TAKEN, PR1.replace("WO-1", "WO-3"), 900, "");
        assertNone(out, "exception");
        assertEquals("{\"id\":900,\"billno\":\"PR-1\",\"orderno\":\"WO-3\",\"org\":100,\"entryentity\":[{\"seq\":1}]}", data(out));
    }

    @Test
    public void moreThanThreeCandidatesFillNothing() {
        // With "none" taken, all four serials are free; more than three candidates leave the
        // record without any rows.
        List<String> out = script("", "none", PR1, 900, "");
        assertEquals("{\"id\":900,\"billno\":\"PR-1\",\"orderno\":\"WO-1\",\"org\":100}", data(out));
    }

    @Test
    public void partReplaceRecordBillPlugin2_opensPickerAndTakesPickedParts() {
        // The first click is on filled row 0, then CLICK_BLANK. The return data holds two parts
        // and a null entry.
        List<String> out = script("", TAKEN, PR2, 902, "{\"cellClick\": \"entryentity\", \"field\": \"reqmaterialnum\", \"row\": 0}, " + CLICK_BLANK + """
                , {"closed": "productReqMaterialBill", "returnData": [
                  {"materailName": "Pump", "material": {"ref": "bd_materialinventoryinfo", "id": 11}, "materialNum": "M-01", "processseq": "10", "materialseq": "1001-M-01-SN2"},
                  null,
                  {"materailName": "Valve", "material": {"ref": "bd_materialinventoryinfo", "id": 12}, "materialNum": "M-02", "processseq": "20", "materialseq": "1002-M-02-SN4"}]}""");
        // SN2 and SN4 are offered: SN1 is in the grid, SN3 on PR-0; the filled row 0 opens nothing
        assertLines(out, "show pom_mftproorder_from VIEW {\"org\":100,\"srcOrderNum\":[{\"meterialName\":\"Pump\",\"orderno\":\"WO-1\",\"materialBase\":\"11\","
                + "\"bizorg\":\"100\",\"entryid\":1001,\"materialseq\":\"1001-M-01-SN2\",\"meterialNum\":\"M-01\",\"serial\":\"SN2\",\"lotnumber\":\"L1\","
                + "\"entrySeq\":1,\"partBillNo\":\"PR-2\",\"processseq\":\"10\",\"billNO\":\"PK-1\"},{\"meterialName\":\"Valve\",\"materialseq\":\"1002-M-02-SN4\","
                + "\"orderno\":\"WO-1\",\"meterialNum\":\"M-02\",\"serial\":\"SN4\",\"materialBase\":\"12\",\"entrySeq\":2,\"partBillNo\":\"PR-2\","
                + "\"bizorg\":\"100\",\"processseq\":\"20\",\"billNO\":\"PK-1\",\"entryid\":1002}],\"entryHas\":[\"1001-M-01-SN1\",\"\"]}");
        // Only the click on the blank row opens the picker.
        assertEquals(1, out.stream().filter(l -> l.startsWith("show")).count());
        // The first returned part fills blank row 9022, the null entry adds nothing, and the
        // second part is appended as a new row, seq 3, without an id.
        assertEquals("{\"id\":902,\"billno\":\"PR-2\",\"orderno\":\"WO-1\",\"org\":100,\"entryentity\":["
                + "{\"id\":9021,\"seq\":1,\"reqmaterialnum\":\"M-01\",\"materialseq\":\"1001-M-01-SN1\"},"
                + "{\"id\":9022,\"seq\":2,\"partdescription\":\"Pump\",\"replemateral\":11,\"reqmaterialnum\":\"M-01\",\"useseq\":\"10\",\"materialseq\":\"1001-M-01-SN2\"},"
                + "{\"seq\":3,\"partdescription\":\"Valve\",\"replemateral\":12,\"reqmaterialnum\":\"M-02\",\"useseq\":\"20\",\"materialseq\":\"1002-M-02-SN4\"}]}",
                data(out));
    }

    @Test
    public void partReplaceRecordBillPlugin2_mistakes() {
        // The order is blanked and the pick bill view right revoked; the blank row is then clicked
        // with a blank order, with WO-X (which has no pick bill), with WO-2 (whose PK-3 line has
        // no serials) and with WO-1.
        List<String> out = script("\"im_mdc_mftproorder\"", TAKEN, PR2.replace("\"WO-1\"", "\"\""), 902, CLICK_BLANK
                + ", {\"set\": \"orderno\", \"value\": \"WO-X\"}, " + CLICK_BLANK
                + ", {\"set\": \"orderno\", \"value\": \"WO-2\"}, " + CLICK_BLANK
                + ", {\"set\": \"orderno\", \"value\": \"WO-1\"}, " + CLICK_BLANK);
        // Each case gives its own line: three tips, then the view-right message for WO-1, since
        // its pick bill cannot be read.
        assertLines(out, "tip: 单据的【检修工单号】为空，设置分录数据前请先配置好单据的【检修工单号】信息。",
                "tip: 根据当前单据的【检修工单号】没有找到符合条件的生产领料单信息，请重新选择【检修工单号】。",
                "tip: 根据当前单据的【检修工单号】找到的【生产领料单】的【物料明细】没有配置序列号，请重新选择【检修工单号】。",
                "message: 请联系管理员以获取“生产领料单”的查看权限。");
        // None of the four clicks opens the picker.
        assertNone(out, "show");
    }
}
