// Host platform stand-in: the editor of a text field (it may have a click button).
package kd.bos.form.field;


public class TextEdit extends FieldEdit {
}
