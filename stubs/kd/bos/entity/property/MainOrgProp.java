// Host platform stand-in: the main organisation field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainOrgProp extends DynamicProperty {
    public MainOrgProp(String name, String refEntity) {
        super(name, "basedata", refEntity);
    }

    public MainOrgProp() {
        this(null, "bos_org");
    }

    /** The current user's org from the run's script (0: none). */
    public Long calcDefaultValue(kd.bos.entity.datamodel.IDataModel model) {
        return kd.bos.runner.Host.orgId();
    }
}
