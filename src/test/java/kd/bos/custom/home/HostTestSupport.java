package kd.bos.custom.home;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CustomDesigner;
import kd.bos.host.Host;
import kd.bos.host.HostModel;
import kd.bos.host.HostRunner;

/** Drives the host as a user does: fresh host per test, typed commands, what they printed. */
public abstract class HostTestSupport {
    /** The designer of the standard bill and of the developer's extension of it; the designer's save. */
    protected static final String OPEN_STD = open("STDBILL01", "std_bill", "STDAPP01");
    protected static final String OPEN_EXT = open("STDBILLEXT01", "demoisv_std_bill_ext", "STDAPP01EXT") + " ext=true";
    protected static final String SAVE = "event customdesigner save {}";

    @BeforeEach
    void resetHost() {
        Host.reset();
    }

    /** Runs the commands and returns the lines they printed. */
    protected static List<String> run(String... commands) {
        int from = Host.LINES.size();
        for (String command : commands) {
            HostRunner.run(command);
        }
        return new ArrayList<>(Host.LINES.subList(from, Host.LINES.size()));
    }

    protected static void assertPrinted(List<String> lines, String expected) {
        assertTrue(lines.contains(expected), () -> "missing: " + expected + "\nin:\n" + String.join("\n", lines));
    }

    protected static void assertNotPrinted(List<String> lines, String unexpected) {
        assertTrue(!lines.contains(unexpected), () -> "unexpected: " + unexpected + "\nin:\n" + String.join("\n", lines));
    }

    /** The last line that starts with this text. */
    protected static String lastLine(List<String> lines, String start) {
        return lines.stream().filter(l -> l.startsWith(start)).reduce((first, second) -> second)
                .orElseThrow(() -> new AssertionError("no line starts with " + start + "\nin:\n" + String.join("\n", lines)));
    }

    /** The line that starts with this text. */
    protected static String line(List<String> lines, String start) {
        return lines.stream().filter(l -> l.startsWith(start)).findFirst()
                .orElseThrow(() -> new AssertionError("no line starts with " + start + "\nin:\n" + String.join("\n", lines)));
    }

    /** Switches the saved code management type of the developer portal (git or svn). */
    protected static void codeManagement(String type) {
        Host.update("update t_bas_appparam set fdata = regexp_replace(fdata, '\"combo_mng_type\":\"\\w*\"', ?)"
                + " where fappid = '83bfebc800003dac'", "\"combo_mng_type\":\"" + type + "\"");
    }

    /** The stored row of the form (t_meta_formdesign) so numbered. */
    protected static Map<String, Object> form(String number) {
        return Host.query("select * from t_meta_formdesign where fnumber = ?", number).get(0);
    }

    /** A field's value on an open form, as shown (a base data's id, a locale string's text). */
    protected static String value(String formId, String field) {
        return String.valueOf(HostModel.shown(Host.find(formId).getModel().getValue(field)));
    }

    /** The JSON object that a form returned to its opener. */
    protected static JSONObject returned(List<String> lines, String formId) {
        String start = formId + " returns ";
        return JSON.parseObject(line(lines, start).substring(start.length()));
    }

    /** The data that an entry of a form sent when it last bound. */
    protected static JSONObject bound(List<String> lines, String formId, String entryKey) {
        String start = formId + " bind " + entryKey + " ";
        return JSON.parseObject(lastLine(lines, start).substring(start.length()));
    }

    /** One field of each row that an entry of a form sent when it last bound. */
    protected static List<String> bound(List<String> lines, String formId, String entryKey, String field) {
        List<String> values = new ArrayList<>();
        bound(lines, formId, entryKey).getJSONArray("rows").forEach(row -> values.add(((JSONObject) row).getString(field)));
        return values;
    }

    /** The rows of a tree grid of an open form as "id:number", a child's as "id:number<parent id". */
    protected static List<String> treeRows(String formId, String entryKey, String numberField) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : Host.find(formId).getModel().getEntryEntity(entryKey)) {
            Object pid = row.get("pid");
            rows.add(row.getString("id") + ":" + row.getString(numberField) + (pid == null || "0".equals(pid.toString()) ? "" : "<" + pid));
        }
        return rows;
    }

    /** Opens the designer with the parameters that CusDevDesignerUtils.openDesigner passes. */
    protected static String open(String id, String number, String app) {
        return "open custom_designer openformnumber=" + number + " bizext=false id=" + id + " bizappid=" + app;
    }

    /** A click on an item of the designer's nav. */
    protected static String nav(String id, String type) {
        return "event customdesigner navclick {\"id\":\"" + id + "\",\"type\":\"" + type + "\"}";
    }

    /** The designer's content (formmeta, entitymeta, ...). */
    protected static Map<String, Object> content() {
        return ((CustomDesigner) Host.find("custom_designer").getControl("customdesigner")).getMetaContent();
    }

    /** The stored designer map of a form (t_meta_formdesign) or an entity (t_meta_entitydesign). */
    protected static JSONObject stored(String table, String id) {
        return JSON.parseObject((String) Host.query("select fdata from " + table + " where fid = ?", id).get(0).get("fdata"));
    }

    /** The root item of a stored designer map. */
    protected static JSONObject storedRoot(String table, String id) {
        return stored(table, id).getJSONArray("Items").getJSONObject(0);
    }

    /** The rows of an entry of an open form, each as its fields' values joined by ":". */
    protected static List<String> rows(String formId, String entryKey, String... fields) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : Host.find(formId).getModel().getEntryEntity(entryKey)) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                values.add(String.valueOf(row.get(field)));
            }
            rows.add(String.join(":", values));
        }
        return rows;
    }

    /** The last tree sent to a page's client control (sendTreeData): "id:count[child, ...]". */
    protected static String sentTree(List<String> lines, String formId, String controlKey) {
        String prefix = formId + " client invoke " + controlKey + " sendTreeData ";
        return treeOf(JSON.parseArray(lastLine(lines, prefix).substring(prefix.length())).getJSONObject(0));
    }

    private static String treeOf(JSONObject node) {
        JSONObject data = node.getJSONObject("data");
        StringBuilder text = new StringBuilder(node.getString("id"));
        if (data != null && data.get("count") != null) {
            text.append(':').append(data.get("count"));
        }
        JSONArray children = node.getJSONArray("children");
        if (children != null && !children.isEmpty()) {
            List<String> shown = new ArrayList<>();
            children.forEach(child -> shown.add(treeOf((JSONObject) child)));
            text.append('[').append(String.join(", ", shown)).append(']');
        }
        return text.toString();
    }
}
