/*
 * Stand-in for the platform's FlexPanelAp: a kind of container control of a form's layout, named
 * by the project's code only (the stored layouts hold none, and no map is read as this class).
 */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp<Object> {
}
