/*
 * Runs a data repair after the form's excuterepair operation succeeds, using form fields that name
 * a target entity, a unit property, one or more quantity properties, an entry key and optional
 * comma-separated bill numbers. It queries the matching record ids and processes them in batches.
 * Each batch is loaded with the quantity and unit properties. Every entry that has the unit
 * property is passed to UnitPrecisionUtils.caleQtyPrecision, and the batch is then saved. Any
 * exception is rethrown as a KDBizException that carries the stack trace text.
 */
package kd.mmc.pom.formplugin.repaire;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.AverageAssignUtil;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

public class ManufstockHsRepaireFormPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Subscribes this plugin to item clicks on the toolbar control named toolbarap.
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String oprKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		//isSuccess，判断操作是否成功
		if (!operationResult.isSuccess()) {
			return;
		}
		switch (oprKey) {
		case "excuterepair":
			excuteRepaire();
			break;
		default:
			break;
		}
	}
	//修复日志业务数量精度小数点末位超精度问题，需要修复多余精度
	private void excuteRepaire(){
		try {
			DynamicObject entityobj=DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(),"entityobj");
			String unitprop=DynamicObjDataUtil.getDataModelStringData(this.getModel(),"unitprop");
			String qtyprop=DynamicObjDataUtil.getDataModelStringData(this.getModel(),"qtyprop");
			String billno=DynamicObjDataUtil.getDataModelStringData(this.getModel(),"billno");
			String entityNumber=entityobj.getString("number");
			String entrykey=DynamicObjDataUtil.getDataModelStringData(this.getModel(),"entrykey");
			// With no bill numbers the filter stays 1=1 and every record of the chosen entity is
			// processed; an input such as "A,B" instead becomes billno in [A, B].
			QFilter qfilters=QFilter.of("1=1");
			if(StringUtils.isNotBlank(billno)) {
				String[] sbillno=billno.split(",");
				qfilters = new QFilter("billno", "in", sbillno);
			}
			DynamicObjectCollection colls = QueryServiceHelper.query(entityNumber, "id", qfilters.toArray());
			List<Long> billIds;
			billIds = colls.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
			// No matching records means nothing is loaded or saved.
			if (billIds.isEmpty()) {
				return;
			}
			// Ids are split into lists of at most 10000; for example, 25000 ids give three
			// batches, each loaded and saved on its own.
			List<List<Long>> assignBillIDLst = AverageAssignUtil.getAssignListByMaxSize(billIds, 10000);
			for (List<Long> billIDLst : assignBillIDLst) {
				// The selector is qtyprop plus the unit property, so a comma list in qtyprop
				// passes straight through as several fields.
				DynamicObject[] billObjs = BusinessDataServiceHelper.load(entityNumber,qtyprop+","+unitprop,
						new QFilter("id", "in", billIDLst).toArray());
				for (DynamicObject billObj : billObjs) {
					IDataEntityProperty propEntryKey = billObj.getDataEntityType().getProperties().get(entrykey);
					// An entry key that the entity type does not define stops the whole run, and
					// the catch below wraps this exception again.
					if(propEntryKey==null) {
					     throw new KDBizException("entrykey is no exist");
					}
					DynamicObjectCollection entrys =billObj.getDynamicObjectCollection(entrykey);
					for (DynamicObject entry : entrys) {
						IDataEntityProperty propUnit = entry.getDataEntityType().getProperties().get(unitprop);
						// Entries whose type lacks the unit property are left unchanged instead of
						// failing.
						if(propUnit==null) {
							continue;
						}
						String[] qtykeys=qtyprop.split(",");
						UnitPrecisionUtils.caleQtyPrecision(entry,unitprop,qtykeys);
					}
				}
				// One save per batch, issued after every entry of every bill in it has been
				// adjusted.
				SaveServiceHelper.save(billObjs);
			}
		} catch (Exception ex) {
			// Every failure, including the entry key check above, reaches the caller as a single
			// KDBizException whose message is prefixed with "data error:".
			throw new KDBizException("data error:"
					+ ExceptionUtils.getExceptionStackTraceMessage(ex));
		}
	
	}
}
