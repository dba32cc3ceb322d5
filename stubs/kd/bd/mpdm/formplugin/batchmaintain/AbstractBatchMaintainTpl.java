// Stands in for the mpdm batch-maintain form template: the chosen entry rows of the target bills, flat with their linked header fields, in grid "entryentity", with the row rules run.
package kd.bd.mpdm.formplugin.batchmaintain;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.enums.TriggerEventType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractBatchMaintainTpl extends AbstractFormPlugin {
    private static final String ENTRY = "entryentity";

    public abstract String getTargetEntityName();

    public abstract String getTargetEntryName();

    public abstract String getBatchMaintainEntityName();

    /** Called for each grid column before the form shows; a visible or lock status list set on it is applied. */
    protected void modifyControlAp(ControlAp controlAp) {
    }

    /** Header fields of the target bill copied onto each row. */
    protected Set<String> getLinkedHeadField() {
        return new HashSet<>();
    }

    /** Filters of the target bills and rows that may be loaded for the org. */
    protected List<QFilter> genQFilter(Long orgId) {
        return new ArrayList<>();
    }

    /** May add row ids to the chosen ones, given the loaded target bills. */
    protected void processSelectDate(DynamicObject[] bills, Set<Long> selectedEntryIds) {
    }

    /** A row added by the user; focusRow is the row that had the focus. */
    protected void afterAddRow(DynamicObject row, int focusRow) {
    }

    /** The rules of one row for the trigger. */
    protected void runSingleRule(int row, DynamicObject rowObj, TriggerEventType eventType) {
    }

    /** The rules of every row for the trigger. */
    protected void runRule(TriggerEventType eventType) {
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            runSingleRule(i, rows.get(i), eventType);
        }
    }

    @Override
    public void initialize() {
        for (IDataEntityProperty p : getModel().getDataEntityType().findEntry(ENTRY).getItemType().getProperties()) {
            ControlAp<?> ap = new ControlAp<>(p.getName(), p.getName());
            modifyControlAp(ap);
            if (ap.getVisible() != null) {
                getView().setVisible(!ap.getVisible().isEmpty(), ap.getKey());
            }
            if (ap.getLock() != null) {
                getView().setEnable(ap.getLock().isEmpty(), ap.getKey());
            }
        }
    }

    /**
     * Loads the target rows named by the custom param entryIds that pass genQFilter for the org (custom param orgId,
     * else the current org), widened by processSelectDate, each row keeping its id; then the LOAD rules. The load is the
     * model's init: values it sets fire no change events.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String entry = getTargetEntryName();
        Set<Long> chosen = new LinkedHashSet<>();
        List<?> ids = getView().getFormShowParameter().getCustomParam("entryIds");
        Object org = getView().getFormShowParameter().getCustomParam("orgId");
        List<QFilter> filters = genQFilter(org == null ? RequestContext.get().getOrgId() : ((Number) org).longValue());
        filters.add(new QFilter(entry + ".id", "in", ids == null ? new ArrayList<>() : ids));
        Set<Object> billIds = new HashSet<>();
        for (DynamicObject hit : QueryServiceHelper.query(getTargetEntityName(), "id," + entry + ".id", filters.toArray(new QFilter[0]))) {
            billIds.add(hit.get("id"));
            chosen.add(hit.getLong(entry + ".id"));
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(getTargetEntityName(), "id",
            new QFilter[]{new QFilter("id", "in", billIds)});
        processSelectDate(bills, chosen);
        getModel().beginInit();
        DynamicObjectCollection grid = getModel().getEntryEntity(ENTRY);
        Set<String> heads = getLinkedHeadField();
        for (DynamicObject bill : bills) {
            for (DynamicObject src : bill.getDynamicObjectCollection(entry)) {
                if (!chosen.contains(src.getLong("id"))) {
                    continue;
                }
                DynamicObject row = grid.addNew();
                for (IDataEntityProperty p : grid.getDynamicObjectType().getProperties()) {
                    DynamicObject from = heads.contains(p.getName()) ? bill : src;
                    if (!"seq".equals(p.getName()) && from.hasValue(p.getName())) {
                        row.set(p.getName(), from.getRaw(p.getName()));
                    }
                }
            }
        }
        runRule(TriggerEventType.LOAD);
        getModel().endInit();
    }

    /** A changed grid field runs its row's PROCHANGE rules. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        int row = e.getChangeSet()[0].getRowIndex();
        if (getModel().getDataEntityType().findEntryOf(e.getProperty().getName()) != null && row >= 0) {
            runSingleRule(row, getModel().getEntryRowEntity(ENTRY, row), TriggerEventType.PROCHANGE);
        }
    }

    /** An added grid row gets afterAddRow (focus: the first selected row, else the row before it), then its ADD rules. */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        if (!ENTRY.equals(e.getEntryProp().getName())) {
            return;
        }
        int[] selected = ((EntryGrid) getView().getControl(ENTRY)).getSelectRows();
        for (RowDataEntity r : e.getRowDataEntities()) {
            afterAddRow(r.getDataEntity(), selected.length > 0 ? selected[0] : r.getRowIndex() - 1);
            runSingleRule(r.getRowIndex(), r.getDataEntity(), TriggerEventType.ADD);
        }
    }
}
