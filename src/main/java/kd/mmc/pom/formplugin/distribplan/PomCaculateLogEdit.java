/*
 * Extends the calculation log edit form. After each progress update from the base class it checks
 * calculatestatus, and once that is "A" on a form opened with forward "distrplan", it opens the
 * list of distribution plans that carry this log's id.
 */
package kd.mmc.pom.formplugin.distribplan;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.mrp.formplugin.CaculateLogEdit;

public class PomCaculateLogEdit extends CaculateLogEdit implements ProgresssListener {

    @Override
    public int updateData(IFormView fv) {
        // The base class's progress value is returned unchanged, so the progress display behaves
        // as it does in the parent.
        int progress = super.updateData(fv);
        String status = (String) fv.getModel().getValue("calculatestatus");
        // This is checked on every progress update, not once.
        if ("A".equals(status)) {
            // 进入配送计划
            this.showResultForm(this.getModel().getDataEntity().getLong("id"));
        }
        return progress;
    }

    private void showResultForm(Long id) {
        String forward = (String) getView().getFormShowParameter().getCustomParam("forward");
        if ("distrplan".equals(forward)) {
            DynamicObject runlog = BusinessDataServiceHelper.loadSingle(id, "mrp_caculate_log");
            String planEntityNumber = runlog.getString("plangramentity");
            Object planId = runlog.get("plangram");
            // Loads the scheme through the entity name and id that the exec form wrote into the
            // log's plangramentity and plangram fields.
            DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, planEntityNumber);
            String distrRType = plan.getString("distrrtype");
            String destFormId = "pom_distribplan";
            // A distrrtype of "0" selects the instruct list, and any other value keeps
            // pom_distribplan.
            if ("0".equals(distrRType)) {
                destFormId = "pom_distribplan_instruct";
            }
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(destFormId);
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setCustomParam("isViewDistrPlan", true);
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // Only rows whose logid equals this log's id are listed.
            filters.add(new QFilter("logid", "=", id));
            getView().showForm(listShowParameter);
        }
    }
}
