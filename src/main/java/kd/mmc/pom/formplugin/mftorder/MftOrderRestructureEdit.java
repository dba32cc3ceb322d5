/*
 * Drives the edit form of a production-order restructure bill: it reacts to field changes,
 * restricts F7 lookups, validates and launches import dialogs, and writes the returned rows into
 * the bill's entries. Header fields prefixed pb and pa describe the two sides of the restructure,
 * and most handlers keep the pa-side BOM, aux property, manufacturing version and process route
 * consistent with one another. Field changes arrive in propertyChanged, which fans out to private
 * helpers that read and write the shared bill model. Import operations run in three steps:
 * beforeDoOperation validates or opens a list, afterDoOperation opens the BOM query form, and
 * closedCallBack adds the returned rows, then recomputes received quantities and quantity
 * denominators. Two page-cache keys carry state between callbacks: restructurtypePageCacheOld
 * holds the type to restore when a type switch is declined, and isIgnoreChangeListener mutes the
 * pabom handler.
 */
package kd.mmc.pom.formplugin.mftorder;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.StockCulUtils;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.query.helper.BomVersionQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsManuVersionQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mmc.pom.business.orderrestructure.OrderRestructureService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * One instance acts as the click listener, the row-click listener and the F7 listener, so every
 * hook below works on the same model and view. The F7 hook receives every lookup field attached in
 * registerListener.
 */
public class MftOrderRestructureEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener{

    /**
     * Each F7 listener is attached only when the control exists in the form layout, so a layout
     * without one of these fields does not fail here. Every attached field is later told apart in
     * beforeF7Select by its control key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("pbordernumber", "restructurtype");
        BasedataEdit pbconfiguredcode = this.getView().getControl("pbconfiguredcode");
        if(pbconfiguredcode != null) {
            pbconfiguredcode.addBeforeF7SelectListener(this);
        }
        BasedataEdit paconfiguredcode = this.getView().getControl("paconfiguredcode");
        if(paconfiguredcode != null) {
            paconfiguredcode.addBeforeF7SelectListener(this);
        }
        BasedataEdit retmftmaterial = this.getView().getControl("retmftmaterial");
        if(retmftmaterial != null) {
            retmftmaterial.addBeforeF7SelectListener(this);
        }
        BasedataEdit scrapmftmaterial = this.getView().getControl("scrapmftmaterial");
        if(scrapmftmaterial != null) {
            scrapmftmaterial.addBeforeF7SelectListener(this);
        }
        BasedataEdit retconfiguredcode = this.getView().getControl("retconfiguredcode");
        if(retconfiguredcode != null) {
            retconfiguredcode.addBeforeF7SelectListener(this);
        }
        BasedataEdit scrapconfiguredcode = this.getView().getControl("scrapconfiguredcode");
        if(scrapconfiguredcode != null) {
            scrapconfiguredcode.addBeforeF7SelectListener(this);
        }
        BasedataEdit mrqconfiguredcode = this.getView().getControl("mrqconfiguredcode");
        if(mrqconfiguredcode != null) {
            mrqconfiguredcode.addBeforeF7SelectListener(this);
        }
        BasedataEdit pamanuversion = this.getView().getControl("pamanuversion");
        if(pamanuversion != null) {
            pamanuversion.addBeforeF7SelectListener(this);
        }
        BasedataEdit paprocessroute = this.getView().getControl("paprocessroute");
        if(paprocessroute != null) {
            paprocessroute.addBeforeF7SelectListener(this);
        }
        BasedataEdit pabom = this.getView().getControl("pabom");
        if(pabom != null) {
            pabom.addBeforeF7SelectListener(this);
        }
        BasedataEdit pbbom = this.getView().getControl("pbbom");
        if(pbbom != null) {
            pbbom.addBeforeF7SelectListener(this);
        }
        BasedataEdit patransactiontype = this.getView().getControl("patransactiontype");
        if(patransactiontype != null) {
            patransactiontype.addBeforeF7SelectListener(this);
        }
        BasedataEdit paproducedept = this.getView().getControl("paproducedept");
        if(paproducedept != null) {
            paproducedept.addBeforeF7SelectListener(this);
        }
        BasedataEdit retsupplierid = this.getView().getControl("retsupplierid");
        if(retsupplierid != null) {
            retsupplierid.addBeforeF7SelectListener(this);
        }
        BasedataEdit scrapsupplierid = this.getView().getControl("scrapsupplierid");
        if(scrapsupplierid != null) {
            scrapsupplierid.addBeforeF7SelectListener(this);
        }
        BasedataEdit mrqsupplierid = this.getView().getControl("mrqsupplierid");
        if(mrqsupplierid != null) {
            mrqsupplierid.addBeforeF7SelectListener(this);
        }
        BasedataEdit retsupplyorgid = this.getView().getControl("retsupplyorgid");
        if(retsupplyorgid != null) {
            retsupplyorgid.addBeforeF7SelectListener(this);
        }
        BasedataEdit scrapsupplyorgid = this.getView().getControl("scrapsupplyorgid");
        if(scrapsupplyorgid != null) {
            scrapsupplyorgid.addBeforeF7SelectListener(this);
        }
        BasedataEdit mrqsupplyorgid = this.getView().getControl("mrqsupplyorgid");
        if(mrqsupplyorgid != null) {
            mrqsupplyorgid.addBeforeF7SelectListener(this);
        }
        BasedataEdit tooprworkcenter = this.getView().getControl("tooprworkcenter");
        if(tooprworkcenter != null) {
            tooprworkcenter.addBeforeF7SelectListener(this);
        }
        BasedataEdit inwardeptEdit = this.getView().getControl("inwardept");
        if (inwardeptEdit != null) {
            inwardeptEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     *
     * 说明：根据物料、生产版本、bom分类、业务日期查询bom
     *
     * @param pkmaterial
     * @param manuversion
     */
    private void setBomByExpandDate(DynamicObject pkmaterial, DynamicObject manuversion) {
        // A missing bill date falls back to the current time, so the BOM lookup always has an
        // effective date to resolve against.
        Date expendbomtime = (Date) this.getModel().getValue("billdate");
        if (expendbomtime == null) {
            expendbomtime = new Date();
        }

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("patransactiontype");
        // The set stays null, not empty, when patransactiontype is unset or lists no BOM types,
        // which leaves the lookup unrestricted by type. Each row of the multi-value bomtypes
        // collection carries its type id in fbasedataid_id.
        Set<Long> bomTypeIDSet = null;
        if (transactiontype != null) {
            DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
            if (CollectionUtils.isNotEmpty(bomtypes)) {
                bomTypeIDSet = new HashSet<>(16);
                for (DynamicObject dyn : bomtypes) {
                    bomTypeIDSet.add(dyn.getLong("fbasedataid_id"));
                }
            }
        }

        String selectProperties = "number,enable,id,ecn,type,version,yieldrate";

        String orderByStr = "";
        // The org id is read directly, so an org must be on the bill before this runs. The lookup
        // takes the material master, org id, pamanuversion, allowed type ids, effective date, the
        // property list and an empty order-by string.
        DynamicObject bom = MsBomQueryHelper.getBomFromCache(pkmaterial, org.getLong("id"), manuversion, bomTypeIDSet, expendbomtime, selectProperties, orderByStr);

        // Whatever the lookup returns replaces pabom, so a failed match also clears a BOM picked
        // earlier. Setting pabom outside init runs the pabom case of propertyChanged, which
        // reloads the BOM and copies its aux property, or clears paauxproperty when the BOM is
        // cleared.
        if (bom != null) {
            this.getModel().setValue("pabom", bom);
        } else {
            this.getModel().setValue("pabom", null);
        }
    }

    /**
     * 变更改制后制造编码时，若改制后BOM的制造编码为空或与新值不一致，则清空改制后BOM。
     *
     * @param newValue
     */
    private void propChangeConfigCode(Object newValue) {
        // Decides whether pabom survives a change of paconfiguredcode. With no BOM there is
        // nothing to check. A BOM with no configured code is cleared. A cleared new code leaves
        // the BOM as it is. Otherwise the ids are compared: a BOM whose code id is 501 stays for
        // new code 501 and is cleared for 502.
        DynamicObject bom = (DynamicObject) this.getModel().getValue("pabom");
        if (null == bom) {
            return;
        }
        DynamicObject configuredcode = bom.getDynamicObject("configuredcode");
        if (null == configuredcode) {
            this.getModel().setValue("pabom", null);
            return;
        }
        if (null == newValue) {
            return;
        }
        Object newPkvalue = ((DynamicObject) newValue).getPkValue();
        // Both primary keys are cast to Long, and equals on boxed Longs compares their values, so
        // two separately loaded objects with the same id count as a match.
        if (!((Long) newPkvalue).equals((Long) configuredcode.getPkValue())) {
            this.getModel().setValue("pabom", null);
        }
    }

    /**
     * 说明：变更生产事务类型时，若BOM分类发生变化且改制后BOM的分类不在新的BOM分类中，则清空改制后BOM
     *
     * @param cd
     */
    private void propChangeTransactionType(ChangeData cd) {
        // The new transaction type is reloaded by id through TransactionTypeQueryHelper, and its
        // bomtypes collection is read from the cached record rather than from the value that
        // arrived in the change.
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        DynamicObject transactiontype = (DynamicObject) newValue;
        if (transactiontype != null) {
            long transId = (Long) transactiontype.getPkValue();
            transactiontype = TransactionTypeQueryHelper.getDataCacheByID(transId);
            DynamicObjectCollection newbomtype = transactiontype.getDynamicObjectCollection("bomtypes");

            // Without a previous type there is nothing to compare against, so the BOM is kept even
            // if its type is outside the new list.
            if (oldValue == null) {
                return;
            }
            DynamicObjectCollection oldbomtype = ((DynamicObject) oldValue).getDynamicObjectCollection("bomtypes");
            // When the old type has no BOM types and the new one has, the BOM is checked against the
            // new list; a new type with no BOM types sets no restriction, so the BOM is kept.
            if (CollectionUtils.isEmpty(oldbomtype) && CollectionUtils.isNotEmpty(newbomtype)) {
                List<Long> pkValues = MulBaseDataUtils.getPkValuesByMulData(newbomtype);
                DynamicObject bom = (DynamicObject) this.getModel().getValue("pabom");
                if (null == bom) {
                    return;
                }
                // The BOM's type id is looked up in the new type's id list; for example, with new
                // types {4, 5}, a BOM of type 4 stays and a BOM of type 6 is cleared.
                if (!pkValues.contains(bom.getDynamicObject("type").getPkValue())) {
                    this.getModel().setValue("pabom", null);
                }
            } else if (CollectionUtils.isNotEmpty(oldbomtype) && CollectionUtils.isNotEmpty(newbomtype)) {
                //BOM分类对照，新的包含旧分类，不改变；
                if (!compareBomtypes(oldbomtype, newbomtype)) {
                    // Reached only when at least one old type is missing from the new list. For
                    // example, old {1, 2} and new {1, 3} make compareBomtypes return false; a BOM
                    // of type 2 is then cleared, and a BOM of type 1 or 3 stays.
                    List<Long> pkValues = MulBaseDataUtils.getPkValuesByMulData(newbomtype);
                    DynamicObject bom = (DynamicObject) this.getModel().getValue("pabom");
                    if (null == bom) {
                        return;
                    }
                    if (!pkValues.contains(bom.getDynamicObject("type").getPkValue())) {
                        this.getModel().setValue("pabom", null);
                    }
                }
            }
        }
    }

