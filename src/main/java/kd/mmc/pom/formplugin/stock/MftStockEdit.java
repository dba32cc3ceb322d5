/*
 * Bill edit plugin that runs when a stockentry grid row is clicked. It enables or disables the
 * auxpropertyfield control according to whether the master record of that row's material uses
 * auxiliary properties. registerListener must attach the plugin to the grid, or entryRowClick is
 * never called.
 */
package kd.mmc.pom.formplugin.stock;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MftStockEdit extends AbstractBillPlugIn implements RowClickEventListener {
      @Override
     public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        entryGrid.addRowClickListener(this);
    }
   @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        if (!StringUtils.equals("stockentry", entryGrid.getKey())){
            return;
        }
        DynamicObject entryentity = getModel().getEntryRowEntity("stockentry", this.getSelectEntryRowIndex());
        if(entryentity == null){
            return;
        }
        DynamicObject material = entryentity.getDynamicObject("materialid");
        if(material == null){
            return;
        }
        Boolean enable = isUseAuxpty(material);
        this.getView().setEnable(enable,new String[]{"auxpropertyfield"});
    }

    /**
     * 是否启用辅助属性
     */
    private Boolean isUseAuxpty(DynamicObject material) {
         // Takes the master id from the row's material and loads that master material from cache
         // to read isuseauxpty.
         Object pkValue = material.getDynamicObject("masterid").getPkValue();
         DynamicObject masterMaterial = BusinessDataServiceHelper.loadSingleFromCache("bd_material",new QFilter[]{new QFilter("id","=",pkValue)});
         if(masterMaterial.getBoolean("isuseauxpty")){
             return Boolean.TRUE;
         }
         return Boolean.FALSE;
    }

         /**
     * 获取当前选中的分录行下标 默认-1
     */
    private int getSelectEntryRowIndex() {
        // Returns the first selected row, or -1 when nothing is selected.
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        if ((selectRows != null) && (selectRows.length > 0))
            currentEntryIndex = selectRows[0];
        return currentEntryIndex;
    }
}
