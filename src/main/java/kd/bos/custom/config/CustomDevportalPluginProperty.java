/*
 * Reads settings from bos-custom-devportal-plugin_config.properties through one shared reader,
 * loaded with this class's own class loader; callers look values up by key with the static get
 * method.
 */
package kd.bos.custom.config;

import kd.bos.properties.AbstractPropertyReader;

public class CustomDevportalPluginProperty extends AbstractPropertyReader {
    private static final CustomDevportalPluginProperty INSTANCE = new CustomDevportalPluginProperty();

    protected String getConfigFileName() {
        return "bos-custom-devportal-plugin_config.properties";
    }

    protected ClassLoader getClassLoader() {
        return CustomDevportalPluginProperty.class.getClassLoader();
    }

    public static String get(String key) {
        return INSTANCE.getProperty(key);
    }
}
