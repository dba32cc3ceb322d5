// Host platform stand-in: the view of a list form; its list control is "billlistap".
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    public ListView(String formId, FormShowParameter showParameter) {
        super(formId, showParameter);
    }

    @Override
    protected Control makeControl(String key) {
        return "billlistap".equalsIgnoreCase(key) ? new BillList() : super.makeControl(key);
    }

    public BillList billList() {
        return getControl("billlistap");
    }

    public ListSelectedRowCollection getSelectedRows() {
        return billList().getSelectedRows();
    }

    public String getBillFormId() {
        FormShowParameter p = getFormShowParameter();
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null) {
            return ((ListShowParameter) p).getBillFormId();
        }
        return formId;
    }

    public void refresh() {
        billList().refresh();
    }

    public void clearSelection() {
        billList().clearSelection();
    }
}
