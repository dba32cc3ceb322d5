package kd.mmc.pom.business.mftorder;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.utils.JsonUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.OperationHandler;

/**
 * 生成子工单操作（服务端）：检查所选分录，把可展开的分录 id 放进 passId
 */
public class GenChildOrderOp implements OperationHandler {
    /**
     * Reads the line ids from "billSelectRowList"; a line passes when it is a main product in
     * normal business status. The passing ids go back as a JSON list in "passId"; the operation
     * fails when none passes.
     */
    @Override
    public void execute(String operateKey, DynamicObject[] dataEntities, OperateOption option, OperationResult result) {
        RefObject<String> selected = new RefObject<>();
        // Without the variable, the id list is empty, so nothing passes and the operation fails.
        List<?> ids = option.tryGetVariableValue("billSelectRowList", selected) ? JsonUtils.jsonToList(selected.getValue())
            : new ArrayList<>();
        List<Long> pass = new ArrayList<>();
        for (DynamicObject bill : dataEntities) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("treeentryentity")) {
                // contains compares with equals, so a selected id matches only when the JSON list
                // holds it as a Long. The same number held as an Integer does not match.
                if (ids.contains(entry.getLong("id"))
                    && ManuBillProductTypeEnum.MAIN.getValue().equals(entry.getString("producttype"))
                    && ManuBillBizStatusEnum.NORMAL.getValue().equals(entry.getString("bizstatus"))) {
                    pass.add(entry.getLong("id"));
                }
            }
        }
        // Set on every call, as "[]" when nothing passed.
        option.setVariableValue("passId", SerializationUtils.toJsonString(pass));
        result.setSuccess(!pass.isEmpty());
    }
}
