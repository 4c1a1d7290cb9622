/*
 * Shared string keys, mostly for stored values, plus a cache lifetime and three download status
 * codes; none of the constants is computed at run time.
 */
package com.dm.accelerator.config;

public interface Common {

    String SHARE_SPEED_APPID = "speed_appid";
    String SHARE_SPEED_PACKAGENAME = "speed_packagename";

    String TOKEN = "token";//token的key

    String AUTO_LAUNCH = "auto_launch";//是否自动加速

    String ALLGAME_CACHE = "allgame_cache";//全部游戏列表缓存

    String GAMEINFO_CACHE = "gameinfo_cache";

    /**
     * 60 * 60 * 1000 = 3,600,000 milliseconds, which is one hour.
     */
    long GAMEINFO_CACHE_TIME = 60 * 60 * 1000;//缓存时间

    String ISPEED_GAME= "ispeed_game";

    String DISPATCH_TYPE = "dispatch_type";

    String ROUTE_ID = "routeID";//线路ID

    String APP_IS_FIRST = "app_is_first";//是否首次打开
    String DEVICE_IMEI = "device_imei";//设备ID

    //游戏下载的状态
    String DOWNLOAD_APP = "download_app";
    /**
     * The three download states are distinct negative ints.
     */
    int DOWNLOAD_SUCCESS = -1;
    int DOWNLOAD_START = -2;
    int DOWNLOAD_STOP = -3;

}
