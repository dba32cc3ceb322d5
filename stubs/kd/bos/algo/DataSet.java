// Host platform stand-in: a set of rows read once from front to back, with the operations the
// project calls.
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

    GroupbyDataSet groupBy(String[] fields);
}
