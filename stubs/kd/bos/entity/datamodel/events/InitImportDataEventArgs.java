// Host platform stand-in: the event before imported data is loaded, with the source data of each bill.
package kd.bos.entity.datamodel.events;

import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs {
    private final List<Map<String, Object>> sourceDataList;

    public InitImportDataEventArgs(List<Map<String, Object>> sourceDataList) {
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }
}
