/*
 * Sets the must-input flag on the edit control of each given field key on a form view.
 */
package kd.mmc.pom.common.mro.utils;

import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;

/** Marks fields of a maintenance form as required. */
public final class MROSetMustInputUtils {
    private MROSetMustInputUtils() {
    }

    public static void setMustInputFields(IFormView view, Set<String> fieldKeys) {
        for (String key : fieldKeys) {
            // Each key must name a field edit control of the view.
            FieldEdit edit = view.getControl(key);
            edit.setMustInput(true);
        }
    }
}
