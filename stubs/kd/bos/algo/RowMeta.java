// Host platform stand-in: the columns of a data set; names are found ignoring case.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(String[] fieldNames) {
        this(toFields(fieldNames));
    }

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    private static Field[] toFields(String[] names) {
        Field[] fs = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fs[i] = new Field(names[i]);
        }
        return fs;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return getField(name, true);
    }

    /** The field, or null when it is missing and failOnMissing is false. */
    public Field getField(String name, boolean failOnMissing) {
        int i = getFieldIndex(name, failOnMissing);
        return i < 0 ? null : fields[i];
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean failOnMissing) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase(Locale.ROOT));
        if (i == null) {
            if (failOnMissing) {
                throw new IllegalArgumentException("no field " + name + " in " + String.join(",", getFieldNames()));
            }
            return -1;
        }
        return i;
    }
}
