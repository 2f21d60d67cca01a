package kd.bos.custom.home;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.CustomDesigner;
import kd.bos.host.Host;
import kd.bos.host.HostRunner;

/** Drives the host as a user does: fresh host per test, typed commands, what they printed. */
public abstract class HostTestSupport {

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
}
