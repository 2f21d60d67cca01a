/*
 * Stand-in for the platform's MetadataLogService: writes metadata logs; the log store lies beyond
 * this host, so each entry is printed with the name of its kind (MetaLogType).
 */
package kd.bos.service.metadata;

import kd.bos.host.Host;
import kd.bos.metadata.dao.MetaLogType;

public class MetadataLogService {

    public void addMetaLog(String id, String number, int logType, long logId, String metaType) {
        String kind = String.valueOf(logType);
        for (MetaLogType type : MetaLogType.values()) {
            if (type.getValue() == logType) {
                kind = type.name();
            }
        }
        Host.print("metadata", "log " + kind + " of " + metaType + " " + number + " (" + id + ") #" + logId);
    }
}
