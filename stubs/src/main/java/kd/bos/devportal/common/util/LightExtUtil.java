/*
 * Stand-in for the platform's LightExtUtil: whether a page is a light extension, that is an
 * extension whose stored form metadata is marked "LightExt" (in t_meta_formdesign.fdata), and the
 * tip shown when one is to be edited in a development environment.
 */
package kd.bos.devportal.common.util;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

public class LightExtUtil {

    public static boolean isLightExt(String formId) {
        List<Map<String, Object>> rows = Host.query("select ftype, fdata from t_meta_formdesign where fid = ?", formId);
        if (rows.isEmpty() || !"2".equals(String.valueOf(rows.get(0).get("ftype")).trim()) || rows.get(0).get("fdata") == null) {
            return false;
        }
        JSONObject meta = JSON.parseObject(rows.get(0).get("fdata").toString());
        return meta != null && meta.getBooleanValue("LightExt");
    }

    public static String getTipsInDev() {
        return "轻量级扩展的页面不能在开发环境中修改，请到轻量级扩展中修改。";
    }
}
