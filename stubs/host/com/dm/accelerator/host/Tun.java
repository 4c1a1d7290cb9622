// Stand-in for the device's TUN interface (host side): the app gets one end of a real socket pair
// as its VPN descriptor; the host keeps the other end to send the apps' packets in and read what the
// app writes back.
package com.dm.accelerator.host;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Tun {

    static {
        System.loadLibrary("tun");
    }

    private static native void socketPair(FileDescriptor a, FileDescriptor b) throws IOException;

    private static native void shutdown(FileDescriptor fd);

    /** The last TUN established, and the builder's settings ("allowed PACKAGE", "mtu N", ...). */
    public static volatile Tun current;

    public final List<String> settings;
    private final FileDescriptor hostEnd = new FileDescriptor();
    private final FileOutputStream toApp;
    private final LinkedBlockingQueue<byte[]> fromApp = new LinkedBlockingQueue<>();
    final ParcelFileDescriptor appEnd;

    Tun(List<String> settings) throws IOException {
        this.settings = settings;
        FileDescriptor app = new FileDescriptor();
        socketPair(app, hostEnd);
        appEnd = new AppEnd(ParcelFileDescriptor.open(new File("/dev/null"),
                ParcelFileDescriptor.MODE_READ_WRITE), app);
        toApp = new FileOutputStream(hostEnd);
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[65536];
            try (FileInputStream in = new FileInputStream(hostEnd)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    byte[] packet = new byte[n];
                    System.arraycopy(buffer, 0, packet, 0, n);
                    fromApp.add(packet);
                }
            } catch (IOException ignored) {
                // the app's end is gone
            }
        }, "tun-host");
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends a packet into the TUN, as an app on the device would. */
    public void send(byte[] packet) throws IOException {
        toApp.write(packet);
    }

    /** The next packet the app wrote to the TUN, or null when none comes within timeoutMs. */
    public byte[] receive(long timeoutMs) throws InterruptedException {
        return fromApp.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** An IPv4 packet from src to dst (dotted quads) carrying payload; checksum left zero. */
    public static byte[] ipv4(String src, String dst, byte[] payload) {
        byte[] packet = new byte[20 + payload.length];
        packet[0] = 0x45;
        packet[2] = (byte) (packet.length >> 8);
        packet[3] = (byte) packet.length;
        packet[8] = 64;
        packet[9] = 17;
        String[] s = src.split("\\."), d = dst.split("\\.");
        for (int i = 0; i < 4; i++) {
            packet[12 + i] = (byte) Integer.parseInt(s[i]);
            packet[16 + i] = (byte) Integer.parseInt(d[i]);
        }
        System.arraycopy(payload, 0, packet, 20, payload.length);
        return packet;
    }

    /** The app's end: closing it ends a read that is blocked on it, as closing a TUN does. */
    private static final class AppEnd extends ParcelFileDescriptor {
        private final FileDescriptor fd;

        AppEnd(ParcelFileDescriptor placeholder, FileDescriptor fd) {
            super(placeholder);
            this.fd = fd;
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return fd;
        }

        @Override
        public void close() throws IOException {
            shutdown(fd);
            super.close();
        }
    }
}
