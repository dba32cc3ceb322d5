// Stands in for the manufacture-order module's entry business status codes and their display names.
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillBizStatusEnum {
    NORMAL("A", "正常"),
    HANGUP("B", "挂起"),
    CLOSE("C", "关闭");

    private final String value;
    private final String name;

    ManuBillBizStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The display name of a status code; null for an unknown code. */
    public static String getName(String value) {
        for (ManuBillBizStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return null;
    }
}
