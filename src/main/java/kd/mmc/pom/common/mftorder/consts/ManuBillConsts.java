package kd.mmc.pom.common.mftorder.consts;

/**
 * 生产工单字段分组
 */
public final class ManuBillConsts {
    /** Header totals that plug-ins compute from the rows: shown, never typed in. */
    private static final String[] OTHER_FIELDS = {"entrystockqty", "entryrptqty", "entryreportqty", "entryscrapqty"};

    /** Group "a": the row fields a change bill may still change on a modified row. */
    private static final String[] ENTRY_FIELDS_A = {"qty", "planbegintime", "planendtime", "planpreparetime",
        "producedept", "warehouse", "location"};

    private ManuBillConsts() {
    }

    public static String[] getOtherFields() {
        // Returns copies, so callers cannot change the shared arrays.
        return OTHER_FIELDS.clone();
    }

    public static String[] getEntryFields(String group) {
        // Any group but "a", null included, gives an empty array, never null.
        return "a".equals(group) ? ENTRY_FIELDS_A.clone() : new String[0];
    }
}
