// Host platform stand-in: the data objects of a push, by entity key (the bill's entity or an entry).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

    public ExtendedDataEntitySet() {
    }

    public void add(String entityKey, ExtendedDataEntity entity) {
        entities.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> list = entities.get(entityKey);
        return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
    }
}
