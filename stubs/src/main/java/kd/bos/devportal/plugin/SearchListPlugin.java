/*
 * Stand-in for the platform's SearchListPlugin, the base of the search results page: on each bind
 * it searches for the page's parameter searchtext and sends the results to the client (client
 * action searchResult): the apps the user may see whose number, name or id holds the text (ignoring
 * case), and the pages of the apps the user may see that hold the text or lie in an app found, both
 * narrowed by getExtendListFilter. It listens to the item clicks of the page's custom control (key
 * customcontrolap); opening the development environment (gotoKDE) lies beyond this host and is
 * printed.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SearchListPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("customcontrolap");
    }

    @Override
    public void afterBindData(EventObject e) {
        String text = (String) getView().getFormShowParameter().getCustomParam("searchtext");
        if (text != null && !text.trim().isEmpty()) {
            searchByNumberOrNameOrId(text);
        }
    }

    /** Filters that subclasses add to the search of apps and pages. */
    protected List<QFilter> getExtendListFilter() {
        return new ArrayList<>();
    }

    protected void searchByNumberOrNameOrId(String text) {
        String needle = text.trim().toLowerCase(Locale.ROOT);
        List<QFilter> filters = getExtendListFilter();
        QFilter[] appFilters = DevportalUtil.getPermissionListFilter(filters.toArray(new QFilter[0]));
        Map<String, DynamicObject> apps = new HashMap<>();
        JSONArray appItems = new JSONArray();
        List<String> found = new ArrayList<>();
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name,bizcloud,isv", appFilters)) {
            apps.put(app.getString("id"), app);
            if (holds(app, needle)) {
                appItems.add(item(app, app.getString("id"), app.getString("bizcloud")));
                found.add(app.getString("id"));
            }
        }
        List<QFilter> pageFilters = new ArrayList<>(filters);
        pageFilters.add(new QFilter("bizappid", "in", new ArrayList<>(apps.keySet())));
        JSONArray pageItems = new JSONArray();
        for (DynamicObject page : QueryServiceHelper.query("bos_formmeta", "id,number,name,modeltype,bizappid,isv",
                pageFilters.toArray(new QFilter[0]))) {
            if (holds(page, needle) || found.contains(page.getString("bizappid"))) {
                JSONObject item = item(page, page.getString("bizappid"), apps.get(page.getString("bizappid")).getString("bizcloud"));
                item.put("bizpageid", page.getString("id"));
                item.put("modeltype", page.getString("modeltype"));
                pageItems.add(item);
            }
        }
        JSONObject result = new JSONObject(true);
        result.put("searchtext", text);
        result.put("apps", appItems);
        result.put("pages", pageItems);
        getView().getService(IClientViewProxy.class).addAction("searchResult", result);
    }

    private static boolean holds(DynamicObject row, String needle) {
        for (String key : new String[] {"id", "number", "name"}) {
            String value = row.getString(key);
            if (value != null && value.toLowerCase(Locale.ROOT).contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject item(DynamicObject row, String bizAppId, String bizCloudId) {
        JSONObject item = new JSONObject(true);
        item.put("id", row.getString("id"));
        item.put("number", row.getString("number"));
        item.put("name", row.getString("name"));
        item.put("isv", row.getString("isv"));
        item.put("bizappid", bizAppId);
        item.put("bizcloudid", bizCloudId);
        return item;
    }

    /** Opening the development environment at a script lies beyond this host: printed. */
    protected void gotoKDE(JSONObject arg) {
        Host.print(getView().getFormShowParameter().getFormId(), "open development environment " + arg.toJSONString());
    }
}
