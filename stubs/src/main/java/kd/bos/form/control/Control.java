/*
 * Stand-in for the platform's Control: a control of a page, by key, with its click and item click
 * listeners. The host fires its events (fireClick and the like) from typed commands.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.host.Host;

public class Control {
    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /**
     * Host side: the control was clicked, with the parameters the browser sends (or null). The
     * listeners' beforeClick may cancel the click; otherwise their click follows.
     */
    public void fireClick(Map<String, Object> params) {
        List<ClickListener> listeners = new ArrayList<>(clickListeners);
        BeforeClickEvent before = new BeforeClickEvent(this, params);
        for (ClickListener listener : listeners) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            print("click " + key + " cancelled");
            return;
        }
        ClickEvent event = new ClickEvent(this, params);
        for (ClickListener listener : listeners) {
            listener.click(event);
        }
    }

    /** Host side: an item of the control's menu or toolbar was clicked. */
    public void fireItemClick(String itemKey, String operationKey) {
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
    }

    /** Prints what the control did, prefixed with its form id. */
    protected void print(String text) {
        Host.print(view.getFormShowParameter().getFormId(), text);
    }
}
