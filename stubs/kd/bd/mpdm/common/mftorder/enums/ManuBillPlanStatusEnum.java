// Stands in for the manufacture-order module's entry plan status codes and their display names.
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

    /** The display name of a status code; null for an unknown code. */
    public static String getName(String value) {
        for (ManuBillPlanStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return null;
    }
}
