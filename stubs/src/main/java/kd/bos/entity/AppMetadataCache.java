/*
 * Stand-in for the platform's AppMetadataCache: app facts read from the app table.
 */
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.host.Host;

public class AppMetadataCache {

    public static String getAppNumberById(String appId) {
        List<Map<String, Object>> rows = Host.query("select fnumber from t_meta_bizapp where fid = ?", appId);
        return rows.isEmpty() ? null : (String) rows.get(0).get("fnumber");
    }
}
