package kd.mmc.pom.common.mro.utils;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/** Small view helpers of the maintenance forms. */
public final class MROToolUtils {
    private MROToolUtils() {
    }

    /** Opens the form in a new tab of the current view's page. */
    public static void openForm(String formId, IFormView view) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        // The form opens in a new tab of the main page. No parameters or close callback are set,
        // so nothing comes back to the calling view.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }
}
