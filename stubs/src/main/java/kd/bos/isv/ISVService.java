/*
 * Stand-in for the platform's ISVService: the developer (ISV) identity of this tenant, kept in
 * t_bas_isv (with no row the identity cannot be read, and getISVInfo throws), and the platform's
 * standard developers, from the host setting isv.standard.
 */
package kd.bos.isv;

import java.util.List;
import java.util.Map;

import kd.bos.entity.ISVInfo;
import kd.bos.exception.KDException;
import kd.bos.host.Host;

public class ISVService {

    public static ISVInfo getISVInfo() {
        List<Map<String, Object>> rows = Host.query("select fid, fname, ftype from t_bas_isv");
        if (rows.isEmpty()) {
            throw new KDException("没有开发商资质信息");
        }
        ISVInfo info = new ISVInfo();
        info.setId(((String) rows.get(0).get("fid")).trim());
        info.setName((String) rows.get(0).get("fname"));
        info.setType((String) rows.get(0).get("ftype"));
        return info;
    }

    public static List<String> getStandardIsvs() {
        return Host.list("isv.standard");
    }

    /** Whether the developer is one of the platform's standard developers. */
    public static boolean hasStandardRule(String isv) {
        return getStandardIsvs().contains(isv);
    }

    public static void save(ISVInfo info) {
        Host.update("delete from t_bas_isv");
        Host.update("insert into t_bas_isv (fid, fname, ftype) values (?, ?, ?)", info.getId(), info.getName(), info.getType());
    }
}
