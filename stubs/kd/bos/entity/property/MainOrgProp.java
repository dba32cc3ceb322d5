// Host platform stand-in: the main organisation field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainOrgProp extends DynamicProperty {
    public MainOrgProp(String name, String refEntity) {
        super(name, "basedata", refEntity);
    }
}
