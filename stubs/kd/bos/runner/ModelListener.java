// Host platform stand-in: where a data model sends its events (the view hands them to the plug-ins).
package kd.bos.runner;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface ModelListener {
    void propertyChanged(PropertyChangedArgs e);

    void afterAddRow(AfterAddRowEventArgs e);

    void afterDeleteRow(AfterDeleteRowEventArgs e);
}
