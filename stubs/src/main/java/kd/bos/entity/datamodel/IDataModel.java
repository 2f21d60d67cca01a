/*
 * Stand-in for the platform's IDataModel: a page's data, header fields and entry rows. The host's
 * HostModel implements it.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    /** Creates the page's data anew; the plugins' afterCreateNewData follows. */
    void createNewData();

    DynamicObject getDataEntity(boolean includeEntries);

    /** Sets a header field; propertyChanged follows when the value changes. */
    void setValue(String key, Object value);

    /** Sets a field of an entry row; propertyChanged follows when the value changes. */
    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int getEntryCurrentRowIndex(String entryKey);
}
