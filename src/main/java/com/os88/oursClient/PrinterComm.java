/*
 * In the constructor, connects to the first bonded Bluetooth device whose name matches and wraps
 * the socket's output in a GBK PrintUtil; print then hands text to it. The constructor blocks
 * while it connects, and the socket stays open for the object's life.
 */
package com.os88.oursClient;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.webkit.JavascriptInterface;

import java.io.IOException;
import java.util.UUID;

/**
 * A Bluetooth printer: the bonded device of exactly the given name, over the serial port
 * profile.
 */
public class PrinterComm
{
    private PrintUtil mPrintUtil;

    public PrinterComm(String blueName)
    {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice bondDevice : defaultAdapter.getBondedDevices()) {
            // The name match is exact and case-sensitive, and a device that reports no name never
            // matches.
            if (!blueName.equals(bondDevice.getName())) {
                continue ;
            }
            BluetoothSocket socket = null ;
            try {
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                socket = bondDevice.createRfcommSocketToServiceRecord(uuid);
                // connect blocks until the link is made or fails with an IOException.
                socket.connect();
                mPrintUtil = new PrintUtil(socket.getOutputStream(), "GBK");
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    if (socket != null)
                        socket.close();
                } catch (IOException ignored) {
                }
            }
            // Leaves after the first matching device whether or not it connected, so a second
            // device with the same name is never tried.
            break ;
        }
    }

    @JavascriptInterface
    public boolean print(String text)
    {
        // Not connected: no bonded device of that name, or the connect failed.
        if (mPrintUtil == null)
            return false ;
        return mPrintUtil.printText(text);
    }
}
