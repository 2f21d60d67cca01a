/*
 * Stand-in for the platform's BaseShowParameter: opens a base-data form on one record, by its
 * primary key; the host loads that record into the page.
 */
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
