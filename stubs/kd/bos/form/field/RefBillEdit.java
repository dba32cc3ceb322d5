// Host platform stand-in: the editor of a field that refers to a bill.
package kd.bos.form.field;

public class RefBillEdit extends BasedataEdit {
}
