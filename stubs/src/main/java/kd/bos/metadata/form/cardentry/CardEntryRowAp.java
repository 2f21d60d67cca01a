/*
 * Stand-in for the platform's CardEntryRowAp: the row panel of a card entry, with the client
 * rules of its rows ("ClientRules").
 */
package kd.bos.metadata.form.cardentry;

import java.util.List;

import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.rule.FormRule;

public class CardEntryRowAp extends ContainerAp<Object> {

    public List<FormRule> getClientRules() {
        return list("ClientRules", FormRule::new);
    }
}
