// Host platform stand-in: a column of a list's filter panel with its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private final List<Object> defaultValues;

    public FilterColumn(String fieldName, List<Object> defaultValues) {
        this.fieldName = fieldName;
        this.defaultValues = defaultValues == null ? new ArrayList<>() : new ArrayList<>(defaultValues);
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    /** Makes the given value the only default (none when null). */
    public void setDefaultValue(String defaultValue) {
        defaultValues.clear();
        if (defaultValue != null) {
            defaultValues.add(defaultValue);
        }
    }
}
