/*
 * Stand-in for the platform's AppFunctionPacketElement: a group (function packet) of an app, a row
 * of t_meta_bizunit: id, number, name, parent group.
 */
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppFunctionPacketElement {
    private String id;
    private String number;
    private LocaleString name;
    private String parentId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
