/*
 * Stand-in for the platform's ContainerAp: a control holding other controls; its items are the
 * controls of the same metadata whose ParentId is its Id.
 */
package kd.bos.metadata.form;

import java.util.List;

public class ContainerAp<T> extends ControlAp<T> {

    public List<ControlAp<?>> getItems() {
        return children(ControlAp::new);
    }
}
