/*
 * Shared static settings: a fixed time zone, a usage-count threshold, a one-hour ads interval in
 * milliseconds, and preference key names.
 */
package com.elteren.common;

import java.util.TimeZone;

public class CommonInfo
{
    public static TimeZone CommonTimeZone = TimeZone.getTimeZone("Hongkong");
    public static int ShowSupportDialogCount = 5;
    /**
     * 60 × 60 × 1000 = 3,600,000 milliseconds, which is one hour.
     */
    public static long ShowFullAdsInterval = 60*60*1000;
    public static String MARK_USE_COUNT = "MARK_USE_COUNT";
    public static String MARK_LAST_ADS = "MARK_LAST_ADS";
    public static String MARK_SUPPORTED = "MARK_SUPPORTED";
}
