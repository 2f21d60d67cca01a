/*
 * Stand-in for the platform's FormRuleActionTypeCache: the action type of a rule action, by the
 * action's ActionType id; a blank id has none.
 */
package kd.bos.metadata.form.rule;

public class FormRuleActionTypeCache {

    public static FormRuleActionType geFormRuleActionType(String id) {
        return id == null || id.trim().isEmpty() ? null : new FormRuleActionType(id.trim());
    }
}
