/*
 * Common entry point registered as a ModInitializer; on initialization it only logs a ready
 * message through LOGGER, which is named after MOD_ID.
 */
package config.sync;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigSync implements ModInitializer {
    public static final String MOD_ID = "configsync";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("ConfigSync ready.");
    }
}
