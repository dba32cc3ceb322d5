// Host platform stand-in: base data control, from the store: an org may use the records created (createorg) by it or
// by an org above it (bos_org.parent), and the records with no creating org.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.runner.Values;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /**
     * The base data of the entity that the org may use: createorg in the org and the orgs above it, or no createorg;
     * grouped under "1=1", so that a filter and-ed to it reads as applying to the whole.
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        List<Long> orgs = new ArrayList<>();
        if (!Values.emptyPk(orgId)) {
            orgs.add(orgId);
            orgs.addAll(OrgUnitServiceHelper.above(orgId));
        }
        // The entity is not read here, unlike the platform's.
        return QFilter.of("1=1").and(new QFilter("createorg", "in", orgs).or(QFilter.isNull("createorg")));
    }
}
