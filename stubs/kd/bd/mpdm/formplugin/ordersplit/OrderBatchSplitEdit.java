// Stands in for the mpdm batch order split form plug-in; nothing of it is called here.
package kd.bd.mpdm.formplugin.ordersplit;

import kd.bos.bill.AbstractBillPlugIn;

public class OrderBatchSplitEdit extends AbstractBillPlugIn {
}
