package kd.mmc.pom.common.resready.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.mmc.pom.common.resready.consts.ResReadySumReportField;

/**
 * Turns the readiness reports' row maps into the data sets the report lists show.
 */
public class DataSetListTransUtil {

    /**
     * Column order of the equipment data set. The row maps must use these keys.
     */
    private static final String[] EQUIP_FIELDS = {"equipprojectnumbersum", "equipmaterielmtc", "equipstatussum"};

    /** The equipment summary rows: project, materiel and worst status. */
    public static DataSet parseToEquipSumReportDataSet(AbstractReportListDataPlugin plugin, List<Map<String, Object>> rows) {
        return toDataSet(EQUIP_FIELDS, rows);
    }

    /** The summary rows over the custom columns, followed by the status columns when withStatus is set. */
    public static DataSet parseToReportDataSet(AbstractReportListDataPlugin plugin, List<Map<String, Object>> rows,
            boolean withStatus) {
        // A mutable copy, because List.of is fixed and the status columns may be appended. Custom
        // columns always come before status columns.
        List<String> fields = new ArrayList<>(List.of(ResReadySumReportField.getCustomField()));
        if (withStatus) {
            fields.addAll(List.of(ResReadySumReportField.STATUS_FIELDS));
        }
        return toDataSet(fields.toArray(new String[0]), rows);
    }

    /** One data set row per map, a column per field; a key the map lacks gives null. */
    private static DataSet toDataSet(String[] fields, List<Map<String, Object>> rows) {
        List<Object[]> values = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            Object[] v = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                // A key the row lacks, or a misspelled field, gives a null cell rather than an
                // error.
                v[i] = row.get(fields[i]);
            }
            values.add(v);
        }
        // No rows give an empty data set that still has its named columns.
        return new MemDataSet(fields, values);
    }
}
