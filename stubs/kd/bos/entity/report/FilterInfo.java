// Host platform stand-in: the values of a report's filter fields.
package kd.bos.entity.report;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Values;

public class FilterInfo {
    private final Map<String, Object> values;

    public FilterInfo() {
        this(new LinkedHashMap<>());
    }

    public FilterInfo(Map<String, Object> values) {
        this.values = values;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        return Values.text(values.get(key));
    }

    public long getLong(String key) {
        return Values.toLong(values.get(key));
    }

    public boolean getBoolean(String key) {
        return Values.toBoolean(values.get(key));
    }

    public Date getDate(String key) {
        return Values.date(values.get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) values.get(key);
    }
}
