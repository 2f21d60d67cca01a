/*
 * Stand-in for the platform's ComboEdit: the editor of a combo field, whose choices the plugins
 * set; the host prints them as value=caption pairs and keeps them for reading back.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private List<ComboItem> items = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        items = new ArrayList<>(comboItems);
        print("combo " + getKey() + " " + items.stream()
                .map(item -> item.getValue() + "=" + item.getCaption()).collect(Collectors.joining(", ", "[", "]")));
    }

    /** Host side: the choices last set. */
    public List<ComboItem> items() {
        return items;
    }
}
