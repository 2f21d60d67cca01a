/*
 * Stand-in for the platform's AbstractPropertyReader: reads a properties file (UTF-8) that the
 * subclass names, through the subclass's class loader, when first asked.
 */
package kd.bos.properties;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public abstract class AbstractPropertyReader {
    private Properties properties;

    protected abstract String getConfigFileName();

    protected abstract ClassLoader getClassLoader();

    public synchronized String getProperty(String key) {
        if (properties == null) {
            properties = new Properties();
            try (InputStream in = getClassLoader().getResourceAsStream(getConfigFileName())) {
                if (in != null) {
                    properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                throw new IllegalStateException(getConfigFileName() + ": " + e, e);
            }
        }
        return properties.getProperty(key);
    }
}
