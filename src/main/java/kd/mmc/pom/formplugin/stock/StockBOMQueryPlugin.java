/*
 * Shows a BOM expansion result in an entry grid, lets the user narrow it by a text search, and
 * sends the selected rows back to the calling form. beforeBindData reads the BOM id and quantity
 * from the show parameters and requests the expansion. When the result reports success, it stores
 * the result's cache key in the page cache and calls fillEntry. fillEntry rebuilds the grid from
 * that cached result, and search calls it again with the search text. click returns the chosen
 * rows.
 */
package kd.mmc.pom.formplugin.stock;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class StockBOMQueryPlugin extends AbstractFormPlugin implements SearchEnterListener {

	/**
	 * Entry field keys for the grid; each row array built in fillEntry must list its values in
	 * exactly this order.
	 */
	private static String strName[] = new String[] { "level", "materialmftinfo", "material", "bomreversion",
			"configuredcode", "baseunit", "qtynumerator", "qtydenominator", "qtytype", "standqty", "auxproperty" };

	private static String entry = "stockbomentry";
	/**
	 * Page cache key that holds the distributed-cache key of the current expansion result.
	 */
	private static String ExpendResult = "expendResult";

	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		this.addClickListeners("btnok", "btncancel");
		Search search = this.getControl("searchap");
		search.addEnterListener(this);
	}

    @Override
    public void beforeBindData(final EventObject event) {
        super.beforeBindData(event);
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final String bomIdStr = (String)formShowParameter.getCustomParam("bomIdStr");
        final BigDecimal qty = (BigDecimal)formShowParameter.getCustomParam("qty");
        // A blank bomIdStr maps to 0, but the branch below skips expansion in that case anyway.
        final Long bomID = StringUtils.isNotBlank(bomIdStr) ? Long.parseLong(bomIdStr) : 0L;
        final Long routeId = 0L;
        final Date expendbomtime = new Date();

        // Runs only when a BOM id is given and qty is zero or more; for example qty 5 gives
        // ZERO.compareTo(5) = -1, so expansion runs.
        if (StringUtils.isNotBlank(bomIdStr) && BigDecimal.ZERO.compareTo(qty)<=0) {
            final JSONArray filterArray = new JSONArray(16);
            final JSONObject bomFilterJson = CreateStockByBomUtils.getBomFilterJsonType(bomID, qty, expendbomtime, "A",
                    routeId);
            filterArray.add(bomFilterJson);
            // The result key is built from the same arguments as the filter, so it names the
            // cached data that this request produces.
            final String reskey = CreateStockByBomUtils.getBomFilterStrType(bomID, qty, expendbomtime, "A", routeId);
            final String result = CreateStockByBomUtils.getQueryDataRes(filterArray.toString());
            // Success is detected by the text "true" anywhere in the response; otherwise no key is
            // stored and the grid stays empty.
            if (result.indexOf("true") >= 0) {
                this.getPageCache().put(ExpendResult, reskey);
                this.fillEntry(null, null);
            }
        }
    }
	
	private void fillEntry(String filterValue,List<String> fieldNames) {
		String resKey = this.getPageCache().get(ExpendResult);
		// Without a stored key, fillEntry changes nothing, so a search made before a successful
		// expansion does nothing.
		if (StringUtils.isEmpty(resKey)) {
			return;
		}
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
		String res = (String) cache.get(resKey);
		// If the cached result has expired or is missing, the grid is left as it is.
		if (StringUtils.isEmpty(res)) {
			return;
		}
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		BigDecimal qty = (BigDecimal)formShowParameter.getCustomParam("qty");
	    BigDecimal useratio = (BigDecimal)formShowParameter.getCustomParam("useratio");

		JSONArray resArray = JSONArray.parseArray(res);
		TableValueSetter vs = new TableValueSetter(new String[0]);
		for (String fieldName:this.strName){
			vs.addField(fieldName, new Object[0]);
		}

        // Ids are collected from the full result before any filtering, so the material query in
        // setFastFilter is limited to materials in this result.
        final Set<Long> bomEntryIdSet = new HashSet<>(resArray.size());
        final Set<Object> materialIdSet = new HashSet<>(resArray.size());
		if (resArray != null) {
			for (int i = 0; i < resArray.size(); i++) {
				JSONObject resJson = (JSONObject) (resArray.get(i));
                bomEntryIdSet.add(resJson.getLong("entry_Id"));
                materialIdSet.add(resJson.get("entrymaterialId"));
			}
		}
		// Filtering needs both search text and field names; setFastFilter removes rows from
		// resArray in place, so the loop below sees only matching rows.
		if(StringUtils.isNotBlank(filterValue)){//需要快速过滤物料字段值
			if(!CollectionUtils.isEmpty(fieldNames)){
				this.setFastFilter(filterValue, fieldNames, resArray,materialIdSet);
			}
		}
		Map<Long, DynamicObject> bomEntryMap = MsBomQueryHelper.getBomEntryFromCache(bomEntryIdSet);
		for (int i = 0; i < resArray.size(); i++) {
			JSONObject resJson = (JSONObject) (resArray.get(i));
			DynamicObject bomEntry = bomEntryMap.get(resJson.getLong("entry_Id"));
			DynamicObject entryunit = bomEntry.getDynamicObject("entryunit");

			// A missing quantity type defaults to "A"; it goes into both the stand-quantity
			// calculation and the qtytype column.
			String qtytype = resJson.get("entryqtytype") == null ? "A" : resJson.getString("entryqtytype");
			BigDecimal numerator = resJson.getBigDecimal("entryqtynumerator");
			BigDecimal denominator = resJson.getBigDecimal("entryqtydenominator");
			BigDecimal standQty =MPDMMftGenStocksUtils.calculateStandQty(entryunit,qtytype,useratio,qty,numerator,denominator);

			// Result keys map to strName columns: entrymaterialInfo to materialmftinfo,
			// entrymaterialId to material, bomVer to bomreversion, configCode to configuredcode,
			// entryunit to baseunit.
			vs.addRow(new Object[] { resJson.getString("level"), resJson.get("entrymaterialInfo"), resJson.get("entrymaterialId"),
					resJson.get("bomVer"), resJson.get("configCode"),resJson.get("entryunit"),numerator,denominator,qtytype,standQty,
					resJson.get("entryauxproperty") });
		}
		
		// The entry is deleted and refilled on every call, so a search with no matches leaves the
		// grid empty.
		model.beginInit();
		model.deleteEntryData(entry);
		model.batchCreateNewEntryRow(entry, vs);
		model.endInit();
		this.getView().updateView(entry);
	}
	
	/**
	 * Keeps only the rows whose material matches the search text in any of the given fields. The
	 * material id filter is joined with "and" to the first field's condition, and each later field
	 * is added with "or".
	 */
	private void setFastFilter(String filterValue,List<String> fieldNames,JSONArray resArray, Set<Object> materialIdSet){
		QFilter filter = new QFilter("id","in",materialIdSet);
		for(int i=0;i<fieldNames.size();i++){
			String filterField = fieldNames.get(i);
			if(i==0){
				filter.and(new QFilter(filterField,"ftlike",filterValue));
			}else{
				filter.or(new QFilter(filterField,"ftlike",filterValue));
			}
		}
		// The returned map is keyed by material id; those keys are matched against each row's
		// entrymaterialId below.
		Map<Object, DynamicObject> material = BusinessDataServiceHelper.loadFromCache("bd_material", 
				"id,masterid",filter.toArray());
		if(material == null || material.size() < 1){
			resArray.clear();
		}else{
			Set<Object> materialids = material.keySet();
			// The rows are copied first, so resArray can be cleared and refilled while the copy is
			// iterated, and the caller's array holds only the kept rows.
			JSONArray clone = (JSONArray) resArray.clone();
			resArray.clear();
			for(int i=0;i<clone.size();i++){
				JSONObject resJson = (JSONObject) (clone.get(i));
				Object entrymaterialId = resJson.get("entrymaterialId");
				if(materialids.contains(entrymaterialId)){
					resArray.add(resJson);
				}
			}
		}
	}
	

	@Override 
	public void search(final SearchEnterEvent event) {   
		Search source = (Search)event.getSource();
		String value = event.getText(); 
		List<String> fieldNames = event.getFieldNames(); 
		this.fillEntry(value, fieldNames);
	}

	@Override
	public void click(final EventObject evt) {
		super.click(evt);
        final Control control = (Control) evt.getSource();
		if(StringUtils.equals("btnok", control.getKey())){
		    EntryGrid entryGrid = this.getView().getControl(entry);
		    int[] selects = entryGrid.getSelectRows();
		    if(selects.length > 0){
		    	List<Object> returnList = new ArrayList<Object>(selects.length);
		    	for(int i=0;i<selects.length;i++){
		    		// Each selected row's entity is returned; null entities are skipped, and the
		    		// list goes to the parent's closed callback.
		    		DynamicObject entryObject = this.getModel().getEntryRowEntity(entry, entryGrid.getSelectRows()[i]);
		    		if(null != entryObject){
		    			returnList.add(entryObject);
		    		}
		    	}
		    	this.getView().returnDataToParent(returnList);
		    	this.getView().close();
		    } else {
		    	// With nothing selected, a tip is shown and the form stays open.
		    	this.getView().showTipNotification(ResManager.loadKDString("请选择返回数据行。", "StockBOMQueryPlugin_0", "mmc-pom-formplugin", new Object[0]));
		    }
		}
	}

}
