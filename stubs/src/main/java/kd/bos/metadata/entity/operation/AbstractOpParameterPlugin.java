/*
 * Stand-in for the platform's AbstractOpParameterPlugin: the base of the plugins of operation
 * parameter forms.
 */
package kd.bos.metadata.entity.operation;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractOpParameterPlugin<T extends OperationParameter> extends AbstractFormPlugin {
}
