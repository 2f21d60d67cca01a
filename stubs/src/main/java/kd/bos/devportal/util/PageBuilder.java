/*
 * Stand-in for the platform's PageBuilder: the checks of a new page's number and name. The number
 * must be given, start with a letter, hold only letters, digits and underscores, be at most 36
 * long and, unless ignoreExists, be free among the forms (t_meta_formdesign); the name must be
 * given. The messages are joined, empty when all pass.
 */
package kd.bos.devportal.util;

import kd.bos.dataentity.entity.ILocaleString;

public class PageBuilder {

    public static StringBuilder validateNameAndNumber(String number, ILocaleString name, boolean ignoreExists) {
        StringBuilder errors = new StringBuilder();
        if (number == null || number.trim().isEmpty()) {
            errors.append("编码不能为空。");
        } else if (!number.matches("[A-Za-z][A-Za-z0-9_]*") || number.length() > 36) {
            errors.append("编码只能由字母、数字和下划线组成，以字母开头，不超过36个字符。");
        } else if (!ignoreExists && DevportalUtil.formExists(number)) {
            errors.append(String.format("编码“%s”已存在。", number));
        }
        if (name == null || name.getLocaleValue() == null || name.getLocaleValue().trim().isEmpty()) {
            errors.append("名称不能为空。");
        }
        return errors;
    }
}
