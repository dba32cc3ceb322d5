// Stand-in for the manufacturing data module's serial-number helper. Serial numbers are kept in
// mpdm_serialnumber (srcentryid, number): check counts them per selected row of the bill's first
// entry; enter and import open the serial-number form for the first selected row.
package kd.bd.mpdm.business.mftorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Values;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SerialNumberHelper {
    private SerialNumberHelper() {
    }

    public static void handleSNNumber(AbstractFormPlugin plugin, ItemClickEvent evt) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        if (Values.emptyPk(model.getPKValue())) {
            view.showTipNotification("Save the bill before handling serial numbers.");
            return;
        }
        String entry = null;
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (entry == null && "entry".equals(((DynamicProperty) p).getKind())) {
                entry = p.getName();
            }
        }
        int[] rows = ((EntryGrid) view.getControl(entry)).getSelectRows();
        if (rows.length == 0) {
            view.showTipNotification("Select a row first.");
            return;
        }
        if ("checksnnumber".equals(evt.getItemKey())) {
            StringBuilder counts = new StringBuilder();
            for (int r : rows) {
                DynamicObject row = model.getEntryRowEntity(entry, r);
                int n = QueryServiceHelper.query("mpdm_serialnumber", "id",
                        new QFilter[]{new QFilter("srcentryid", "=", row.getPkValue())}).size();
                counts.append(counts.length() == 0 ? "" : ", ").append("row ").append(row.getInt("seq")).append(": ").append(n);
            }
            view.showMessage("Serial numbers " + counts);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mpdm_serialnumber");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("mode", "importsnnumber".equals(evt.getItemKey()) ? "import" : "enter");
        parameter.setCustomParam("srcbillentity", view.getEntityId());
        parameter.setCustomParam("srcbillid", model.getPKValue());
        parameter.setCustomParam("srcentryid", model.getEntryRowEntity(entry, rows[0]).getPkValue());
        view.showForm(parameter);
    }
}
