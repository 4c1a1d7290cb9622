/*
 * Runs a foreground VpnService that sends the traffic of selected apps through a TUN interface
 * into the Syvidex SDK. A client binds to get the instance through VpnServiceBinder, may set a
 * listener, and calls setSDKInfo and setDiversion before startVpn. startVpn stores the speed-limit
 * parameters and submits the service itself as a task to an executor. On that worker thread, run
 * waits for VPN consent, hands the SDK its info, establishes the interface and starts the SDK with
 * a ServiceFlow over the TUN output stream, then feeds read packets to the SDK until isRunning is
 * cleared or the stream ends. stopVpn, onRevoke or a LAST_CALL_TRANSACTION on the binder clear
 * isRunning, close the descriptor, stop the SDK and stop the service.
 */
package com.dm.accelerator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.CacheMemoryStaticUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;
import com.dm.accelerator.config.Common;
import com.dm.accelerator.model.Game;
import com.dm.accelerator.utils.DeviceUtils;

import syvidex.Syvidex;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Local VPN that captures device traffic on a TUN interface and feeds each read packet to Syvidex;
 * the service object is also the Runnable that the packet loop runs on.
 */
public class LocalVPNService extends VpnService implements Runnable {

    /**
     * Address of the TUN interface itself; establishVPN adds it with prefix length 32, so it
     * covers this single address.
     */
    private static final String VPN_ADDRESS="10.0.2.2";
    private static final String VPN_ROUTE="0.0.0.0";
    /**
     * One binder is created per service instance and returned from every bind.
     */
    private final IBinder mIBinder = new VpnServiceBinder();
    private static final String TAG="LocalVPNService";
    private final int MTU=1400;
    /**
     * packageName and relationProcess are read by establishVPN to choose the apps that use the
     * VPN; relationProcess holds a JSON array of package names or an empty string.
     */
    private String packageName;
    private String relationProcess;
    /**
     * These six values are stored by startVpn and passed unchanged to Syvidex.startGSDN in runVPN.
     */
    private int dispatchId;
    private int routeId;
    private String packageSign;
    private long maxLimitSpeed;
    private long sectionTotalTime;
    private long sectionTotalDownKBytes;
    private long minLimitSpeed;
    private long sectionMinLimitTime;
    /**
     * Non-null while a packet loop has been scheduled; startVpn starts a loop only when it is
     * null, and stopVpn shuts it down and clears it.
     */
    private ExecutorService mExecutorService;
    private ParcelFileDescriptor mFileDescriptor;
    /**
     * Non-null only after startGSDN has succeeded; disconnectVPN calls stopGSDN only in that case.
     */
    private ServiceFlow mServiceFlow;
    /**
     * Filled from the memory cache in onCreate and may be null.
     */
    private Game mCurrentGame;
    /**
     * strKey through sChannelId are stored by setSDKInfo and read in setupVpn when the worker
     * thread starts.
     */
    private String strKey;
    private String uIP;
    private short uPort;
    private int gameId;
    private String userId;
    private String userName;
    private int fChannelId;
    private int sChannelId;
    private FileOutputStream mFileOutputStream;
    /**
     * Set by the constructor and cleared in onDestroy, giving static access to the live service.
     */
    public static LocalVPNService sInstance;


    public LocalVPNService() {

        sInstance=this;
    }

    /**
     * Volatile because dispose writes it on the caller's thread while the packet loop reads it on
     * the worker thread.
     */
    public static volatile boolean isRunning = false;

    /**
     * Optional; every callback is guarded by a null check, and onStart runs on the worker thread
     * while onStop runs on whichever thread disconnects.
     */
    private VpnServiceStateListener mVpnServiceStateListener;

    public interface VpnServiceStateListener {
        void onStart(boolean success);

        void onStop();
        void onDelay(String delay);

    }


