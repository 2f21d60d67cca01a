/*
 * Stand-in for the platform's SystemParamServiceHelper: the saved parameters of an app (per app,
 * organisation and view type), kept as a JSON map in t_bas_appparam.
 */
package kd.bos.servicehelper.parameter;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.param.AppParam;
import kd.bos.host.Host;

public class SystemParamServiceHelper {
    private static final String WHERE = " where fappid = ? and forgid = ? and fviewtype = ?";

    /** The saved parameters, or null when none are saved. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        List<Map<String, Object>> rows = Host.query("select fdata from t_bas_appparam" + WHERE, param.getAppId(), param.getOrgId(),
                param.getViewType());
        return rows.isEmpty() || rows.get(0).get("fdata") == null ? null : JSON.parseObject(rows.get(0).get("fdata").toString());
    }

    /** Saves the parameters in place of those saved before. */
    public static void saveAppParameter(AppParam param, Map<String, Object> parameters) {
        Host.update("delete from t_bas_appparam" + WHERE, param.getAppId(), param.getOrgId(), param.getViewType());
        Host.update("insert into t_bas_appparam (fappid, forgid, fviewtype, fdata) values (?, ?, ?, ?)", param.getAppId(),
                param.getOrgId(), param.getViewType(), new JSONObject(parameters).toJSONString());
    }
}
