/*
 * Calls the flutter_plugin_app_list channel through Host, the same way Dart calls reach the
 * registered plugin, and checks each reply string. Each test builds its own Host with the apps it
 * needs. Replies have the form "success VALUE", so JSON replies are parsed after the
 * eight-character prefix.
 */
package com.elroro.plugin.app.flutter_plugin_app_list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import com.dm.accelerator.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The jobs on flutter_plugin_app_list, through the plugin as the app registers it. */
@RunWith(RobolectricTestRunner.class)
public class FlutterPluginAppListPluginTest {

    private static final String CHANNEL = "flutter_plugin_app_list";

    @Test
    public void versionChannelAndUnknownMethods() {
        Host host = new Host();
        assertEquals("success Android 15", host.call(CHANNEL, "getPlatformVersion", null));
        assertEquals("success 2.1.0.1", host.call(CHANNEL, "getVersionName", null));
        // Only a successful reply is checked here, not its value.
        assertTrue(host.call(CHANNEL, "getChannelID", null).startsWith("success"));
        assertEquals("notImplemented", host.call(CHANNEL, "nothing", null));
    }

    @Test
    public void getAppListSkipsUnknownNamesAndReusesCachedIcons() throws Exception {
        Host host = new Host();
        host.install("com.a", "A", 0, false);
        host.install("com.b", "B", 0, false);
        shadowOf(host.activity.getPackageManager()).setUnbadgedApplicationIcon("com.c", new ColorDrawable(Color.RED));
        host.install("com.c", "C", 0, false);
        // Deleting com.c's cached icon file makes getAppList render the red ColorDrawable again
        // and write a new file.
        new File(host.activity.getCacheDir(), "com.c.jpg").delete();
        File cached = new File(host.activity.getCacheDir(), "com.b.jpg");
        // A one-byte file sits in com.b's cache slot; if getAppList rewrote it, the length would
        // change.
        Files.write(cached.toPath(), new byte[]{7});
        // Entries follow the requested order, and the unknown name is skipped, so three entries
        // come back.
        String reply = host.call(CHANNEL, "getAppList", Arrays.asList("com.b", "not.there", "com.a", "com.c"));
        JSONArray apps = new JSONObject(reply.substring(8)).getJSONArray("appList");
        assertEquals(3, apps.length());
        assertEquals("com.b", apps.getJSONObject(0).getString("package_name"));
        assertEquals(cached.getAbsolutePath(), apps.getJSONObject(0).getString("icon"));
        assertEquals(1, cached.length());
        assertEquals("A", apps.getJSONObject(1).getString("name"));
        // com.a's icon was rendered, not cached, so its file holds more than one byte.
        assertTrue(new File(apps.getJSONObject(1).getString("icon")).length() > 1);
        assertTrue(new File(apps.getJSONObject(2).getString("icon")).isFile());
    }

    @Test
    public void getAppListPackageNameLeavesOutSystemApps() throws Exception {
        Host host = new Host();
        host.install("com.user", "User", 0, false);
        // FLAG_SYSTEM alone and FLAG_UPDATED_SYSTEM_APP alone are each enough to leave a package
        // out of the list.
        host.install("com.system", "System", ApplicationInfo.FLAG_SYSTEM, false);
        host.install("com.updated", "Updated", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, false);
        String names = host.call(CHANNEL, "getAppListPackageName", null);
        // The plain user app appears as a quoted string in the reply.
        assertTrue(names.contains("\"com.user\""));
        assertTrue(!names.contains("com.system") && !names.contains("com.updated"));
    }

    @Test
    public void launcherApp() {
        Host host = new Host();
        host.install("com.game", "Game", 0, true);
        host.install("com.service", "Service", 0, false);
        // Only a package with a MAIN/LAUNCHER activity is started and gets true; com.service has
        // no such activity, so it gets false and nothing is launched.
        assertEquals("success true", host.call(CHANNEL, "launcherApp", "com.game"));
        Intent launched = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("com.game", launched.getComponent().getPackageName());
        assertEquals("success false", host.call(CHANNEL, "launcherApp", "com.service"));
    }
}
