// Host platform stand-in: a set of rows read once from front to back, with the operations the
// project calls; each operation returns a new data set over the rows not read yet.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    /** Iterates with the same cursor as hasNext/next. */
    @Override
    Iterator<Row> iterator();

    boolean isEmpty();

    @Override
    void close();

    DataSet copy();

    /** Keeps the rows for which the expression holds, e.g. "status = 'A' and qty > 0". */
    DataSet filter(String expression);

    /** Items are expressions with an optional alias: "a", "a as b", "a b", "qty * 2 as q". */
    DataSet select(String fields);

    DataSet select(String[] fields);

    DataSet addField(String expression, String alias);

    /** Each item is a field name, optionally followed by "asc" or "desc". */
    DataSet orderBy(String[] fields);

    /** Rows of the other data sets appended, column by column. */
    DataSet union(DataSet... others);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);
}
