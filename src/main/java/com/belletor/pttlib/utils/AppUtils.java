/*
 * Static helpers for an Android app: input checks by regular expression or numeric range, random
 * strings, package name and version lookup, the Wi-Fi address, network type and device vendor
 * detection. Vendor detection reads system properties, through reflection on newer SDKs and from
 * build.prop on older ones. isHuaweiDevice checks the build brand and manufacturer first and falls
 * back to that vendor result. Several lookups catch failures and return a default instead of
 * throwing.
 */
package com.belletor.pttlib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.belletor.pttlib.LibConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.regex.Pattern;

public class AppUtils {
    /**
     * Returns true for any input, including null.
     */
    public static boolean isAccepted(String str) {
        return true;
    }

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    /**
     * Returns the address as the packed int that WifiInfo reports for the current Wi-Fi
     * connection.
     */
    public static int getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = wifiManager.getConnectionInfo();
        return wifiinfo.getIpAddress();
    }

    /**
     * Each picked character is removed from the pool with replaceAll, so no character repeats in
     * the result. A length above the pool's number of distinct characters empties the pool, and
     * charAt then throws.
     */
    public static String randomString(int length) {
        String str = "0123456789abcdefghigklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String ret = "";
        for (int i = 0; i < length; i++) {
            String ch = String.valueOf(str.charAt((int) Math.floor(Math.random() * str.length())));
            ret += ch;
            str = str.replaceAll(ch, "");
        }
        return ret;
    }

    /**
     * Returns null when the package lookup fails or the label is no string resource.
     */
    public static String getAppName(Context context) {
        int labelRes = 0;
        try {
            labelRes = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getDisplayId() {
        return getSystemProperty("ro.build.display.id", "");
    }

    /**
     * Reads a platform property through reflection; any failure, such as the class or method being
     * unavailable, returns the given default.
     */
    private static String getSystemProperty(String property, String string) {
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get",
                    String.class, String.class);
            return (String) get.invoke(systemProperties, property, string);
        } catch (Exception e) {
            return string;
        }
    }

    /**
     * Checks vendor markers in the order MIUI, EMUI, Flyme and returns the first match. It returns
     * an empty string when nothing matches or reading fails.
     */
    private static String getRomType() {
        String type = "";
        // Above SDK 25 the properties are read through reflection; older versions parse build.prop
        // from the system root directory.
        if (Build.VERSION.SDK_INT > 25) {
            String property = getSystemProperty("ro.miui.ui.version.code", "");
            if (!TextUtils.isEmpty(property) || !TextUtils.isEmpty(
                    getSystemProperty("ro.miui.ui.version.name", ""))
                    || !TextUtils.isEmpty(
                    getSystemProperty("ro.miui.internal.storage", ""))) {
                type = "sys_miui";
            } else if (!TextUtils.isEmpty(
                    getSystemProperty("ro.build.hw_emui_api_level", ""))
                    || !TextUtils.isEmpty(
                    getSystemProperty("ro.build.version.emui", ""))
                    || !TextUtils.isEmpty(getSystemProperty(
                    "ro.confg.hw_systemversion", ""))) {
                type = "sys_emui";
            } else if (getDisplayId().toLowerCase().contains("flyme")) {
                type = "sys_flyme";
            }
        } else {
            try (FileInputStream in = new FileInputStream(new File(Environment
                    .getRootDirectory(), "build.prop"))) {
                Properties prop = new Properties();
                prop.load(in);
                // Here a property counts once it exists, even with an empty value. The reflection
                // branch instead needs a non-empty value.
                if (prop.getProperty("ro.miui.ui.version.code", null) != null
                        || prop.getProperty("ro.miui.ui.version.name", null) != null
                        || prop.getProperty("ro.miui.internal.storage", null) != null) {
                    type = "sys_miui";
                } else if (prop.getProperty("ro.build.hw_emui_api_level", null) != null
                        || prop.getProperty("ro.build.version.emui", null) != null
                        || prop.getProperty("ro.confg.hw_systemversion", null) != null) {
                    type = "sys_emui";
                } else if (getDisplayId().toLowerCase().contains("flyme")) {
                    type = "sys_flyme";
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable e) {

            }
        }
        return type;
    }
    public static boolean isHuaweiDevice() {
        if (Build.BRAND != null) {
            // The prefix match is case-sensitive, so a brand written in lower case falls through
            // to the ROM check.
            if (Build.BRAND.startsWith("HUAWEI")) {
                return true;
            }
        }
        if (Build.MANUFACTURER != null) {
            if (Build.MANUFACTURER.startsWith("HUAWEI")) {
                return true;
            }
        }
        String romType =  getRomType();
        if (romType != null)
        {
            if (romType.equals("sys_emui"))
            {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidName(String str, Context context) {
        // Any client type other than 0 allows only letters, digits and underscores.
        boolean isPersonal = AppPreferences.getInstance(context).getClientType() == 0;
        if (isPersonal) {
            // isAccepted returns true for any input, so this branch accepts every name and never
            // evaluates the other two checks.
            return isAccepted(str) || isValidEmail(str) || isValidNumber(str);
        }
        // The pattern uses *, so an empty string passes while null fails.
        return isAlphanumeric(str);
    }

    public static boolean isValidEmail(String email) {
        return matchesPattern(email, "^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$");
    }

    public static boolean isValidPassword(String password) {
        // The whole string must be 6 to 32 word characters; the trailing + makes the quantifier
        // possessive.
        return matchesPattern(password, "\\w{6,32}+");
    }

    public static boolean isValidText(String text) {
        // Null fails in matchesPattern before length is read, and an empty string fails because
        // the class needs at least one character.
        return matchesPattern(text, "[-=\\w\\[\\]\\{\\}\\(\\)\\@\\|\\. ]+")
                && text.length() <= 512;
    }

    public static boolean isValidNumber(String number) {
        if (number == null) {
            return false;
        }
        if (!number.matches("\\d+")) {
            return false;
        }
        boolean res = false;
        try {
            // Both bounds are exclusive, so "1234567" passes while "1000000" and "9999999" fail.
            // "01234567" parses to 1234567 and passes. Digit strings too large for an int throw
            // and give false.
            int x = Integer.parseInt(number);
            res = x > 1000000 && x < 9999999;
        } catch (Exception e) {
        }
        return res;
    }

    private static boolean isAlphanumeric(String str) {
        return matchesPattern(str, "^[a-zA-Z0-9_]*$");
    }

    private static boolean matchesPattern(String str, String pattern) {
        if (str == null) {
            return false;
        }
        // The pattern is compiled again on every call.
        return Pattern.compile(pattern).matcher(str).matches();
    }

    public static byte[] toBytes(String content) {
        if (content == null) {
            return null;
        }
        // Encodes with the platform default charset.
        return content.getBytes();
    }

    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            // Yields "V" followed by the version name, or an empty string when the package is not
            // found.
            versionName = "V" + pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    public static int getVersionCode(Context context) {
        // Falls back to 1 when the package is not found.
        int versionCode = 1;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    public static LibConstants.NetworkType getNetworkType(Context context) {
        try {
            ConnectivityManager cm = ((ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE));
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null && info.isAvailable() && info.isConnected()
                        && info.getState() == NetworkInfo.State.CONNECTED) {
                    // Any connected type other than Wi-Fi, such as Ethernet, is reported as
                    // MOBILE.
                    return info.getType() == ConnectivityManager.TYPE_WIFI
                            ? LibConstants.NetworkType.WIFI
                            : LibConstants.NetworkType.MOBILE;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when there is no connected active network or a lookup throws.
        return LibConstants.NetworkType.DISCONNECT;
    }
}
