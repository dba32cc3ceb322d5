/*
 * Fills a work registration bill's maintenance order reference from a picker and defaults its
 * production person. Clicking the orderno field opens a pom_mroorder list limited to tree entry
 * rows of the bill's organization with taskstatus B and bizstatus A. The close callback is keyed
 * by the same field key. It reads the first selected row's order and tree entry and writes the
 * bill number, ids, seq and project into the model. On a new bill, the production person linked to
 * the current user is filled in.
 */
package kd.mmc.pom.formplugin.exworkregisorder;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

//实工登记单编辑插件
public class ExWorkRegisOrderEdit extends AbstractBillPlugIn implements ClickListener {

    /**
     * This key is used both as the clickable control key and as the close callback action id, so
     * the two must match.
     */
    public static final String KEY_ORDERNO="orderno";
    public static final String POM_MROORDER="pom_mroorder";
    public static final String KEY_ORG="org";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_ORDERNO);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sourceField = (Control) evt.getSource();
        if(StringUtils.equals(sourceField.getKey(),KEY_ORDERNO)){
            showTransList(sourceField.getKey());
        }

    }
    private void showTransList(String sourcekey) {
        String entityNumber = POM_MROORDER;
        DynamicObject org=(DynamicObject)getModel().getValue(KEY_ORG);
        // Without an organization no filter can be built, so the picker is not opened.
        if(org==null){
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "ExWorkRegisOrderEdit_0", "mmc-pom-formplugin", new Object[0]));
            return;
        }

        List<QFilter> filters = new ArrayList<>();
        // All three conditions sit on one query, so only tree entry ids of this organization's
        // orders whose row has both statuses are returned.
        QFilter qFilter=new QFilter("org.id","=",org.getPkValue());
        qFilter.and(new QFilter("treeentryentity.taskstatus","=","B"));
        qFilter.and(new QFilter("treeentryentity.bizstatus", "=", "A"));

        //查询当前组织下满足状态条件的树分录
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(POM_MROORDER, "treeentryentity.id", new QFilter[]{qFilter});
        // The list filter on these ids shows only the matching entry rows, rather than every row
        // of a qualifying order.
        Set<Long> idSet=new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            long id=dynamicObject.getLong("treeentryentity.id");
            idSet.add(id);
        }
        if (!StringUtils.isEmpty(entityNumber)) {
            //只显示满足条件的树分录行
            QFilter entryIdFilter=new QFilter("treeentryentity.id","in",idSet);
            filters.add(entryIdFilter);
            // 设置过滤条件
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
            showParameter.getListFilterParameter().setQFilters(filters);
            // 设置页签关闭回调
            CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
            showParameter.setCloseCallBack(closeCallBack);

            getView().showForm(showParameter);
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        String actionKey = closedCallBackEvent.getActionId();

        // Null return data means the picker closed without a selection. Only the first selected
        // row is read.
        if(closedCallBackEvent.getReturnData()!=null && actionKey.equals(KEY_ORDERNO)){
            ListSelectedRowCollection rows=(ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            Object pk=rows.get(0).getPrimaryKeyValue();
            QFilter qFilter=new QFilter("id","=",pk);
            qFilter.and(new QFilter("treeentryentity.id","=",rows.get(0).getEntryPrimaryKeyValue()));
            // The query joins tree entry fields on the picked tree entry row, so queryOne yields
            // that row's id, seq and project.
            DynamicObject order = QueryServiceHelper.queryOne("pom_mroorder", "id,billno,treeentryentity.id,treeentryentity.seq,treeentryentity.project.id", new QFilter[]{qFilter});
            if(order!=null){
                getModel().setValue("orderno",order.get("billno"));
                getModel().setValue("orderid",order.get("id"));
                getModel().setValue("orderentryid",order.get("treeentryentity.id"));
                getModel().setValue("orderseq",order.get("treeentryentity.seq"));

                // The project is loaded as base data from cache, using the id taken from the
                // picked tree entry row.
                DynamicObject project = BusinessDataServiceHelper.loadSingleFromCache(order.get("treeentryentity.project.id"),"pmpd_project");
                getModel().setValue("entryproject",project);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        //默认填充当前用户对应的生产人员

        long currUserId = RequestContext.get().getCurrUserId();
        // The production person whose user is the current user is loaded with only id, number and
        // name, and written to manuperson.
        QFilter qFilter=new QFilter("user.id","=",currUserId);
        DynamicObject manuPerson=BusinessDataServiceHelper.loadSingle("mpdm_manuperson", "id,number,name", new QFilter[]{qFilter});
        getModel().setValue("manuperson",manuPerson);
    }

}
