/*
 * Keeps process-wide settings and user name strings in static fields that every caller shares.
 * init must run before currentVersion and updateUrl hold values read from the config file.
 */
package com.tellaria.netbug.util;

import java.util.Map;

public class Context {
    public static Map map ;

    public  static String updateUrl ="";
    public  static String currentVersion = "";
    public static String titleIco = "res/ActionIcon/titleLogo.png";
    /**
     * USERNAME and REALNAME stay null until something assigns them, either through their setters
     * or directly.
     */
    public static String USERNAME;
    public static String REALNAME;

    /**
     * Any exception is printed and not passed to the caller. Fields assigned before the failure
     * keep their new values, and the rest keep their earlier values.
     */
    public static void init(){
        try {
            PropertiesReader.init("config/config.properties");
            currentVersion = PropertiesReader.getProperty("version");
            updateUrl = PropertiesReader.getProperty("updateurl");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getUSERNAME() {
        return USERNAME;
    }

    public static void setUSERNAME(String USERNAME) {
        Context.USERNAME = USERNAME;
    }

    public static String getREALNAME() {
        return REALNAME;
    }

    public static void setREALNAME(String REALNAME) {
        Context.REALNAME = REALNAME;
    }
}
