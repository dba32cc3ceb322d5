package kd.mmc.pom.common.resready.consts;

/**
 * Fields of the resource readiness summary report.
 */
public class ResReadySumReportField {

    /** The worst status per resource type: material, tool, file, technical data, work card. */
    public static final String[] STATUS_FIELDS = {"materialstatussum", "toolstatussum", "filestatussum",
            "technicalstatussum", "workcardstatussum"};

    /**
     * Kept private and handed out as a copy. The order here is the order of the report columns.
     */
    private static final String[] CUSTOM_FIELDS = {"projectnumbersum", "projecttasksum", "checkebillsum",
            "mrocardsum", "progroupsum", "mulbasedatafieldsum", "materialcontrolgroupsum", "execonditionsum",
            "majorflagsum"};

    /** The summary columns taken from a detail row; each is the detail field's key followed by "sum". */
    public static String[] getCustomField() {
        // A copy per call, so a caller editing its array leaves the list of later calls as it was.
        return CUSTOM_FIELDS.clone();
    }
}
