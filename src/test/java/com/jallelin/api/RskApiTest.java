/*
 * Checks RskApi's printer and USB calls. Printer output lands in the printer file of the shared
 * device folder, one text line per call, naming the call and giving its bytes in hex, and each
 * test starts with that file deleted. AuthorizeFinger is checked against devices added to
 * Robolectric's UsbManager shadow.
 */
package com.jallelin.api;

import static com.jallelin.api.ICardTest.DEVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RskApiTest {
    static final File PRINTER = new File(DEVICE, "printer");

    @Before
    public void emptyPrinter() {
        DEVICE.mkdirs();
        PRINTER.delete();
    }

    /** What the printer received, a line a call. */
    static List<String> printed() throws Exception {
        // A missing file means nothing was sent, so it gives an empty list.
        return PRINTER.exists() ? Files.readAllLines(PRINTER.toPath()) : Collections.emptyList();
    }

    static String zeros(int bytes) {
        // Two hex digits per byte, so zeros(15) is thirty 0 characters.
        return "00".repeat(bytes);
    }

    @Test
    public void printBitmapSendsBandsOfDarkPixelsWithEscK() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(16, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(3, 8, Color.BLACK);
        bitmap.setPixel(15, 9, Color.BLACK);
        assertEquals(0, RskApi.PrintBitmap(bitmap));
        // Worked example: band 0 (rows 0 to 7) has only x 0 dark, in its top row, giving byte 80
        // and then 15 zeros. Band 1 (rows 8 and 9) has x 3 dark in its top row, giving 80 after 3
        // zeros, and x 15 dark one row lower, giving 40 at the end. Each band goes out as its own
        // PrintChars line after the same 1B4B1000 header.
        assertEquals(Arrays.asList("PrintChars 1B4B1000" + "80" + zeros(15),
                "PrintChars 1B4B1000" + zeros(3) + "80" + zeros(11) + "40"), printed());
        // A bitmap 385 pixels wide is refused with 1.
        assertEquals(1, RskApi.PrintBitmap(Bitmap.createBitmap(385, 1, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void printBitmapToCacheSendsTheSizeThenChunksOf256() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(384, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        assertEquals(0, RskApi.PrintBitmapToCache(bitmap));
        // A 384 by 6 image fits in one band of 384 bytes, which is sent as 256 bytes and then 128
        // after the size line.
        assertEquals(Arrays.asList("PrintSetBitmapWH 384 6", "PrintSetBitmap " + zeros(256),
                "PrintSetBitmap " + zeros(128)), printed());
        PRINTER.delete();
        assertEquals(1, RskApi.PrintBitmapToCache(Bitmap.createBitmap(385, 1, Bitmap.Config.ARGB_8888)));
        // Width 385 and height 251 are both refused, and neither writes anything before the next
        // call.
        assertEquals(1, RskApi.PrintBitmapToCache(Bitmap.createBitmap(384, 251, Bitmap.Config.ARGB_8888)));
        // PrintBitmapCache sends one fixed command.
        assertEquals(0, RskApi.PrintBitmapCache());
        assertEquals(Arrays.asList("PrintChars 1B4C"), printed());
    }

    @Test
    public void hexBitmapsTakeRowsOfBitsAndRefuseBadSizes() throws Exception {
        byte[] rows = {(byte) 0x80, 0x01, 0x40, 0x00};
        // Rows of 16 bits take 2 bytes each: 80 01 darkens x 0 and x 15 of row 0, and 40 00
        // darkens x 1 of row 1.
        Bitmap bitmap = RskApi.GetHexBitmap(rows, 16, 2);
        assertEquals(Color.BLACK, bitmap.getPixel(0, 0));
        assertEquals(Color.WHITE, bitmap.getPixel(1, 0));
        assertEquals(Color.BLACK, bitmap.getPixel(15, 0));
        assertEquals(Color.BLACK, bitmap.getPixel(1, 1));
        // Width 12 is not a multiple of 8, and height 3 needs 6 bytes where only 4 are given; both
        // give null.
        assertNull(RskApi.GetHexBitmap(rows, 12, 2));
        assertNull(RskApi.GetHexBitmap(rows, 16, 3));

        // Width 304 and height 301 are refused as well as the two bad sizes, and none of these
        // calls writes anything.
        assertEquals(1, RskApi.PrintHexBitmap(new byte[38 * 2], 304, 2));
        assertEquals(1, RskApi.PrintHexBitmap(rows, 8, 301));
        assertEquals(1, RskApi.PrintHexBitmap(rows, 12, 2));
        assertEquals(1, RskApi.PrintHexBitmap(rows, 16, 3));
        assertFalse(PRINTER.exists());
        assertEquals(0, RskApi.PrintHexBitmap(rows, 16, 2));
        // The rows are sent in band form: column 0 has its top pixel dark (80), column 1 its
        // second row (40), columns 2 to 14 are empty, and column 15 has its top pixel dark (80).
        assertEquals(Arrays.asList("PrintSetBitmapWH 16 2", "PrintSetBitmap 80" + "40" + zeros(13) + "80"), printed());
    }

    @Test
    public void authorizeFingerKnowsTheTwoFingerprintReaders() {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // No USB device gives -1, and so does a device with an unknown vendor and product pair.
        assertEquals(-1, RskApi.AuthorizeFinger(context));
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice(1, 0x1234, 0x0001), true);
        assertEquals(-1, RskApi.AuthorizeFinger(context));
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice(2, 0x2796, 0x300), true);
        // Each known reader gives its own number, 1 or 2; the first is removed so that only the
        // second is present.
        assertEquals(1, RskApi.AuthorizeFinger(context));
        shadowOf(usb).removeUsbDevice(usbDevice(2, 0x2796, 0x300));
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice(3, 0x483, 0x5710), true);
        assertEquals(2, RskApi.AuthorizeFinger(context));
    }

    private static UsbDevice usbDevice(int number, int vendorId, int productId) {
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + number, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }
}
