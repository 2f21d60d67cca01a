/*
 * Stand-in for the platform's AbstractBasePlugIn: the base of plugins of base-data forms (opened on
 * one record with a BaseShowParameter, whose data the host loads before afterLoadData).
 */
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBasePlugIn extends AbstractFormPlugin {
}
