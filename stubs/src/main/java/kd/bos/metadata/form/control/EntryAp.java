/*
 * Stand-in for the platform's EntryAp: an entry grid control, holding its column controls and the
 * form rules of its rows ("Rules").
 */
package kd.bos.metadata.form.control;

import java.util.List;

import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.rule.FormRule;

public class EntryAp extends ContainerAp<Object> {

    public List<FormRule> getRules() {
        return list("Rules", FormRule::new);
    }
}
