/*
 * The start: plays the platform's part for the project's forms. It reads typed commands, one a
 * line, from standard input or from the file named as its argument, and the forms print what they
 * do. A key that the current page lacks is looked up in the pages it is embedded in. A control or
 * toolbar item that the plugins disabled or hid (or whose menu they did) refuses clicks, a field,
 * cell or row that they disabled refuses `set`.
 *
 *   open <formId> [key=value ...]      click <key> [json]        item <key> <itemKey> [operationKey]
 *   set <field> <value> [row]          row <entryKey> <index> [double]
 *   node <treeKey> <nodeId> [check|uncheck|icon <iconId>]         search <key> <text>
 *   link <entryKey> <fieldKey> <row>   tab <tabKey> <pageKey>    confirm Yes|No (OK|Cancel)
 *   close [json]                       op <operationKey>         event <key> [eventName] [args]
 *   callback <name> [json]             print                     switch <formId>
 *
 * `open` of a list form (its definition names a "billFormId") opens it as a list. `click` on a
 * control that the definition's "opens" names opens that form modal, as the platform does from a
 * form's metadata, with the close callback given there (heard by every plugin of the form).
 * `click` on a basedata field opens its picker ({"row": n} for an entry row); `close <keys>` there
 * picks them.
 */
package kd.bos.host;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class HostRunner {

    public static void main(String[] args) throws Exception {
        InputStream in = args.length > 0 ? new FileInputStream(args[0]) : System.in;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                run(line);
            }
        }
    }

    /** Runs one command; a failure is printed and the next command goes on. */
    public static void run(String line) {
        String[] words = line.trim().split("\\s+", 2);
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        String rest = words.length > 1 ? words[1] : "";
        try {
            command(words[0], rest);
        } catch (Exception e) {
            Host.print("!", words[0] + " failed: " + e);
            e.printStackTrace();
        }
    }

    private static void command(String name, String rest) {
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (name) {
            case "open":
                String billFormId = HostView.billFormId(args[0]);
                FormShowParameter parameter = billFormId == null ? new FormShowParameter() : new ListShowParameter();
                if (billFormId != null) {
                    ((ListShowParameter) parameter).setBillFormId(billFormId);
                }
                parameter.setFormId(args[0]);
                for (int i = 1; i < args.length; i++) {
                    String[] pair = args[i].split("=", 2);
                    parameter.setCustomParam(pair[0], pair.length > 1 ? pair[1] : "");
                }
                HostView.open(parameter, null);
                break;
            case "click":
                FormView clicked = owner(args[0]);
                if (allowed(clicked, args[0], "click")) {
                    control(args[0]).fireClick(args.length > 1 ? JSON.parseObject(after(rest, 1)) : null);
                    JSONObject opens = clicked.definition().getJSONObject("opens");
                    if (opens != null && opens.containsKey(args[0])) {
                        FormShowParameter shown = new FormShowParameter();
                        shown.setFormId(opens.getJSONObject(args[0]).getString("form"));
                        shown.getOpenStyle().setShowType(ShowType.Modal);
                        shown.setCloseCallBack(new CloseCallBack((String) null, opens.getJSONObject(args[0]).getString("callback")));
                        clicked.showForm(shown);
                    }
                }
                break;
            case "item":
                if (allowed(owner(args[0]), args[0], "item") && allowed(owner(args[0]), args[1], "item")) {
                    control(args[0]).fireItemClick(args[1], args.length > 2 ? args[2] : null);
                }
                break;
            case "set":
                set(args, rest);
                break;
            case "row":
                ((EntryGrid) control(args[0])).fireRowClick(Integer.parseInt(args[1]), args.length > 2 && "double".equals(args[2]));
                break;
            case "node":
                TreeView tree = (TreeView) control(args[0]);
                if (args.length > 3 && "icon".equals(args[2])) {
                    tree.fireSuffixIconClick(args[1], args[3]);
                } else if (args.length > 2) {
                    tree.fireCheck(args[1], "check".equals(args[2]));
                } else {
                    tree.fireClick(args[1]);
                }
                break;
            case "search":
                ((Search) control(args[0])).fireSearch(args.length > 1 ? after(rest, 1) : "");
                break;
            case "link":
                ((EntryGrid) control(args[0])).fireHyperLink(args[1], Integer.parseInt(args[2]));
                break;
            case "tab":
                ((Tab) control(args[0])).fireSelect(args[1]);
                break;
            case "op":
                current().invokeOperation(args[0]);
                break;
            case "event":
                FormView target = owner(args[0]);
                String eventName = args.length > 2 ? args[1] : null;
                String eventArgs = args.length > 2 ? after(rest, 2) : args.length > 1 ? args[1] : null;
                Object source = target.control(args[0]) == null ? target : target.control(args[0]);
                CustomEventArgs event = new CustomEventArgs(source, args[0], eventName, eventArgs);
                target.fire(plugin -> plugin.customEvent(event));
                break;
            case "callback":
                FormView view = current();
                while (view.parent() != null && !view.hasClientCallBack(args[0])) {
                    view = view.parent();
                }
                view.clientCallBack(args[0], args.length > 1 ? JSON.parseObject(after(rest, 1)) : null);
                break;
            case "confirm":
                FormView asking = Host.confirmView;
                if (asking == null) {
                    throw new IllegalStateException("no confirm box is open");
                }
                Host.confirmView = null;
                String answer = "OK".equalsIgnoreCase(args[0]) ? "Yes" : "Cancel".equalsIgnoreCase(args[0]) ? "No" : args[0];
                asking.confirmed(Host.confirmId, MessageBoxResult.valueOf(answer));
                break;
            case "close":
                FormView closing = current();
                if (!rest.isEmpty()) {
                    closing.returnDataToParent(JSON.parse(rest));
                }
                closing.close();
                break;
            case "switch":
                FormView found = Host.find(args[0]);
                if (found == null) {
                    throw new IllegalArgumentException("no open form " + args[0]);
                }
                Host.makeCurrent(found);
                break;
            case "print":
                print(current());
                break;
            default:
                throw new IllegalArgumentException("unknown command " + name);
        }
    }

    /** The text after the first n words. */
    private static String after(String rest, int words) {
        return rest.split("\\s+", words + 1)[words];
    }

    /**
     * `set <field> <value> [row]`: the last word is the row when the field is an entry's. A field,
     * cell or row that the plugins disabled (or locked) refuses it.
     */
    private static void set(String[] args, String rest) {
        FormView view = fieldOwner(args[0]);
        JSONObject entries = view.definition().getJSONObject("entries");
        String entryKey = entries == null ? null : entries.keySet().stream()
                .filter(entry -> entries.getJSONObject(entry).keySet().stream().anyMatch(args[0]::equalsIgnoreCase)).findFirst().orElse(null);
        if (!allowed(view, args[0], "set")) {
            return;
        }
        if (entryKey != null && args.length > 2 && args[args.length - 1].matches("\\d+")) {
            String value = rest.substring(args[0].length()).trim();
            value = value.substring(0, value.lastIndexOf(' ')).trim();
            int row = Integer.parseInt(args[args.length - 1]);
            if (view.control(entryKey) instanceof EntryGrid && ((EntryGrid) view.control(entryKey)).locked(row)) {
                view.print("set " + args[0] + " row " + row + " refused: locked");
            } else if (allowed(view, args[0] + " row " + row, "set")) {
                view.getModel().setValue(args[0], value, row);
            }
        } else {
            view.getModel().setValue(args[0], args.length > 1 ? after(rest, 1) : null);
        }
    }

    private static FormView current() {
        if (Host.current == null) {
            throw new IllegalStateException("no form is open");
        }
        return Host.current;
    }

    /** The current page, or the nearest page it is embedded in, that holds the control. */
    private static FormView owner(String key) {
        for (FormView view = current(); view != null; view = view.parent()) {
            if (view.control(key) != null) {
                return view;
            }
        }
        return current();
    }

    /** The current page, or the nearest page it is embedded in, that has the field. */
    private static FormView fieldOwner(String key) {
        for (FormView view = current(); view != null; view = view.parent()) {
            if (view.getModel() != null && view.getModel().getProperty(key) != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("no field " + key + " on " + current().getFormShowParameter().getFormId());
    }

    private static Control control(String key) {
        Control control = owner(key).control(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key + " on " + current().getFormShowParameter().getFormId());
        }
        return control;
    }

    /** Whether the plugins left the control (or item) clickable; if not, the refusal is printed. */
    private static boolean allowed(FormView view, String key, String what) {
        if (view.refuses(key)) {
            view.print(what + " " + key + " refused: disabled or hidden");
            return false;
        }
        return true;
    }

    private static void print(FormView view) {
        if (view.definition() == null) {
            view.print("has no data");
            return;
        }
        for (Map.Entry<String, Object> value : view.getModel().getDataEntity(true).getValues().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection && view.getModel().getDataEntityType().getAllEntities().containsKey(value.getKey())) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value.getValue();
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    StringBuilder shown = new StringBuilder("{");
                    row.getValues().forEach((key, cell) -> shown.append(shown.length() > 1 ? ", " : "").append(key).append('=').append(HostModel.shown(cell)));
                    view.print("row " + value.getKey() + "[" + i + "] " + shown.append('}'));
                }
            } else {
                view.print("value " + value.getKey() + " = " + HostModel.shown(value.getValue()));
            }
        }
    }
}
