// Host platform stand-in: the data model of a bill form.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
}
