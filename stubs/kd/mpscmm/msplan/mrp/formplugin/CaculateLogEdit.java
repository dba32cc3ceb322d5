// Stands in for the msplan run-log form plug-in: progress ticks reload the log's status until it is finished.
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CaculateLogEdit extends AbstractBillPlugIn implements ProgresssListener {
    private static final String PROGRESSBAR = "progressbarap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = getControl(PROGRESSBAR);
        bar.addProgressListener(this);
    }

    @Override
    public void onProgress(ProgressEvent e) {
        int progress = updateData(getView());
        e.setProgress(progress);
        if (progress >= 100) {
            ((ProgressBar) getControl(PROGRESSBAR)).stop();
        }
    }

    /** Reloads calculatestatus from the log row; gives 100 once it is "A", else the row's progress. */
    public int updateData(IFormView fv) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(fv.getModel().getDataEntity().getPkValue(), "mrp_caculate_log");
        String status = log.getString("calculatestatus");
        fv.getModel().setValue("calculatestatus", status);
        return "A".equals(status) ? 100 : log.getInt("progress");
    }
}
