/*
 * Stand-in for the platform's ShortCutListPlugin, the base of the favourites page: it listens to
 * the item clicks of the page's custom control (key customcontrolap), through which the client asks
 * for its lists, and reads the current user's favourites (t_meta_shortcut): the apps (a whole app
 * has fbizpageid ' ') and the pages, each with its number and name.
 */
package kd.bos.devportal.plugin;

import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.lang.Lang;

public class ShortCutListPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("customcontrolap");
    }

    /** The user's favourite apps: {id (of the favourite), bizappid, bizcloudid, number, name, cloudname, image}. */
    protected Object listMyAppData() {
        return rows("select s.fid as id, a.fid as bizappid, a.fbizcloudid as bizcloudid, a.fnumber as number, l.fname as name,"
                + " cl.fname as cloudname, a.fimage as image from t_meta_shortcut s inner join t_meta_bizapp a on a.fid = s.fbizappid"
                + " left join t_meta_bizapp_l l on l.fid = a.fid and l.flocaleid = ?"
                + " left join t_meta_bizcloud_l cl on cl.fid = a.fbizcloudid and cl.flocaleid = ?"
                + " where s.fuserid = ? and s.fbizpageid = ' ' order by a.fsequence, a.fnumber");
    }

    /** The user's favourite pages: {id (of the page), bizpageid, bizappid, bizcloudid, number, name, modeltype, appname}. */
    protected Object listMyPageData() {
        return rows("select distinct f.fid as id, f.fid as bizpageid, s.fbizappid as bizappid, s.fbizcloudid as bizcloudid,"
                + " f.fnumber as number, l.fname as name, f.fmodeltype as modeltype, al.fname as appname"
                + " from t_meta_shortcut s inner join t_meta_formdesign f on f.fid = s.fbizpageid"
                + " left join t_meta_formdesign_l l on l.fid = f.fid and l.flocaleid = ?"
                + " left join t_meta_bizapp_l al on al.fid = s.fbizappid and al.flocaleid = ?"
                + " where s.fuserid = ? and s.fbizpageid <> ' ' order by f.fnumber");
    }

    private static JSONArray rows(String sql) {
        String locale = Lang.get().name();
        JSONArray items = new JSONArray();
        for (Map<String, Object> row : Host.query(sql, locale, locale, RequestContext.get().getCurrUserId())) {
            items.add(new JSONObject(row));
        }
        return items;
    }
}
