/*
 * Stand-in for the platform's NoneParameter: the parameter of an operation whose type takes none.
 */
package kd.bos.metadata.entity.operation;

public class NoneParameter extends OperationParameter {
}
