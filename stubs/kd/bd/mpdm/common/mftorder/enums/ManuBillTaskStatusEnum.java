// Stands in for the manufacture-order module's entry task status codes and their display names.
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillTaskStatusEnum {
    NOTSTART("A", "未开工"),
    START("B", "开工"),
    FINISH("C", "完工"),
    CLOSE("E", "关闭"),
    END("F", "结束"),
    STOP("J", "终止");

    private final String value;
    private final String name;

    ManuBillTaskStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The display name of a status code; null for an unknown code. */
    public static String getName(String value) {
        for (ManuBillTaskStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return null;
    }
}
