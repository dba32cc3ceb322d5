// Stands in for the manufacturing data module's plan status codes of order lines.
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillPlanStatusEnum {
    PLAN("A", "计划"),
    PLANSURE("B", "确认"),
    TRANSMIT("C", "下达");

    private final String value;
    private final String name;

    ManuBillPlanStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The name of the code, or null for an unknown one. */
    public static String getName(String value) {
        for (ManuBillPlanStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return null;
    }
}
