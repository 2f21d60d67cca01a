/*
 * Stand-in for the platform's ControlTypes: the registry of the show-parameter (and control)
 * classes beyond the platform's own. The host builds the view class that a show parameter names;
 * a view class beyond the platform's own (kd.bos.mvc) only for a registered parameter class.
 */
package kd.bos.form;

import java.util.LinkedHashSet;
import java.util.Set;

public class ControlTypes {
    private static final Set<Class<?>> REGISTERED = new LinkedHashSet<>();

    public static void register(Class<?> type) {
        REGISTERED.add(type);
    }

    /** Host side: the class name of the view that shows the form of this parameter. */
    public static String viewClass(FormShowParameter parameter) {
        String viewClass = parameter.getViewClass();
        return viewClass.startsWith("kd.bos.mvc.") || REGISTERED.contains(parameter.getClass()) ? viewClass
                : new FormShowParameter().getViewClass();
    }
}
