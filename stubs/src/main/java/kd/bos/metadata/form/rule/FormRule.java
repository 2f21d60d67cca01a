/*
 * Stand-in for the platform's FormRule: a client (page) rule of a form control, a BizRule kept in
 * a control's "Rules" or "ClientRules".
 */
package kd.bos.metadata.form.rule;

import kd.bos.metadata.entity.rule.BizRule;

public class FormRule extends BizRule {
}
