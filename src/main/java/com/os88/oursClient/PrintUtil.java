/*
 * Sends a string to a stream-connected printer as bytes in the chosen charset, flushing after each
 * call. The result is true when both the write and the flush succeed.
 */
package com.os88.oursClient;

import android.webkit.JavascriptInterface;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Prints text on a printer reached through an output stream, in the given charset.
 */
public class PrintUtil
{
    private OutputStream mOutputStream;
    private String mCharsetName;

    public PrintUtil(OutputStream outputStream, String charsetName)
    {
        mOutputStream = outputStream;
        mCharsetName = charsetName;
    }

    @JavascriptInterface
    public boolean printText(String text)
    {
        try
        {
            // An unknown charset name throws UnsupportedEncodingException, which is an
            // IOException, so it also ends in false.
            mOutputStream.write(text.getBytes(mCharsetName));
            mOutputStream.flush();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
