/*
 * Exposes methods to web page JavaScript through @JavascriptInterface, backed by the
 * CordovaActivity passed to the constructor. getDomain and setDomain share mHashMap and the
 * private file oursClient.xml, which they read and write through ParseXmlConfig. The navigation
 * methods post their loadUrl calls to the main looper, because JavaScript interface calls arrive
 * on a WebView thread, not the UI thread. The printer methods return helper objects from
 * PrinterComm, PrintUtil and PrinterUtils; bPrinter opens a Bluetooth serial link itself.
 */
package com.os88.oursClient;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import org.apache.cordova.CordovaActivity;

public class oursGap 
{
    /**
     * All file access, page loads, dialogs and finish go through this activity.
     */
    private CordovaActivity    mGap  ;
    
    public oursGap(CordovaActivity gap)
    {
        mGap = gap ;        
    }

    @JavascriptInterface
    public String getDomain() {
        String strDomain = "";
        ParseXmlConfig config = new ParseXmlConfig();
        try 
        { 
            // If opening or parsing throws, the error is only printed and mHashMap keeps its
            // earlier value, so a domain set by setDomain earlier in this object's life is still
            // returned.
            try (FileInputStream  inputStream = mGap.openFileInput("oursClient.xml")) {
                mHashMap = config.parseXml(inputStream);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }       
        
        // The assignment inside the condition both fetches and tests the value. A null map, a
        // missing key or an empty value all give "".
        if (mHashMap != null && (strDomain = mHashMap.get("domain")) != null && !strDomain.isEmpty())
        {
            return strDomain;
        }
        else
        {
            return "";   
        }
    }

    @JavascriptInterface
    public boolean setDomain(String userDomain) {

        /* 保存domain数据 */                    
           mHashMap = new HashMap<String, String>();
           // The map is replaced, not merged, so the saved file holds only the domain key
           // afterwards.
           mHashMap.put("domain", userDomain);
        // Returns false only when opening or writing the file throws; the exception is printed
        // first.
        try 
        {
            /* 打开保存的文件 */
            FileOutputStream stream = mGap.openFileOutput("oursClient.xml",Context.MODE_PRIVATE);
            /* 将map中的数据序列化到指定的输出流中,即保存到本地文件中  */
            ParseXmlConfig.saveXml(mHashMap, stream);        
        } 
        catch (Exception e)
        {
            e.printStackTrace();
            return false ;
        }
        return true ;
    }

    @JavascriptInterface
	public boolean Logout() {
        // WebView navigation belongs on the UI thread, so the load is posted there. This method
        // returns true as soon as the task is queued, before the page loads.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
                public void run() {
                    mGap.loadUrl("file:///android_asset/www/logout.html");
                }
            });        
        return true;
	}

    @JavascriptInterface
    public boolean loadUrl(String url) {
        // The url is resolved against the www asset folder only to check its path. Any ".."
        // segment, with backslashes counted as slashes, rejects it: "../x.html" gives the path
        // /android_asset/www/../x.html and returns false. Query and fragment are not part of the
        // path and pass unchecked.
        String path = Uri.parse("file:///android_asset/www/" + url).getPath();
        if (path == null || !staysInFolder(path)) {
            return false;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
                public void run() {
                    // Loads the url string as given, not the parsed path, so any query or fragment
                    // is kept.
                    mGap.loadUrl("file:///android_asset/www/" + url);
                }
            });        
        return true;
	}

    private static boolean staysInFolder(String path) {
        // Splitting an absolute path yields an empty first segment, which passes. Only an exact
        // ".." segment fails, so a name like "..a" is allowed.
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    @JavascriptInterface
	public boolean Update() {
        // Returns true right after starting the check; the outcome of checkUpdate is not reported
        // back to JavaScript.
        new UpdateManager(mGap).checkUpdate();
        return true;

        
	}

    @JavascriptInterface
	public boolean Finish() {
        // The dialog only asks. The exit button loads finish.html through the main looper, the
        // cancel button just dismisses, and in both cases this method has already returned true.
        final AlertDialog.Builder builder = new AlertDialog.Builder(mGap);
        builder.setTitle("提示");
        builder.setMessage("退出程序吗？");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    
                    mainHandler.post(new Runnable() {
                            public void run() {                           
                                mGap.loadUrl("file:///android_asset/www/finish.html");
                            }
                        });                            
                }
            });

        builder.setNegativeButton("取消",
                                  new DialogInterface.OnClickListener() {

                                      public void onClick(DialogInterface dialog, int which) {
                                          dialog.dismiss();
                                      }

                                  });

        builder.create().show();        
        return true;
	}

    @JavascriptInterface
	public boolean End() {
        // Finishes the activity directly with no prompt, unlike Finish.
        mGap.finish();
        return true;
    }

    @JavascriptInterface
    public PrinterComm Printer(String blueName) {
        return new PrinterComm(blueName);
    }

    @JavascriptInterface
    public PrintUtil bPrinter(String blueName) {
        BluetoothSocket socket = null ;

        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = defaultAdapter.getBondedDevices();
            
        BluetoothDevice device = null ;
        // With a non-empty blueName, only imaging-class bonded devices with exactly that name
        // match; with an empty one, any imaging-class bonded device does. The loop has no break,
        // so the last match in the set's iteration order is used.
        for (BluetoothDevice bondDevice : bondedDevices) {
            if (bondDevice.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                if (blueName.length() > 0) {
                    if (!blueName.equals(bondDevice.getName())) {
                        continue ;
                    }
                }
                device = bondDevice;
            }
        }
        if (device == null)
            return null ;
        try {                
            // This is the standard Bluetooth Serial Port Profile UUID, which gives an RFCOMM byte
            // stream to the device.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            socket = device.createRfcommSocketToServiceRecord(uuid);
            socket.connect();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed connect closes the socket before returning null, so JavaScript gets null
            // both when no device is found and when the connection fails.
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException ignored) {
            }
            return null ;
        }

        if (socket == null)
            return null ;

        try {                
            // The socket stays open for the PrintUtil, which receives its output stream along with
            // the charset name GBK.
            return new PrintUtil(socket.getOutputStream(), "GBK");
        } catch (IOException e) {
            return null ;
        }
    }

    @JavascriptInterface
    public PrinterUtils lPrinter() {
        return PrinterUtils.getInstance();
    }    

    private String mSavePath;
	/**
	 * Shared by getDomain and setDomain, and null until one of them assigns it.
	 */
	HashMap<String, String> mHashMap;

}
