// Host platform stand-in: the editor of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.runner.Host;

public class FieldEdit extends Control {
    /**
     * Only logs; the platform marks the field as required.
     */
    public void setMustInput(boolean mustInput) {
        Host.log("mustinput " + key + " " + mustInput);
    }

    public String getFieldKey() {
        return key;
    }
}
