/*
 * Drives MainActivity through Host the way Dart and the system would: method_channel calls, VPN
 * consent, a loopback node, packets through Tun, binder revocation, network and package
 * broadcasts, and pause and resume. Each test gets a new Host with a launchable com.game and a
 * helper app installed, and toDart is emptied so only the test's own messages count. startVpn is
 * the shared path: it opens the node on a random high port, sends startVpnService with
 * startArguments, grants consent and waits for speed_state true. Some tests read private fields or
 * call private methods by reflection to check parsing and state.
 */
package com.dm.accelerator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import com.dm.accelerator.host.Host;
import com.dm.accelerator.host.Tun;
import com.umeng.commonsdk.UMConfigure;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The jobs on method_channel and from the system, through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {

    private Host host;
    // Above 32767, as ports run to 65535.
    private final int port = 40000 + new Random().nextInt(10000);

    @Before
    public void start() {
        host = new Host();
        host.install("com.game", "Game", 0, true);
        host.install("com.game.helper", "Helper", 0, false);
        // Each install broadcasts PACKAGE_ADDED, and the messages that leads to would otherwise
        // sit at the front of toDart and shift the indexes that later assertions read.
        host.toDart.clear();
    }

    @After
    public void closeNode() throws Exception {
        // The node's accept thread runs until its ServerSocket closes, so closing it here frees
        // the port and ends the thread along with its open sockets.
        host.closeNode();
    }

    private List<String> startArguments() {
        // Positional arguments in the order startVpnService reads them; the node's address and
        // port are at indexes 12 and 13, and startArgumentsRules corrupts index 20.
        return new ArrayList<>(Arrays.asList("com.game", "[\"com.game.helper\"]", "1", "2", "100", "10",
                "20", "5", "3", "7", "user", "name", "127.0.0.1", String.valueOf(port), "key", "11", "12",
                "1", "[{\"domain\":\"a.com\",\"ip\":\"1.2.3.4\"}]", "[{\"domain\":\"b.com\",\"dns\":\"8.8.8.8\"}]",
                "[\"w.com\"]", "[\"p.com\"]", "[\"9.9.9.9\",\"d.com\"]", "{\"speed\":1}", "{\"global\":1}"));
    }

    private void startVpn() throws Exception {
        // The node must be listening before the start so the connection to the address and port in
        // startArguments succeeds; engineThatFailsToStartSendsFalseSpeedState leaves it out and
        // gets speed_state false.
        host.node(port);
        host.call("method_channel", "startVpnService", startArguments());
        host.consent(true);
        // speed_state true comes from another thread, so awaitDart polls for up to five seconds
        // while it runs the main looper.
        assertTrue(host.awaitDart("method_channel speed_state true", 5000));
    }

    @Test
    public void startVpnServiceCarriesPacketsThroughTheEngine() throws Exception {
        startVpn();
        Tun tun = Tun.current;
        // The target and the helper from index 1's JSON list both reach the builder as allowed
        // applications.
        assertTrue(tun.settings.containsAll(Arrays.asList("allowed com.game", "allowed com.game.helper")));
        byte[] packet = Tun.ipv4("10.0.2.2", "93.184.216.34", "hello".getBytes());
        tun.send(packet);
        // The expected packet carries the same payload with source and destination swapped;
        // receive waits up to three seconds.
        assertArrayEquals(Tun.ipv4("93.184.216.34", "10.0.2.2", "hello".getBytes()), tun.receive(3000));
    }

    @Test
    public void refusedConsentSendsNullSpeedState() {
        host.call("method_channel", "startVpnService", startArguments());
        host.consent(false);
        // With no node and a refused dialog, speed_state null is the only message Dart gets.
        assertEquals(Arrays.asList("method_channel speed_state null"), host.toDart);
    }

    @Test
    public void stopVpnServiceStopsAndSnapshotsSpeedIpInfo() throws Exception {
        // Before any session, getSpeedIpInfo has no snapshot and returns null.
        assertEquals("success null", host.call("method_channel", "getSpeedIpInfo", null));
        // Taking the set of read loops before the start isolates the single one this session adds.
        Set<Thread> before = readLoops();
        startVpn();
        Set<Thread> loops = readLoops();
        loops.removeAll(before);
        assertEquals(1, loops.size());
        Tun.current.send(Tun.ipv4("10.0.2.2", "1.1.1.1", new byte[5]));
        assertTrue(Tun.current.receive(3000) != null);
        host.call("method_channel", "stopVpnService", null);
        assertTrue(host.toDart.contains("method_channel speed_state false"));
        assertFalse(LocalVPNService.isRunning);
        // substring(8) drops the "success " prefix that Host puts in front of the value.
        JSONObject info = new JSONObject(host.call("method_channel", "getSpeedIpInfo", null).substring(8));
        assertEquals("127.0.0.1:" + port, info.getString("node"));
        // Each count is 25 bytes: a 20-byte IPv4 header plus 5 payload bytes, one packet each way.
        assertEquals(25, info.getLong("up"));
        assertEquals(25, info.getLong("down"));
        host.waitMs(200);
        loops.retainAll(readLoops());
        // After 200 ms, a thread from loops that still shows up in a new scan means the read loop
        // outlived stopVpnService.
        assertTrue("read loop still running", loops.isEmpty());
    }

    /**
     * Collects every live thread with a runVPN frame anywhere in its stack; the set keeps a thread
     * once even if several of its frames match.
     */
    private static Set<Thread> readLoops() {
        Set<Thread> loops = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) {
                if (frame.getMethodName().equals("runVPN")) {
                    loops.add(thread);
                }
            }
        });
        return loops;
    }

    @Test
    public void getDelayInfoMeasuresTheNode() throws Exception {
        // -1 before any start; afterwards the delay is a round trip to the loopback listener and
        // must stay under three seconds.
        assertEquals("success -1", host.call("method_channel", "getDelayInfo", null));
        startVpn();
        long delay = Long.parseLong(host.call("method_channel", "getDelayInfo", null).substring(8));
        assertTrue(delay >= 0 && delay < 3000);
    }

    @Test
    public void engineThatFailsToStartSendsFalseSpeedState() {
        // The call replies success null at once, and the outcome arrives later as speed_state.
        assertEquals("success null", host.call("method_channel", "startVpnService", startArguments()));
        host.consent(true);
        assertTrue(host.awaitDart("method_channel speed_state false", 3000));
    }

    @Test
    public void destroyedAfterTheServiceDisconnected() throws Exception {
        startVpn();
        // mServiceConnection is fetched by reflection to fire onServiceDisconnected directly; the
        // test passes if the later pause, stop and destroy throw nothing.
        ReflectionHelpers.<ServiceConnection>getField(host.activity, "mServiceConnection").onServiceDisconnected(null);
        host.controller.pause().stop().destroy();
    }

    @Test
    public void revokedThroughTheBinderStopsTheEngine() throws Exception {
        startVpn();
        LocalVPNService service = LocalVPNService.sInstance;
        // true sends IBinder.LAST_CALL_TRANSACTION to the service's binder instead of calling
        // onRevoke.
        host.revoke(true);
        assertTrue(host.toDart.contains("method_channel speed_state false"));
        // After the revoke, writing into the old TUN throws IOException.
        assertThrows(IOException.class, () -> Tun.current.send(Tun.ipv4("10.0.2.2", "1.1.1.1", new byte[1])));
        host.toDart.clear();
        // On a device the service stays bound, and a new start runs in the same instance.
        service.startVpn("com.game", "", 1, 2, "", 100, 10, 20, 5, 3);
        assertTrue(host.awaitDart("method_channel speed_state true", 5000));
        Tun.current.send(Tun.ipv4("10.0.2.2", "1.1.1.1", new byte[1]));
        assertTrue(Tun.current.receive(3000) != null);
    }

    @Test
    public void startArgumentsRules() {
        List<String> arguments = startArguments();
        // The lists parsed from indexes 18 and 19 keep one entry each, whiteList and downloadHost
        // both end up empty, and speedCfg from index 23 is still taken.
        arguments.set(20, "[broken");
        host.call("method_channel", "startVpnService", arguments);
        MainActivity activity = host.activity;
        assertEquals(1, ReflectionHelpers.<List<?>>getField(activity, "domainIps").size());
        assertEquals(1, ReflectionHelpers.<List<?>>getField(activity, "domainDNSs").size());
        assertTrue(ReflectionHelpers.<List<?>>getField(activity, "whiteList").isEmpty());
        assertTrue(ReflectionHelpers.<List<?>>getField(activity, "downloadHost").isEmpty());
        assertEquals("{\"speed\":1}", ReflectionHelpers.getField(activity, "speedCfg"));
    }

    @Test
    public void umInitAndUnknownMethods() {
        assertEquals("YOUR_UMENG_APP_KEY", UMConfigure.sAppkey);
        assertEquals("success null", host.call("method_channel", "UmInit", null));
        // The toast comes after the reply, so the test waits before it reads it.
        host.waitMs(500);
        // Umeng's init runs and says by a toast that its Android-only asms part is missing here.
        assertTrue(host.newToast().contains("asms"));
        // A method name the channel doesn't handle is answered with notImplemented.
        assertEquals("notImplemented", host.call("method_channel", "noSuchMethod", null));
    }

    @Test
    public void networkAndPackageEvents() throws Exception {
        host.network(true);
        host.network(false);
        // An icon with no intrinsic size, such as a colour.
        shadowOf(host.activity.getPackageManager()).setUnbadgedApplicationIcon("com.new", new ColorDrawable(Color.RED));
        host.install("com.new", "New", 0, false);
        host.remove("com.new");
        // Network callbacks and package broadcasts each send one message to Dart in the order they
        // happen, filling indexes 0 to 3.
        assertEquals("method_channel network_state true", host.toDart.get(0));
        assertEquals("method_channel network_state false", host.toDart.get(1));
        JSONObject added = new JSONObject(host.toDart.get(2).substring("method_channel package_added ".length()));
        assertEquals("com.new", added.getString("package_name"));
        assertEquals("New", added.getString("name"));
        // package_added carries JSON with package_name, name and the path of an icon file, which
        // must exist even for this sizeless drawable.
        assertTrue(new java.io.File(added.getString("icon")).isFile());
        assertEquals("method_channel package_removed com.new", host.toDart.get(3));
        // convertPackageName is private, so it is called by reflection; this input comes back
        // unchanged.
        assertEquals("abc", ReflectionHelpers.callInstanceMethod(host.activity, "convertPackageName",
                ReflectionHelpers.ClassParameter.from(String.class, "abc")));
    }

    @Test
    public void backgroundToast() {
        // A pause that lasts 1.3 s shows the background toast; a resume within that time
        // suppresses it, and so does destroying the activity while it is paused.
        host.controller.pause();
        host.waitMs(1300);
        assertEquals("3DM加速器切换至后台运行", host.newToast());

        host.controller.resume();
        host.controller.pause();
        host.controller.resume();
        host.waitMs(1300);
        assertNull(host.newToast());

        host.controller.pause();
        host.controller.stop().destroy();
        host.waitMs(1300);
        assertNull(host.newToast());
    }
}
