// Stand-in for the manufacturing data module's plan status of a work-order line.
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillPlanStatusEnum {
    PLANSURE("B"),
    TRANSMIT("C");

    private final String value;

    ManuBillPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
