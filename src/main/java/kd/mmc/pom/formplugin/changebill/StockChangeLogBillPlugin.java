/*
 * Handles the "changelog" toolbar operation. It opens the "pom_xmfstockchangelog" list in a new
 * main tab, filtered to the selected "stockentry" rows and to the form's organization, and only
 * after a permission check passes. It also narrows the "supplierfield" F7 lookup to suppliers with
 * "enablevmi" set to "1" when the supply mode is "bd_supplier". validateOrgPermission both checks
 * access and adds the organization filter to the same filter list that itemClick then extends with
 * the row filter.
 */
package kd.mmc.pom.formplugin.changebill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能描述： 组件变更明细校验插件
 **/
public class StockChangeLogBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    public static final Log log = LogFactory.getLog(StockChangeLogBillPlugin.class);

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Toolbar item clicks on "tbmain" reach itemClick only after this registration.
        this.addItemClickListeners("tbmain");
        BasedataEdit supplier = this.getView().getControl("supplierfield");
        // The null check lets forms without a "supplierfield" control use the plugin without
        // failing.
        if(supplier!=null){
            supplier.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        log.info("StockChangeLogBillPlugin itemClick in。");
        super.itemClick(evt);
        String targetOperate = "changelog";// 组件变更日志操作
        //是否当前操作
        boolean isOperate;
        isOperate = StringUtils.equals(targetOperate, evt.getOperationKey());
        // Any other toolbar operation returns here, before the grid is read.
        if(!isOperate)
            return;

        //当前界面信息
        IFormView view = this.getView();
        String entityId = view.getEntityId();

        TreeEntryGrid stockentry = view.getControl("stockentry");

        //获取选择行信息并且检测
        int[] selectRows = stockentry.getSelectRows();
        //是否存在选中行情况
        boolean notiRow = selectRows.length > 0;
        if (!notiRow) {
            view.showTipNotification(ResManager.loadKDString("没有选中组件信息。", "StockChangeLogBillPlugin_0", "mmc-pom-formplugin", new Object[0]));
            return;
        }

        // 保存组件实体在数据库中主键行
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity().getDynamicObjectCollection("stockentry");
        Object[] entryIds = new Object[selectRows.length];
        String[] entryIdString = new String[selectRows.length];
        int[] componentseqs = new int[selectRows.length];
        for (int i = 0; i < selectRows.length; i++) {
            int selectRow = selectRows[i];

            componentseqs[i] = selectRow + 1;

            DynamicObject dynamicObject = dynamicObjectCollection.get(selectRow);
            // A null row leaves its slots in entryIds and entryIdString as null.
            if (null == dynamicObject)
                continue;

            Object pkValue = dynamicObject.getPkValue();
            entryIds[i] = pkValue;
            entryIdString[i] = pkValue.toString();

        }

        // 创建列表参数
        ListShowParameter listShowParameter = new ListShowParameter();
        // 开启新的主页标签
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The list is taken by reference, so filters that validateOrgPermission and later steps
        // add to it reach the opened list.
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();

        boolean validateOrgPermission = validateOrgPermission(listShowParameter, filters);
        if(!validateOrgPermission){
            this.getView().showMessage(ResManager.loadKDString("请联系管理员以获取“组件明细变更日志”的查看权限。", "StockChangeLogBillPlugin_1", "mmc-pom-formplugin", new Object[0]));
            return;
        }


        QFilter q = new QFilter("entryidf", "in", entryIds);
        // On "pom_xmftstock" rows are matched by "stockchangeentryid" using string ids; every
        // other form matches "entryidf" against the raw primary keys.
        if(StringUtils.equals("pom_xmftstock", entityId)){
            q = new QFilter("stockchangeentryid", "in", entryIdString);
        }
        filters.add(q);
        // 当前关联的表单
        listShowParameter.setFormId("bos_list");
        // 显示的列表list 表单
        listShowParameter.setBillFormId("pom_xmfstockchangelog");
        // 展示到新页
        view.showForm(listShowParameter);

        log.info("itemClick out。");


    }

    /**
     * 设置组织权限
     * @param listShowParameter 表单数据
     * @param filters  过滤条件
     * @return 校验结果
     */
    private boolean validateOrgPermission(ListShowParameter listShowParameter, List<QFilter> filters) {

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Object orgPkValue = org.getPkValue();


        // 组织权限校验
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());

        String keyEntity = "pom_xmfstockchangelog";
        String permItemId = "47150e89000000ac";

        long produceOrgId = Long.parseLong(orgPkValue.toString());
        int checkPermission = PermissionServiceHelper.checkPermission(userId, produceOrgId, appId, keyEntity, permItemId);
        // Only a result of 1 grants access; nothing is added to the filters on denial.
        if(checkPermission != 1)
            return false;


        // Limits the list to this organization and also passes its id, as a one-element string
        // list, in "useorgIdFilter".
        QFilter orgFilter = new QFilter("org", "=", orgPkValue);
        filters.add(orgFilter);
        List<String> orgPkValues = new ArrayList<>();
        orgPkValues.add(orgPkValue.toString());
        listShowParameter.setCustomParam("useorgIdFilter", orgPkValues);

        return true;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String source = con.getKey();//获取传过来的key,判断查谁的F7界面
        String suppliermode = (String) this.getModel().getValue("supplymodefield");// 获取界面供应模式的值
        if ("supplierfield".equals(source)) {
            // The VMI filter applies only when the supply mode value is exactly "bd_supplier";
            // otherwise the supplier list is left unfiltered.
            if ("bd_supplier".equals(suppliermode)) {
                QFilter qFilter = new QFilter("enablevmi", "=","1");// 设置供应商界面，启用VMI,为="1":是 的过滤条件
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }

        }
    }

}
