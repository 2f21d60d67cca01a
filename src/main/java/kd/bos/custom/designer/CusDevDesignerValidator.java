/*
 * Declares a class with no fields or methods.
 */
package kd.bos.custom.designer;

public class CusDevDesignerValidator {
}
