// Host platform stand-in: bill status values (as a filter value it stands for its letter).
package kd.bos.entity.validate;

public enum BillStatus {
    A
}
