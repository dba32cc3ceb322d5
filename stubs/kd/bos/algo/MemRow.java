// Host platform stand-in: a row held in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.runner.Values;

class MemRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    MemRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    Object[] values() {
        return values;
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public String getString(String field) {
        return Values.text(get(field));
    }

    @Override
    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : Values.toLong(v);
    }

    @Override
    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : (int) Values.toLong(v);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : Values.decimal(v);
    }

    @Override
    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : Values.toBoolean(v);
    }

    @Override
    public Date getDate(String field) {
        return Values.date(get(field));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(meta.getField(i).getName()).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
