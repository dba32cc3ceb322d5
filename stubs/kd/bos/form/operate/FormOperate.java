// Host platform stand-in: an operation of a form.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
