/*
 * Tests the child-expansion form for a manufacturing order line. Opening with an entryid fills the
 * header from the order and expands the line's component list, plus the BOMs of made components,
 * into a grid numbered by level. Each row's bill, business and transaction types default by order
 * kind, and the pickers are limited to matching types. genchildorder deletes earlier child orders
 * of the line and stores new production and outsourced orders level by level. SCRIPT takes three
 * format arguments: the ismainproduct flag of SUB-D, the params and the steps. The helpers rows
 * and orders turn the printed data and store lines into short strings for comparison.
 */
package kd.mmc.pom.formplugin.mftorder;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.data;
import static kd.mmc.pom.formplugin.Scripts.run;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class ChildExpandEditPluginTest {
    /**
     * Order MO-1 line 501 (FG x 10, BOM-FG) and its component list: SUB-A x 20 (made, BOM-A), SUB-B x 10
     * (outsourced), RAW x 30 (bought), a rework row. BOM-A: SUB-C 1/2 with 10 % loss and 1 fixed scrap (made,
     * BOM-C: SUB-D x 3, outsourced), RAW 4 fixed, SUB-J x 1 (jump level, BOM-J: SUB-E x 2, outsourced).
     */
    private static final String SCRIPT = """
        {
          "org": 100,
          "types": {
            "bd_materialmftinfo": {"masterid": "basedata:bd_material", "departmentorgid": "org", "mftunit": "basedata:bd_measureunits",
                                   "inwarorg": "org", "inwarehouse": "basedata:bd_warehouse", "inwarelocation": "basedata:bd_location"},
            "bd_material": {"auxptyunit": "basedata:bd_measureunits"},
            "pdm_mftbom": {"type": "basedata:pdm_bomtype"},
            "mpdm_transactproduct": {"bomexpandconfig": "basedata:mpdm_bomexpandconfig", "bomtypes": "mulbasedata:pdm_bomtype"},
            "pdm_route": {"routeversion": "basedata:pdm_routeversion"}
          },
          "data": {
            "bos_org": [{"id": 100, "views": "15,05"}, {"id": 101, "parent": 100, "views": "15"}, {"id": 102, "parent": 100, "views": "05"}],
            "bd_measureunits": [{"id": 901, "precision": 2}, {"id": 902, "precision": 0}],
            "bd_measureunitconv": [{"id": 1, "measureunitid": 901, "desmuid": 902, "numerator": 1, "denominator": 10}],
            "bd_material": [{"id": 1, "number": "FG"}, {"id": 2, "number": "SUB-A", "auxptyunit": 902}, {"id": 3, "number": "SUB-B"},
                            {"id": 4, "number": "RAW"}, {"id": 5, "number": "SUB-C"}, {"id": 7, "number": "SUB-D"},
                            {"id": 8, "number": "SUB-J"}, {"id": 9, "number": "SUB-E"}],
            "bd_materialmftinfo": [
              {"id": 11, "masterid": 1, "materialattr": "10030", "ismainproduct": true},
              {"id": 12, "masterid": 2, "materialattr": "10030", "ismainproduct": true, "mftunit": 901, "departmentorgid": 101,
               "isstoragelimit": true, "rcvinhighlimit": 5, "rcvinlowlimit": 1, "inwarorg": 102, "inwarehouse": 61},
              {"id": 13, "masterid": 3, "materialattr": "10050", "ismainproduct": true, "mftunit": 901},
              {"id": 14, "masterid": 4, "materialattr": "10040", "ismainproduct": true, "mftunit": 901},
              {"id": 15, "masterid": 5, "materialattr": "10030", "ismainproduct": true, "mftunit": 901, "isreportlimit": true, "rpthighlimit": 8},
              {"id": 17, "masterid": 7, "materialattr": "10050", "ismainproduct": %s, "mftunit": 901},
              {"id": 18, "masterid": 8, "materialattr": "10030", "ismainproduct": true, "mftunit": 901},
              {"id": 19, "masterid": 9, "materialattr": "10050", "ismainproduct": true, "mftunit": 901}],
            "pdm_bomversion": [{"id": 3801, "effectdate": "2020-01-01", "invaliddate": "2099-12-31"}, {"id": 3802, "effectdate": "2020-01-01", "invaliddate": "2099-12-31"}],
            "pdm_mftbom": [
              {"id": 3001, "number": "BOM-FG", "material": 11, "type": 3900, "version": 3801, "createorg": 100, "enable": "1", "status": "C", "entry": [
                {"id": 30011, "entrymaterial": 12, "entryunit": 901, "entryqtytype": "A", "entryqtynumerator": 2, "entryqtydenominator": 1},
                {"id": 30012, "entrymaterial": 13, "entryunit": 901, "entryqtytype": "A", "entryqtynumerator": 1, "entryqtydenominator": 1},
                {"id": 30013, "entrymaterial": 14, "entryunit": 901, "entryqtytype": "A", "entryqtynumerator": 3, "entryqtydenominator": 1}]},
              {"id": 3002, "number": "BOM-A", "material": 12, "type": 3900, "version": 3802, "createorg": 100, "enable": "1", "status": "C", "entry": [
                {"id": 30021, "entrymaterial": 15, "entryunit": 901, "entryqtytype": "A", "entryqtynumerator": 1, "entryqtydenominator": 2, "entryscraprate": 10, "entryfixscrap": 1},
                {"id": 30022, "entrymaterial": 14, "entryunit": 901, "entryqtytype": "B", "entryqtynumerator": 4, "entryqtydenominator": 1},
                {"id": 30023, "entrymaterial": 18, "entryunit": 901, "entryqtytype": "A", "entryqtynumerator": 1, "entryqtydenominator": 1, "entryisjumplevel": true}]},
              {"id": 3003, "number": "BOM-C", "material": 15, "type": 3900, "version": 3801, "createorg": 100, "enable": "1", "status": "C", "entry": [
                {"id": 30031, "entrymaterial": 17, "entryunit": 901, "entryqtytype": "A", "entryqtynumerator": 3, "entryqtydenominator": 1}]},
              {"id": 3004, "number": "BOM-J", "material": 18, "type": 3900, "version": 3801, "createorg": 100, "enable": "1", "status": "C", "entry": [
                {"id": 30041, "entrymaterial": 19, "entryunit": 901, "entryqtytype": "A", "entryqtynumerator": 2, "entryqtydenominator": 1}]}],
            "bos_billtype": [{"id": 31, "billformid": "pom_mftorder", "isdefault": true}, {"id": 32, "billformid": "pom_mftorder"}, {"id": 33, "billformid": "om_mftorder", "isdefault": true}],
            "bd_biztype": [{"id": 21}, {"id": 22}, {"id": 23}],
            "bd_billtypeparameter": [{"id": 1, "billtype": 31, "biztype": 21, "isdefault": true}, {"id": 2, "billtype": 31, "biztype": 23},
                                     {"id": 3, "billtype": 33, "biztype": 22, "isdefault": true}],
            "mpdm_transactproduct": [
              {"id": 4001, "biztype": 21, "ordertype": "P", "isdefault": true, "isconsiderloss": true, "bomexpandconfig": 4501, "bomtypes": [3900]},
              {"id": 4002, "biztype": 21, "ordertype": "P"},
              {"id": 4003, "biztype": 22, "ordertype": "O", "isdefault": true, "bomexpandconfig": 4501},
              {"id": 4004, "biztype": 23, "ordertype": "P", "isdefault": true, "bomexpandconfig": 4501}],
            "mpdm_materialplan": [{"id": 1, "masterid": 5, "yield": 90, "wastagerateformula": "B", "fixedleadtime": 2},
                                  {"id": 2, "masterid": 2, "yield": 95, "fixedleadtime": 3}],
            "pdm_route": [{"id": 71, "material": 12, "status": "C", "enable": "1", "routeversion": {"id": 711, "effectdate": "2021-01-01"}},
                          {"id": 72, "material": 12, "status": "C", "enable": "1", "routeversion": {"id": 721, "effectdate": "2023-01-01"}}],
            "pom_mftorder": [
              {"id": 500, "billno": "MO-1", "billstatus": "C", "org": 100, "transactiontype": 4001, "billtype": 31, "treeentryentity": [
                {"id": 501, "material": 11, "materielmasterid": 1, "producttype": "C", "qty": 10, "baseqty": 10, "bomid": 3001, "producedept": 102, "tracknumber": 91,
                 "expendbomtime": "2024-05-01", "planbegintime": "2024-05-10", "planendtime": "2024-05-20",
                 "planstatus": "C", "taskstatus": "A", "bizstatus": "A"}]},
              {"id": 600, "billno": "MO-2", "org": 100, "treeentryentity": [{"id": 601, "material": 11, "qty": 5}]},
              {"id": 800, "billno": "OLD-1", "parentorderid": 501, "treeentryentity": [{"id": 801}]}],
            "om_mftorder": [{"id": 810, "billno": "OLD-2", "parentorderid": 501}],
            "pom_mftstock": [{"id": 700, "billno": "S-1", "orderid": 500, "orderentryid": 501, "stockentry": [
              {"id": 7001, "materialid": 12, "materielmasterid": 2, "materialunitid": 901, "qtytype": "A", "useratio": 100, "qtynumerator": 2, "qtydenominator": 1,
               "standqty": 20, "demandqty": 20, "bomentryid": 30011, "bomreversion": 3802},
              {"id": 7002, "materialid": 13, "materielmasterid": 3, "materialunitid": 901, "qtytype": "A", "useratio": 100, "qtynumerator": 1, "qtydenominator": 1,
               "standqty": 10, "demandqty": 10, "bomentryid": 30012},
              {"id": 7003, "materialid": 14, "materielmasterid": 4, "materialunitid": 901, "qtytype": "A", "useratio": 100, "qtynumerator": 3, "qtydenominator": 1,
               "standqty": 30, "demandqty": 30, "bomentryid": 30013},
              {"id": 7004, "materialid": 12, "materielmasterid": 2, "useratio": 100, "demandqty": 5, "rework": true}]}]
          },
          "form": "pom_childexpend",
          "plugins": ["kd.mmc.pom.formplugin.mftorder.ChildExpandEditPlugin"],
          "params": {%s},
          "steps": [%s]
        }
        """;

    private static List<String> open(String steps) {
        return run(SCRIPT.formatted("true", "\"entryid\": 501", steps));
    }

    /** Each grid row as level, order kind, required qty and tick. */
    private static List<String> rows(List<String> out) {
        // Reads the childexpand grid from the form data. In the expected rows, B marks made
        // components, C outsourced ones and A bought ones. The level is a dotted path whose last
        // part is the row's position in its parent's list.
        List<String> rows = new ArrayList<>();
        for (Object o : JSON.parseObject(data(out)).getJSONArray("childexpand")) {
            // Each element of the grid array is a JSON object. The tick is read with
            // getBooleanValue, so a missing isselected reads as false.
            JSONObject r = (JSONObject) o;
            rows.add(r.getString("level") + " " + r.getString("gentype") + " " + r.getString("reqqty") + " " + r.getBooleanValue("isselected"));
        }
        return rows;
    }

    /** Each stored child order (of a line) as entity, number, material, qty, planned start and end, source order number,
     * track number and department. */
    private static List<String> orders(List<String> out) {
        // Keeps only store lines whose JSON has parentorderid, which are the child orders, and
        // formats the first tree entry of each. p[1] is the entity name and p[2] the JSON.
        List<String> orders = new ArrayList<>();
        for (String line : out) {
            String[] p = line.split(" ", 3);
            // Lines of other kinds are never parsed, because some have fewer than three parts
            // after the split.
            JSONObject o = line.startsWith("store ") ? JSON.parseObject(p[2]) : null;
            // The old orders OLD-1 and OLD-2 also have a parentorderid. Their stores list no tree
            // entries, though, so orders is only used where they are deleted or absent.
            if (o != null && o.containsKey("parentorderid")) {
                JSONObject e = o.getJSONArray("treeentryentity").getJSONObject(0);
                orders.add(p[1] + " " + o.getString("billno") + " m" + e.getString("material") + " x" + e.getString("qty") + " "
                        + e.getString("planbegintime") + ".." + e.getString("planendtime") + " src " + e.getString("sourcebillnumber") + " t" + e.getString("tracknumber") + " d" + e.getString("producedept"));
            }
        }
        return orders;
    }

    /**
     * Runs genchildorder and then stores both order entities, so child orders of either kind
     * appear as store lines for orders.
     */
    private static final String GEN = "{\"op\": \"genchildorder\"}, {\"store\": \"pom_mftorder\", \"fields\": [\"billno\", \"parentorderid\", \"treeentryentity\"]},"
            + " {\"store\": \"om_mftorder\", \"fields\": [\"billno\", \"parentorderid\", \"treeentryentity\"]}";

    @Test
    public void childExpand1_headerFromOrderLine() {
        assertLines(open(""), "set org 100", "set billno MO-1", "set orderid 500", "set transactiontype 4001", "set orderentry 501",
                "set bom 3001", "set product 11", "set expendbomtime 2024-05-01", "set orderstatus 下达/未开工/正常/无");
        // Params without an entryid leave the form data empty.
        assertEquals("{}", data(run(SCRIPT.formatted("true", "", ""))));
    }

    @Test
    public void childExpand2_firstLevelAndBomChildrenWithTheirQuantities() {
        // SUB-C: 20 x 1/2 = 10, with loss 10 x 1.1 + 1 = 12; SUB-D: 12 x 3; SUB-E under the jump row: 20 x 1 x 2
        assertEquals(List.of("1.1 B 20 true", "1.2 C 10 true", "1.1.1 B 12 true", "1.1.1.1 C 36 true", "1.1.3 B 20 false",
                "1.1.3.1 C 40 true"), rows(open("")));
        // With showout set and reexpand run, both RAW rows appear unticked. One is 30 from the
        // component list, the other a fixed 4 that does not scale with SUB-A's 20. The rework
        // component row appears in neither grid.
        assertEquals(List.of("1.1 B 20 true", "1.2 C 10 true", "1.3 A 30 false", "1.1.1 B 12 true", "1.1.1.1 C 36 true",
                "1.1.2 A 4 false", "1.1.3 B 20 false", "1.1.3.1 C 40 true"),
                rows(open("{\"set\": \"showout\", \"value\": true}, {\"op\": \"reexpand\"}")));
        assertEquals("{\"org\":100,\"billno\":\"MO-2\",\"orderid\":600,\"orderentry\":601,\"product\":11,\"orderstatus\":\"无/无/无/无\"}",
                data(run(SCRIPT.formatted("true", "\"entryid\": 601", ""))));
    }

    @Test
    public void childExpand2_expandedWithoutDefaultBusinessType() {
        // no default business type for the production bill type: no default transaction type either, so no loss on SUB-C
        String script = SCRIPT.formatted("true", "\"entryid\": 501", "");
        // SUB-C then gets the plain 20 x 1/2 = 10, and SUB-D gets 10 x 3 = 30.
        assertEquals(List.of("1.1 B 20 true", "1.2 C 10 true", "1.1.1 B 10 true", "1.1.1.1 C 30 true", "1.1.3 B 20 false", "1.1.3.1 C 40 true"),
                rows(run(script.replace("\"biztype\": 21, \"isdefault\": true", "\"biztype\": 21"))));
        // Removing the default on business type 22, the outsourced one, still gives the same six
        // rows.
        assertEquals(6, rows(run(script.replace("\"biztype\": 22, \"isdefault\": true", "\"biztype\": 22"))).size());
    }

    @Test
    public void childExpand3_rowTypesDefaultByOrderKind() {
        // Row 0 is SUB-A. Switching gentype to C gives the outsourced defaults 33, 22 and 4003,
        // switching to A clears all three, and switching to B restores 31, 21 and 4001. A new
        // business type picks its default transaction type, so 23 gives 4004. Bill type 32 has no
        // business type, so choosing it clears the business and transaction types, and a null bill
        // type clears both.
        assertLines(open("{\"rowClick\": \"childexpand\", \"row\": 0}, {\"set\": \"gentype\", \"value\": \"C\", \"row\": 0},"
                + " {\"set\": \"gentype\", \"value\": \"A\", \"row\": 0}, {\"set\": \"gentype\", \"value\": \"B\", \"row\": 0},"
                + " {\"set\": \"biztype\", \"value\": 23, \"row\": 0}, {\"set\": \"billtype\", \"value\": 32, \"row\": 0},"
                + " {\"set\": \"biztype\", \"value\": 21, \"row\": 0}, {\"set\": \"billtype\", \"value\": null, \"row\": 0}"),
                "set billtype[0] 33", "set biztype[0] 22", "set ctransactiontype[0] 4003",
                "set billtype[0] null", "set biztype[0] null", "set ctransactiontype[0] null",
                "set billtype[0] 31", "set biztype[0] 21", "set ctransactiontype[0] 4001",
                "set biztype[0] 23", "set ctransactiontype[0] 4004",
                "set billtype[0] 32", "set biztype[0] null", "set ctransactiontype[0] null",
                "set biztype[0] 21", "set ctransactiontype[0] 4001",
                "set billtype[0] null", "set biztype[0] null", "set ctransactiontype[0] null");
    }

    @Test
    public void childExpand4_pickersLimitedToTheKindsTypes() {
        // For made row 0, the bill types are those of pom_mftorder (32, 31). The business types
        // are those linked to bill type 31 (21, 23), and the transaction types are those of
        // business type 21 with order type P (4001, 4002). Outsourced row 1 is offered bill type
        // 33. Once row 1 is switched to A, its bill picker gets id 0, and its empty bill and
        // business types stop the next two pickers with tips. With the org cleared, the
        // transaction-type picker on row 0 stops with a tip.
        assertLines(open("{\"rowClick\": \"childexpand\", \"row\": 0}, {\"f7\": \"billtype\"}, {\"f7\": \"biztype\"}, {\"f7\": \"ctransactiontype\"},"
                + " {\"rowClick\": \"childexpand\", \"row\": 1}, {\"f7\": \"billtype\"}, {\"set\": \"gentype\", \"value\": \"A\", \"row\": 1},"
                + " {\"f7\": \"billtype\"}, {\"f7\": \"biztype\"}, {\"f7\": \"ctransactiontype\"},"
                + " {\"rowClick\": \"childexpand\", \"row\": 0}, {\"set\": \"org\", \"value\": null}, {\"f7\": \"ctransactiontype\"}"),
                "f7 billtype bos_billtype filter: id in (32,31)", "f7 biztype bd_biztype filter: id in (21,23)",
                "f7 ctransactiontype mpdm_transactproduct filter: id in (4001,4002)",
                "f7 billtype bos_billtype filter: id in (33)", "f7 billtype bos_billtype filter: id in (0)",
                "tip: 请先选择单据类型信息。", "f7 biztype cancelled", "tip: 请先选择业务类型信息。", "f7 ctransactiontype cancelled",
                "tip: 生产组织为空，请检查生产工单数据。", "f7 ctransactiontype cancelled");
    }

    @Test
    public void childExpand5_childOrdersSavedLevelByLevel() {
        // The old child orders 800 and 810, both with parentorderid 501, are deleted before the
        // new orders are numbered from 1 within each entity.
        List<String> out = open(GEN);
        assertLines(out, "deleted pom_mftorder 800", "deleted om_mftorder 810", "op genchildorder done");
        // SUB-A starts its lead time of 3 days before the line's end; SUB-C (2 days) ends when SUB-A starts
        assertEquals(List.of("pom_mftorder 1 m12 x20 2024-05-17..2024-05-20 src null t91 d101", "pom_mftorder 2 m15 x12 2024-05-15..2024-05-17 src 1 t91 d102",
                "om_mftorder 1 m13 x10 2024-05-20..2024-05-20 src null t91 d102", "om_mftorder 2 m19 x40 2024-05-17..2024-05-17 src 1 t91 d102",
                "om_mftorder 3 m17 x36 2024-05-15..2024-05-15 src 2 t91 d102"), orders(out));
        // substring(19) skips the "store pom_mftorder " prefix and leaves the JSON.
        String subA = out.stream().filter(l -> l.startsWith("store pom_mftorder {\"billno\":\"1\"")).findFirst().orElseThrow();
        JSONObject line = JSON.parseObject(subA.substring(19)).getJSONArray("treeentryentity").getJSONObject(0);
        // 20 PCS in boxes of 10, 5 % scrap, receiving org, warehouse and the latest route from the production info
        assertEquals("501 2 1 102 61 72", JSON.parseObject(subA.substring(19)).get("parentorderid") + " " + line.get("auxptyqty")
                + " " + line.get("estscrapqty") + " " + line.get("inwardept") + " " + line.get("warehouse") + " " + line.get("processroute"));
    }

    @Test
    public void childExpand5_untickedChildLeavesItsBranchOut() {
        // Unticking row 2, which is SUB-C at level 1.1.1, drops its child SUB-D as well. SUB-A,
        // SUB-B and SUB-E keep their numbers 1, 1 and 2.
        assertEquals(List.of("pom_mftorder 1 m12 x20 2024-05-17..2024-05-20 src null t91 d101", "om_mftorder 1 m13 x10 2024-05-20..2024-05-20 src null t91 d102",
                "om_mftorder 2 m19 x40 2024-05-17..2024-05-17 src 1 t91 d102"),
                orders(open("{\"set\": \"isselected\", \"value\": false, \"row\": 2}, " + GEN)));
    }

    @Test
    public void childExpand5_rowWithoutTransactionTypeStillGenerated() {
        // Clearing row 0's transaction type does not stop generation. SUB-A's order keeps the same
        // quantity, dates, track number and department.
        List<String> out = open("{\"set\": \"ctransactiontype\", \"value\": null, \"row\": 0}, " + GEN);
        assertLines(out, "op genchildorder done");
        assertEquals("pom_mftorder 1 m12 x20 2024-05-17..2024-05-20 src null t91 d101", orders(out).get(0));
    }

    @Test
    public void childExpand5_failedGenerationKeepsOldChildOrders() {
        // a row without production org fails the numbering after the old child orders were deleted
        List<String> out = open("{\"set\": \"productorg\", \"value\": null, \"row\": 0}, " + GEN);
        // Both deletions are printed, yet the later stores still hold OLD-1 and OLD-2 under parent
        // 501, so the failed generation leaves the old orders in place.
        assertLines(out, "deleted pom_mftorder 800", "deleted om_mftorder 810");
        // Picks every printed line mentioning parent 501 and maps it to entity and bill number.
        // Only the two old orders are expected, so no new child order was stored.
        assertEquals(List.of("pom_mftorder OLD-1", "om_mftorder OLD-2"), out.stream().filter(l -> l.contains("\"parentorderid\":501"))
                .map(l -> l.split(" ")[1] + " " + JSON.parseObject(l.split(" ", 3)[2]).getString("billno")).toList());
    }

    @Test
    public void childExpand5_refusedWithoutTickedRowsOrMainProductInfo() {
        StringBuilder untick = new StringBuilder();
        // Rows 0, 1, 2, 3 and 5 are all the rows ticked by default. Row 4, the jump-level SUB-J,
        // starts unticked, so nothing is left to generate.
        for (int row : new int[]{0, 1, 2, 3, 5}) {
            untick.append("{\"set\": \"isselected\", \"value\": false, \"row\": ").append(row).append("}, ");
        }
        assertLines(open(untick + GEN), "tip: 请选择需要生成的子项。", "op genchildorder cancelled");
        // With SUB-D's ismainproduct false, generation is refused by a tip naming the fourth grid
        // row and that material's number. OLD-2 is still stored, so nothing was deleted.
        List<String> out = run(SCRIPT.formatted("false", "\"entryid\": 501", GEN));
        assertLines(out, "tip: 子项物料第4行，物料生产信息（SUB-D）未勾选“可主产品”。\n生成失败", "op genchildorder cancelled",
                "store om_mftorder {\"billno\":\"OLD-2\",\"parentorderid\":501}");
    }
}
