// Stands in for the manufacture-order module's entry picking status codes and their display names.
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillPickStatusEnum {
    NOTPICK("A", "未领料"),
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

    /** The display name of a status code; null for an unknown code. */
    public static String getName(String value) {
        for (ManuBillPickStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return null;
    }
}
