/*
 * Registers CusDevDesignShowParameter with ControlTypes when this class is first initialized.
 */
package kd.bos.custom.designer;

import kd.bos.form.ControlTypes;

public class ExtControlTypes {

    static {
        ControlTypes.register(CusDevDesignShowParameter.class);
    }
}
