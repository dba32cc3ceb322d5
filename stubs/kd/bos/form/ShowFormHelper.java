// Host platform stand-in: makes show parameters of lists to pick from, and reads a form's app.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** A modal lookup list of the given bill form, single or multiple select. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(formId);
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    /** The business app of the form shown with this parameter. */
    public static String getBizAppId(FormShowParameter parameter) {
        return parameter == null ? null : parameter.getAppId();
    }
}
