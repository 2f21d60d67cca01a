/*
 * Stand-in for the platform's OperationParameter: the parameter of an operation (its
 * "Parameter" map), as set in the operation type's parameter form.
 */
package kd.bos.metadata.entity.operation;

import kd.bos.metadata.AbstractElement;

public class OperationParameter extends AbstractElement {
}
