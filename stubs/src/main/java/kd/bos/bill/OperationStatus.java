/*
 * Stand-in for the platform's OperationStatus: a form opened to add, edit or only view its data.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
