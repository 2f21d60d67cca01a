/*
 * Stand-in for the platform's GenericExtPlugin: a plugin that a developer bound to a generic
 * extension point (ExtNumber) of an operation (ElementKey), kept in the root entity's
 * "GenericExtPlugins": ClassName, Description, Enabled, Type, PkId, Isv.
 */
package kd.bos.metadata.form.genericext;

import kd.bos.metadata.AbstractElement;

public class GenericExtPlugin extends AbstractElement {

    public String getElementKey() {
        return str("ElementKey");
    }

    public String getExtNumber() {
        return str("ExtNumber");
    }

    public String getClassName() {
        return str("ClassName");
    }

    public String getDescription() {
        return str("Description");
    }

    public boolean isEnabled() {
        return bool("Enabled");
    }

    /** The plugin's kind (2: a script). */
    public int getType() {
        String type = str("Type");
        return type == null ? 0 : Integer.parseInt(type);
    }

    @Override
    public String getIsv() {
        return str("Isv");
    }
}
