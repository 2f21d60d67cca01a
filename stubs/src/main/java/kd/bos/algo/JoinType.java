/*
 * Stand-in for the platform's JoinType: how DataSet.join pairs rows (INNER: matched rows only;
 * LEFT: every left row, with the right side empty where none matches).
 */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
