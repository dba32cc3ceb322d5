// Host platform stand-in: the editor of a text field (it may have a click button).
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
