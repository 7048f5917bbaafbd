package com.obvara.configurationstorage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The module's settings, read once from module_configuration.properties. */
public class ModuleConfigurationStorage {
    private static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = ModuleConfigurationStorage.class.getResourceAsStream("/module_configuration.properties")) {
            SETTINGS.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Returns null for a key that isn't set. */
    public static String getValueForKey(String key) {
        return SETTINGS.getProperty(key);
    }
}
