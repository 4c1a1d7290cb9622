/*
 * Hosts the Flutter UI and connects it to a local VPN service that runs the acceleration. Flutter
 * calls "startVpnService" on "method_channel" with 25 strings in a fixed order. The handler parses
 * them into fields, gets VPN consent if needed, then starts and binds the service. Once the
 * binding connects, the stored fields are handed to the service. Results go back over the same
 * channel as "speed_state", "network_state", "package_added" and "package_removed" calls. The
 * connection, listener, service and receiver fields are shared by the lifecycle methods, the
 * handler and the callbacks, and are released in stopVpnService and onDestroy.
 */
package com.dm.accelerator;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dm.accelerator.safe.SafeUtils;
import com.mcxiaoke.packer.helper.PackerNg;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.statistics.common.DeviceConfig;
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin;

import syvidex.Syvidex;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FlutterActivity {

    /**
     * Request code for the system VPN consent dialog; onActivityResult matches on it to pick out
     * that result.
     */
    private static final int REQUEST_CODE_VPN           = 100;

    /**
     * Kept so onDestroy can unregister the network callback from the same manager it was
     * registered on.
     */
    private ConnectivityManager mManager;
    /**
     * Set only on Lollipop and above, so it stays null on older releases.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    /**
     * Assigned at the end of configureFlutterEngine; the network, VPN-state and package callbacks
     * all report to Flutter through it.
     */
    private MethodChannel mChannel;
    private MyReceiver mReceiver;

    /**
     * The fields from here to sChannelId are filled from a "startVpnService" call and are read
     * later in onServiceConnected, so they must be set before startVpnService runs.
     */
    private String packageName;
    private String relationProcess;
    private int dispatchId;
    private int routeId;
    private long maxLimitSpeed;
    private long sectionTotalTime;
    private long sectionTotalDownKBytes;
    private long minLimitSpeed;
    private long sectionMinLimitTime;
    private int gameId;
    private String userId;
    private String userName;
    private String uIP;
    private short uPort;
    private String strKey;
    private int fChannelId;
    private int sChannelId;

    private int isCnRegion;
    /**
     * These five lists are never reassigned: each start clears and refills the same instances.
     */
    private List<DomainIp> domainIps = new ArrayList<>(); // 游戏需要加速的目标IP
    private List<DomainDns> domainDNSs = new ArrayList<>(); // 游戏需要加速的域名
    private List<String> whiteList = new ArrayList<>(); // 应用分流的白名单
    private List<String> blackList = new ArrayList<>(); // 应用分流的黑名单
    private List<String> downloadHost = new ArrayList<>();  // 下载更新文件不加速的域名黑名单
    /**
     * Raw strings from arguments 23 and 24, passed unparsed to setDiversion.
     */
    private String speedCfg;
    private String speedGlobalCfg;
    /**
     * Taken from the SDK in stopVpnService, so getSpeedIpInfo returns null until the first stop.
     */
    private String mSpeedIpInfo;

    /**
     * Signature string from the native library, computed once in initData and passed to startVpn.
     */
    private String mPackageSign;
    private String routeTable;

    /**
     * Set in onServiceConnected and cleared on disconnect, stop and destroy, so code outside the
     * connection callbacks null-checks it.
     */
    private LocalVPNService mLocalVPNService;
    /**
     * Non-null while this activity holds a binding; each unbindService call must pass this same
     * object.
     */
    private ServiceConnection mServiceConnection;
    /**
     * Created fresh on each start and attached to the service in onServiceConnected.
     */
    private LocalVPNService.VpnServiceStateListener mListener;
    private String UMAPPKEY = "YOUR_UMENG_APP_KEY";
    /**
     * Receives the pause, resume and destroy lifecycle calls alongside the analytics agent.
     */
    private SafeUtils mSafeUtils = new SafeUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTestDeviceInfo(this);
        // Only pre-initialises analytics with the channel from getAppUnionID; full init waits for
        // the "UmInit" call from Flutter.
        UMConfigure.preInit(this, UMAPPKEY, getAppUnionID());
        /**
         * 初始化共享数据； BroadcastReceiver 监听软件包安装和卸载
         */
        initData();
        initReceiver();
        SafeUtils.checkDebuggable();
    }

    /**
     * 页面统计的函数
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        mSafeUtils.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        mSafeUtils.onResume();
    }

    /**
     * 获取测试设备信息
     * @param context
     * @return String[] {deviceID, MAC}
     */
    private static String[] getTestDeviceInfo(Context context){
        // Each slot stays null when context is null or a lookup throws; if the first lookup
        // throws, the MAC slot is left null as well.
        String[] devInfo = new String[2];
        if(context != null){
            try {
                devInfo[0] = DeviceConfig.getDeviceIdForGeneral(context);
                devInfo[1] = DeviceConfig.getMac(context);
            } catch (Exception e){
            }
        }
        return devInfo;
    }

    /**
     * 初始化共享数据
     */
    private void initData(){
        ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network callbacks need API 21, so older releases send no "network_state" events.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The request has no transport filter, so changes on Wi-Fi and on mobile data both
            // reach the callback.
            NetworkRequest request = new NetworkRequest.Builder().build();
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // These callbacks do not arrive on the main thread, and channel calls must be
                    // made on the platform thread, so each one is posted to the main looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        // true means a network became available and onLost sends false; with
                        // several networks, losing one sends false even while another is still up.
                        mChannel.invokeMethod("network_state", true);
                    });
                }
                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        mChannel.invokeMethod("network_state", false);
                    });
                }
            };
            manager.registerNetworkCallback(request, networkCallback);
            mNetworkCallback = networkCallback;
        }
        mManager = manager;

        // The native library is loaded when this class is first used, which happens here.
        SingatureClass singatureClass = new SingatureClass();
        mPackageSign = singatureClass.getPackageSign(this);
    }

    /**
     * 获取友盟推广渠道
     */
    private String getAppUnionID() {
        // Reads the channel name written into the APK by the packer tool and falls back to
        // "CloseBeta" when the APK carries none.
        String unionID = PackerNg.getChannel(getApplication());
        if (unionID == null){
            unionID = "CloseBeta";
        }
        return unionID;
    }
    /**
     *  初始化服务
     */
    private void initService() {
        // Each start makes a new connection and listener, and an earlier start's binding is released
        // first; the service is started before binding so it outlives the unbind in stopVpnService.
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
        }
        mServiceConnection = new MyServiceConnection();
        mListener = new MyVpnServiceStateListener();
        final Intent intent = new Intent(this, LocalVPNService.class);
        intent.putExtra("started_from_activity", true);

        // From Android O a start of this kind needs startForegroundService, which obliges the
        // service to call startForeground shortly afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        // The service has just been started, so binding attaches to it and leads to
        // onServiceConnected.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    /**
     *  监听设备上应用软件的安装和卸载
     */
    private void initReceiver() {
        MyReceiver receiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.
                addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.
                addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" data URI, so without this scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("package");
        // Registered once in onCreate and unregistered in onDestroy.
        registerReceiver(receiver, intentFilter);
        mReceiver = receiver;
    }

    @Override
    protected void onDestroy() {
        if (mNetworkCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mManager.unregisterNetworkCallback(mNetworkCallback);
        }
        // 释放 VPN service
        if (mServiceConnection != null) {
            // mServiceConnection can be set while mLocalVPNService is null: before
            // onServiceConnected, or after onServiceDisconnected.
            unbindService(mServiceConnection);
            mServiceConnection = null;
            if (mLocalVPNService != null) {
                // The listener is detached before the reference is dropped, so the service no
                // longer calls back into this activity.
                mLocalVPNService.setVpnServiceStateListener(null);
            }
            mLocalVPNService = null;
        }
        // 释放 BroadcastReceiver
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        mSafeUtils.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the VPN consent request is handled here; a refusal sends "speed_state" with null,
        // which Flutter receives as distinct from the false sent on a stop.
        if (REQUEST_CODE_VPN == requestCode) {
            if (RESULT_OK == resultCode) {
                startVpnService();
            } else {
                mChannel.invokeMethod("speed_state", null);
            }
        }
    }


    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();

        // The channel name must match the one used on the Flutter side.
        MethodChannel channel = new MethodChannel(messenger, "method_channel");
        channel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "startVpnService": {
                    // A list shorter than 25 items, or a numeric slot that does not parse, throws
                    // before result.success. Fields parsed before the failing slot keep their new
                    // values.
                    List<String> params = (List<String>)call.arguments;
                    packageName = params.get(0);
                    relationProcess = params.get(1);
                    dispatchId = Integer.parseInt(params.get(2));
                    routeId = Integer.parseInt(params.get(3));
                    maxLimitSpeed = Long.parseLong(params.get(4));
                    sectionTotalTime = Long.parseLong(params.get(5));
                    sectionTotalDownKBytes = Long.parseLong(params.get(6));
                    minLimitSpeed = Long.parseLong(params.get(7));
                    sectionMinLimitTime = Long.parseLong(params.get(8));
                    gameId = Integer.parseInt(params.get(9));
                    userId = params.get(10);
                    userName = params.get(11);
                    uIP = params.get(12);
                    // Ports run to 65535; those above 32767 are kept in the short's bits, as the SDK
                    // reads them unsigned.
                    uPort = (short) Integer.parseInt(params.get(13));
                    strKey = params.get(14);
                    // Channel ids are parsed as shorts, so a value outside -32768..32767 throws
                    // NumberFormatException even though the fields are ints.
                    fChannelId = Short.parseShort(params.get(15));
                    sChannelId = Short.parseShort(params.get(16));
                    isCnRegion = Integer.parseInt(params.get(17));
                    // The five JSON lists share one try. A bad entry stops parsing there: earlier
                    // lists are refilled, the failing list is partly filled, later lists keep the
                    // previous start's values, and the start still goes ahead.
                    try {
                        domainIps.clear();
                        JSONArray array = new JSONArray(params.get(18));
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            // Each entry needs "domain" and "ip" keys, and get throws
                            // JSONException if either is missing; non-string values are turned
                            // into strings with toString.
                            DomainIp domainIp = new DomainIp(jsonObject.get("domain").toString(), jsonObject.get("ip").toString());
                            domainIps.add(domainIp);
                        }
                        domainDNSs.clear();
                        array = new JSONArray(params.get(19));
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            // Same as the IP entries but with "domain" and "dns" keys.
                            DomainDns domainDns = new DomainDns(jsonObject.get("domain").toString(), jsonObject.get("dns").toString());
                            domainDNSs.add(domainDns);
                        }
                        whiteList.clear();
                        array = new JSONArray(params.get(20));
                        for (int i = 0; i < array.length(); i++) {
                            // getString coerces a number or boolean in the array to its string
                            // form.
                            whiteList.add(array.getString(i));
                        }
                        blackList.clear();
                        array = new JSONArray(params.get(21));
                        for (int i = 0; i < array.length(); i++) {
                            blackList.add(array.getString(i));
                        }
                        downloadHost.clear();
                        array = new JSONArray(params.get(22));
                        for (int i = 0; i < array.length(); i++) {
                            downloadHost.add(array.getString(i));
                        }
                    } catch (Exception ex) {
                        System.out.println("json Exception");
                        ex.printStackTrace();
                    }
                    // Read after the try, so both configs are set even when JSON parsing failed.
                    speedCfg = params.get(23);
                    speedGlobalCfg = params.get(24);

                    System.out.println(speedCfg);
                    // prepare returns null when this app already has VPN consent. Otherwise its
                    // intent opens the system dialog, and the start continues in onActivityResult.
                    Intent intent = VpnService.prepare(this);
                    if (intent == null) {
                        startVpnService();
                    } else {
                        startActivityForResult(intent, REQUEST_CODE_VPN);
                    }
                    // Answered at once; the outcome of the start arrives later as a "speed_state"
                    // call.
                    result.success(null);
                    break;
                }
                case "stopVpnService": {
                    // Before onServiceConnected, or after an earlier stop, there is no service to stop.
                    stopVpnService();
                    result.success(null);
                    break;
                }
                case "getSpeedIpInfo":{
                    // Returns the value saved at the last stop, not a live query.
                    result.success(getSpeedIpInfo());
                    break;
                }
                case "getDelayInfo":{
                    // Unlike getSpeedIpInfo, this asks the SDK on each call.
                    result.success(getDelayInfo());
                    break;
                }
                case "UmInit": {
                    // Completes the analytics init begun by preInit in onCreate; 1 is the
                    // device-type argument and null the push secret.
                    UMConfigure.init(this, UMAPPKEY, getAppUnionID(), 1, null);
                    UmengCommonSdkPlugin.setContext(this);
                    result.success(null);
                    break;
                }
                // Unknown methods are answered as not implemented.
                default:
                    System.out.println("Android Native没有这个方法: " + call.method);
                    result.notImplemented();
            }
        });
        mChannel = channel;
    }

    /**
     *  启动VPN
     */
    private void startVpnService() {
        // Reached directly when consent already exists, or from onActivityResult once it is
        // granted; the parameters are already stored in fields by then.
        initService();
    }
    /**
     *  主动关闭 VPN
     */
    private void stopVpnService() {
        // dispatch stop vpn action
        if (mLocalVPNService != null) {
            // The stop goes through the service while the binding still exists, before it is
            // released below.
            mLocalVPNService.stopVpn();
        }
        // Read after stopVpn and kept for later getSpeedIpInfo calls.
        mSpeedIpInfo = Syvidex.getSpeedIpInfo();
        // 释放 VPN service
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
            // Cleared so a later initService or onDestroy does not unbind the same connection
            // again, which would throw IllegalArgumentException.
            mServiceConnection = null;
            if (mLocalVPNService != null) {
                mLocalVPNService.setVpnServiceStateListener(null);
            }
            mLocalVPNService = null;
        }
    }
    /**
     *  获取SpeedIp信息
     */
    private String getSpeedIpInfo() {
        return mSpeedIpInfo;
    }
    /**
     *  获取服务器延时
     */
    private long getDelayInfo(){
        return Syvidex.getDelay();
    }

    /**
     * A new instance is created for each start; on connection it hands the stored start parameters
     * to the service.
     */
    private class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast to the service's own binder type works only because the service runs in
            // this process.
            mLocalVPNService = ((LocalVPNService.VpnServiceBinder) service).getService();
            // The listener and diversion data are set before startVpn, so the start result and the
            // rules are in place when the VPN begins.
            mLocalVPNService.setVpnServiceStateListener(mListener);

            mLocalVPNService.setDiversion(domainIps, domainDNSs, whiteList, blackList,downloadHost, speedGlobalCfg, speedCfg);
            mLocalVPNService.setSDKInfo(gameId, userId, userName, uIP, uPort, strKey, fChannelId, sChannelId);
            mLocalVPNService.startVpn(
                packageName,
                relationProcess,
                dispatchId,
                routeId,
                mPackageSign,
                maxLimitSpeed,
                sectionTotalTime,
                sectionTotalDownKBytes,
                minLimitSpeed,
                sectionMinLimitTime
            );
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process dies, not on unbind; the binding remains and may
            // reconnect later.
            mLocalVPNService.setVpnServiceStateListener(null);
            mLocalVPNService = null;
        }
    }

    /**
     * Relays service start and stop to Flutter as "speed_state", with the start outcome or false;
     * delay updates are ignored.
     */
    private class MyVpnServiceStateListener implements LocalVPNService.VpnServiceStateListener {
        @Override
        public void onStart(boolean success) {
            System.out.println("<------------------- 开始加速 ------------------->");
            // Posted to the main looper because the start result may arrive on another thread.
            Runnable runnable = () -> {
                mChannel.invokeMethod("speed_state", success);
            };
            new Handler(Looper.getMainLooper()).post(runnable);
        }

        @Override
        public void onStop() {
            System.out.println("<------------------- 停止加速 ------------------->");
            // Calls the channel directly without posting, so this must be reached on the main
            // thread.
            mChannel.invokeMethod("speed_state", false);
        }

        @Override
        public void onDelay(String delay){
        }
    }

    /**
     * Reports installs with a JSON description and removals with only the package name, since a
     * removed package can no longer be looked up.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_PACKAGE_ADDED: {
                    try {
                        final PackageManager manager = context.getPackageManager();
                        // Throws NameNotFoundException if the package is already gone again; that
                        // case is logged and nothing is sent.
                        PackageInfo info = manager.getPackageInfo(
                                convertPackageName(intent.getDataString()), 0);
                        String packageDesc = getAppInfo(manager, info);
                        mChannel.invokeMethod("package_added", packageDesc);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Updating an app also sends REMOVED and ADDED broadcasts, so an update reports
                // both.
                case Intent.ACTION_PACKAGE_REMOVED: {
                    final String pkg = convertPackageName(intent.getDataString());
                    mChannel.invokeMethod("package_removed", pkg);
                    break;
                }
            }
        }
    }

    /**
     * Strips the scheme from a data string, so "package:com.example.app" gives "com.example.app".
     */
    private String convertPackageName(String pkg) {
        int index = pkg.indexOf(':');
        // The pre-increment moves index past the colon, so the test requires at least one
        // character after it; with no colon, or a trailing colon, the input is returned unchanged.
        if (index >= 0 && ++index < pkg.length()) {
            pkg = pkg.substring(index);
        }
        return pkg;
    }

    /**
     * Builds a JSON string with the package name, label, version and icon path. If the icon could
     * not be written, the "icon" key is absent, because put with null removes the key.
     */
    private String getAppInfo(PackageManager manager, PackageInfo info) {
        JSONObject json = new JSONObject();
        try {
            json.put("package_name", info.packageName);
            json.put("name", info.applicationInfo.loadLabel(manager));
            json.put("versionName", info.versionName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        File cacheDir = getCacheDir();
        // Icons are cached in the cache dir under the package name; the bytes written below are
        // PNG-encoded whatever the file name says.
        File iconFile = new File(cacheDir, info.packageName + ".jpg");
        String icon;
        // An existing file is reused without being redrawn.
        if (iconFile.exists()) {
            icon = iconFile.getAbsolutePath();
        } else {
            // icon stays null if any step below throws an IOException, so a failed write never
            // yields a path.
            icon = null;
            Bitmap bitmap = null;
            ByteArrayOutputStream bos = null;
            FileOutputStream fos = null;
            try {
                Drawable drawable = info.applicationInfo.loadIcon(manager);
                bitmap = getBitmapFromDrawable(drawable);
                bos = new ByteArrayOutputStream();
                // The quality value is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] data = bos.toByteArray();
                fos = new FileOutputStream(iconFile);
                fos.write(data);
                icon = iconFile.getAbsolutePath();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The bitmap was drawn only to be encoded, so it is recycled once the bytes have
                // been written or the write has failed.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            json.put("icon", icon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        // Uses the drawable's intrinsic size, or 1 pixel where it has none (-1, as for a colour).
        Bitmap bitmap = Bitmap.createBitmap(
                Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // A drawable's bounds start out empty and it draws nothing, so they are set to the whole
        // bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

}
