/*
 * Collects the conditions for a BOM expansion query (material, configured code, BOM, expand
 * config, quantity and expand time) and loads the expanded rows into the grid "entryentity". The
 * conditions are sent as a one-element JSON array to a BOM query utility. Its reply carries a key,
 * and the rows themselves are read from a distributed cache under that key. On OK, the selected
 * grid rows are handed to the parent view and the form closes. When the form is opened from
 * "pom_restructurbill", beforeBindData first fills the conditions from that bill's custom
 * parameters.
 */
package kd.mmc.pom.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

//生产BOM展开参数表单插件
public class POMBomQueryConfigEdit extends AbstractFormPlugin {

    /**
     * Fixes the column order of the TableValueSetter built in fillEntry, so each row array added
     * there must list its 15 values in exactly this order; adding a column means changing both
     * places.
     */
    public static String[]strName={"entrymaterial","entrymaterialid","baseunit","entryqtynumerator","entryqtydenominator","entryqtytype",
            "entryfixscrap","entryscraprate","entryprocessseq","entryoperationnumber","entryownertype","entryowner","entrysupplyorg","entryconfiguredcode","entryauxproperty"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 查询
        this.addClickListeners("btnquery");
        // 确定
        this.addClickListeners("btnok");
        // 取消
        this.addClickListeners("btncancel");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnquery".equals(control.getKey())) {
            fillEntry();
        }

