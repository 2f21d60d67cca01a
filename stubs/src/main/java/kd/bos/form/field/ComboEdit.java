/*
 * Stand-in for the platform's ComboEdit: the editor of a combo field, whose choices the plugins
 * set; the host prints them as value=caption pairs.
 */
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    public void setComboItems(List<ComboItem> comboItems) {
        print("combo " + getKey() + " " + comboItems.stream()
                .map(item -> item.getValue() + "=" + item.getCaption()).collect(Collectors.joining(", ", "[", "]")));
    }
}
