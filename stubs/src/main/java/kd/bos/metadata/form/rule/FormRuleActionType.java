/*
 * Stand-in for the platform's FormRuleActionType: the kind of a rule's action, by its id (the
 * action's ActionType).
 */
package kd.bos.metadata.form.rule;

public class FormRuleActionType {
    private final String id;

    public FormRuleActionType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
