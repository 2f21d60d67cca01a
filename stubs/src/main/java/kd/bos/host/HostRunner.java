/*
 * The start: plays the platform's part for the project's forms. It reads typed commands, one a
 * line, from standard input or from the file named as its argument, and the forms print what they
 * do. A key that the current page lacks is looked up in the pages it is embedded in.
 *
 *   open <formId> [key=value ...]   click <key>          item <key> <itemKey> [operationKey]
 *   search <key> <text>             event <key> [eventName] [args]
 *   callback <name>                 confirm Yes|No       close [json]
 *   switch <formId>                 print
 */
package kd.bos.host;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.events.CustomEventArgs;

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
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(args[0]);
                for (int i = 1; i < args.length; i++) {
                    String[] pair = args[i].split("=", 2);
                    parameter.setCustomParam(pair[0], pair.length > 1 ? pair[1] : "");
                }
                HostView.open(parameter, null);
                break;
            case "click":
                control(args[0]).fireClick();
                break;
            case "item":
                control(args[0]).fireItemClick(args[1], args.length > 2 ? args[2] : null);
                break;
            case "search":
                ((Search) control(args[0])).fireSearch(rest.split("\\s+", 2).length > 1 ? rest.split("\\s+", 2)[1] : "");
                break;
            case "event":
                HostView target = owner(args[0]);
                String eventName = args.length > 2 ? args[1] : null;
                String eventArgs = args.length > 2 ? rest.split("\\s+", 3)[2] : args.length > 1 ? args[1] : null;
                Object source = target.control(args[0]) == null ? target : target.control(args[0]);
                CustomEventArgs event = new CustomEventArgs(source, args[0], eventName, eventArgs);
                target.fire(plugin -> plugin.customEvent(event));
                break;
            case "callback":
                HostView view = current();
                while (view.parent() != null && !view.hasClientCallBack(args[0])) {
                    view = view.parent();
                }
                view.clientCallBack(args[0]);
                break;
            case "confirm":
                HostView asking = Host.confirmView;
                if (asking == null) {
                    throw new IllegalStateException("no confirm box is open");
                }
                Host.confirmView = null;
                asking.confirmed(Host.confirmId, MessageBoxResult.valueOf(args[0]));
                break;
            case "close":
                HostView closing = current();
                if (!rest.isEmpty()) {
                    closing.returnDataToParent(JSON.parse(rest));
                }
                closing.close();
                break;
            case "switch":
                HostView found = Host.find(args[0]);
                if (found == null) {
                    throw new IllegalArgumentException("no open form " + args[0]);
                }
                Host.current = found;
                break;
            case "print":
                print(current());
                break;
            default:
                throw new IllegalArgumentException("unknown command " + name);
        }
    }

    private static HostView current() {
        if (Host.current == null) {
            throw new IllegalStateException("no form is open");
        }
        return Host.current;
    }

    /** The current page, or the nearest page it is embedded in, that holds the control. */
    private static HostView owner(String key) {
        for (HostView view = current(); view != null; view = view.parent()) {
            if (view.control(key) != null) {
                return view;
            }
        }
        return current();
    }

    private static Control control(String key) {
        Control control = owner(key).control(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key + " on " + current().getFormShowParameter().getFormId());
        }
        return control;
    }

    private static void print(HostView view) {
        if (view.getModel() == null) {
            view.print("has no data");
            return;
        }
        for (Map.Entry<String, Object> value : view.getModel().getDataEntity(true).getValues().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value.getValue();
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    view.print("row " + value.getKey() + "[" + i + "] " + row.getValues());
                }
            } else {
                view.print("value " + value.getKey() + " = " + value.getValue());
            }
        }
    }
}
