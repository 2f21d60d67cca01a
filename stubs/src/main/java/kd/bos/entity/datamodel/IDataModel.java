/*
 * Stand-in for the platform's IDataModel: a page's data, header fields and entry rows, and their
 * type. The host's HostModel implements it.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    /** Creates the page's data anew; the plugins' afterCreateNewData follows. */
    void createNewData();

    boolean isDataLoaded();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    /** The field (or entry) of this key, or null if the page has none. */
    IDataEntityProperty getProperty(String key);

    /** Until endInit, values set fire no events. */
    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);

    void updateCache();

    /** A header field, or an entry field of the entry's current row. */
    Object getValue(String key);

    Object getValue(String key, int row);

    /** Sets a header field (or an entry field of the current row); propertyChanged follows when the value changes. */
    void setValue(String key, Object value);

    /** Sets a field of an entry row; propertyChanged follows when the value changes. */
    void setValue(String key, Object value, int row);

    /** Sets a basedata field by primary key (several, comma-separated, for a multi-basedata field). */
    void setItemValueByID(String key, String ids, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryData(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void moveEntryRowsUp(String entryKey, int[] rows);

    void moveEntryRowsDown(String entryKey, int[] rows);

    int getEntryCurrentRowIndex(String entryKey);
}
