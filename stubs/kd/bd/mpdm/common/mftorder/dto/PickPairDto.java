// Stands in for the manufacturing data module's kit-picking parameter: the mode and a quantity per order entry.
package kd.bd.mpdm.common.mftorder.dto;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class PickPairDto {
    private boolean manuMode;
    private Map<Long, BigDecimal> entryQty = new LinkedHashMap<>();

    public boolean isManuMode() {
        return manuMode;
    }

    public void setManuMode(boolean manuMode) {
        this.manuMode = manuMode;
    }

    public Map<Long, BigDecimal> getEntryQty() {
        return entryQty;
    }

    public void putEntryQty(Long orderEntryId, BigDecimal qty) {
        entryQty.put(orderEntryId, qty);
    }
}
