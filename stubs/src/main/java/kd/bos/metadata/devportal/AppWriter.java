/*
 * Stand-in for the platform's AppWriter: saves an app into t_meta_bizapp (its name into
 * t_meta_bizapp_l in the current language) and its own groups into t_meta_bizunit (a group that
 * belongs to another app, as the parent's groups of an extension app, is left there). A new app,
 * such as an extension of another developer's app, is the developer's who makes it (this tenant's
 * ISV). An app without a number, or whose number another app has, is refused with {success: false,
 * message}.
 */
package kd.bos.metadata.devportal;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.host.Host;
import kd.bos.lang.Lang;

public class AppWriter {

    public Map<String, Object> save(AppMetadata app) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (app.getId() == null || app.getId().trim().isEmpty()) {
            app.setId(Uuid16.create().toString());
        }
        String number = app.getNumber();
        if (number == null || number.trim().isEmpty()
            || !Host.query("select fid from t_meta_bizapp where fnumber = ? and fid <> ?", number, app.getId()).isEmpty()) {
            result.put("success", false);
            result.put("message", number == null || number.trim().isEmpty() ? "应用编码不能为空。"
                : String.format("应用编码“%s”已存在。", number));
            return result;
        }
        boolean exists = !Host.query("select fid from t_meta_bizapp where fid = ?", app.getId()).isEmpty();
        if (!exists && !AppUtils.getDeveloperInfo().isEmpty()) {
            app.setIsv(AppUtils.getDeveloperInfo());
        }
        Host.update(exists ? "update t_meta_bizapp set fid = ?, fnumber = ?, fbizcloudid = ?, fisv = ?, fmasterid = ?, fparentid = ?,"
            + " fversion = ?, fdeploystatus = ?, fmodifierid = ?, fmodifydate = ?, fimage = ?, ftype = ?, finheritpath = ? where fid = ?"
            : "insert into t_meta_bizapp (fid, fnumber, fbizcloudid, fisv, fmasterid, fparentid, fversion, fdeploystatus,"
            + " fmodifierid, fmodifydate, fimage, ftype, finheritpath, fsequence) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
            + " (select coalesce(max(fsequence), 0) + 1 from t_meta_bizapp where fid <> ?))",
            app.getId(), number, app.getBizCloudID(), app.getIsv(), app.getMasterId(), app.getParentId(), app.getVersion(),
            app.getDeployStatus(), RequestContext.get().getCurrUserId(), new Timestamp(System.currentTimeMillis()), app.getImage(),
            app.getDevType(), app.getInheritPath(), app.getId());
        Host.update("delete from t_meta_bizapp_l where fid = ? and flocaleid = ?", app.getId(), Lang.get().name());
        Host.update("insert into t_meta_bizapp_l (fid, flocaleid, fname) values (?, ?, ?)", app.getId(), Lang.get().name(),
            app.getName() == null ? null : app.getName().getLocaleValue());
        int sequence = 0;
        for (AppFunctionPacketElement packet : app.getAppFunctionPackets()) {
            if (!Host.query("select fid from t_meta_bizunit where fid = ? and fbizappid <> ?", packet.getId(), app.getId()).isEmpty()) {
                continue;
            }
            Host.update("delete from t_meta_bizunit where fid = ?", packet.getId());
            Host.update("insert into t_meta_bizunit (fid, fnumber, fbizappid, fparentid, fsequence) values (?, ?, ?, ?, ?)",
                packet.getId(), packet.getNumber(), app.getId(), packet.getParentId(), sequence++);
            Host.update("delete from t_meta_bizunit_l where fid = ? and flocaleid = ?", packet.getId(), Lang.get().name());
            Host.update("insert into t_meta_bizunit_l (fid, flocaleid, fname) values (?, ?, ?)", packet.getId(), Lang.get().name(),
                packet.getName() == null ? null : packet.getName().getLocaleValue());
        }
        result.put("success", true);
        result.put("id", app.getId());
        return result;
    }
}