        // Builds a map from each selected row's seq text to its row object; a later row with the
        // same seq would replace an earlier one. With no selection an empty map is still returned
        // and the form still closes.
        if (StringUtils.equals("btnok", control.getKey())) {
            EntryGrid entryGrid = getView().getControl("entryentity");
            int[] selects = entryGrid.getSelectRows();
            HashMap<String, Object> selectedEntries = new HashMap<>();
            if(selects.length>0){
                for (int i = 0; i < selects.length; i++) {
                    DynamicObject entry = getModel().getEntryRowEntity("entryentity",entryGrid.getSelectRows()[i]);
                    if (null != entry) {
                        selectedEntries.put(entry.getString("seq"), entry);
                    }
                }
            }

            this.getView().returnDataToParent(selectedEntries);
            this.getView().close();
        }
    }


    /**
     * 填充单据体数据
     */
    private void fillEntry() {
        // The cast is needed for beginInit, deleteEntryData and batchCreateNewEntryRow, which the
        // plain model interface is not used for here.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("mftmaterial");// 物料
        DynamicObject configuredcode =(DynamicObject) this.getModel().getValue("configuredcode");// 配置属性
        DynamicObject bomDym = (DynamicObject) this.getModel().getValue("bom"); // bom
        DynamicObject bomexpandconfig = (DynamicObject) this.getModel().getValue("bomexpandconfig");// 默认展开类型
        BigDecimal qty = (BigDecimal)this.getModel().getValue("qty");// 数量
        Date expendbomtime = (Date)this.getModel().getValue("expendbomtime");// 展开bom时间

        JSONObject paramObject = new JSONObject(10);

        // The BOM is optional: without one the query runs on material and expand config alone. It
        // is put before the required-field check, so a failed check simply discards it.
        if(bomDym != null)
        {
            paramObject.put("bomId", (Long)(bomDym.getPkValue()));
        }

        // Material and expand config must both be filled before querying.
        if (mftmaterial == null || bomexpandconfig == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写“物料”和“展开配置”。", "POMBomQueryConfigEdit_1", "mmc-pom-formplugin", new Object[0]));
            return;
        }
        // The query is keyed on the material's master record id, not on the selected material
        // row's own id.
        paramObject.put("materialid",mftmaterial.getDynamicObject("masterid").getPkValue());// 主物料id
        paramObject.put("expandConfig",bomexpandconfig.getPkValue());// 展开配置

        paramObject.put("searchDate",expendbomtime);
        // A missing configured code is sent as 0L rather than left out.
        paramObject.put("configcode",configuredcode==null?0L:configuredcode.getPkValue());// 配置属性


        paramObject.put("org",getUserOrg().getPkValue());// 组织
        paramObject.put("num",qty);// 数量
        paramObject.put("showtype","E");
        paramObject.put("purexpand",true);
        paramObject.put("model","model_im");

        JSONArray filterArrayNew = new JSONArray();
        filterArrayNew.add(paramObject);

        // The parameters go out as JSON text, e.g. one object inside brackets, and the reply comes
        // back as JSON text as well.
        String strRet = CreateStockByBomUtils.getQueryDataResMulType(filterArrayNew.toString());
        JSONArray result =JSON.parseArray(strRet);
        // Success is judged by whether the text "true" occurs anywhere in the serialized reply;
        // only the first element is read after that. If the text is absent, nothing is changed and
        // no message is shown.
        if(result.toString().indexOf("true")>=0){
            JSONObject object = (JSONObject) result.get(0);
            // The reply holds only a dataKey; the row data is read as JSON text from the
            // "mmc-fmm-bomsearch" cache under that key.
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
            String res = (String) cache.get(object.getString("dataKey"));
            JSONArray resArray = JSONArray.parseArray(res);
            if(resArray != null){
                // Change events are held back while the grid is cleared and refilled, so each
                // query replaces the previous result instead of adding to it; endInit must follow,
                // or the model stays in init mode.
                model.beginInit();
                model.deleteEntryData("entryentity");
                TableValueSetter vs = new TableValueSetter(new String[0]);
                for(String fieldName : strName){
                    vs.addField(fieldName, new Object[0]);
                }
                // 收集BOM分录ID
                Set<Long> bomEntryIdSet = new HashSet<>(16);
                // Entry ids are gathered first so all BOM entries are fetched in one call rather
                // than once per row; the set drops repeated ids.
                if (resArray != null) {
                    for (int i = 0; i < resArray.size(); i++) {
                        JSONObject resJson = (JSONObject) resArray.get(i);
                        bomEntryIdSet.add(resJson.getLong("entry_Id"));
                    }
                }
                Map<Long, DynamicObject> bomEntryMap = MsBomQueryHelper.getBomEntryFromCache(bomEntryIdSet);
                for(int i = 0;i<resArray.size();i++){
                    JSONObject resJson = (JSONObject) resArray.get(i);
                    // Process sequence, operation number, owner type, owner, supply org,
                    // configured code and aux property are not in the cached JSON, so they are
                    // taken from the BOM entry with the same entry_Id.
                    DynamicObject bomEntry = bomEntryMap.get(resJson.getLong("entry_Id"));
                    Object entryprocessseq = bomEntry.get("entryprocessseq");
                    Object entryoperationnumber = bomEntry.get("entryoperationnumber");
                    Object entryownertype = bomEntry.get("entryownertype");
                    DynamicObject entryowner = bomEntry.getDynamicObject("entryowner");
                    DynamicObject entrysupplyorg = bomEntry.getDynamicObject("entrysupplyorg");
                    DynamicObject entryauxproperty = bomEntry.getDynamicObject("entryauxproperty");
                    DynamicObject entryconfiguredcode = bomEntry.getDynamicObject("entryconfiguredcode");
                    // The values follow strName: entrymaterialInfo fills entrymaterial,
                    // entrymaterialId fills entrymaterialid, entryunit fills baseunit, and
                    // reference fields left empty become 0L.
                    vs.addRow(new Object[] { resJson.get("entrymaterialInfo"), resJson.get("entrymaterialId"),
                            resJson.get("entryunit"), resJson.get("entryqtynumerator"), resJson.get("entryqtydenominator"),
                            resJson.get("entryqtytype"), resJson.get("entryfixscrap"), resJson.get("entryscraprate"),entryprocessseq,
                            entryoperationnumber, entryownertype, entryowner == null ? 0L : entryowner.getPkValue(), entrysupplyorg == null ? 0L : entrysupplyorg.getPkValue(),
                            entryconfiguredcode == null ? 0L : entryconfiguredcode.getPkValue(), entryauxproperty == null ? 0L : entryauxproperty.getPkValue() });
                }
                model.batchCreateNewEntryRow("entryentity", vs);
                model.endInit();
                // Rows written during init mode are not pushed to the client, so the grid has to
                // be refreshed explicitly.
                this.getView().updateView("entryentity");
            }else{
                // Shown when the cache gives back no data for the key.
                this.getView().showTipNotification(ResManager.loadKDString("查询结果为空，请检查查询条件。", "POMBomQueryConfigEdit_0", "mmc-pom-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 从重构单打开时带入查询条件
     */
    @Override
    public void beforeBindData(EventObject e) {
        // The parent's entity id decides whether the conditions are prefilled; only the
        // restructure bill is handled.
        IFormView parentView = this.getView().getParentView();
        String parentEntity = parentView.getEntityId();

        // 重构指令单
        if(StringUtils.equals("pom_restructurbill",parentEntity)){
            String bomIdStr = (String)this.getView().getFormShowParameter().getCustomParam("bomIdStr");
            String expendbomtimeStr = (String)this.getView().getFormShowParameter().getCustomParam("expendbomtimeStr");
            Date expendbomtime = null;
            try {
                // The text must match "yyyy-MM-dd HH:mm:ss.SSS"; on a parse error the time stays
                // null and is still written to the model below. A missing text is not parsed.
                if (StringUtils.isNotBlank(expendbomtimeStr)) {
                    expendbomtime = (Date) new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parseObject(expendbomtimeStr);
                }
            } catch (ParseException parseException) {

            }
            String qtyStr = (String)this.getView().getFormShowParameter().getCustomParam("qtyStr");
            String materialidStr = (String)this.getView().getFormShowParameter().getCustomParam("materialidStr");

            // All four texts must be non-blank, otherwise no field is set at all; the time is
            // tested as text, so an unparseable time still passes this check.
            if(StringUtils.isNotBlank(bomIdStr)
            && StringUtils.isNotBlank(expendbomtimeStr)
            && StringUtils.isNotBlank(qtyStr)
            && StringUtils.isNotBlank(materialidStr)){
                // Reference fields are set by primary key id; the quantity text is parsed exactly,
                // e.g. "12.5" gives 12.5.
                getModel().setValue("bom",Long.parseLong(bomIdStr));
                getModel().setValue("expendbomtime",expendbomtime);
                getModel().setValue("qty",new BigDecimal(qtyStr));
                getModel().setValue("mftmaterial",Long.parseLong(materialidStr));
                // The expand config is always set to this fixed id.
                getModel().setValue("bomexpandconfig", 1637711947497568256L);
            }
        }
    }


    /**
     * Uses the parent view's "org" field only when the parent's data entity has that property and
     * its value is set. Otherwise orgId stays 0 and the current user's main org is used. The org
     * record is then loaded from cache.
     */
    private DynamicObject getUserOrg(){

        Long orgId = 0L;
        IFormView parentView = this.getView().getParentView();
        if(parentView != null){
            DynamicObject dataEntity = parentView.getModel().getDataEntity();
            if (dataEntity.containsProperty("org")){
                DynamicObject org = (DynamicObject)parentView.getModel().getValue("org");
                if (org != null){
                    orgId = org.getLong("id");
                }
            }
        }
        if (orgId == 0L){
            Long currentUserId = UserServiceHelper.getCurrentUserId();
            orgId = UserServiceHelper.getUserMainOrgId(currentUserId);
        }
        return BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");

    }
}
