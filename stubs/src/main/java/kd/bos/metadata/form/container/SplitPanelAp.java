/*
 * Stand-in for the platform's SplitPanelAp: a container control of a form's layout (its own class, so
 * that callers can tell container kinds apart).
 */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class SplitPanelAp extends ContainerAp<Object> {
}
