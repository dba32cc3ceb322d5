/*
 * Shows three tabbed lists of pom_mronrc bills that have at least one favourer, and handles the
 * list operations on them. Before binding, each tab's list gets an id filter built from SQL over
 * t_pom_mroorder joined with t_pom_mulfavorer: the current user's favourites, the records whose
 * entry fmaintrade equals the user's professiona from mpdm_manuperson, and every favourited
 * record. Operations act on the rows selected in the current tab's list: refresh rewrites
 * protxtind, deletefavor takes the current user out of each bill's mulfavorer, and returndata
 * hands one id back to the parent form and closes. Hyperlink clicks open the bill in a modal form.
 */
package kd.mmc.pom.formplugin.mrocard;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Holds no state of its own; the control keys of the tab and the three lists are written out as
 * literals in the methods.
 */
public class MroNrcFavoriteDefFilter extends AbstractListPlugin implements TabSelectListener, HyperLinkClickListener {
    private static final String BILLLISTAP_MY = "mylist";
    private static final String BILLLISTAP_IND = "industrylist";
    private static final String BILLLISTAP_DEF = "defaultlist";

    /**
     * The tab listener drives the permission tip in tabSelected, and the three hyperlink listeners
     * route clicks from each list to hyperLinkClick.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
        BillList mylist = this.getView().getControl("mylist");
        mylist.addHyperClickListener(this);
        BillList indList = this.getView().getControl("industrylist");
        indList.addHyperClickListener(this);
        BillList defList = this.getView().getControl("defaultlist");
        defList.addHyperClickListener(this);
    }

    /**
     * Only list hyperlink events are handled; the row's primary key is cast to Long, so the lists
     * must hold Long keys.
     */
    public void hyperLinkClick(HyperLinkClickEvent args) {
        if (args instanceof BillListHyperLinkClickEvent) {
            BillListHyperLinkClickEvent evt = (BillListHyperLinkClickEvent)args;
            ListSelectedRow currRow = evt.getCurrentRow();
            Long id = (Long)currRow.getPrimaryKeyValue();
            BillShowParameter form = new BillShowParameter();
            form.setFormId("pom_mronrc");
            form.setPkId(id);
            form.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(form);
        }

    }

