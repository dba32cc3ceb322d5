// Host platform stand-in: a control of a form. Listeners are kept by the view, once each.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {
    protected String key;
    protected FormView view;

    public Control() {
    }

    public void init(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        view.listen(key, "click", listener);
    }

    public void setVisible(Boolean visible) {
        view.setVisible(visible, key);
    }

    public void setEnable(Boolean enable) {
        view.setEnable(enable, key);
    }
}
