// The system's and the Dart side's part around the app, in Robolectric: it starts MainActivity as
// Android starts a launcher activity, plays the Dart side of the channels, answers VPN consent,
// installs and removes apps, brings networks up and down, and runs a TCP listener on 127.0.0.1 as
// the acceleration node. LocalVPNService is bound for real (robolectric.bindRealServices).
package com.dm.accelerator.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import com.blankj.utilcode.util.Utils;
import com.dm.accelerator.LocalVPNService;
import com.dm.accelerator.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class Host {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** What the app sent to Dart, as "channel method arguments". */
    public final List<String> toDart = new ArrayList<>();
    private ServerSocket node;
    private int toasts;

    /** Starts the app as Android starts its launcher activity; VPN consent not yet given. */
    public Host() {
        // On a device utilcodex's own provider, merged into the app's manifest by the Android build,
        // does this at start; this build merges no library manifests.
        Utils.init(RuntimeEnvironment.getApplication());
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        Tun.current = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.getFlutterEngine().getDartExecutor().setDartSide((channel, call) ->
                toDart.add(channel + " " + call.method + " " + call.arguments));
        idle();
    }

    /** A call from Dart; the reply as "success VALUE", "error CODE", "notImplemented" or "no reply". */
    public String call(String channel, String method, Object arguments) {
        final String[] reply = {"no reply"};
        activity.getFlutterEngine().getDartExecutor().callFromDart(channel, new MethodCall(method, arguments),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply[0] = "success " + result;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply[0] = "error " + errorCode;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = "notImplemented";
                    }
                });
        for (int i = 0; i < 25 && reply[0].equals("no reply"); i++) {
            waitMs(20);
        }
        return reply[0];
    }

    /** The user's answer in the VPN consent dialog that the app started. */
    public void consent(boolean granted) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (granted) {
            ShadowVpnService.setPrepareResult(null);
        }
        shadowOf(activity).receiveResult(request.intent,
                granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        idle();
    }

    /** Installs an app with these ApplicationInfo flags, with a launcher activity when launchable. */
    public void install(String packageName, String label, int flags, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(activity.getPackageManager()).installPackage(info);
        if (launchable) {
            ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            try {
                shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        broadcast(Intent.ACTION_PACKAGE_ADDED, packageName);
    }

    public void remove(String packageName) {
        shadowOf(activity.getPackageManager()).removePackage(packageName);
        broadcast(Intent.ACTION_PACKAGE_REMOVED, packageName);
    }

    private void broadcast(String action, String packageName) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        idle();
    }

    /** A network becomes available (up) or is lost, for every registered network callback. */
    public void network(boolean up) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (up) {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            } else {
                callback.onLost(ShadowNetwork.newInstance(1));
            }
        }
        idle();
    }

    /** Listens on 127.0.0.1:port as the acceleration node, accepting every connection. */
    public void node(int port) throws IOException {
        closeNode();
        node = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ServerSocket listening = node;
        Thread accept = new Thread(() -> {
            List<Socket> open = new ArrayList<>();
            try {
                while (true) {
                    open.add(listening.accept());
                }
            } catch (IOException closed) {
                for (Socket socket : open) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                        // already closed
                    }
                }
            }
        }, "node");
        accept.setDaemon(true);
        accept.start();
    }

    public void closeNode() throws IOException {
        if (node != null) {
            node.close();
            node = null;
        }
    }

    /** The system revokes the VPN: through onRevoke, or by the binder transaction LAST_CALL_TRANSACTION. */
    public void revoke(boolean throughBinder) throws RemoteException {
        LocalVPNService service = LocalVPNService.sInstance;
        if (throughBinder) {
            service.onBind(null).transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), Parcel.obtain(), 0);
        } else {
            service.onRevoke();
        }
        idle();
    }

    /** The text of the latest toast when one was shown since the last call, else null. */
    public String newToast() {
        int count = ShadowToast.shownToastCount();
        String text = count > toasts ? ShadowToast.getTextOfLatestToast() : null;
        toasts = count;
        return text;
    }

    /** Runs what is posted to the main thread. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to ms for the app to send this message to Dart; whether it came. */
    public boolean awaitDart(String message, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!toDart.contains(message) && System.currentTimeMillis() < end) {
            waitMs(20);
        }
        return toDart.contains(message);
    }

    /** Waits ms of real time, running what other threads post to the main thread meanwhile. */
    public void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        idle();
    }
}
