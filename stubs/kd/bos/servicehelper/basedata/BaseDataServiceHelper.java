// Host platform stand-in: base data control; every org may use every base data record.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /** The base data of the entity that the org may use: a filter "1 = 1" that lets every record through. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return QFilter.of("1=1");
    }
}
