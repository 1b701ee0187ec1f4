/*
 * Reads one setting from a properties resource on the classpath. Each call loads the whole file
 * again, and a read failure is rethrown unchecked.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ModellerProperties {
    public static String get(String key) {
        try {
            Properties props = new Properties();
            try (InputStream in = new ModellerProperties().getClass().getResourceAsStream("/com/syneza/modeller/modeller.properties")) {
                props.load(in);
            }
            // Returns null when the key is absent from the file.
            return props.getProperty(key);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