    /**
     * Replaces any earlier listener; passing null stops callbacks.
     */
    public void setVpnServiceStateListener (VpnServiceStateListener listener) {
        mVpnServiceStateListener=listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mIBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Null when nothing is cached under the key, in which case setupVpn keeps its game id at
        // 0.
        mCurrentGame=CacheMemoryStaticUtils.get(Common.ISPEED_GAME);
    }

    /**
     * The parameters are stored on every call, but startGSDN reads them only once per packet loop,
     * so a second call while a loop runs changes nothing until stopVpn and a new startVpn.
     */
    public void startVpn(String packageName,String relationProcess,
                         int dispatchId,
                         int routeId,
                         String packageSign,
                         long maxLimitSpeed,
                         long sectionTotalTime,
                         long sectionTotalDownKBytes,
                         long minLimitSpeed,
                         long sectionMinLimitTime) {

        startForeground(100, createForegroundNotification());

        this.packageName = packageName;
        this.relationProcess = relationProcess;
        this.dispatchId = dispatchId;
        this.routeId = routeId;
        this.packageSign = packageSign;
        this.maxLimitSpeed = maxLimitSpeed;
        this.sectionTotalTime = sectionTotalTime;
        this.sectionTotalDownKBytes = sectionTotalDownKBytes;
        this.minLimitSpeed = minLimitSpeed;
        this.sectionMinLimitTime = sectionMinLimitTime;

        // Prevents a second packet loop from starting while one is scheduled.
        if (mExecutorService==null) {
            // Set before the task is submitted, so the loop condition already sees true when the
            // loop is reached.
            isRunning=true;
            mExecutorService= Executors.newFixedThreadPool(5);
            mExecutorService.execute(this);
        }
    }


    /**
     * Only stores the values; they reach the SDK when setupVpn runs at the start of the packet
     * loop, so this must be called before startVpn.
     */
    public void setSDKInfo(int gameId, String userId,
                                   String userName,
                                   String uIP,
                                   short uPort,
                                   String strKey,
                                   int fChannelId,
                                   int sChannelId) {

        this.gameId = gameId;
        this.userId = userId;
        this.userName = userName;
        this.uIP = uIP;
        this.uPort = uPort;
        this.strKey = strKey;
        this.fChannelId = fChannelId;
        this.sChannelId = sChannelId;
    }

