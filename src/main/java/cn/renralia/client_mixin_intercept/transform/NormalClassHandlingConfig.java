/*
 * Decides whether normal class handling is on for a game directory. A system property overrides
 * everything; otherwise the value is read from a properties file in the config folder, which is
 * created holding false when absent. Every failure path yields false.
 */
package cn.renralia.client_mixin_intercept.transform;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

final class NormalClassHandlingConfig {
    static final String SYSTEM_PROPERTY = "client_mixin_intercept.normalClassHandling";
    static final String PROPERTY = "normalClassHandling";

    private NormalClassHandlingConfig() {}

    static boolean load(Path gameDirectory) {
        String override = System.getProperty(SYSTEM_PROPERTY);
        if (override != null) {
            // Only "true" in any letter case enables the setting, so a value such as "yes"
            // disables it.
            return Boolean.parseBoolean(override);
        }

        Path path = gameDirectory.resolve("config").resolve("client_mixin_intercept.properties");
        // On first run the default file is written and false is returned without reading it back.
        if (!Files.exists(path)) {
            try {
                Files.createDirectories(path.getParent());
                Files.writeString(path, PROPERTY + "=false" + System.lineSeparator(), StandardCharsets.UTF_8);
            } catch (IOException exception) {
                ClientMixinInterceptTransformationService.LOGGER.warn(
                        "Could not create {}; ordinary client-mod quarantine remains disabled",
                        path,
                        exception
                );
            }
            return false;
        }

        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
            // A missing key or any value other than true leaves the setting disabled.
            return Boolean.parseBoolean(properties.getProperty(PROPERTY, "false"));
        } catch (IOException exception) {
            ClientMixinInterceptTransformationService.LOGGER.warn(
                    "Could not read {}; ordinary client-mod quarantine remains disabled",
                    path,
                    exception
            );
            return false;
        }
    }
}
