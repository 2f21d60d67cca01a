/*
 * Stand-in for the platform's ListGridViewAp: the grid of a list layout, with the client rules of
 * its rows ("ClientRules").
 */
package kd.bos.metadata.list;

import java.util.List;

import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.rule.FormRule;

public class ListGridViewAp extends ContainerAp<Object> {

    public List<FormRule> getClientRules() {
        return list("ClientRules", FormRule::new);
    }
}
