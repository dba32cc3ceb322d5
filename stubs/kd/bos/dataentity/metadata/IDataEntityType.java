// Host platform stand-in: the type of a data object.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    String getDBRouteKey();
}
