/*
 * Stand-in for the platform's TreeLeafType: down to which level SubSysTreeBuilder builds its
 * cloud tree (here only apps).
 */
package kd.bos.devportal.common.util;

public enum TreeLeafType {
    App
}
