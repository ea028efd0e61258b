/*
 * Builds a path under the catalina.home system property, returning the relative path unchanged
 * when the property is unset or empty.
 */
package com.jetbrains.account.util;

import java.io.File;

public class CatalinaPaths {
    public static String getCatalinaHome() {
        String home = System.getProperty("catalina.home");
        return home != null ? home : "";
    }

    public static String resolveUnderHome(String relativePath) {
        String home = getCatalinaHome();
        if(home.equals(""))
            return relativePath;

        return home + File.separator + relativePath;
    }
}
