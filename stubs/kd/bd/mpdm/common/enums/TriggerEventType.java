// Stands in for the mpdm batch-maintain rule triggers: rows loaded, a row added, a row field changed.
package kd.bd.mpdm.common.enums;

public enum TriggerEventType {
    LOAD,
    ADD,
    PROCHANGE
}
