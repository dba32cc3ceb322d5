package kd.mmc.pom.business.orderrestructure;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Services of the restructure bill and the component lists.
 */
public class OrderRestructureService {

    /**
     * The modal form formId, captioned, that reports its closing to the plug-in under actionId.
     */
    public static FormShowParameter importBom(String caption, AbstractFormPlugin plugin, String actionId, String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCaption(caption);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        return showParameter;
    }
}
