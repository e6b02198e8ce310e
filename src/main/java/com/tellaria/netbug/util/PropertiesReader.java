/*
 * Loads key-value settings from a file into one shared static table; init replaces the table, and
 * getProperty reads whatever was last loaded.
 */
package com.tellaria.netbug.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesReader {
    private static Properties properties = new Properties();

    public static void init(String fileName) {
        // A new table is made before reading, so if the file can't be read, lookups return null.
        properties = new Properties();
        try {
            InputStream is = new FileInputStream(fileName);
            properties.load(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }
}
