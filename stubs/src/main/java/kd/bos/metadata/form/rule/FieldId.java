/*
 * Stand-in for the platform's FieldId: a reference to a field by its Id, as in an operation's
 * RefreshFields.
 */
package kd.bos.metadata.form.rule;

import kd.bos.metadata.AbstractElement;

public class FieldId extends AbstractElement {

    public FieldId() {
    }

    public FieldId(String id) {
        setId(id);
    }
}
