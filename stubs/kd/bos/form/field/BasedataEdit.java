// Host platform stand-in: the editor of a base data field, with its F7 picker listeners.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Host;

public class BasedataEdit extends FieldEdit {
    private boolean f7Click = true;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        view.listen(key, "beforeF7", listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        view.listen(key, "afterF7", listener);
    }

    /** Whether the picker was opened by its button (true) or by typing in the field (false). */
    public boolean isF7Click() {
        return f7Click;
    }

    public void setF7Click(boolean f7Click) {
        this.f7Click = f7Click;
    }

    /** Opens the picker as a click on its button does: the before-F7 listeners run, then the list shows. */
    public void click() {
        f7Click = true;
        showF7(-1);
    }

    /** Runs the before-F7 listeners and shows the picker's list with their params and filters; null when cancelled. */
    public ListShowParameter showF7(int row) {
        DynamicProperty prop = (DynamicProperty) view.getModel().getProperty(key);
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(prop.getRefEntity());
        BeforeF7SelectEvent be = new BeforeF7SelectEvent(this, prop, row, param);
        for (BeforeF7SelectListener l : view.<BeforeF7SelectListener>listeners(key, "beforeF7")) {
            l.beforeF7Select(be);
        }
        if (be.isCancel()) {
            Host.log("f7 " + key + " cancelled");
            return null;
        }
        StringBuilder sb = new StringBuilder("f7 " + key + " " + param.getBillFormId());
        if (!param.getCustomParams().isEmpty()) {
            sb.append(' ').append(Host.show(param.getCustomParams()));
        }
        String f = FormView.describe(param.getListFilterParameter());
        if (!f.isEmpty()) {
            sb.append(" filter: ").append(f);
        }
        Host.log(sb.toString());
        return param;
    }
}
