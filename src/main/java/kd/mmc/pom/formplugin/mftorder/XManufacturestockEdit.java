/*
 * Stock change edit plugin: on a new bill it picks a default transaction type for the chosen org,
 * and on a stockentry row click it makes auxpropertyfield editable only when the row's master
 * material has auxiliary properties turned on. Both read the bill model, and setDefaultTrans needs
 * the org already filled by the parent's afterCreateNewData.
 */
package kd.mmc.pom.formplugin.mftorder;

import java.util.EventObject;

import kd.bd.mpdm.formplugin.stockchange.StockChangeTplEdit;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class XManufacturestockEdit extends StockChangeTplEdit implements RowClickEventListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent runs first so that org is set before setDefaultTrans reads it; with no org,
        // no default is set.
        super.afterCreateNewData(e);
        setDefaultTrans();
    }


    public void entryRowClick(RowClickEvent evt){
        //按物料是否启用辅助属性，控制辅助属性字段是否可编辑
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if(StringUtils.equals("stockentry",entryGrid.getKey())){
            DynamicObject entryentity = this.getModel().getEntryRowEntity("stockentry", this.getSelectEntryRowIndex());
            if (entryentity == null) {
                return;
            }
            DynamicObject material = entryentity.getDynamicObject("materialid");
            if (material == null) {
                return;
            }
            Boolean enable = Boolean.FALSE;
            // Evaluated on every click, so the field's editable state always follows the row last
            // clicked.
            enable = isUseAuxpty(material);
            this.getView().setEnable(enable,(new String[] { "auxpropertyfield"}));
        }
    }

    private Boolean isUseAuxpty(DynamicObject material) {
         // The flag is read from the master material reached through masterid and loaded from
         // cache, not from the row's own material.
         Object pkValue = material.getDynamicObject("masterid").getPkValue();
         DynamicObject masterMaterial = BusinessDataServiceHelper.loadSingleFromCache("bd_material", new QFilter[]{new QFilter("id", "=", pkValue)});
         if (masterMaterial.getBoolean("isuseauxpty")) {
             return Boolean.TRUE;
         }
         return Boolean.FALSE;

    }

    private void setDefaultTrans(){
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) return;
        // All conditions are joined with AND: isfault, base data visible to the org, pomorom P,
        // the fixed transaction type id, status C, enabled and stock-change enabled.
        QFilter qFilter= new QFilter("isfault", "=","1");
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(
                "mpdm_transactproduct", Long.parseLong(org.getPkValue().toString()));
        qFilter.and(baseDataFilter);
        qFilter.and(new QFilter("pomorom", "=","P"));
        qFilter.and(new QFilter("transactiontype", "=", Long.valueOf("738166303168232448")));
        qFilter.and(new QFilter("status", "=","C"));
        qFilter.and(new QFilter("enable", "=","1"));
        qFilter.and(new QFilter("isstockchange", "=","1"));
        DynamicObject[] transTypes = BusinessDataServiceHelper.load("mpdm_transactproduct",
                "number,name", new QFilter[] { qFilter });
        // Only a single match is applied; zero or several matches leave transactiontypeid as it
        // was.
        if(transTypes!=null&&transTypes.length==1)
        this.getModel().setItemValueByNumber("transactiontypeid",transTypes[0].getString("number"));
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

    }

}
