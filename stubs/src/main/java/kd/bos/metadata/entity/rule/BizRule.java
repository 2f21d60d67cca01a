/*
 * Stand-in for the platform's BizRule: a business rule of an entity (kept in an entity's "Rules"):
 * description, precondition, trigger, true and false actions, as stored.
 */
package kd.bos.metadata.entity.rule;

import kd.bos.metadata.AbstractElement;

public class BizRule extends AbstractElement {
}
