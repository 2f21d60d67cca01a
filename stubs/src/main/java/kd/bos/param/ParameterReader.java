/*
 * Stand-in for the platform's ParameterReader: the public system parameters, which are the host
 * settings param.<name> (flags as Booleans).
 */
package kd.bos.param;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.host.Host;

public class ParameterReader {

    public static Map<String, Object> loadPublicParameterFromCache() {
        Properties names = new Properties();
        try (InputStream in = ParameterReader.class.getClassLoader().getResourceAsStream("host.properties")) {
            names.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("host.properties: " + e, e);
        }
        names.putAll(System.getProperties());
        Map<String, Object> parameters = new HashMap<>();
        for (String key : names.stringPropertyNames()) {
            if (key.startsWith("param.")) {
                String value = Host.setting(key).trim();
                parameters.put(key.substring(6), "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)
                        ? (Object) Boolean.valueOf(value) : value);
            }
        }
        return parameters;
    }
}
