/*
 * Makes the distrtype field mandatory only while distrmatchtype is "A". The rule is applied again
 * after new data is created, after binding, and on every change to distrmatchtype, so the flag
 * follows the current value.
 */
package kd.mmc.pom.formplugin.distribplan;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Description:配送方案插件
 */
public class DistrplanProgramPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // The property name is matched case-insensitively.
        if("distrmatchtype".equalsIgnoreCase(name)){
            setDistrTypeMustInput();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        setDistrTypeMustInput();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        setDistrTypeMustInput();
    }

    private void setDistrTypeMustInput(){
        Object distrmatchtype = this.getModel().getValue("distrmatchtype");
        FieldEdit distrtype = getView().getControl("distrtype");
        // If the distrtype control is not on the form, nothing is changed.
        if(distrtype != null){
            distrtype.setMustInput("A".equals(distrmatchtype));
        }
    }
}
