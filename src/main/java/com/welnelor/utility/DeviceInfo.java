package com.welnelor.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Facts about the device and the installed app, for sign-up tracking and support e-mails.
 */
public class DeviceInfo {

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.error("Package info not found: " + e.getMessage());
            return new PackageInfo();
        }
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceMake() {
        return getManufacturer();
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDeviceModel() {
        return getModel();
    }

    /**
     * The board name, which identifies the hardware model.
     */
    public static String getDeviceId() {
        return Build.BOARD;
    }

    /**
     * "tablet" or "phone", from the screen size of the given context.
     */
    public static String getDevice(Context context) {
        return isTablet(context.getResources()) ? "tablet" : "phone";
    }

    public static String getSystemName() {
        return "Android";
    }

    public static String getDeviceOs() {
        return getSystemName();
    }

    public static String getPlatformName() {
        return getSystemName();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceOsVersion() {
        return getSystemVersion();
    }

    public static String getPlatformVersion() {
        return getSystemVersion();
    }

    public static String getBuildNumber(Context context) {
        return String.valueOf(getPackageInfo(context).versionCode);
    }

    public static String getVersion(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static String getAppVersion(Context context) {
        return getVersion(context);
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The English display name of the locale's country, e.g. "Ireland".
     */
    public static String getCountry() {
        return Locale.getDefault().getDisplayCountry(Locale.ENGLISH);
    }

    public static String getDeviceCountry() {
        return getCountry();
    }

    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    public static String getTimeZone() {
        return getTimezone();
    }

    private static boolean isTablet(Resources resources) {
        return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Boolean isTablet() {
        return isTablet(Resources.getSystem());
    }

    public static Boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    /**
     * All of the above on one line, for the log.
     */
    public static String getDeviceInfo() {
        return "Manufacturer=" + getManufacturer() + " Brand=" + getBrand() + " Model=" + getModel()
                + " DeviceId=" + getDeviceId() + " System=" + getSystemName() + " " + getSystemVersion()
                + " Locale=" + getLocale() + " Country=" + getCountry() + " TimeZone=" + getTimezone()
                + " Tablet=" + isTablet() + " IsEmulator=" + isEmulator();
    }
}
