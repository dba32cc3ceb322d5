// Host platform stand-in: the data model of a form, holding its data object.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    Object getValue(String key, int row, int parentRow);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setValue(String key, Object value, int row, int parentRow);

    void setItemValueByID(String key, Object id);

    void setItemValueByID(String key, Object id, int row);

    void setItemValueByNumber(String key, String number);

    void setItemValueByNumber(String key, String number, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    Object getPKValue();

    DynamicObjectCollection getEntryEntity(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    int getEntryRowCount(String entry);

    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int row);

    int createNewEntryRow(String entry);

    int insertEntryRow(String entry, int row);

    int[] batchCreateNewEntryRow(String entry, TableValueSetter setter);

    void deleteEntryRow(String entry, int row);

    void deleteEntryRows(String entry, int[] rows);

    void deleteEntryData(String entry);

    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void updateCache();

    void clearNoDataRow();

    void forceClearNoDataRow();

    void createNewData();
}
