/*
 * Stand-in for the platform's PushAndSaveParameter: the parameter of a push-and-save operation,
 * its target bill and conversion rule.
 */
package kd.bos.metadata.entity.operation;

public class PushAndSaveParameter extends OperationParameter {

    public String getTargetBill() {
        return str("TargetBill");
    }

    public String getRuleId() {
        return str("RuleId");
    }
}
