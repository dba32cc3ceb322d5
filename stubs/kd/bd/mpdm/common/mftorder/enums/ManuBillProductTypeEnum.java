// Stand-in for the manufacturing data module's product type of a work-order line.
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillProductTypeEnum {
    MAIN("C");

    private final String value;

    ManuBillProductTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
