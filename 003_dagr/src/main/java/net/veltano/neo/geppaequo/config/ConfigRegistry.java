/*
 * Keeps one config object per class in a static map shared by all callers: scanConfigs must run
 * before getConfig, and a later scan replaces the object of each class it has keys for. Jackson
 * builds each object from a map of strings, coercing the values to the field types.
 */
package net.veltano.neo.geppaequo.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of config objects. scanConfigs reads every classpath resource config.properties: each
 * key is a config class's full name, a dot and one of its properties (for example
 * net.veltano.neo.dagr.config.DagrConfig.googleCloudMessagingUrl), and a system property of the
 * same name takes the place of the file's value. getConfig then returns the config of a class.
 */
public final class ConfigRegistry {

    private static final String SETTINGS_FILE = "config.properties";

    private static final ObjectMapper mapper = new ObjectMapper();

    private static final Map<Class<?>, Object> configs = new ConcurrentHashMap<>();

    private ConfigRegistry() {
    }

    public static void scanConfigs() {
        ClassLoader loader = ConfigRegistry.class.getClassLoader();
        Properties settings = new Properties();
        try {
            // Every config.properties on the class path is loaded into one Properties, so a key
            // repeated in a later file replaces the earlier value.
            Enumeration<URL> files = loader.getResources(SETTINGS_FILE);
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    settings.load(in);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + SETTINGS_FILE, e);
        }
        Map<String, Map<String, String>> valuesByClass = new HashMap<>();
        for (String key : settings.stringPropertyNames()) {
            // The class name is everything before the last dot and the property everything after;
            // a key with no dot makes substring(0, -1) throw.
            int dot = key.lastIndexOf('.');
            valuesByClass.computeIfAbsent(key.substring(0, dot), className -> new HashMap<>())
                         .put(key.substring(dot + 1), System.getProperty(key, settings.getProperty(key)));
        }
        valuesByClass.forEach((className, values) -> {
            try {
                Class<?> configClass = Class.forName(className, true, loader);
                // With Jackson's default settings, a key that matches no property of the class
                // makes convertValue throw.
                configs.put(configClass, mapper.convertValue(values, configClass));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no config class " + className + " for " + SETTINGS_FILE, e);
            }
        });
    }

    public static <T> T getConfig(Class<T> configClass) {
        Object config = configs.get(configClass);
        if (config == null) {
            throw new IllegalStateException("no config " + configClass.getName() + " was scanned");
        }
        return configClass.cast(config);
    }
}
