/*
 * Stand-in for the platform's RulesPlugin, the rules editor of the older designer (named here only
 * as a log category).
 */
package kd.bos.designer.property.formruleactiontypes;

public class RulesPlugin {
}
