/*
 * Stand-in for the platform's FormAp: the root control of a form (the first of its Items), with
 * its size, colours, style, language and form rules ("Rules").
 */
package kd.bos.metadata.form;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.rule.FormRule;

public class FormAp<T> extends ContainerAp<T> {

    public List<FormRule> getRules() {
        return list("Rules", FormRule::new);
    }

    public LocaleString getWidth() {
        String width = str("Width");
        return width == null ? null : new LocaleString(width);
    }

    public LocaleString getHeight() {
        String height = str("Height");
        return height == null ? null : new LocaleString(height);
    }

    public String getBackColor() {
        return str("BackColor");
    }

    public Style getStyle() {
        return child("Style", Style::new);
    }

    public String getLanguage() {
        return str("Language");
    }

    public void setLanguage(String language) {
        map.put("Language", language);
    }
}
