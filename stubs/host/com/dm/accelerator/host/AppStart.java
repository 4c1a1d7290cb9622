// The start: runs the app in Robolectric as Android starts it (MainActivity, the launcher activity)
// and plays the script file named by the system property start.script, printing each reply, each
// message the app sends to Dart, each packet that comes out of the TUN and each toast. The normal
// test run skips this class; the README's start command runs it and documents the steps.
package com.dm.accelerator.host;

import android.content.pm.ApplicationInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private Host host;
    private int sent;

    @Test
    public void play() throws Exception {
        String script = System.getProperty("start.script");
        host = new Host();
        System.out.println("started MainActivity; playing " + script);
        report();
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            step(line.split("\\s+", 4));
            report();
        }
        host.closeNode();
    }

    private void step(String[] w) throws Exception {
        switch (w[0]) {
            case "call":
                Object arguments = w.length > 3 ? toJava(new JSONTokener(w[3]).nextValue()) : null;
                System.out.println("  reply: " + host.call(w[1], w[2], arguments));
                break;
            case "consent":
                host.consent(w[1].equals("yes"));
                break;
            case "install":
                String flags = w.length > 3 ? w[3] : "";
                host.install(w[1], w[2], flags.contains("system") ? ApplicationInfo.FLAG_SYSTEM : 0, flags.contains("launchable"));
                break;
            case "remove":
                host.remove(w[1]);
                break;
            case "network":
                host.network(w[1].equals("up"));
                break;
            case "node":
                host.node(Integer.parseInt(w[1]));
                break;
            case "nodeclose":
                host.closeNode();
                break;
            case "packet":
                Tun.current.send(Tun.ipv4(w[1], w[2], (w.length > 3 ? w[3] : "").getBytes(StandardCharsets.UTF_8)));
                host.waitMs(200);
                break;
            case "pause":
                host.controller.pause();
                break;
            case "resume":
                host.controller.resume();
                break;
            case "destroy":
                host.controller.pause().stop().destroy();
                break;
            case "revoke":
                host.revoke(w.length > 1 && w[1].equals("binder"));
                break;
            case "wait":
                host.waitMs(Long.parseLong(w[1]));
                break;
            default:
                System.out.println("  unknown step");
        }
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        return json == org.json.JSONObject.NULL ? null : json;
    }

    private void report() throws InterruptedException {
        host.idle();
        for (; sent < host.toDart.size(); sent++) {
            System.out.println("  to Dart: " + host.toDart.get(sent));
        }
        if (Tun.current != null) {
            for (byte[] p = Tun.current.receive(0); p != null; p = Tun.current.receive(0)) {
                System.out.printf("  TUN out: %d.%d.%d.%d -> %d.%d.%d.%d, %d bytes: %s%n",
                        p[12] & 255, p[13] & 255, p[14] & 255, p[15] & 255, p[16] & 255, p[17] & 255,
                        p[18] & 255, p[19] & 255, p.length, new String(p, 20, p.length - 20, StandardCharsets.UTF_8));
            }
        }
        String toast = host.newToast();
        if (toast != null) {
            System.out.println("  toast: " + toast);
        }
    }
}
