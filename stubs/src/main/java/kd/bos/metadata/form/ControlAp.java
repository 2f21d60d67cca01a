/*
 * Stand-in for the platform's ControlAp: a control of a form's layout, a view over its map in the
 * form metadata's Items (Id, Key, Name, ParentId, Hidden, Invisible, ...).
 */
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

public class ControlAp<T> extends AbstractElement {

    public boolean isHidden() {
        return bool("Hidden");
    }

    public boolean isInvisible() {
        return bool("Invisible");
    }
}