    /**
     *
     * 说明：旧的bom分类全部包含在新的bom分类中时返回true
     * @param oldbomtypes
     * @param newbomtypes
     * @return
     */
    private boolean compareBomtypes(DynamicObjectCollection oldbomtypes, DynamicObjectCollection newbomtypes) {
        // Returns false at the first old type id not found among the new ids. An empty old
        // collection therefore yields true. Old ids come from fbasedataid_id and new ids from
        // MulBaseDataUtils; for example, old {1} and new {1, 3} give true.
        List<Long> newBomtypePks = MulBaseDataUtils.getPkValuesByMulData(newbomtypes);
        for(DynamicObject oldBomType:oldbomtypes) {
            if(!newBomtypePks.contains(oldBomType.getLong("fbasedataid_id"))){
                return false;
            }
        }
        return true;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A single switch on the changed property. Multi-row cases loop over every ChangeData. The
        // row-level operation fields, the supply modes, paauxproperty, restructurtype and the old
        // value checked for paconfiguredcode use only the first change, held in cd and entryindex.
        // pborderentryid is read once, before the switch, for the received-quantity cases.
        String propertyName = e.getProperty().getName();
        // 获取变化行，获取旧值、新值
        ChangeData[] changeArr = e.getChangeSet();
        ChangeData cd = e.getChangeSet()[0];
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        int entryindex = cd.getRowIndex();
        DynamicObject pborderentryid = (DynamicObject)this.getModel().getValue("pborderentryid");
        switch (propertyName) {
            case "pbmftmaterial":
                // For each change, the material master and unit are copied when the new product
                // has a master. Every order-linked pb field is cleared and srcentryentity is
                // emptied even when the new value is null, so choosing or clearing the product
                // always detaches the bill from the source order entry picked earlier.
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    DynamicObject mftmaterial = (DynamicObject)changedata.getNewValue();
                    if(null != mftmaterial && null != mftmaterial.get("masterid")) {
                        //基本信息的物料、单位，通过改制前产品自动带出
                        this.getModel().setValue("pbmaterial", mftmaterial.get("masterid"));
                        this.getModel().setValue("pbunit", mftmaterial.get("mftunit"));
                    }
                    this.getModel().setValue("pbordernumber", null);
                    this.getModel().setValue("pborderid", null);
                    this.getModel().setValue("pbtransactiontype", null);
                    this.getModel().setValue("pborderentryid", null);
                    this.getModel().setValue("pbqty", null);

                    this.getModel().setValue("pbmanuversion", null);
                    this.getModel().setValue("pbprocessroute", null);
                    this.getModel().setValue("pbproducedept", null);
                    //改制前bom
                    this.getModel().setValue("pbbom", null);
                    this.getModel().setValue("pbconfiguredcode", null);
                    this.getModel().setValue("pbtracknumber", null);
                    this.getModel().setValue("pbauxproperty", null);
                    this.getModel().deleteEntryData("srcentryentity");
                }
                // Only for restructurtype A with a product chosen, mrqstockentry keeps rows whose
                // mrqsourcetype is D mirroring the pb product. Every existing D row is updated;
                // when there is none, a single row is inserted at the top.
                String restructurtype = (String) this.getModel().getValue("restructurtype");
                //同步更新需求分录中来源类型为D的行，没有则新增一行
                if(null != newValue && StringUtils.equals("A", restructurtype)) {
                    DynamicObjectCollection mrqEntrys = this.getModel().getEntryEntity("mrqstockentry");
                    boolean isExistFlag=false;
                    for(DynamicObject mrqEntry : mrqEntrys) {
                        String mrqsourcetype = mrqEntry.getString("mrqsourcetype");
                        if(StringUtils.equals("D", mrqsourcetype)) {
                            isExistFlag=true;
                            // These fields are set on the row object rather than through the
                            // model's setValue, so the mrq cases of propertyChanged do not run for
                            // them, and updateView is called afterwards to show the new values.
                            mrqEntry.set("mrqmftmaterial", newValue);
                            DynamicObject masterid = ((DynamicObject)newValue).getDynamicObject("masterid");
                            mrqEntry.set("mrqmaterial", masterid);
                            mrqEntry.set("mrqbaseunitid", masterid.get("baseunit"));
                            mrqEntry.set("mrqsupplyorgid", ((DynamicObject)newValue).get("supplyorgunitid"));
                            mrqEntry.set("mrqauxpropertyid", this.getModel().getValue("pbauxproperty"));

                            DynamicObject mrqsupplyorgid = mrqEntry.getDynamicObject("mrqsupplyorgid");
                            DynamicObject mrqsupplierid = mrqEntry.getDynamicObject("mrqsupplierid");
                            String mrqsupplymode = mrqEntry.getString("mrqsupplymode");
                            // The supplier is filled only when it is empty and the supply mode is
                            // bos_org, using the accounting org that OrderRestructureService
                            // resolves for the supply org. A supplier the user has already chosen
                            // is kept.
                            if(null == mrqsupplierid && StringUtils.equals("bos_org", mrqsupplymode)){
                                //通过组织去找核算组织
                                mrqsupplierid=OrderRestructureService.queryAccountingByInventory(mrqsupplyorgid);
                                mrqEntry.set("mrqsupplierid", mrqsupplierid);
                            }
                            this.getView().updateView();
                        }
                    }
                    if(!isExistFlag) {
                        //如果没有就新增一条
                        int index=this.getModel().insertEntryRow("mrqstockentry", 0);
                        this.getModel().setValue("mrqmftmaterial", newValue, index);
                        this.getModel().setValue("mrqsourcetype", "D", index);
                        this.getModel().setValue("mrqqtynumerator", this.getModel().getValue("pbqty"), index);
                        this.getModel().setValue("mrqqtydenominator", this.getModel().getValue("parestructurqty"), index);
                        this.getModel().setValue("mrqqtytype", "A", index);
                        this.getModel().setValue("mrquseratio", BigDecimal.valueOf(100), index);
                        this.getModel().setValue("mrqprocessseq", "1", index);
                        this.getModel().setValue("mrqoprno", "10", index);
                        this.getModel().setValue("mrqsupplymode", "bos_org", index);
                        this.getModel().setValue("mrqissuemode", "A", index);
                        DynamicObject masterid = ((DynamicObject)newValue).getDynamicObject("masterid");
                        this.getModel().setValue("mrqmaterial", masterid, index);
                        this.getModel().setValue("mrqbaseunitid", masterid.get("baseunit"), index);
                        DynamicObject mrqsupplyorgid = ((DynamicObject)newValue).getDynamicObject("supplyorgunitid");
                        this.getModel().setValue("mrqsupplyorgid", mrqsupplyorgid, index);
                        DynamicObject mrqsupplierid = OrderRestructureService.queryAccountingByInventory(mrqsupplyorgid);
                        this.getModel().setValue("mrqsupplierid", mrqsupplierid, index);
                        this.getModel().setValue("mrqauxpropertyid", this.getModel().getValue("pbauxproperty"), index);
                    }
                }
                //重算已领数量和计量分母
                setAllRetReceivedbaseqty();
                setAllQtyDenominator();
                break;
            case "pamftmaterial":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    DynamicObject mftmaterial = (DynamicObject)changedata.getNewValue();
                    // When a product with a master is chosen, the master and unit are copied and
                    // pabom is resolved again from the master, the current pamanuversion, the bill
                    // date and the transaction type's BOM types. Clearing the product leaves the
                    // pa fields untouched.
                    if(null != mftmaterial && null != mftmaterial.get("masterid")) {
                        //基本信息的物料、单位，通过改制后产品自动带出
                        this.getModel().setValue("pamaterial", mftmaterial.get("masterid"));
                        this.getModel().setValue("paunit", mftmaterial.get("mftunit"));

                        //通过监听物料变更自动查询bom
                        DynamicObject manuversion = (DynamicObject) this.getModel().getValue("pamanuversion");
                        setBomByExpandDate(mftmaterial.getDynamicObject("masterid"), manuversion);
                    }
                }
                break;
            case "retmftmaterial":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    DynamicObject mftmaterial = (DynamicObject)changedata.getNewValue();
                    if(null != mftmaterial && null != mftmaterial.get("masterid")) {
                        // The row unit comes from the master's baseunit, whereas the header
                        // product cases copy mftunit.
                        this.getModel().setValue("retmaterial", mftmaterial.get("masterid"), changedata.getRowIndex());
                        DynamicObject material=mftmaterial.getDynamicObject("masterid");
                        this.getModel().setValue("retmaterialunitid", material.get("baseunit"), changedata.getRowIndex());
                    }
                }
                //计算已领信息
                if(null != pborderentryid) {
                    //获取车间在制关联数据
                    DynamicObject stockBill=OrderRestructureService.queryMftStockForReceivedBaseQty(pborderentryid.getLong("id"));
                    setRetReceivedbaseqty(entryindex, "retmftmaterial", "retoprparent", "retoprno", "retreceivedbaseqty", "retconfiguredcode", stockBill);
                }
                break;
            case "retoprparent":
                // retoprparent and retoprno are inputs to the received-quantity calculation
                // together with the product and the configured code, so editing either one
                // recomputes that row just as a product change does.
                if(null != pborderentryid) {
                    //获取车间在制关联数据
                    DynamicObject stockBill=OrderRestructureService.queryMftStockForReceivedBaseQty(pborderentryid.getLong("id"));
                    setRetReceivedbaseqty(entryindex, "retmftmaterial", "retoprparent", "retoprno", "retreceivedbaseqty", "retconfiguredcode", stockBill);
                }
                break;
            case "retoprno":
                if(null != pborderentryid) {
                    //获取车间在制关联数据
                    DynamicObject stockBill=OrderRestructureService.queryMftStockForReceivedBaseQty(pborderentryid.getLong("id"));
                    setRetReceivedbaseqty(entryindex, "retmftmaterial", "retoprparent", "retoprno", "retreceivedbaseqty", "retconfiguredcode", stockBill);
                }
                break;
            case "scrapmftmaterial":
                // Mirrors the retmftmaterial case, using the scrap entry's field keys and the same
                // stock-bill query.
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    DynamicObject mftmaterial = (DynamicObject)changedata.getNewValue();
                    if(null != mftmaterial && null != mftmaterial.get("masterid")) {
                        this.getModel().setValue("scrapmaterial", mftmaterial.get("masterid"), changedata.getRowIndex());
                        DynamicObject material=mftmaterial.getDynamicObject("masterid");
                        this.getModel().setValue("scrapmaterialunit", material.get("baseunit"), changedata.getRowIndex());
                    }
                }
                //计算已领信息
                if(null != pborderentryid) {
                    //获取车间在制关联数据
                    DynamicObject stockBill=OrderRestructureService.queryMftStockForReceivedBaseQty(pborderentryid.getLong("id"));
                    setRetReceivedbaseqty(entryindex, "scrapmftmaterial", "scrapoprparent", "scrapoprno", "scrapreceivedbaseqty", "scrapconfiguredcode", stockBill);
                }
                break;
            case "scrapoprparent":
                if(null != pborderentryid) {
                    //获取车间在制关联数据
                    DynamicObject stockBill=OrderRestructureService.queryMftStockForReceivedBaseQty(pborderentryid.getLong("id"));
                    setRetReceivedbaseqty(entryindex, "scrapmftmaterial", "scrapoprparent", "scrapoprno", "scrapreceivedbaseqty", "scrapconfiguredcode", stockBill);
                }
                break;
            case "scrapoprno":
                if(null != pborderentryid) {
                    //获取车间在制关联数据
                    DynamicObject stockBill=OrderRestructureService.queryMftStockForReceivedBaseQty(pborderentryid.getLong("id"));
                    setRetReceivedbaseqty(entryindex, "scrapmftmaterial", "scrapoprparent", "scrapoprno", "scrapreceivedbaseqty", "scrapconfiguredcode", stockBill);
                }
                break;
            case "mrqmftmaterial":
                // Demand rows only get their material and base unit; unlike ret and scrap rows, no
                // received quantity is recomputed for them.
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    DynamicObject mftmaterial = (DynamicObject)changedata.getNewValue();
                    if(null != mftmaterial && null != mftmaterial.get("masterid")) {
                        this.getModel().setValue("mrqmaterial", mftmaterial.get("masterid"), changedata.getRowIndex());
                        DynamicObject material=mftmaterial.getDynamicObject("masterid");
                        this.getModel().setValue("mrqbaseunitid", material.get("baseunit"), changedata.getRowIndex());
                    }
                }
                break;
            case "retsupplyorgid":
                // The supplier becomes the first candidate from getSupplierIds. Clearing the org
                // clears the supplier. When an org is set but there are no candidates, for example
                // when the mode is not bos_org, the current supplier is left in place.
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    DynamicObject supplyorgid = (DynamicObject)changedata.getNewValue();
                    if(null != supplyorgid) {
                        String supplymode = (String)this.getModel().getValue("retsupplymode", changedata.getRowIndex());
                        ArrayList<Object> candidateOwners = getSupplierIds(supplymode, supplyorgid);
                        if (!candidateOwners.isEmpty()) {
                            this.getModel().setValue("retsupplierid", candidateOwners.get(0), changedata.getRowIndex());
                        }
                    } else {
                        this.getModel().setValue("retsupplierid", null, changedata.getRowIndex());
                    }
                }
                break;
            case "scrapsupplyorgid":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    DynamicObject supplyorgid = (DynamicObject)changedata.getNewValue();
                    if(null != supplyorgid) {
                        String supplymode = (String)this.getModel().getValue("scrapsupplymode", changedata.getRowIndex());
                        ArrayList<Object> candidateOwners = getSupplierIds(supplymode, supplyorgid);
                        if (!candidateOwners.isEmpty()) {
                            this.getModel().setValue("scrapsupplierid", candidateOwners.get(0), changedata.getRowIndex());
                        }
                    } else {
                        this.getModel().setValue("scrapsupplierid", null, changedata.getRowIndex());
                    }
                }
                break;
            case "mrqsupplyorgid":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    DynamicObject supplyorgid = (DynamicObject)changedata.getNewValue();
                    if(null != supplyorgid) {
                        String supplymode = (String)this.getModel().getValue("mrqsupplymode", changedata.getRowIndex());
                        ArrayList<Object> candidateOwners = getSupplierIds(supplymode, supplyorgid);
                        if (!candidateOwners.isEmpty()) {
                            this.getModel().setValue("mrqsupplierid", candidateOwners.get(0), changedata.getRowIndex());
                        }
                    } else {
                        this.getModel().setValue("mrqsupplierid", null, changedata.getRowIndex());
                    }
                }
                break;
            case "pamanuversion":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    this.propChangeManuVersion(changedata);
                }
                break;
            case "pabiztype":
                // The F7 list for patransactiontype is filtered by pabiztype in beforeF7Select, so
                // a previously chosen type may fall outside the new business type and is cleared.
                this.getModel().setValue("patransactiontype", null);
                break;
            case "tooproperation":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    DynamicObject tooproperation = (DynamicObject)changedata.getNewValue();
                    if(null != tooproperation) {
                        // A cleared operation leaves the existing description in place; only a
                        // newly chosen operation overwrites it with its name.
                        this.getModel().setValue("tooprdescription", tooproperation.getString("name"), changedata.getRowIndex());
                    }
                }
                break;
            case "tooprorg":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    // The workshop and work center are cleared between beginInit and endInit, so
                    // the tooprworkcenter case does not run for the clearing; only the affected
                    // row is then refreshed.
                    this.getModel().beginInit();
                    this.getModel().setValue("tooprworkshop", null, changedata.getRowIndex());
                    this.getModel().setValue("tooprworkcenter", null, changedata.getRowIndex());
                    this.getModel().endInit();
                    this.getView().updateView("toentryentity", changedata.getRowIndex());
                }
                break;
            case "tooprworkcenter":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    DynamicObject oprworkcenter = (DynamicObject)changedata.getNewValue();
                    if(null != oprworkcenter) {
                        // The work center supplies both the workshop and the process control
                        // strategy. The strategy is reloaded as mpdm_proctrlstrategy to read
                        // promode into tomachiningtype. Setting tooprctrlstrategy here, outside
                        // init, also runs the tooprctrlstrategy case for the same row.
                        DynamicObject workShop = oprworkcenter.getDynamicObject("workshop");
                        this.getModel().setValue("tooprworkshop", workShop, changedata.getRowIndex());
                        //带出操作控制策略
                        DynamicObject processStrategy = oprworkcenter.getDynamicObject("processstrategy");
                        this.getModel().setValue("tooprctrlstrategy", processStrategy, changedata.getRowIndex());
                        if(processStrategy != null)
                        {
                            //反显工艺类型
                            processStrategy = BusinessDataServiceHelper.loadSingleFromCache(processStrategy.getPkValue(), "mpdm_proctrlstrategy");
                            this.getModel().setValue("tomachiningtype", processStrategy.get("promode"), changedata.getRowIndex());
                        }
                    }
                }
                break;
            case "tooprctrlstrategy":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    DynamicObject oprctrlstrategy = (DynamicObject)changedata.getNewValue();
                    if(null != oprctrlstrategy) {
                        this.getModel().setValue("tomachiningtype", oprctrlstrategy.get("promode"), changedata.getRowIndex());
                    } else {
                        this.getModel().setValue("tomachiningtype", null, changedata.getRowIndex());
                    }
                }
                break;
            case "tostoragepoint":
                //非A类变更行修改储存点时，其余B、C或空变更类型的行储存点一律置为否
                for (int i = 0; i < changeArr.length; i++) {
                    // For example, row 0 has type A and is true, row 1 has type B and row 2 has a
                    // blank type. Setting row 1 to true keeps row 1 true, sets row 2 to false and
                    // leaves row 0 alone. When the edited row itself is type A, no other row is
                    // touched. The resets run inside init, so they do not re-enter this case.
                    ChangeData changedata = changeArr[i];
                    String rowchangetype = (String)this.getModel().getValue("tochangetype", changedata.getRowIndex());
                    if(!"A".equals(rowchangetype)) {
                        this.getModel().beginInit();
                        this.getModel().setValue("tostoragepoint", changedata.getNewValue(), changedata.getRowIndex());
                        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("toentryentity");
                        for(int j=0;j<entryEntity.size();j++) {
                            String changetype = (String)this.getModel().getValue("tochangetype", j);
                            if(j == changedata.getRowIndex()) {
                                continue;
                            } else {
                                if(Arrays.asList("B","C").contains(changetype) || StringUtils.isBlank(changetype)) {
                                    this.getModel().setValue("tostoragepoint", false, j);
                                }
                            }
                        }
                        this.getModel().endInit();
                        this.getView().updateView("toentryentity");
                    }
                }
                break;
            case "patransactiontype":
                //修改生产事务类型时判断bom类型与生产事务类型是否一致
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    DynamicObject patransactiontype = (DynamicObject)changedata.getNewValue();
                    // The BOM check runs first. The tab is then chosen: when isprocedure is false,
                    // taroprpage is hidden and type A opens restockpage; when it is true, the page
                    // is shown and type A opens it. Other types open srcoprpage. A cleared type
                    // changes neither visibility nor tab.
                    this.propChangeTransactionType(changedata);
                    //生产事务类型与改制类型相关联
                    String type = (String) this.getModel().getValue("restructurtype");
                    Tab tab = this.getView().getControl("tabap1");
                    if(null != patransactiontype && !patransactiontype.getBoolean("isprocedure")) {//不需要工序不显示工艺路线页签
                        this.getView().setVisible(Boolean.FALSE, "taroprpage");
                        if("A".equals(type)) {
                            tab.activeTab("restockpage");
                        } else {
                            tab.activeTab("srcoprpage");
                        }
                    } else if(null != patransactiontype && patransactiontype.getBoolean("isprocedure")){
                        this.getView().setVisible(Boolean.TRUE, "taroprpage");
                        if("A".equals(type)) {
                            tab.activeTab("taroprpage");
                        } else {
                            tab.activeTab("srcoprpage");
                        }
                    }
                }

                break;
            case "paconfiguredcode":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    // The old value comes from the first change. With no previous code, the BOM is
                    // kept only if propChangeConfigCode finds a matching code. Switching from one
                    // code to another always clears pabom.
                    if(null == oldValue) {
                        this.propChangeConfigCode(changedata.getNewValue());
                    } else {
                        this.getModel().setValue("pabom", null);
                    }
                }
                break;
            case "pbbom":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    DynamicObject bom = (DynamicObject) changedata.getNewValue();
                    if (null != bom) {
                        // The chosen BOM is replaced with the record that MsBomQueryHelper loads
                        // for the same primary key.
                        bom = MsBomQueryHelper.getDataCacheByID(bom.getPkValue());
                        this.getModel().setValue("pbbom", bom);
                    }
                }
                break;
            case "pabom":
                // queryBomAndSet sets this page-cache flag to "true" while it clears pabom, so the
                // whole case is skipped then and paauxproperty keeps its value.
                if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) break;
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    DynamicObject bom = (DynamicObject) changedata.getNewValue();
                    // A cleared BOM clears paauxproperty. A chosen BOM is reloaded from the cache
                    // and its auxproperty copied; if that aux property differs from the previous
                    // one, the paauxproperty case runs next and may re-query the BOM.
                    bom = bom == null ? null : MsBomQueryHelper.getDataCacheByID(bom.getPkValue());
                    if (null != bom) {
                        this.getModel().setValue("pabom", bom);
                        this.getModel().setValue("paauxproperty", bom.get("auxproperty"));
                    } else {
                        this.getModel().setValue("paauxproperty", null);
                    }
                }
                break;
            case "paauxproperty":
                //重查bom
                if (null != newValue && null != oldValue && !((DynamicObject) newValue).getString("id")
                        .equals(((DynamicObject) oldValue).getString("id"))) {
                    queryBomAndSet();
                }
                break;
            case "pbauxproperty":
                // The value is pushed into every D row of mrqstockentry on the row objects
                // directly, so a full view refresh follows to show it.
                DynamicObjectCollection entrys = this.getModel().getEntryEntity("mrqstockentry");
                for (DynamicObject mrqEntry : entrys) {
                    if (StringUtils.equals("D", mrqEntry.getString("mrqsourcetype"))) {
                        mrqEntry.set("mrqauxpropertyid", newValue);
                    }
                }
                this.getView().updateView();
                break;
            case "restructurtype":
                // The new type is already in the model at this point. The old one is saved as a
                // string under restructurtypePageCacheOld so confirmCallBack can restore it. The
                // answer is handled there under the callback id restructurtypeconfirm.
                if(!newValue.equals(oldValue)) {
                    this.getPageCache().put("restructurtypePageCacheOld", oldValue.toString());
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("restructurtypeconfirm");
                    this.getView().showConfirm(ResManager.loadKDString("切换改制类型将会清空页面信息，是否继续?", "MftOrderRestructureEdit_0", "mmc-pom-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                }
                break;
            case "retsupplymode":
                //默认设置供货方
                String retsupplymode = (String)this.getModel().getValue("retsupplymode", entryindex);
                DynamicObject retsupplyorgid = (DynamicObject)this.getModel().getValue("retsupplyorgid", entryindex);
                ArrayList<Object> retsuppliers = getSupplierIds(retsupplymode, retsupplyorgid);
                if (!retsuppliers.isEmpty()) {
                    this.getModel().setValue("retsupplierid", retsuppliers.get(0), entryindex);
                }
                break;
            case "scrapsupplymode":
                //默认设置供货方
                String scrapsupplymode = (String)this.getModel().getValue("scrapsupplymode", entryindex);
                DynamicObject scrapsupplyorgid = (DynamicObject)this.getModel().getValue("scrapsupplyorgid", entryindex);
                ArrayList<Object> scrapsuppliers = getSupplierIds(scrapsupplymode, scrapsupplyorgid);
                if (!scrapsuppliers.isEmpty()) {
                    this.getModel().setValue("scrapsupplierid", scrapsuppliers.get(0), entryindex);
                }
                break;
            case "mrqsupplymode":
                //默认设置供货方
                String mrqsupplymode = (String)this.getModel().getValue("mrqsupplymode", entryindex);
                DynamicObject mrqsupplyorgid = (DynamicObject)this.getModel().getValue("mrqsupplyorgid", entryindex);
                ArrayList<Object> mrqsuppliers = getSupplierIds(mrqsupplymode, mrqsupplyorgid);
                if (!mrqsuppliers.isEmpty()) {
                    this.getModel().setValue("mrqsupplierid", mrqsuppliers.get(0), entryindex);
                }
                break;
            case "pbcanrestructurqty":
                // Both quantities feed calQtyDenominator, so every ret and scrap row's denominator
                // is reset.
                setAllQtyDenominator();
                break;
            case "pbrestructurqty":
                setAllQtyDenominator();
                break;
            default:
                break;
        }
    }

    /**
     *
     * 说明：计算指定分录行的已领数量
     *
     */
    private void setRetReceivedbaseqty(int entryindex, String mftMaterialEntity, String oprParentEntity, String oprNoEntity, String receivedBaseQtyEntity, String configureCodeEntity, DynamicObject stockBill) {
        // Field keys are passed in so that ret and scrap rows share one routine. The four row
        // fields and the stock bill go to OrderRestructureService.calReceivedBaseQty. The result
        // is written only when the row has a product, so a row without one keeps its previous
        // value.
        BigDecimal receivedbaseqty = BigDecimal.ZERO;
        DynamicObject mftMaterial=(DynamicObject)this.getModel().getValue(mftMaterialEntity, entryindex);
        String oprParent = (String)this.getModel().getValue(oprParentEntity, entryindex);
        String oprNo = (String)this.getModel().getValue(oprNoEntity, entryindex);
        DynamicObject configureCode = (DynamicObject)this.getModel().getValue(configureCodeEntity, entryindex);
        if(null != mftMaterial) {
            receivedbaseqty=OrderRestructureService.calReceivedBaseQty(mftMaterial.getLong("id"), oprParent, oprNo, configureCode, stockBill);
            this.getModel().setValue(receivedBaseQtyEntity, receivedbaseqty, entryindex);
        }
    }

    /**
     *
     * 说明：计算改制前投料和报废分录所有行的已领数量
     *
     */
    private void setAllRetReceivedbaseqty(){
        // The stock bill is queried once and reused for every row of both entries. Row indexes
        // come from seq minus one, which relies on seq being 1-based and in row order: seq 3
        // addresses index 2. Without a source order entry, nothing is recomputed.
        DynamicObject pborderentryid = (DynamicObject)this.getModel().getValue("pborderentryid");
        if(null != pborderentryid) {
            DynamicObject stockBill=OrderRestructureService.queryMftStockForReceivedBaseQty(pborderentryid.getLong("id"));
            DynamicObjectCollection retEntrys = this.getModel().getEntryEntity("retstockentry");
            for(DynamicObject retEntry : retEntrys) {
                setRetReceivedbaseqty(retEntry.getInt("seq")-1, "retmftmaterial", "retoprparent", "retoprno", "retreceivedbaseqty", "retconfiguredcode", stockBill);
            }

            DynamicObjectCollection scrapEntrys = this.getModel().getEntryEntity("scrapstockentry");
            for(DynamicObject scrapEntry : scrapEntrys) {
                setRetReceivedbaseqty(scrapEntry.getInt("seq")-1, "scrapmftmaterial", "scrapoprparent", "scrapoprno", "scrapreceivedbaseqty", "scrapconfiguredcode", stockBill);
            }
        }
    }

    private void queryBomAndSet() {
        // pamftmaterial must be set, because its primary key is read directly. The mft material is
        // reloaded to reach its master. The inputs match setBomByExpandDate plus paauxproperty,
        // and auxproperty is added to the selected properties.
        DynamicObject material = (DynamicObject)this.getModel().getValue("pamftmaterial");
        DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
        DynamicObject pkmaterial = mftmaterial.getDynamicObject("masterid");

        DynamicObject manuversion = (DynamicObject)this.getModel().getValue("pamanuversion");
        Date expendbomtime = (Date)this.getModel().getValue("billdate");
        if(expendbomtime == null) {
            expendbomtime = new Date();
        }
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject transactiontype = (DynamicObject)this.getModel().getValue("patransactiontype");
        Set<Long> bomTypeIDSet = null;
        if (transactiontype != null) {
            DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
            if(CollectionUtils.isNotEmpty(bomtypes)) {
                bomTypeIDSet = new HashSet<>(16);
                for (DynamicObject dyn : bomtypes) {
                    bomTypeIDSet.add(dyn.getLong("fbasedataid_id"));
                }
            }
        }
        DynamicObject auxproprtty = (DynamicObject)this.getModel().getValue("paauxproperty");
        String selectProperties = "auxproperty,number,enable,id,ecn,type,version,yieldrate";  // bom的查询属性
        String orderByStr = "";
        DynamicObject bom = MsBomQueryHelper.getBomFromCache(pkmaterial, org.getLong("id"), manuversion, bomTypeIDSet, expendbomtime, selectProperties, orderByStr, auxproprtty);
        if (bom != null) {
            // The BOM is set by primary key outside init. This runs the pabom case, which reloads
            // the BOM and copies its aux property back into paauxproperty.
            this.getModel().setValue("pabom", bom.getPkValue());
        } else {
            // The flag is set around the clear so the pabom handler keeps the aux property the
            // user just chose.
            this.getPageCache().put("isIgnoreChangeListener", "true");
            this.getModel().setValue("pabom", null);
            this.getPageCache().put("isIgnoreChangeListener", "false");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the restructure-type confirmation is handled here. Other callback ids fall through
        // to the base class alone.
        super.confirmCallBack(messageBoxClosedEvent);
        if("restructurtypeconfirm".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
                // All properties of pom_restructurbill that start with pb or pa are cleared,
                // except the three plan times, and all five entries are emptied. Running inside
                // init stops every cleared field from firing its own handler.
                this.getModel().beginInit();
                Set<String> set = OrderRestructureService.getAllProperties("pom_restructurbill");
                for(String fields :set) {
                    if(StringUtils.equals("paplanpreparetime", fields) || StringUtils.equals("paplanendtime", fields) || StringUtils.equals("paplanbegintime", fields)) {
                        continue;
                    }
                    if(fields.startsWith("pb") || fields.startsWith("pa")) {
                        this.getModel().setValue(fields, null);
                    }
                }
                this.getModel().deleteEntryData("srcentryentity");
                this.getModel().deleteEntryData("toentryentity");
                this.getModel().deleteEntryData("retstockentry");
                this.getModel().deleteEntryData("scrapstockentry");
                this.getModel().deleteEntryData("mrqstockentry");
                this.getView().updateView();
                this.getModel().endInit();
            } else if(messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                // 恢复原改制类型
                String restructurtypePageCache = this.getPageCache().get("restructurtypePageCacheOld");
                if(null != restructurtypePageCache) {
                    this.getModel().beginInit();
                    this.getModel().setValue("restructurtype", restructurtypePageCache);
                    this.getView().updateView();
                    this.getModel().endInit();
                }
            }
            // Runs for any answer to this confirmation. The tab follows the type now in the model:
            // A opens taroprpage, and any other type opens srcoprpage.
            String restructurtype = (String)this.getModel().getValue("restructurtype");
            Tab tab = this.getView().getControl("tabap1");
            if("A".equals(restructurtype)) {
                tab.activeTab("taroprpage");
            } else {
                tab.activeTab("srcoprpage");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();

        if ("newtoentry".equals(operateKey)) {
            // The new row is appended, so rows is its index and the scan covers only earlier rows.
            // The last earlier row with tooprparent "1" and a non-blank tooprno supplies the base
            // number.
            this.getModel().createNewEntryRow("toentryentity");
            // 数据定位
            int rows = this.getModel().getEntryRowCount("toentryentity")-1;
            // 获取对应工序作业号编号
            String oprnonum = "";
            for(int i = 0;i < rows ;i++) {
                String oprno = (String)this.getModel().getValue("tooprno", i);
                String oprparent = (String)this.getModel().getValue("tooprparent", i);
                if(StringUtils.isNotBlank(oprno) && "1".equals(oprparent)) {
                    oprnonum = oprno;
                }
            }
            //新工序号取大于当前主工序号的最小的10的倍数
            if(StringUtils.isNotBlank(oprnonum)) {
                // Integer division makes floor a no-op. For example, "25" gives 25/10 = 2, plus 1,
                // times 10 = 30, and "30" gives 40. A non-numeric number converts to 0 and yields
                // 10, and with no qualifying row the new row also gets 10.
                int num=(int)Math.floor(NumberUtils.toInt(oprnonum)/10)+1;
                this.getModel().setValue("tooprno", num*10, rows);
            } else {
                this.getModel().setValue("tooprno", 10, rows);
            }

            // The operation unit comes from the process route when one is set, else from paunit.
            // The operation is then cancelled because the row has already been added here.
            DynamicObject processroute = (DynamicObject)this.getModel().getValue("paprocessroute");
            if(null != processroute) {
                this.getModel().setValue("tooprunit", processroute.get("unit"), rows);
            } else {
                this.getModel().setValue("tooprunit", this.getModel().getValue("paunit"), rows);
            }
            args.setCancel(true);
        }

        if("scrapstockimport".equals(operateKey) || "retstockimport".equals(operateKey)) {
            // Both stock imports open the same stock list; the operation key travels as the
            // callback id so closedCallBack can tell them apart.
            chooseStock(args, operateKey);
        }

        if("retbomimport".equals(operateKey) || "mrqbomimport".equals(operateKey) || "scrapbomimport".equals(operateKey)) {
            // Requirements depend on the type. Type B needs a positive pbrestructurqty and a
            // pbmftmaterial; type A needs a positive parestructurqty and a pamftmaterial; other
            // types skip these checks. Every check runs, so several notifications can appear
            // before the operation is cancelled.
            String restructurtype = (String) this.getModel().getValue("restructurtype");

            if (StringUtils.equals("B", restructurtype)) {
                BigDecimal pbrestructurqty = (BigDecimal)this.getModel().getValue("pbrestructurqty");
                if(pbrestructurqty.compareTo(BigDecimal.ZERO) <= 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("本次改制数量不允许为空，请修改。", "MftOrderRestructureEdit_2", "mmc-pom-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                DynamicObject pbmftmaterial=(DynamicObject)this.getModel().getValue("pbmftmaterial");
                if(null == pbmftmaterial){
                    this.getView().showErrorNotification(ResManager.loadKDString("改制前产品不允许为空，请修改。", "MftOrderRestructureEdit_3", "mmc-pom-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            } else if (StringUtils.equals("A", restructurtype)) {
                BigDecimal parestructurqty=(BigDecimal)this.getModel().getValue("parestructurqty");
                if(parestructurqty.compareTo(BigDecimal.ZERO) <= 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("改制数量不允许为空，请修改。", "MftOrderRestructureEdit_4", "mmc-pom-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                DynamicObject pamftmaterial=(DynamicObject)this.getModel().getValue("pamftmaterial");
                if(null == pamftmaterial){
                    this.getView().showErrorNotification(ResManager.loadKDString("改制后产品不允许为空，请修改。", "MftOrderRestructureEdit_5", "mmc-pom-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }

            //改制前后bom是否必填
            if("mrqbomimport".equals(operateKey)) {
                DynamicObject pabom=(DynamicObject)this.getModel().getValue("pabom");
                if(null == pabom) {
                    this.getView().showErrorNotification(ResManager.loadKDString("改制后bom不允许为空，请修改。", "MftOrderRestructureEdit_6", "mmc-pom-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            } else if("retbomimport".equals(operateKey) || "scrapbomimport".equals(operateKey)) {
                DynamicObject pbbom=(DynamicObject)this.getModel().getValue("pbbom");
                if(null == pbbom) {
                    this.getView().showErrorNotification(ResManager.loadKDString("改制前bom不允许为空，请修改。", "MftOrderRestructureEdit_1", "mmc-pom-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 打开按改制前工单分录过滤的车间在制列表
     * @param args
     */
    private void chooseStock(BeforeDoOperationEventArgs args, String action) {

        // A source order entry is required, because the list is filtered to it. The list is modal
        // and multi-select, and the action passed in becomes the close-callback id that
        // closedCallBack branches on.
        DynamicObject srcOrderEntryDyn = (DynamicObject)this.getModel().getValue("pborderentryid");
        if (null == srcOrderEntryDyn) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择改制前生产工单分录信息。", "MftOrderRestructureEdit_7", "mmc-pom-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("pom_mftstock", false);
        genShowFilters(showParameter, srcOrderEntryDyn);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setMultiSelect(true);
        CloseCallBack closeCallBack = new CloseCallBack(this, action);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 生成过滤条件
     *
     * @param showParameter
     * @param srcOrderEntryDyn
     */
    private void genShowFilters(ListShowParameter showParameter, DynamicObject srcOrderEntryDyn) {

        // The filter is added to the list's own filter collection. A null entry adds no filter,
        // although chooseStock never passes one.
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();

        if (null != srcOrderEntryDyn) {
            filters.add(new QFilter("orderentryid", "=", srcOrderEntryDyn.getLong("id")));
        }
    }

    /**
     *
     * 说明：生产版本工艺路线、BOM、平台版本管控
     *
     * @param cd
     */
    private void propChangeManuVersion(ChangeData cd) {
        // A null new value does nothing, so clearing pamanuversion below does not re-run these
        // checks. The BOM type check runs before the route check, and either failure shows a tip,
        // clears the version and returns before pabom or the route is touched.
        Object newValue = cd.getNewValue();
        if (newValue != null) {
            DynamicObject manuversion = (DynamicObject) newValue;
            DynamicObject cachedVersion = MsManuVersionQueryHelper.getDataCacheByID(manuversion.getPkValue());
            // 1.校验BOM类型是否满足生产事务类型里BOM类型
            DynamicObject versionBom = (DynamicObject) cachedVersion.get("bom");
            DynamicObject versionProcessroute = (DynamicObject) cachedVersion.get("processroute");
            DynamicObject mftmaterial = (DynamicObject) getModel().getValue("pamftmaterial");
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            DynamicObject transtype = (DynamicObject) getModel().getValue("patransactiontype");//生产事务类型
            if (null != transtype && null != versionBom && !checkManuVersionBOMType(transtype, versionBom)) {
                //根据生产版本bom获取bom类型，若匹配生产事务类型bom类型
                this.getView().showTipNotification(ResManager.loadKDString("生产版本中BOM的类型与生产事务类型中BOM类型不一致，请重新选择。", "MftOrderRestructureEdit_9", "mmc-pom-formplugin", new Object[0]));
                getModel().setValue("pamanuversion", null);
                return;
            }
            // 2.校验工艺路线是否满足工艺路线过滤条件
            DynamicObject route = (DynamicObject) cachedVersion.get("processroute");
            // Building the route filter reads both pamftmaterial and org, so both must be set when
            // a version with a route is chosen.
            QFilter routeQfilter = getProcessRouteFilter(mftmaterial, org);
            if (null != route && !checkManuVersionRoute(route, routeQfilter)) {
                this.getView().showTipNotification(ResManager.loadKDString("生产版本中的工艺路线不符合物料过滤条件，请重新选择。", "MftOrderRestructureEdit_10", "mmc-pom-formplugin", new Object[0]));
                this.getModel().setValue("pamanuversion", null);
                return;
            }
            // The version's BOM is reloaded. When its enable value is "1" it becomes pabom; any
            // other value clears pabom. A BOM missing from the cache leaves pabom unchanged.
            if(null != versionBom) {
                DynamicObject bom=MsBomQueryHelper.getDataCacheByID(versionBom.getLong("id"));
                if(null != bom) {
                    String bomEnable = bom.getString("enable");
                    if(StringUtils.equals("1", bomEnable)) {
                        this.getModel().setValue("pabom", bom);
                    } else {
                        this.getModel().setValue("pabom", null);//bom关闭则清空
                    }
                }
            }
            // The route follows the same enable rule. route and versionProcessroute are read from
            // the same version field, so route is non-null here and is set by its id.
            if(null != versionProcessroute) {
                DynamicObject processroute=MsProcessRouteQueryHelper.getDataCacheByID(versionProcessroute.get("id"));
                if(null != processroute) {
                    String processrouteEnable = processroute.getString("enable");
                    if(StringUtils.equals("1", processrouteEnable)) {
                        this.getModel().setItemValueByID("paprocessroute", null == route ? null : route.getPkValue());
                    }else {
                        this.getModel().setValue("paprocessroute", null);//工艺路线关闭则清空
                    }
                }
            }
        }
    }

    /**
     * 工艺路线过滤项
     *
     * @param mftmaterial
     * @param org
     * @return
     */
    private QFilter getProcessRouteFilter(DynamicObject mftmaterial, DynamicObject org) {
        //使用组织修改
        QFilter orgqFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_route", (Long) org.getPkValue());
        // Builds: status C and the org's base-data scope, and then any one of three options: type
        // A routes for this material, type B routes in the material's control groups, or any type
        // C route. For example, groups 7 and 8 add "type B in {7, 8}"; a material with no groups
        // leaves the type B option out.
        QFilter typeA = new QFilter("processtype", "=", "A");
        QFilter typeB = new QFilter("processtype", "=", "B");
        QFilter typeC = new QFilter("processtype", "=", "C");

        mftmaterial = MaterialMftQueryHelper.getDataCacheByID(mftmaterial.getPkValue());
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        QFilter materialFilter = new QFilter("material.id", "=", bdmaterial.getPkValue());

        DynamicObjectCollection materialgroup = mftmaterial.getDynamicObjectCollection("mftcontrolentry");
        List<Long> grouplist = new ArrayList<>();
        for (DynamicObject group : materialgroup) {
            grouplist.add((Long) group.getDynamicObject("materialcontrol").getPkValue());
        }

        QFilter result = orgqFilter.and(new QFilter("status", "=", "C"));

        QFilter typeFilter = typeA.and(materialFilter);

        if (grouplist.size() > 0) {
            typeFilter.or(typeB.and(new QFilter("materialgroup", "in", grouplist)));
        }

        typeFilter.or(typeC);

        result.and(typeFilter);
        return result;
    }

    /**
     * The BOM is reloaded to read its type. A BOM with no type fails whenever the transaction type
     * lists any types.
     */
    private boolean checkManuVersionBOMType(DynamicObject transtype, DynamicObject versionBom) {
        DynamicObject transtypeload = TransactionTypeQueryHelper.getDataCacheByID(transtype.getPkValue());
        DynamicObjectCollection transbomtypes = transtypeload.getDynamicObjectCollection("bomtypes");
        // A transaction type with no BOM types sets no restriction, so every version BOM fits.
        if (CollectionUtils.isEmpty(transbomtypes)) {
            return true;
        }

        DynamicObject bomload = MsBomQueryHelper.getDataCacheByID(versionBom.getPkValue());
        DynamicObject bomtype = bomload.getDynamicObject("type");

        if (bomtype != null && MulBaseDataUtils.getPkValuesByMulData(transbomtypes).contains(bomtype.getPkValue())) {
            return true;
        }
        return false;
    }


    /**
     * The route passes only when a pdm_route row with its id also satisfies the route filter,
     * checked with a single exists query.
     */
    private boolean checkManuVersionRoute(DynamicObject versionRoute, QFilter routeFilter) {
        QFilter qFilter = new QFilter("id", "=", versionRoute.getPkValue());
        return QueryServiceHelper.exists("pdm_route", new QFilter[]{qFilter, routeFilter});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A cancelled or empty selection returns without changes. Entry primary keys are collected
        // as Longs into a set, so duplicates collapse.
        if("scrapstockimport".equals(closedCallBackEvent.getActionId()) ||"retstockimport".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows == null || rows.isEmpty()) {
                return;
            } else {
                // 获取选中的车间在制分录ID
                Set<Long> stockEntryIds = new HashSet<>(10);

                for (ListSelectedRow listSelectedRow : rows) {
                    Object pkValue = listSelectedRow.getEntryPrimaryKeyValue();
                    if (null != pkValue) {
                        stockEntryIds.add(Long.parseLong(pkValue.toString()));
                    }
                }
                // 查询在制单据
                String stockEntityId = "pom_mftstock";
                // A single stock bill holding the selected entries is loaded. Only selected
                // entries are kept, keyed as "importFromStock:" plus the entry id, for the service
                // that turns them into rows.
                DynamicObject stockBill = BusinessDataServiceHelper.loadSingle(stockEntityId,
                        StockCulUtils.selectStockProperties(stockEntityId),
                        new QFilter[]{new QFilter("stockentry.id", "in", stockEntryIds)});
                if (null != stockBill) {
                    Map<String, DynamicObject> stockEntryMap = new HashMap<>(16);
                    DynamicObjectCollection stockentrys = stockBill.getDynamicObjectCollection("stockentry");
                    for (DynamicObject stockentry : stockentrys) {
                        if (stockEntryIds.contains(stockentry.getLong("id"))) {
                            stockEntryMap.put("importFromStock:" + stockentry.getString("id"), stockentry);
                        }
                    }
                    if("retstockimport".equals(closedCallBackEvent.getActionId())) {
                        // Rows are added inside init so per-field handlers do not fire during the
                        // import. The entry is then refreshed, and received quantities and
                        // denominators are recomputed for every row.
                        this.getModel().beginInit();
                        OrderRestructureService.addRetstockentryFromStock(this.getModel(), stockEntryMap);
                        this.getModel().endInit();
                        this.getView().updateView("retstockentry");
                        setAllRetReceivedbaseqty();
                        setAllQtyDenominator();
                    } else if("scrapstockimport".equals(closedCallBackEvent.getActionId())) {
                        this.getModel().beginInit();
                        OrderRestructureService.addScrapStockentryFromStock(this.getModel(), stockEntryMap);
                        this.getModel().endInit();
                        this.getView().updateView("scrapstockentry");
                        setAllRetReceivedbaseqty();
                        setAllQtyDenominator();
                    }
                }
            }
        }

        // The BOM query form returns a map of chosen components. The same add, refresh and
        // recompute sequence as the stock import follows.
        if(null != closedCallBackEvent.getReturnData() && "retbomimport".equals(closedCallBackEvent.getActionId())) {
            Map<String, DynamicObject> returnDataMap = (Map<String, DynamicObject>) closedCallBackEvent.getReturnData();
            this.getModel().beginInit();
            OrderRestructureService.addRetstockentry(this.getModel(), returnDataMap);
            this.getModel().endInit();
            this.getView().updateView("retstockentry");
            setAllRetReceivedbaseqty();
            setAllQtyDenominator();
        }

        if(null != closedCallBackEvent.getReturnData() && "scrapbomimport".equals(closedCallBackEvent.getActionId())) {
            Map<String, DynamicObject> returnDataMap = (Map<String, DynamicObject>) closedCallBackEvent.getReturnData();
            this.getModel().beginInit();
            OrderRestructureService.addScrapStockentry(this.getModel(), returnDataMap);
            this.getModel().endInit();
            this.getView().updateView("scrapstockentry");
            setAllRetReceivedbaseqty();
            setAllQtyDenominator();
        }

        if(null != closedCallBackEvent.getReturnData() && "mrqbomimport".equals(closedCallBackEvent.getActionId())) {
            Map<String, DynamicObject> returnDataMap = (Map<String, DynamicObject>) closedCallBackEvent.getReturnData();
            // Unlike the ret and scrap imports, demand rows are added without a surrounding
            // beginInit and endInit.
            OrderRestructureService.addMrpStockentry(this.getModel(), returnDataMap);
            setAllRetReceivedbaseqty();
            setAllQtyDenominator();
        }
    }


    /**
     * beforF7 过滤——产品编码、制造编码过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        // Each key is checked independently; row is the entry row of the lookup and is meaningful
        // only for entry fields.
        Control con = (Control)evt.getSource();
        String source = con.getKey();
        int row = evt.getRow();

        // Configured-code lookups are limited to the material on the same side: the header
        // material for the pb and pa fields, and the same row's material for ret, scrap and mrq.
        if("pbconfiguredcode".equals(source)) {
            DynamicObject material = (DynamicObject)this.getModel().getValue("pbmaterial");
            configuredCodeBeforeF7Select(evt, material);
        }

        if("paconfiguredcode".equals(source)) {
            DynamicObject material = (DynamicObject)this.getModel().getValue("pamaterial");
            configuredCodeBeforeF7Select(evt, material);
        }

        if("retconfiguredcode".equals(source)) {
            DynamicObject material = (DynamicObject)this.getModel().getValue("retmaterial", row);
            configuredCodeBeforeF7Select(evt, material);
        }

        if("scrapconfiguredcode".equals(source)) {
            DynamicObject material = (DynamicObject)this.getModel().getValue("scrapmaterial", row);
            configuredCodeBeforeF7Select(evt, material);
        }

        if("mrqconfiguredcode".equals(source)) {
            DynamicObject material = (DynamicObject)this.getModel().getValue("mrqmaterial", row);
            configuredCodeBeforeF7Select(evt, material);
        }

        if("pamanuversion".equals(source)) {
            setManuversionF7Filter(evt);
        }

        if("pabom".equals(source)) {
            setBOMF7Filter(evt, "after");
        }

        if("pbbom".equals(source)) {
            setBOMF7Filter(evt, "before");
        }

        if ("paprocessroute".equals(source)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // A lookup with no org or no pamftmaterial, or with a primary key of "0", is cancelled
            // with a tip, because the route filter needs both.
            if (org == null || "0".equals(org.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "MftOrderRestructureEdit_11", "mmc-pom-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("pamftmaterial");
            if (mftmaterial == null || "0".equals(mftmaterial.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“产品编码”。", "MftOrderRestructureEdit_12", "mmc-pom-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            QFilter routeFilter = getProcessRouteFilter(mftmaterial, org);
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            if (routeFilter != null) {
                listShowParameter.getListFilterParameter().getQFilters().add(routeFilter);
            }
        }

        if("paproducedept".equals(source)) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            // With no org the id stays 0. Allowed departments are the workshoporg values of
            // enabled workshop setups with status C in the org's scope. When there are none, the
            // org list from getAllToOrg for this org is used instead.
            Long orgId = 0L;
            if (org != null) {
                orgId = (Long) org.getPkValue();
            }
            //过滤 生产车间
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workshopsetup", orgId);
            qFilter.and(new QFilter("status", "=", "C"));
            qFilter.and(new QFilter("enable", "=", "1"));
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObjectCollection col = QueryServiceHelper.query("mpdm_workshopsetup", "workshoporg", new QFilter[]{qFilter});
            if (!col.isEmpty()) {
                Set<Long> idSet = new HashSet<>(col.size());
                for (DynamicObject obj : col) {
                    idSet.add(Long.valueOf(obj.getString("workshoporg")));
                }
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
            } else {
                List<Long> toOrg = OrgUnitServiceHelper.getAllToOrg("15", "01", orgId);
                if (!toOrg.isEmpty()) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", toOrg));
                }
            }
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);
        }

        if("patransactiontype".equals(source)) {
            //F7过滤生产事务类型项目
            DynamicObject bizType = (DynamicObject)this.getModel().getValue("pabiztype");
            // A business type is required. The list is filtered to that business type, and
            // producttype must be D for restructurtype A and C otherwise.
            if (null == bizType || "0".equals(bizType.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“业务类型”。", "MftOrderRestructureEdit_13", "mmc-pom-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("transactiontype", "=", bizType.getPkValue()));
            String restructurtype = (String)this.getModel().getValue("restructurtype");
            if("A".equals(restructurtype)) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("producttype", "=", "D"));
            } else {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("producttype", "=", "C"));
            }
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);
        }

        if("retmftmaterial".equals(source) || "scrapmftmaterial".equals(source)) {
            // Neither the pb nor the pa product may be picked as a ret or scrap material, so both
            // ids are excluded.
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            DynamicObject pbmftmaterial=(DynamicObject)this.getModel().getValue("pbmftmaterial");
            DynamicObject pamftmaterial=(DynamicObject)this.getModel().getValue("pamftmaterial");
            Set<Long> idSet=new HashSet<>(16);
            if(null != pbmftmaterial){
                idSet.add(pbmftmaterial.getLong("id"));
            }
            if(null != pamftmaterial) {
                idSet.add(pamftmaterial.getLong("id"));
            }
            //对应改制前、改制后产品不能同时选择，都过滤掉
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", idSet));
        }

        if("retsupplierid".equals(source)) {
            //供货方
            String supplymode = (String)this.getModel().getValue("retsupplymode", row);
            DynamicObject supplyorgid = (DynamicObject)this.getModel().getValue("retsupplyorgid", row);
            supplierBeforeF7Select(evt, supplymode, supplyorgid);
        }

        if("scrapsupplierid".equals(source)) {
            //供货方
            String supplymode = (String)this.getModel().getValue("scrapsupplymode", row);
            DynamicObject supplyorgid = (DynamicObject)this.getModel().getValue("scrapsupplyorgid", row);
            supplierBeforeF7Select(evt, supplymode, supplyorgid);
        }

        if("mrqsupplierid".equals(source)) {
            //供货方
            String supplymode = (String)this.getModel().getValue("mrqsupplymode", row);
            DynamicObject supplyorgid = (DynamicObject)this.getModel().getValue("mrqsupplyorgid", row);
            supplierBeforeF7Select(evt, supplymode, supplyorgid);
        }

        if("retsupplyorgid".equals(source) || "scrapsupplyorgid".equals(source) || "mrqsupplyorgid".equals(source)) {
            //供货组织
            supplyOrgBeforeF7Select(evt);
        }

        if ("tooprworkcenter".equals(source)) {
            //F7过滤工作中心
            DynamicObject tooprorg = (DynamicObject)this.getModel().getValue("tooprorg", row);
            if (tooprorg != null) {
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("createorg", "=", tooprorg.getPkValue()));
            }
        }

        if ("inwardept".equals(source)) {
            // Allowed receivers are the union of those computed for entrustdept and for org, so an
            // id may appear twice. With both unset, the filter is an in-list with no ids.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject entrustdept = (DynamicObject) this.getModel().getValue("entrustdept");
            List<Long> inwareOrgFilter = new ArrayList<>(16);
            if (entrustdept != null) {
                inwareOrgFilter.addAll(this.getInwareOrgFilter((Long) entrustdept.getPkValue()));
            }
            if (org != null) {
                inwareOrgFilter.addAll(this.getInwareOrgFilter((Long) org.getPkValue()));
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", inwareOrgFilter));
        }
    }

    /**
     *
     * 说明：供货方F7过滤
     * @param e            组件
     * @param supplymode    供应模式：供应商、核算组织、其他组织
     */
    private void supplierBeforeF7Select(BeforeF7SelectEvent e, String supplymode, DynamicObject supplyorgid) {
        // Adds an id filter only when getSupplierIds yields candidates; otherwise the lookup stays
        // unfiltered.
        ArrayList<Object> candidateOwners = getSupplierIds(supplymode, supplyorgid);
        if (!candidateOwners.isEmpty()) {
            //F7过滤供货方
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", candidateOwners));
        }
    }

    /**
     * 说明：获取供应商
     *
     * @param supplymode    供应模式：供应商、核算组织、其他组织
     * @param supplyorgid  供货组织ID
     */
    private ArrayList<Object> getSupplierIds(String supplymode, DynamicObject supplyorgid) {
        // Only mode bos_org with an org yields candidates. The owners of the org come first, and
        // the org itself is appended when fisaccounting is true. For example, owners [100, 200] of
        // accounting org 300 give [100, 200, 300], and callers default to 100.
        ArrayList<Object> candidateOwners = new ArrayList<>();
        if ("bos_org".equals(supplymode) && supplyorgid != null) {
            Long orgId = (Long) supplyorgid.getPkValue();
            List<Object> ownerArray = MPDMMftGenStocksUtils.getOwners(orgId);
            candidateOwners.addAll(ownerArray);
            if ((Boolean) supplyorgid.get("fisaccounting")) {
                candidateOwners.add(supplyorgid.get("id"));
            }
        }
        return candidateOwners;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only the first added row of each event is handled. ret and scrap rows get a default
        // supplier and the current quantity denominator; mrq rows get only the supplier.
        String entityName = e.getEntryProp().getName();
        if("retstockentry".equals(entityName) && e.getRowDataEntities().length >0) {//改制前投料
            int row = e.getRowDataEntities()[0].getRowIndex();
            //计算改制前供货
            //retsupplymode、retsupplierid
            String supplymode = (String)this.getModel().getValue("retsupplymode", row);
            DynamicObject supplyorgid = (DynamicObject)this.getModel().getValue("retsupplyorgid", row);
            ArrayList<Object> candidateOwners = getSupplierIds(supplymode, supplyorgid);
            if (!candidateOwners.isEmpty()) {
                this.getModel().setValue("retsupplierid", candidateOwners.get(0), row);
            }
            BigDecimal qtyDenominator = calQtyDenominator();
            this.getModel().setValue("retqtydenominator", qtyDenominator, row);
        }

        if("scrapstockentry".equals(entityName) && e.getRowDataEntities().length >0) {
            int row = e.getRowDataEntities()[0].getRowIndex();
            //计算报废供货
            //scrapsupplymode、scrapsupplierid
            String supplymode = (String)this.getModel().getValue("scrapsupplymode", row);
            DynamicObject supplyorgid = (DynamicObject)this.getModel().getValue("scrapsupplyorgid", row);
            ArrayList<Object> candidateOwners = getSupplierIds(supplymode, supplyorgid);
            if (!candidateOwners.isEmpty()) {
                this.getModel().setValue("scrapsupplierid", candidateOwners.get(0), row);
            }

            BigDecimal qtyDenominator = calQtyDenominator();
            this.getModel().setValue("scrapqtydenominator", qtyDenominator, row);
        }

        if("mrqstockentry".equals(entityName) && e.getRowDataEntities().length >0) {
            int row = e.getRowDataEntities()[0].getRowIndex();
            //计算需求供货
            //mrqsupplymode、mrqsupplierid
            String supplymode = (String)this.getModel().getValue("mrqsupplymode", row);
            DynamicObject supplyorgid = (DynamicObject)this.getModel().getValue("mrqsupplyorgid", row);
            ArrayList<Object> candidateOwners = getSupplierIds(supplymode, supplyorgid);
            if (!candidateOwners.isEmpty()) {
                this.getModel().setValue("mrqsupplierid", candidateOwners.get(0), row);
            }
        }
    }

    /**
     * 说明：获取供应组织
     * @param e
     */
    private void supplyOrgBeforeF7Select(BeforeF7SelectEvent e) {
        // With no org on the bill no filter is added. Otherwise the allowed ids come from
        // getAllToOrg with the codes shown and the final true, and sub-orgs are included.
        DynamicObject supplyOrg=(DynamicObject)this.getModel().getValue("org");
        if(null != supplyOrg) {
            List<Long> idList = OrgUnitServiceHelper.getAllToOrg(
                    "04", "05", Long.valueOf(supplyOrg.getPkValue().toString()), true
            );
            e.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);//包含下级
            //F7过滤供货组织
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));
        }
    }

    /**
     *
     * 说明：BOM过滤
     * @param evt 事件
     * @param bomName 按改制前还是改制后过滤
     */
    private void setBOMF7Filter(BeforeF7SelectEvent evt, String bomName) {

        // "before" reads the pb fields and "after" the pa fields. Any other string leaves all
        // three null, and the lookup is then cancelled as if no product were set.
        DynamicObject mftmaterial = null;
        DynamicObject transactiontype = null;
        DynamicObject configuredcode = null;
        if("before".equals(bomName)) {
            mftmaterial = (DynamicObject)this.getModel().getValue("pbmftmaterial");
            transactiontype = (DynamicObject)this.getModel().getValue("pbtransactiontype");
            configuredcode = (DynamicObject)this.getModel().getValue("pbconfiguredcode");
        } else if("after".equals(bomName)) {
            mftmaterial = (DynamicObject)this.getModel().getValue("pamftmaterial");
            transactiontype = (DynamicObject)this.getModel().getValue("patransactiontype");
            configuredcode = (DynamicObject)this.getModel().getValue("paconfiguredcode");
        }

        if (mftmaterial == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“产品编码”。", "MftOrderRestructureEdit_12", "mmc-pom-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        // The base filter requires the product's master, any BOM types of the transaction type and
        // the configured code when set. It is added to the list and also reused to load candidate
        // BOMs from pdm_mftbom.
        QFilter qfilter = new QFilter("materialid", "=", mftmaterial.getDynamicObject("masterid").getPkValue());
        if (transactiontype != null) {
            DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
            if (CollectionUtils.isNotEmpty(bomtypes)) {
                List<Object> pkValues = new ArrayList<>();
                for (DynamicObject dyn : bomtypes) {
                    pkValues.add(dyn.get("fbasedataid_id"));
                }
                qfilter.and(new QFilter("type", "in", pkValues));
            }
        }
        //制造编码过滤
        if(null != configuredcode) {
            qfilter.and(new QFilter("configuredcode", "=", configuredcode.getPkValue()));
        }

        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        // 判断版本
        Map<Object, DynamicObject> boms = BusinessDataServiceHelper.loadFromCache("pdm_mftbom",
                "id,type,type.isversion,version", new QFilter[]{qfilter});
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        boolean isenablematerialversion = false;
        if (bdmaterial != null) {
            bdmaterial = MaterialQueryHelper.getDataCacheByID(bdmaterial.getPkValue());
            isenablematerialversion = bdmaterial.getBoolean("isenablematerialversion");
        }
        List<Long> pkValues = new ArrayList<>();

        for (Map.Entry<Object, DynamicObject> entry : boms.entrySet()) {
            DynamicObject bom = entry.getValue();
            if (null == bom) {
                continue;
            }
            // A BOM is kept without a date check only when neither the material nor its BOM type
            // uses versions. Otherwise it needs a bill date, a version, and both version dates,
            // with the bill date strictly after the effect date and strictly before the invalid
            // date, so a bill dated on either boundary excludes it.
            if (!isenablematerialversion && !bom.getDynamicObject("type").getBoolean("isversion")) {
                pkValues.add(bom.getLong("id"));
            } else {
                Object exptendtimeObj= this.getModel().getValue("billdate");
                if (null == exptendtimeObj){
                    continue;
                }
                Date expendbomtime = (Date) exptendtimeObj;
                if (bom.getDynamicObject("version") == null) {
                    continue;
                }
                DynamicObject bomVersion = BomVersionQueryHelper.getDataCacheByID(bom.getDynamicObject("version").getPkValue());
                Date effectDate = bomVersion.getDate("effectdate");
                Date invalidDate = bomVersion.getDate("invaliddate");
                if (null != effectDate && null != invalidDate && expendbomtime.before(invalidDate) && expendbomtime.after(effectDate)) {
                    pkValues.add(bom.getLong("id"));
                }
            }
        }

        // A second filter narrows the list to the kept ids. Both filters apply, and when no BOM is
        // kept the in-list is empty.
        qfilter = new QFilter("id", "in", pkValues);

        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);

    }


    /**
     *
     * 说明：生产版本F7过滤
     * @param evt 事件
     */
    private void setManuversionF7Filter(BeforeF7SelectEvent evt) {
        //获取生产版本信息 过滤条件
        Date billdate = (Date)this.getModel().getValue("billdate");
        // A version qualifies when its begin date is on or before the bill date and its end date
        // is on or after it, and when its material equals pamftmaterial's primary key.
        QFilter versionFilter = new QFilter("begindate", "<=", billdate)
                .and(new QFilter("enddate", ">=", billdate));

        DynamicObject mftmaterial = (DynamicObject)this.getModel().getValue("pamftmaterial");
        if (mftmaterial != null) {
            versionFilter.and(new QFilter("material", "=", mftmaterial.getPkValue()));
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            listShowParameter.setMultiSelect(false);
            // 设置查询过滤条件
            listShowParameter.getListFilterParameter().getQFilters().add(versionFilter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“产品编码”。", "MftOrderRestructureEdit_12", "mmc-pom-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * 说明：制造编码设置
     *
     * @param e 组件
     */
    private void configuredCodeBeforeF7Select(BeforeF7SelectEvent e, DynamicObject material) {
        // A lookup without a material is cancelled with a tip; otherwise configured codes are
        // limited to that material's id.
        if (material == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“产品编码”。", "MftOrderRestructureEdit_12", "mmc-pom-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        Long materialId = material.getLong("id");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("material.id", "=", materialId));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After a successful loadinfo, the current bill is passed as a one-element list to
        // OrderRestructureService.createRestructToEntity inside init, and only toentryentity is
        // refreshed.
        String key = ((AbstractOperate)afterDoOperationEventArgs.getSource()).getOperateKey();
        if("loadinfo".equals(key)) {
            boolean isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
            if(isSuccess) {
                DynamicObject orderRestructureBill = this.getModel().getDataEntity();
                List<DynamicObject> orderRestructureBillList = new ArrayList<>(10);
                orderRestructureBillList.add(orderRestructureBill);
                this.getModel().beginInit();
                OrderRestructureService.createRestructToEntity(orderRestructureBillList);
                this.getModel().endInit();
                this.getView().updateView("toentryentity");
            }
        }

        if (StringUtils.equals("retbomimport", key) ||  StringUtils.equals("mrqbomimport", key) ||StringUtils.equals("scrapbomimport", key)) {
            boolean isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
            if (isSuccess) {
                // The quantity follows the restructure type (B uses pbrestructurqty, A uses
                // parestructurqty), while the material and BOM follow the key. For example, type B
                // with mrqbomimport sends pbrestructurqty, pamftmaterial and pabom. The expansion
                // time is the current moment formatted to milliseconds, not the bill date.
                String restructurtype = (String) this.getModel().getValue("restructurtype");
                String bomIdStr= "";
                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                String expendbomtimeStr = sf.format(new Date());
                String qtyStr= "";
                String materialidStr= "";
                if (StringUtils.equals("B", restructurtype)) {
                    BigDecimal pbrestructurqty = (BigDecimal)this.getModel().getValue("pbrestructurqty");
                    qtyStr = pbrestructurqty.toString();
                    DynamicObject pbmftmaterial=(DynamicObject)this.getModel().getValue("pbmftmaterial");
                    materialidStr = pbmftmaterial.getString("id");
                } else if (StringUtils.equals("A", restructurtype)) {
                    BigDecimal parestructurqty=(BigDecimal)this.getModel().getValue("parestructurqty");
                    qtyStr = parestructurqty.toString();
                    DynamicObject pamftmaterial=(DynamicObject)this.getModel().getValue("pamftmaterial");
                    materialidStr = pamftmaterial.getString("id");
                }

                if ("mrqbomimport".equals(key)) {
                    //mrqbomimport
                    DynamicObject pabom = (DynamicObject) this.getModel().getValue("pabom");
                    if (null != pabom) {
                        bomIdStr= pabom.getString("id");
                    }
                    DynamicObject pamftmaterial = (DynamicObject)this.getModel().getValue("pamftmaterial");
                    materialidStr = pamftmaterial.getString("id");
                } else if ("retbomimport".equals(key) || StringUtils.equals("scrapbomimport", key)) {
                    //retbomimport/scrapbomimport
                    DynamicObject pbbom = (DynamicObject) this.getModel().getValue("pbbom");
                    if (null != pbbom) {
                        bomIdStr = pbbom.getString("id");
                    }
                    DynamicObject pbmftmaterial=(DynamicObject)this.getModel().getValue("pbmftmaterial");
                    materialidStr = pbmftmaterial.getString("id");
                }
                importBom(key, bomIdStr, expendbomtimeStr, qtyStr, materialidStr);
            }
        }
        // Rows added through newretentry need a denominator and a received quantity, so both are
        // recomputed for every ret and scrap row.
        if("newretentry".equals(key)) {
            setAllQtyDenominator();
            setAllRetReceivedbaseqty();
        }

    }

    private void importBom(String action, String bomIdStr, String expendbomtimeStr, String qtyStr, String materialidStr) {
        // If any of the five values is blank, no form opens and no message is shown; for example,
        // a type other than A or B leaves qtyStr empty. The pom_querybomconfig form is built by
        // OrderRestructureService and receives the four values as string custom params.
        if (StringUtils.isNotBlank(action) && StringUtils.isNotBlank(bomIdStr) && StringUtils.isNotBlank(expendbomtimeStr) && StringUtils.isNotBlank(qtyStr) && StringUtils.isNotBlank(materialidStr)) {
            String formId = "pom_querybomconfig";
            FormShowParameter showParameter = OrderRestructureService.importBom(ResManager.loadKDString("查询bom", "MftOrderRestructureEdit_14", "mmc-pom-formplugin", new Object[0]), this, action, formId);
            showParameter.getCustomParams().put("bomIdStr", bomIdStr);
            showParameter.getCustomParams().put("expendbomtimeStr", expendbomtimeStr);
            showParameter.getCustomParams().put("qtyStr", qtyStr);
            showParameter.getCustomParams().put("materialidStr", materialidStr);

            this.getView().showForm(showParameter);
        }
    }

    /**
     *
     * 说明：计量分母的数据封装
     *
     */
    private BigDecimal calQtyDenominator() {
        // For type A the denominator is pbrestructurqty; for any other type it is
        // pbcanrestructurqty minus pbrestructurqty, then converted from pbunit to the base unit.
        // For example, 100 available and 30 this time give 70, or 840 if the conversion were 1 to
        // 12. A missing product, master, base unit or pbunit yields zero.
        BigDecimal qtyDenominator = BigDecimal.ZERO;
        DynamicObject pbmftmaterial = (DynamicObject)this.getModel().getValue("pbmftmaterial");
        if(null != pbmftmaterial) {
            DynamicObject masterid = pbmftmaterial.getDynamicObject("masterid");
            if(null != masterid) {
                DynamicObject baseunit = masterid.getDynamicObject("baseunit");
                DynamicObject unit = (DynamicObject)this.getModel().getValue("pbunit");
                if(null != baseunit && null != unit) {
                    BigDecimal pbcanrestructurqty=(BigDecimal)this.getModel().getValue("pbcanrestructurqty");
                    BigDecimal pbrestructurqty=(BigDecimal)this.getModel().getValue("pbrestructurqty");
                    String restructurtype = (String)this.getModel().getValue("restructurtype");
                    if("A".equals(restructurtype)) {
                        qtyDenominator = pbrestructurqty;
                    } else {
                        qtyDenominator = pbcanrestructurqty.subtract(pbrestructurqty);
                    }
                    qtyDenominator = BillUnitAndQtytHelper.getDesQtyConv(masterid, unit, qtyDenominator, baseunit);
                }
            }
        }
        return qtyDenominator;
    }

    /**
     *
     * 说明：多处需要计算计量分母，这里封装出来
     *
     */
    private void setAllQtyDenominator() {
        // The denominator is computed once and written to every ret and scrap row, addressed by
        // seq minus one.
        BigDecimal qtyDenominator = calQtyDenominator();
        DynamicObjectCollection retEntrys = this.getModel().getEntryEntity("retstockentry");
        for(DynamicObject retEntry : retEntrys) {
            int index = retEntry.getInt("seq")-1;
            this.getModel().setValue("retqtydenominator", qtyDenominator, index);
        }

        DynamicObjectCollection scrapEntrys = this.getModel().getEntryEntity("scrapstockentry");
        for(DynamicObject scrapEntry : scrapEntrys) {
            int index = scrapEntry.getInt("seq")-1;
            this.getModel().setValue("scrapqtydenominator", qtyDenominator, index);
        }
    }

    /**
     *
     * 说明：过滤委托组织下所有可行性接收方，或组织下所有接收方
     *
     */
    private List<Long> getInwareOrgFilter(Long mftOrg) {
        // An accounting org is used as the source directly. Otherwise the first org returned by
        // getFromOrgs is used, or, when there is none, the company of the org, or 0 when no
        // company map comes back. The receivers come from getAllToOrg for that source, and the
        // list may end up empty.
        List<Long> filterList = new ArrayList<>();
        if (checkOrgIsAccount(mftOrg)) {
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        } else {
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
            if (fromOrgs.isEmpty()) {
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE, Boolean.TRUE);
                Object fromOrg = (map == null || map.isEmpty()) ? 0L : map.get("id");
                Long longFromOrg = (Long) fromOrg;
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            } else {
                Long fromOrg = fromOrgs.get(0);
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            }
        }
        return filterList;
    }

    /**
     * 判断委托方直接组织是否为核算组织
     *
     * @param orgid 委托方
     * @return
     */
    private boolean checkOrgIsAccount(Long orgid) {
        // The org is loaded as bos_org from the cache and its fisaccounting flag returned, so the
        // id must refer to an existing org.
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
        return dyOrg.getBoolean("fisaccounting");
    }

}
