/*
 * Adapts a file output stream to the SDK's PacketFlow interface, so each packet the SDK emits is
 * written to that stream in a single write call.
 */
package com.dm.accelerator;

import syvidex.PacketFlow;

import java.io.FileOutputStream;
import java.io.IOException;

public class ServiceFlow implements PacketFlow {

    private FileOutputStream mOutputStream;

    public ServiceFlow(FileOutputStream stream) {
        mOutputStream = stream;
    }

    @Override
    public void writePacket(byte[] packet) {
        try {
            if (mOutputStream != null) {
                mOutputStream.write(packet);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
