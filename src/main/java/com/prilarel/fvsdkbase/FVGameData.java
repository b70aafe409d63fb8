/*
 * Holds one process-wide record of the player's game data, which starts at "unknown" and 0 until
 * Unity reports values. Every accessor is synchronized on that single instance, so values written
 * by a bridge call are seen by threads that build requests.
 */
package com.prilarel.fvsdkbase;

/**
 * The game data that Unity last reported. FVUrlBuilder adds it to every backend request.
 */
public class FVGameData {
    /**
     * Created when the class loads, so getCurrentGameData always returns this same non-null
     * instance.
     */
    private static final FVGameData _current = new FVGameData();

    /**
     * These defaults stand until the matching setter runs.
     */
    private String appName = "unknown";
    private String appUserId = "unknown";
    private String appUserName = "unknown";
    private int appUserLevel = 0;
    private int zoneId = 0;
    private String zoneName = "unknown";

    public static FVGameData getCurrentGameData() {
        return _current;
    }

    public synchronized void setAppName(String _appName) { appName = _appName; }

    public synchronized String getAppUserId() { return appUserId; }

    public synchronized void setAppUserId(String _appUserId) { appUserId = _appUserId; }

    public synchronized String getAppUserName() { return appUserName; }

    public synchronized void setAppUserName(String _appUserName) { appUserName = _appUserName; }

    public synchronized void setAppUserLevel(int _level) { appUserLevel = _level; }

    public synchronized int getZoneId() { return zoneId; }

    public synchronized void setZoneId(int _zoneId) { zoneId = _zoneId; }

    public synchronized void setZoneName(String _zoneName) { zoneName = _zoneName; }
}
