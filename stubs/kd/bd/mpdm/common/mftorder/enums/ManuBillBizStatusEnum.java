// Stands in for the manufacturing data module's business status codes of order lines.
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

    /** The name of the code, or null for an unknown one. */
    public static String getName(String value) {
        for (ManuBillBizStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return null;
    }
}
