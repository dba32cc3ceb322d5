// Host platform stand-in: one row of a data set. Fields are found by name ignoring case; the
// typed getters convert like kd.bos.runner.Values and give null for a null value.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(String field);

    Object get(int index);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);
}