    /**
     * Opens the same modal pom_mronrc form that hyperLinkClick opens, through the list plugin's
     * own hyperlink callback.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        args.getRowIndex();
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        ListSelectedRow currRow = hyperLinkClickEvent.getCurrentRow();
        Long id = (Long)currRow.getPrimaryKeyValue();
        BillShowParameter form = new BillShowParameter();
        form.setFormId("pom_mronrc");
        form.setPkId(id);
        form.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(form);
    }

    /**
     * Only warns when the industry tab is chosen; the list filter itself was already fixed in
     * beforeBindData.
     */
    public void tabSelected(TabSelectEvent e) {
        String tabKey = e.getTabKey();
        if ("industryap".equals(tabKey)) {
            Long id = UserServiceHelper.getCurrentUserId();
            QFilter userFil = new QFilter("id", "=", id);
            DynamicObject userNo = QueryServiceHelper.queryOne("bos_user", "number", new QFilter[]{userFil});
            QFilter manupersonFil = new QFilter("user.number", "=", userNo.getString("number"));
            DynamicObject manuperson = QueryServiceHelper.queryOne("mpdm_manuperson", "professiona,enable", new QFilter[]{manupersonFil});
            // The tip appears when the user has no manuperson record, its professiona is 0, or its
            // enable value is 0.
            if (manuperson == null || manuperson.getLong("professiona") == 0L || manuperson.getLong("enable") == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("当前人员无行业收藏夹查看权限。", "MroNrcFavoriteDefFilter_4", "mmc-pom-formplugin", new Object[0]));
            }
        }

    }

    /**
     * Shows the user's industry name, or the default text from getProTxt, in protxtind when the
     * form opens.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("protxtind", this.getProTxt());
        this.getView().updateView();
    }

    /**
     * Every operation handled here reads its selection from the list on the tab that is open at
     * that moment.
     */
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        BillList billList = this.checkTabList();
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        String operateKey = e.getOperateKey();
        if ("refresh".equals(operateKey)) {
            this.getModel().setValue("protxtind", this.getProTxt());
            this.getView().updateView();
        }

        // Example: if the bill's favourers are users A, B and C and the current user is B, ids
        // becomes [A, C], and the collection is rebuilt with rows for A and C loaded from
        // bos_user.
        if ("deletefavor".equals(operateKey)) {
            if (selectRows != null && selectRows.size() != 0) {
                long currId = UserServiceHelper.getCurrentUserId();
                DynamicObject[] bill = new DynamicObject[selectRows.size()];
                int k = 0;

                for (ListSelectedRow row : selectRows) {
                    List<Long> ids = new ArrayList<>(16);
                    Long billId = (Long)row.getPrimaryKeyValue();
                    // Only the mulfavorer property is loaded, and only that collection is changed
                    // before the save.
                    DynamicObject billData = BusinessDataServiceHelper.loadSingle(billId, "pom_mronrc", "mulfavorer");
                    DynamicObjectCollection favData = billData.getDynamicObjectCollection("mulfavorer");

                    // keep every favourer except the current user
                    for(int i = 0; i < favData.size(); ++i) {
                        Long basedataid = favData.get(i).getLong("fbasedataid_id");
                        // currId is a primitive long, so basedataid is unboxed and the values are
                        // compared, not the references.
                        if (basedataid != currId) {
                            ids.add(basedataid);
                        }
                    }

                    // The collection is cleared and rebuilt from freshly loaded user objects
                    // rather than by removing single rows.
                    favData.clear();
                    // When the current user was the only favourer, ids is empty, no users are
                    // loaded, and the bill is saved with an empty mulfavorer.
                    if (ids.size() != 0) {
                        QFilter fil = new QFilter("id", "in", ids);
                        DynamicObject[] userInfo = BusinessDataServiceHelper.load("bos_user", "id,number,name", new QFilter[]{fil});

                        for (DynamicObject info : userInfo) {
                            DynamicObject base = new DynamicObject(favData.getDynamicObjectType());
                            base.set("fbasedataid", info);
                            favData.add(base);
                        }
                    }

                    // k counts the selected rows, so the array holds exactly one bill for each
                    // selected row.
                    bill[k] = billData;
                    ++k;
                }

                // All changed bills are saved in one call after the loop; the selection is then
                // cleared because the rows may no longer pass the list filter.
                SaveServiceHelper.save(bill);
                billList.clearSelection();
                this.getView().updateView();
                this.getView().showSuccessNotification(ResManager.loadKDString("取消收藏成功。", "MroNrcFavoriteDefFilter_6", "mmc-pom-formplugin", new Object[0]));
            } else {
                // A new empty object is created only to read the entity's display name for the tip
                // text.
                DynamicObject nameDyn = BusinessDataServiceHelper.newDynamicObject("pom_mronrc");
                String name = nameDyn.getDynamicObjectType().getDisplayName().getLocaleValue();
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先勾选%1$s。", "MroNrcFavoriteDefFilter_5", "mmc-pom-formplugin", new Object[0]), name));
                return;
            }
        }

        if ("returndata".equals(operateKey)) {
            // Empty selection gets a tip; a null selection skips every branch below and does
            // nothing.
            if (selectRows != null && selectRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("未选择数据", "MroNrcFavoriteDefFilter_9", "mmc-pom-formplugin", new Object[0]));
                return;
            }

            if (selectRows != null && selectRows.size() > 1) {
                // The button's label is read from the runtime metadata of pom_mronrc_favorite so
                // the tip names the returndata control.
                String id = MetadataDao.getIdByNumber("pom_mronrc_favorite", MetaCategory.Form);
                FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
                List<ControlAp<?>> items = formMeta.getItems();
                String name = "";

                for (ControlAp<?> item : items) {
                    if ("returndata".equals(item.getKey())) {
                        name = item.getName().getLocaleValue();
                        break;
                    }
                }

                this.getView().showTipNotification(String.format(ResManager.loadKDString("不支持批量%1$s，请重新选择数据", "MroNrcFavoriteDefFilter_10", "mmc-pom-formplugin", new Object[0]), name));
            } else if (selectRows != null) {
                Long billId = 0L;

                for (ListSelectedRow row : selectRows) {
                    billId = (Long)row.getPrimaryKeyValue();
                }

                // The parent receives the single bill id, and then this list form closes.
                this.getView().returnDataToParent(billId);
                this.getView().close();
            }
        }

    }

    /**
     * Maps the current tab key to its list; any other key gives the new BillList made on the line
     * below, which is not one of the form's controls.
     */
    private BillList checkTabList() {
        Tab tab = this.getView().getControl("tabap");
        BillList billList = new BillList();
        switch(tab.getCurrentTab()) {
        case "myreportap":
            billList = this.getView().getControl("mylist");
            break;
        case "industryap":
            billList = this.getView().getControl("industrylist");
            break;
        case "defaultap":
            billList = this.getView().getControl("defaultlist");
            break;
        default:
            break;
        }

        return billList;
    }

    /**
     * Return is offered only when the parent form is pom_mronrc; from any other parent the button
     * is hidden.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        if (!"pom_mronrc".equals(parentFormId)) {
            this.getView().setVisible(false, new String[]{"returndata"});
        }

    }

    /**
     * The three filters are computed once here, so changes to favourites show up in a list only
     * after it is bound again.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setMyFilter();
        this.setIndFilter();
        this.setDefFilter();
    }

    private void setMyFilter() {
        List<Long> ids = this.getMyFilter();
        BillList billList = this.getView().getControl("mylist");
        // An empty ids list still becomes an "in" filter on the list.
        QFilter fil = new QFilter("id", "in", ids);
        billList.setFilter(fil);
    }

    /**
     * Returns the ids of t_pom_mroorder rows that have a t_pom_mulfavorer row for the current
     * user.
     */
    private List<Long> getMyFilter() {
        List<Long> ids = new ArrayList<>(16);
        List<Long> idFil = new ArrayList<>(8);
        Long currId = UserServiceHelper.getCurrentUserId();
        idFil.add(currId);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select tpm.fid from t_pom_mroorder tpm ");
        sql.append("inner join t_pom_mulfavorer tpmu on tpm.fid = tpmu.fid where");
        // appendIn binds the single user id as an IN parameter instead of placing it in the SQL
        // text.
        sql.appendIn("tpmu.fbasedataid", idFil.toArray());
        // Grouping by fid keeps each bill once even when several joined rows match.
        sql.append("group by tpm.fid");
        // The try-with-resources closes the DataSet after it is read; queries go to the scm route.
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), new DBRoute("scm"), sql)) {
            for (Row row : dataSet) {
                Long id = row.getLong("fid");
                ids.add(id);
            }
        }

        return ids;
    }

    private void setIndFilter() {
        List<Long> ids = this.getIndFilter();
        BillList billList = this.getView().getControl("industrylist");
        QFilter fil = new QFilter("id", "in", ids);
        billList.setFilter(fil);
    }

    /**
     * Returns the ids of favourited bills whose entry fmaintrade equals the current user's
     * professiona.
     */
    private List<Long> getIndFilter() {
        List<Long> ids = new ArrayList<>(16);
        Long currId = UserServiceHelper.getCurrentUserId();
        QFilter userFil = new QFilter("id", "=", currId);
        DynamicObject userNo = QueryServiceHelper.queryOne("bos_user", "number", new QFilter[]{userFil});
        QFilter manupersonFil = new QFilter("user.number", "=", userNo.getString("number"));
        DynamicObject manuperson = QueryServiceHelper.queryOne("mpdm_manuperson", "professiona,enable", new QFilter[]{manupersonFil});
        Long proId = null;
        // proId stays null unless a manuperson record exists with a nonzero professiona and enable
        // equal to 1, the same test used in getProTxt.
        if (manuperson != null && manuperson.getLong("professiona") != 0L && manuperson.getLong("enable") == 1L) {
            proId = manuperson.getLong("professiona");
        }

        StringBuilder sql = new StringBuilder();
        sql.append("select tpm.fid from t_pom_mroorder tpm ");
        sql.append("inner join t_pom_mulfavorer tpmu on tpm.fid = tpmu.fid ");
        sql.append("inner join t_pom_mroorderentry tpme on tpm.fid = tpme.fid ");
        // The entry join can repeat a bill once per entry and per favourer, so the group by
        // reduces the result to one fid per bill.
        sql.append("where tpme.fmaintrade = ? group by tpm.fid");
        // A null proId is bound as the parameter; under SQL rules "= NULL" is never true, so no
        // row is returned and the industry list stays empty.
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), new DBRoute("scm"), sql.toString(), new Object[]{proId})) {
            for (Row row : dataSet) {
                Long id = row.getLong("fid");
                ids.add(id);
            }
        }

        return ids;
    }

    private void setDefFilter() {
        List<Long> ids = this.getDefFilter();
        BillList billList = this.getView().getControl("defaultlist");
        QFilter fil = new QFilter("id", "in", ids);
        billList.setFilter(fil);
    }

    /**
     * Lists every bill with at least one favourer, for any user; the inner join drops bills that
     * no user has favourited.
     */
    private List<Long> getDefFilter() {
        List<Long> ids = new ArrayList<>(16);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select tpm.fid from t_pom_mroorder tpm ");
        sql.append("inner join t_pom_mulfavorer tpmu on tpm.fid = tpmu.fid ");
        sql.append("group by tpm.fid");
        try (DataSet dataSet = DB.queryDataSet("favorite_default", new DBRoute("scm"), sql)) {
            for (Row row : dataSet) {
                Long id = row.getLong("fid");
                ids.add(id);
            }
        }

        return ids;
    }

    /**
     * Starts from the localized default text and returns the professiona's name from
     * mpdm_professiona only when the manuperson record passes the same enable and professiona test
     * as getIndFilter.
     */
    private String getProTxt() {
        String pro = ResManager.loadKDString("无人员制造属性维护行业信息", "MroNrcFavoriteDefFilter_8", "mmc-pom-formplugin", new Object[0]);
        Long id = UserServiceHelper.getCurrentUserId();
        QFilter userFil = new QFilter("id", "=", id);
        DynamicObject userNo = QueryServiceHelper.queryOne("bos_user", "number", new QFilter[]{userFil});
        QFilter manupersonFil = new QFilter("user.number", "=", userNo.getString("number"));
        DynamicObject manuperson = QueryServiceHelper.queryOne("mpdm_manuperson", "professiona,enable", new QFilter[]{manupersonFil});
        if (manuperson != null && manuperson.getLong("professiona") != 0L && manuperson.getLong("enable") == 1L) {
            QFilter idFil = new QFilter("id", "=", manuperson.getLong("professiona"));
            DynamicObject professiona = QueryServiceHelper.queryOne("mpdm_professiona", "name", new QFilter[]{idFil});
            pro = professiona.getString("name");
        }

        return pro;
    }
}
