/*
 * Stand-in for the platform's TSShowFormUtil: the app whose service runs the script editor for a
 * business app, that is the original app of an extension (t_meta_bizapp.fmasterid), else the app
 * itself.
 */
package kd.bos.devportal.common.kingscript;

import java.util.List;
import java.util.Map;

import kd.bos.host.Host;

public class TSShowFormUtil {

    public static String getTSEditerServiceAppid(String bizAppId, String defaultAppId) {
        List<Map<String, Object>> rows = Host.query("select fmasterid from t_meta_bizapp where fid = ?", bizAppId);
        if (rows.isEmpty()) {
            return defaultAppId;
        }
        String masterId = (String) rows.get(0).get("fmasterid");
        return masterId == null || masterId.trim().isEmpty() ? bizAppId : masterId;
    }
}
