// Stands in for the manufacturing data module's task status codes of order lines.
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillTaskStatusEnum {
    UNSTART("A", "未开工"),
    START("B", "开工"),
    FINISH("C", "完工");

    private final String value;
    private final String name;

    ManuBillTaskStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The name of the code, or null for an unknown one. */
    public static String getName(String value) {
        for (ManuBillTaskStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return null;
    }
}
