/*
 * Handles the "bomselect" operation on a stock bill. beforeDoOperation cancels the operation when
 * quantity is not positive or no BOM is chosen. After a successful run, afterDoOperation opens the
 * pom_bomquery form with the BOM id, quantity and usage ratio. closedCallBack writes the returned
 * BOM rows into the stockentry entry.
 */
package kd.mmc.pom.formplugin.stock;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.mmc.pom.business.orderrestructure.OrderRestructureService;

public class StockBOMSelectPlugin extends AbstractBillPlugIn{
	
	/**
	 * Used as the operation key and also matched against the closed callback's action id.
	 */
	private String BOMSetect = "bomselect";
	
	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// Both checks always run, so both tips can appear at once.
		if (StringUtils.equals(BOMSetect, operateKey)){
			BigDecimal qty = (BigDecimal)this.getModel().getValue("qty");
			if(qty.compareTo(BigDecimal.ZERO)<=0){
				this.getView().showTipNotification(ResManager.loadKDString("数量不允许为空，请检查。", "StockBOMSelectPlugin_0", "mmc-pom-formplugin", new Object[0]));
				args.setCancel(true);
			}
			DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid");
			if(null == bom){
				this.getView().showTipNotification(ResManager.loadKDString("组件清单bom为空，请检查。", "StockBOMSelectPlugin_1", "mmc-pom-formplugin", new Object[0]));
				args.setCancel(true);
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		IBillModel model = (IBillModel)this.getModel();
		DynamicObject bom = (DynamicObject)model.getValue("bomid");
		String bomIdStr = "";
		if(bom != null){
			bomIdStr = bom.getString("id");
		}
		BigDecimal qty = (BigDecimal)model.getValue("qty");
		String key = ((AbstractOperate)args.getSource()).getOperateKey();
		// The query form opens only when the operation succeeded.
		if(StringUtils.equals(BOMSetect, key)){
			boolean isSuccess = args.getOperationResult().isSuccess();
			if (!isSuccess) {
				return;
			}
			int currentRow = model.getEntryCurrentRowIndex("stockentry");
			// The row's usage ratio is a percentage turned into a fraction with four decimals,
			// rounded half up; for example 12.5 becomes 0.1250.
			BigDecimal useratio  = ((BigDecimal)model.getValue("useratio",currentRow)).divide(new BigDecimal("100"),4,BigDecimal.ROUND_HALF_UP);
			String formId = "pom_bomquery";
			FormShowParameter showParameter = OrderRestructureService.importBom("BOM", this, key, formId);
			// These parameters are read by the query form's beforeBindData and fillEntry.
			showParameter.getCustomParams().put("bomIdStr", bomIdStr);
			showParameter.getCustomParams().put("qty", qty);
			showParameter.getCustomParams().put("useratio", useratio);//用量比例
			this.getView().showForm(showParameter);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		IBillModel model = (IBillModel)this.getModel();
		String actionId = event.getActionId();
		Object returnDataObj = event.getReturnData();	
		if (BOMSetect.equals(actionId)) {
			if (returnDataObj instanceof List) {
				List returnDatas = (List) returnDataObj;
				for(int i=0;i<returnDatas.size();i++){
					DynamicObject returnData = (DynamicObject) returnDatas.get(i);
					int currentRow = model.getEntryCurrentRowIndex("stockentry");
					Object material = this.getModel().getValue("materialid",currentRow);
					// The first returned row fills the current row only if it has no material yet;
					// every other row gets a new entry row.
					if(i==0 && material == null){
						// The material comes from the returned materialmftinfo field, and
						// isbomextend is cleared on every row written.
						model.setValue("materialid", returnData.get("materialmftinfo"),currentRow);
						model.setValue("isbomextend", false,currentRow);
						model.setValue("qtynumerator", returnData.get("qtynumerator"),currentRow);
						model.setValue("qtydenominator", returnData.get("qtydenominator"),currentRow);
					}else{
						int newEntryRow = model.createNewEntryRow("stockentry");
						model.setValue("materialid", returnData.get("materialmftinfo"),newEntryRow);
						model.setValue("isbomextend", false,newEntryRow);
						model.setValue("qtynumerator", returnData.get("qtynumerator"),newEntryRow);
						model.setValue("qtydenominator", returnData.get("qtydenominator"),newEntryRow);
					}
				}
			}
			// Refreshes the whole view once after all rows are written.
			this.getView().updateView();
		}
	}
	
}
