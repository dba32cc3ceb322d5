// Host platform stand-in: an operation being run from a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private String operateKey;
    private String type;
    private String entityId;
    private IFormView view;
    private OperateOption option;
    private ListSelectedRowCollection listSelectedData;

    public void init(String operateKey, String type, String entityId, IFormView view, OperateOption option,
            ListSelectedRowCollection listSelectedData) {
        this.operateKey = operateKey;
        this.type = type;
        this.entityId = entityId;
        this.view = view;
        this.option = option;
        this.listSelectedData = listSelectedData;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
