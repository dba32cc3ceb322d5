/*
 * Drives an order edit form's "stockentry" rows, keeping each row's chain of supply fields
 * consistent. registerListener attaches lookup listeners to four fields, and beforeF7Select
 * narrows each picker using a value from the same row or the header. Field changes cascade down
 * the same chain: a new supply organization clears the warehouse and location and picks a default
 * supplier, and a new warehouse clears the location. Editability of the material and level cells
 * is set after data binding and kept current on new rows and replacement-group edits. Deleting
 * rows is refused for rows not added by hand or rows with downstream documents.
 */
package kd.mmc.pom.formplugin.mroorder;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class MROToolEdit extends AbstractBillPlugIn implements BeforeF7SelectListener{
    /**
     * Lookup fields whose pickers are filtered by beforeF7Select; a key added here also needs a
     * branch there, otherwise its picker opens unfiltered.
     */
    private static final String[] f7Keys = new String[]{"supplierid", "supplyorgid", "warehouseid", "location"};

    public void registerListener(EventObject e) {
        super.registerListener(e);
        for(String f7Key : f7Keys) {
            BasedataEdit basedataEdit = this.getView().getControl(f7Key);
            basedataEdit.addBeforeF7SelectListener(this);
        }

    }

    /**
     * Guards only the "deleteentry" operation and cancels it as a whole if any selected row fails,
     * so no row is removed. Manual-source errors are reported before downstream-document errors,
     * so the second message appears only once the first kind is cleared. Row numbers in the
     * messages are one-based; for example, a non-manual selected grid row 2 is reported as [3].
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate)e.getSource();
        String name = this.getModel().getDataEntityType().getName();
        if (StringUtils.equals("deleteentry", op.getOperateKey())) {
            EntryGrid entryGrid = this.getView().getControl("stockentry");
            int[] selectRows = entryGrid.getSelectRows();
            List<Integer> errBOMList = new ArrayList<>(selectRows.length);
            List<Integer> errPushList = new ArrayList<>(selectRows.length);
            for(int selectRow : selectRows) {
                String stocksource = (String)this.getModel().getValue("stocksource", selectRow);
                DynamicObject stockEntry = this.getModel().getEntryRowEntity("stockentry", selectRow);
                // The downstream check runs for every selected row, including rows the
                // manual-source test rejects, and it needs a persisted primary key that parses as
                // a long.
                boolean isPush = BFTrackerServiceHelper.isPush(name, "stockentry", Long.parseLong(stockEntry.getPkValue().toString()));
                if (!"A".equals(stocksource)) {
                    errBOMList.add(selectRow + 1);
                } else if (isPush) {
                    errPushList.add(selectRow + 1);
                }
            }
            if (!errBOMList.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行分录不是手工新增。", "MROToolEdit_0", "mmc-pom-formplugin", new Object[0]), errBOMList.toString()));
                e.setCancel(true);
                return;
            }
            if (!errPushList.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行分录存在下游单据。", "MROToolEdit_1", "mmc-pom-formplugin", new Object[0]), errPushList.toString()));
                e.setCancel(true);
                return;
            }
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A tool update changes data outside the form, so the form is refreshed to show it. A new
        // row is assumed to be appended last, which is why size - 1 is its index.
        if ("updatetool".equals(e.getOperateKey())) {
            this.getView().invokeOperation("refresh");
        }else if ( StringUtils.equals( "newentry",e.getOperateKey())  ) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry") ;
           setLevelEnable( entryEntity.size() - 1 );
        }

    }
    /**
     * Order status is set first; the per-row enable states are then applied between beginInit and
     * endInit, and updateView redraws the grid so they take effect.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        MPDMMftGenStocksUtils.setOrderStatus(this.getModel(),this.getView());
        IFormView view = this.getView();
        this.getModel().beginInit();
        //设置单元格是否可编辑
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");

        for ( int i = 0; i < entryEntity.size(); ++i) {
            String stocksource = (String)this.getModel().getValue("stocksource", i);
            // Only source "A" rows (those added by hand, per the delete check) may change their
            // material.
            if (!"A".equals(stocksource)) {
                view.setEnable(Boolean.FALSE, i, new String[]{"materielmasterid"});
            } else {
                view.setEnable(Boolean.TRUE, i, new String[]{"materielmasterid"});
            }
            this.setLevelEnable( i  );
        }
        this.getModel().endInit();
        view.updateView("stockentry");

    }
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read, so a batch change acts on its first row
        // only.
        int changeIndex = e.getChangeSet()[0].getRowIndex();
        Object newObj = e.getChangeSet()[0].getNewValue();
        switch(key) {
            case "entryreplacegroup":
                // The enable state is updated before removeLevel, so a cleared group disables the
                // level cell and resets it to 0 in the same change.
                setLevelEnable(changeIndex);
                removeLevel(changeIndex);
                break;
            case "begintime":
                this.calUseTime(changeIndex);
                break;
            case "endtime":
                this.calUseTime(changeIndex);
                break;
            case "supplyorgid":
                supplyorgChange(changeIndex);
                break;
            case "warehouseid":
                this.warehouseChange(changeIndex);
                break;
            case "materielmasterid":
                if (newObj != null) {
                    // Copies the chosen material's base unit into the row's unit; clearing the
                    // material leaves the existing unit unchanged.
                    this.getModel().setValue("materialunitid", ((DynamicObject)newObj).get("baseunit"), changeIndex);
                }
        }

    }

    /**
     * Shared listener for all four keys in f7Keys, dispatched by field name; any other field falls
     * through with no filter.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey=e.getProperty().getName();
        if (fieldKey.equals("supplyorgid")) {
            //供货组织
            supplyOrgBeforeF7Select(e);
        }else if (fieldKey.equals("warehouseid")) {
            //仓库
            this.warehouseBeforeF7Select( e );
        }else if (fieldKey.equals("location")) {
            //库位
            this.locationBeforeF7Select( e );
        }else if(fieldKey.equals("supplierid")){
            this.supplyerBeforeF7Select( e );
        }

    }
    /**
     * Applies a filter only when the row's supply mode is "bos_org" and a supply organization is
     * set. The allowed suppliers are the organization's owners, plus the organization itself when
     * its "fisaccounting" flag is true; this is the same list supplyorgChange uses for its
     * default.
     */
    private void supplyerBeforeF7Select(BeforeF7SelectEvent e) {
        int row=e.getRow();
        String supplyMode = (String)this.getModel().getValue("supplymode", row);
        DynamicObject supplyOrg = (DynamicObject)this.getModel().getValue("supplyorgid", row);
        if ("bos_org".equals(supplyMode) && supplyOrg != null) {

            ArrayList<Object> candidateOwners = new ArrayList<>();
            Long orgId = (Long)supplyOrg.getPkValue();
            List<Object> ownerArray = MPDMMftGenStocksUtils.getOwners(orgId);
            candidateOwners.addAll(ownerArray);
            if ((Boolean)supplyOrg.get("fisaccounting")) {
                candidateOwners.add(supplyOrg.get("id"));
            }

            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", candidateOwners));
        }

    }

    /**
     * A location can only be picked after a warehouse. The warehouse is reloaded in full to read
     * its "entryentity" rows, and the picker is limited to their non-null locations; a warehouse
     * with no locations yields an empty "in" list.
     */
    private void locationBeforeF7Select(BeforeF7SelectEvent e) {
        List<Object> locationList = new ArrayList<>();
        DynamicObject warehouse = (DynamicObject)this.getModel().getValue("warehouseid", e.getRow());
        if (warehouse == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入供货仓库。", "MROToolEdit_2", "mmc-pom-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            warehouse = BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(), "bd_warehouse");
            DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");

            for(int i = 0; i < col.size(); ++i) {
                DynamicObject obj = col.get(i);
                DynamicObject location = (DynamicObject)obj.get("location");
                if (location != null) {
                    locationList.add(location.getPkValue());
                }
            }

            ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", locationList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }

    }

    /**
     * Requires a supply organization on the row and limits the picker to the warehouse IDs
     * WarehouseHelper returns for it, with null IDs dropped.
     */
    private void warehouseBeforeF7Select(BeforeF7SelectEvent  e) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("supplyorgid", e.getRow());
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入供货组织", "MROToolEdit_3", "mmc-pom-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            Long[] warehouseids = WarehouseHelper.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
            List<Long> ids = new ArrayList<>();

            for(Long warehouseid : warehouseids) {
                if (warehouseid != null) {
                    ids.add(warehouseid);
                }
            }

            ListShowParameter listShowParameter;
            QFilter qfilter;
            // Both branches add an "in" filter; the else branch uses the single value
            // Long.valueOf("0") instead of the empty list.
            if (!ids.isEmpty()) {
                listShowParameter = (ListShowParameter)e.getFormShowParameter();
                qfilter = new QFilter("id", "in", ids);
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            } else {
                listShowParameter = (ListShowParameter)e.getFormShowParameter();
                qfilter = new QFilter("id", "in", Long.valueOf("0"));
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            }
        }

    }

    /**
     * Reads the header "org", not the row, and limits the single-select picker to the IDs
     * getAllToOrg returns for it. With no header organization the picker opens unfiltered.
     */
    private void supplyOrgBeforeF7Select(BeforeF7SelectEvent e) {
        DynamicObject supplyOrg = (DynamicObject)this.getModel().getValue("org");
        if (supplyOrg != null) {
            List<Long> idList = OrgUnitServiceHelper.getAllToOrg("04", "05", Long.valueOf(supplyOrg.getPkValue().toString()), true);
            e.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.setMultiSelect(false);
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));
        }

    }

    /**
     * A location belongs to a warehouse, so any warehouse change empties the row's location.
     */
    private void warehouseChange(int changeIndex) {
        this.getModel().setValue("location", null, changeIndex);
    }

    /**
     * The warehouse and location are cleared first because the warehouse picker depends on the
     * supply organization. The supplier default follows the same rule as supplyerBeforeF7Select
     * and takes the first candidate: owners first, then the organization itself. With no
     * candidates the supplier is cleared, and outside "bos_org" mode it is left as is.
     */
    private void supplyorgChange(int changeIndex) {
        this.getModel().setValue("warehouseid", null, changeIndex);
        this.getModel().setValue("location", null, changeIndex);
        String supplyMode = (String)this.getModel().getValue("supplymode", changeIndex);
        DynamicObject supplyOrg = (DynamicObject)this.getModel().getValue("supplyorgid", changeIndex);
        if ("bos_org".equals(supplyMode) && supplyOrg != null) {
            ArrayList<Object> candidateOwners = new ArrayList<>();
            Long orgId = (Long)supplyOrg.getPkValue();
            List<Object> ownerArray = MPDMMftGenStocksUtils.getOwners(orgId);
            candidateOwners.addAll(ownerArray);
            if ((Boolean)supplyOrg.get("fisaccounting")) {
                candidateOwners.add(supplyOrg.getPkValue());
            }

            if (!candidateOwners.isEmpty()) {
                this.getModel().setValue("supplierid", candidateOwners.get(0), changeIndex);
            } else {
                this.getModel().setValue("supplierid", null, changeIndex);
            }
        }

    }

    /**
     * An empty replacement group resets the level to 0; a null group does not match "" and leaves
     * the level unchanged.
     */
    private void removeLevel(int changeIndex) {
        String rep = (String)this.getModel().getValue("entryreplacegroup", changeIndex);
        if ("".equals(rep)) {
            this.getModel().setValue("entrylevel", 0, changeIndex);
        }

    }

    // Currently does nothing.
    private void calUseTime(int changeIndex) {
    }

    /**
     * The level cell is editable only when the row has a replacement group. A null group does not
     * equal "", so it enables the cell, the same way removeLevel keeps the level.
     */
    private void setLevelEnable(int i) {
        String rep = (String)this.getModel().getValue("entryreplacegroup", i);
        if ("".equals(rep)) {
            this.getView().setEnable(Boolean.FALSE, i, new String[]{"entrylevel"});
        } else {
            this.getView().setEnable(Boolean.TRUE, i, new String[]{"entrylevel"});
        }

    }
}
