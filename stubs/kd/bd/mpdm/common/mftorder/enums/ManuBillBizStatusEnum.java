// Stand-in for the manufacturing data module's business status of a work-order line.
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillBizStatusEnum {
    NORMAL("A");

    private final String value;

    ManuBillBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
