package kd.mmc.pom.formplugin.ordersplit;

import kd.bd.mpdm.formplugin.ordersplit.OrderBatchSplitEdit;

/**
 * 订单拆分插件
 */
public class POMOrderSplitEdit extends OrderBatchSplitEdit {


}
