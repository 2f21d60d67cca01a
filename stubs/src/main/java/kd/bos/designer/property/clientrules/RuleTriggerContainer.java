/*
 * Stand-in for the platform's RuleTriggerContainer: where a client rule is triggered (the list).
 */
package kd.bos.designer.property.clientrules;

public enum RuleTriggerContainer {
    BillList
}
