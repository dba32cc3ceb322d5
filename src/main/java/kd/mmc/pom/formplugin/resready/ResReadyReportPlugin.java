package kd.mmc.pom.formplugin.resready;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Resource readiness detail report: one row per resource line of the current org's readiness check
 * bills, with its resource type and ready status.
 */
public class ResReadyReportPlugin extends AbstractReportListDataPlugin {

    /**
     * The aliases are the detail field keys. Each summary column is one of them followed by "sum",
     * so renaming an alias breaks that link.
     */
    private static final String SELECT = "billno checkebill,project projectnumber,projecttask,mrocard,progroup,"
            + "mulbasedatafield,materialcontrolgroup,execondition,majorflag,materielmtc,"
            + "entryentity.restype restype,entryentity.readystatus readystatusrestype";

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable {
        QFilter org = new QFilter("org.id", "=", RequestContext.get().getOrgId());
        // One row per entry line, with the head fields repeated. Sorting by bill number, then
        // entry seq, keeps a bill's lines together in entry order.
        return QueryServiceHelper.queryDataSet(getClass().getName(), "pom_resreadycheck", SELECT,
                new QFilter[]{org}, "billno,entryentity.seq");
    }
}
