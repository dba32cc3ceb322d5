// Stands in for the manufacturing data module's pick status codes of order lines.
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillPickStatusEnum {
    UNPICK("A", "未领料"),
    PARTPICK("B", "部分领料"),
    ALLPICK("C", "全部领料");

    private final String value;
    private final String name;

    ManuBillPickStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The name of the code, or null for an unknown one. */
    public static String getName(String value) {
        for (ManuBillPickStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return null;
    }
}
