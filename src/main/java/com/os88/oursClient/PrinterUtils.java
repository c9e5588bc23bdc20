/*
 * Exposes the built-in printer to the web pages as one shared instance whose calls go straight to
 * RskApi's static methods. It holds no state, so the caller keeps the order: open, then print
 * calls, then close.
 */
package com.os88.oursClient;

import android.webkit.JavascriptInterface;

import com.jallelin.api.RskApi;

/**
 * The terminal's built-in printer, through RskApi. Each call gives RskApi's result, 0 on success.
 */
public class PrinterUtils
{
    private static PrinterUtils sPrinterUtils = null;

    private PrinterUtils()
    {
    }

    public static synchronized PrinterUtils getInstance()
    {
        if (sPrinterUtils == null)
            sPrinterUtils = new PrinterUtils();
        return sPrinterUtils;
    }

    @JavascriptInterface
    public int open()
    {
        int ret = RskApi.PrintOpen();
        // PrintInit runs only when PrintOpen gave 0; otherwise PrintOpen's code is returned
        // unchanged.
        if (ret != 0)
            return ret;
        return RskApi.PrintInit();
    }

    @JavascriptInterface
    public int printText(String text)
    {
        return RskApi.PrintChars(text);
    }

    @JavascriptInterface
    public int printQR(String text)
    {
        return RskApi.PrintQR(text);
    }

    @JavascriptInterface
    public int close()
    {
        return RskApi.PrintClose();
    }
}