    public boolean isCorrectIp(String authIp) {
        if (authIp.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            String[] str=authIp.split("\\.");
            for (int i=0; i<str.length;i++) {
                int k=Integer.parseInt(str[i]);
                if (k<0 || k> 255) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Entries that pass isCorrectIp go to the SDK as bypass IPs and all others as bypass domains.
     * Every list must be non-null because each is iterated directly.
     */
    public void setDiversion(List<DomainIp> domainIps,
                                 List<DomainDns> domainDnses,
                                 List<String> userWhiteDomains,
                                 List<String> powerWhiteDomains,
                                 List<String> noproxyIps,
                                 String speedGlobalCfg,
                                 String speedCfg) {
        System.out.println("setDiversion");
        System.out.println("speedGlobalCfg");
        System.out.println(speedGlobalCfg);
        System.out.println("speedCfg");
        System.out.println(speedCfg);
        // Both configuration strings reach the SDK before any white-list, no-proxy or host entry.
        Syvidex.setCustomConfig(speedGlobalCfg, speedCfg, "");

        // User and power white-list domains go through the same SDK call.
        for (String userWhiteDomain : userWhiteDomains) {
            Syvidex.setWhiteDomain(userWhiteDomain);
        }
        for (String powerWhiteDomain : powerWhiteDomains) {
            Syvidex.setWhiteDomain(powerWhiteDomain);
        }
        for (String noProxyStr : noproxyIps) {
            if (isCorrectIp(noProxyStr)) {
                Syvidex.setNoProxyIp(noProxyStr);
            }else{
                Syvidex.setNoProxyDomain(noProxyStr);
            }
        }
        for (DomainIp domainIp : domainIps) {
            Syvidex.setHost2Ip(domainIp.getDomain(), domainIp.getIp());
        }
        for (DomainDns domainDns : domainDnses) {
            // Each DNS mapping is passed with port 0.
            Syvidex.setHost8DnsServer(domainDns.getDomain(), domainDns.getDns(),(short) 0);
        }
        System.out.println("setDiversion end");
    }

    /**
     * dispose clears isRunning, disconnects and calls stopSelf; clearing mExecutorService
     * afterwards lets a later startVpn schedule a new loop. shutdown does not interrupt the loop,
     * which exits after its next read returns.
     */
    public void stopVpn() {
        stopForeground(true);
        dispose();
        if (mExecutorService!=null) {
            mExecutorService.shutdown();
            mExecutorService=null;
        }

    }

    @Override
    public void run() {
        try {
            // Blocks until the user has granted VPN permission.
            waitUntilPrepared();
            runVPN();
        }
        catch (InterruptedException e) {
            // Exceptions end the loop after logging only; a failure before startGSDN produces no
            // onStart call.
            Log.i("LocalVPNService: ", "InterruptedException: "+e.getMessage());
            e.printStackTrace();
        }
        catch (Exception e) {
            Log.i("LocalVPNService: ", "Exception: "+e.getMessage());
            e.printStackTrace();
        }
    }

    private void runVPN() throws Exception {
        byte[] bytes = new byte[20000];

        // SDK info must be set before startGSDN, so setupVpn runs first.
        setupVpn();
        // If establish returns null, the next line throws and run logs the exception.
        mFileDescriptor=establishVPN();
        mFileOutputStream=new FileOutputStream(mFileDescriptor.getFileDescriptor());
        FileInputStream fileInputStream=new FileInputStream(mFileDescriptor.getFileDescriptor());
        boolean result=false;
        // When mServiceFlow is already set from an earlier loop, startGSDN is skipped and result
        // stays false, which is the value the listener then receives.
        if (mServiceFlow==null) {
            mServiceFlow=new ServiceFlow(mFileOutputStream);
            result=Syvidex.startGSDN(mServiceFlow,
                    dispatchId,
                    routeId,
                    packageSign,
                    maxLimitSpeed,
                    sectionTotalTime,
                    sectionTotalDownKBytes,
                    minLimitSpeed,
                    sectionMinLimitTime);
            // On a failed start the listener is told and mServiceFlow is cleared, so a rerun starts
            // the SDK again and a disconnect does not stop an unstarted SDK.
            if (!result) {
                mServiceFlow=null;
                if (mVpnServiceStateListener!=null) {
                    mVpnServiceStateListener.onStart(result);
                }
                fileInputStream.close();
                return;
            }
        }
        if (mVpnServiceStateListener!=null) {
            mVpnServiceStateListener.onStart(result);
        }
        // The outer loop re-reads after a zero-length read; the inner loop forwards each positive
        // read. isRunning is checked only after a read returns.
        int length=0;
        while (length!=-1&&isRunning) {
            length = fileInputStream.read(bytes);
            while (length>0&&isRunning) {
                Syvidex.inputPacket(bytes);
                length = fileInputStream.read(bytes);
            }
        }
        fileInputStream.close();

    }

    private ParcelFileDescriptor establishVPN() {
        Builder builder= new Builder();
        builder.setMtu(MTU);
        // DNS server assigned to the interface.
        builder.addDnsServer("223.5.5.5");
        builder.addAddress(VPN_ADDRESS, 32);
        builder.addRoute(VPN_ROUTE, 0);
        builder.setSession("3DM网游加速器");
        try {
            // Once any allowed application is added, only the listed apps route through this VPN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //禁止其他应用通过vpn代理
                builder.addAllowedApplication(packageName);
                // An empty string skips parsing; '["a.b","c.d"]' adds two more allowed packages.
                if (relationProcess.length()>0) {
                    JSONArray jsonArray=new JSONArray(relationProcess);

                    for (int i=0; i<jsonArray.length();i++) {
                        builder.addAllowedApplication(jsonArray.getString(i));
                    }
                }

            }
        }catch (PackageManager.NameNotFoundException  | JSONException e) {
            e.printStackTrace();
        }

        return builder.establish();
    }

    //除加速的应用外，其他已安装应用都不走vpn
    private void addDisallowedApplication(VpnService.Builder builder) {
        try {
            String speedPackageName=SPUtils.getInstance().getString(Common.SHARE_SPEED_PACKAGENAME);
            List<AppUtils.AppInfo> appInfoList=AppUtils.getAppsInfo();
            for (AppUtils.AppInfo appInfo : appInfoList) {
                String appPackageName=appInfo.getPackageName() ;
                if (!speedPackageName.equals(appPackageName)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.addDisallowedApplication(appPackageName);
                    }
                }
            }
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void setupVpn() {
        String networkStatus = NetworkUtils.getNetworkType().toString();
        String imei = SPUtils.getInstance().getString(Common.DEVICE_IMEI, "");
        int currentGameId = 0;
        if(mCurrentGame != null){
            currentGameId = mCurrentGame.getGame_id();
        }
        String deviceBrand = DeviceUtils.getDeviceBrand();
        String systemModel = DeviceUtils.getSystemModel();
        String systemVersion=DeviceUtils.getSystemVersion();
        // The two trailing shorts are always passed as 0.
        Syvidex.setSDKInfo(gameId,userId,userName,uIP,uPort,strKey,fChannelId,sChannelId,(short) 0,(short) 0);
    }

    private void waitUntilPrepared() {
        // prepare returns null once consent is given; the loop polls every 100 ms and keeps
        // polling after an interruption.
        while (VpnService.prepare(this)!=null)
        {
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Close errors are ignored; onStop is sent even when nothing was running.
     */
    public void disconnectVPN() {
        try {
            if (mFileDescriptor!=null) {
                mFileDescriptor.close();
                mFileDescriptor=null;
            }

        }
        catch (Exception e) {

        }
        if (mServiceFlow!=null) {
            // The SDK is stopped before its flow and output stream are released.
            Syvidex.stopGSDN();
            mFileOutputStream=null;
            mServiceFlow=null;
        }

        if (mVpnServiceStateListener!=null) {
            mVpnServiceStateListener.onStop();
        }
    }


    /**
     * Synchronized so that stopVpn and onRevoke arriving on different threads do not disconnect
     * concurrently.
     */
    private synchronized void dispose() {
        // Cleared first so the packet loop leaves after its current read.
        isRunning=false;
        //断开VPN
        disconnectVPN();
        //停止vpnService
        stopSelf();
    }


    @Override
    public void onRevoke() {
        // Stops as stopVpn does, so that a later startVpn starts the packet loop again.
        stopVpn();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        sInstance = null;
        super.onDestroy();
    }

    private Notification createForegroundNotification() {
        NotificationManager notificationManager=(NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("3DM网游加速服务")
                .setContentText("3DM网游加速服务")
                .setWhen(System.currentTimeMillis())
                .setDefaults(8)
                .setVibrate(new long[]{0})
                .setSound(null);


        // From Android 8.0 a notification needs a channel; if the manager is null no channel id is
        // set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel if necessary for API 26+
            String CHANNEL_ID = "notification_channel_id";
            String CHANNEL_NAME = "Foreground Service Notification";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Channel description");
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.setSound(null,null);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
                builder.setChannelId(CHANNEL_ID);
            }
        }

        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT reuses any existing
        // PendingIntent with request code 1.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        return builder.build();
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is driven through the binder, so the system is told not to recreate it after
        // killing it.
        return START_NOT_STICKY;
    }

    public class VpnServiceBinder extends Binder {
        /**
         * Gives a locally bound client direct access to this service instance.
         */
        public LocalVPNService getService() {
            return LocalVPNService.this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // A client can revoke the VPN by sending LAST_CALL_TRANSACTION through the binder.
            if (code==IBinder.LAST_CALL_TRANSACTION) {
                onRevoke();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }


    }
}
