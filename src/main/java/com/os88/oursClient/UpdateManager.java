/*
 * Checks for and installs a newer build. checkUpdate reads the saved domain, then fetches and
 * parses version.xml on a worker thread and posts the outcome to the main thread, where it shows a
 * toast or the update dialog. Accepting the dialog runs downloadApk, which reuses the map that
 * check left in mHashMap to find the file name and URL. It writes the file to the app's files
 * directory and hands it to the installer on the main thread. The Context must be a
 * CordovaActivity, since checkUpdate casts it.
 */
package com.os88.oursClient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import org.apache.cordova.CordovaActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 软件更新: reads version.xml at the saved domain and, when it names a newer versionCode,
 * downloads the APK that it points at and starts the installer.
 */
public class UpdateManager
{
    private Context mContext;
    /**
     * Bound to the main looper, so the toasts, the dialog and the installer start run on the UI
     * thread even when they are posted from the worker threads.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by readVersion on its worker thread and read later by downloadApk; it holds the
     * entries of the last version.xml that parsed.
     */
    private HashMap<String, String> mHashMap;

    public UpdateManager(Context context)
    {
        mContext = context;
    }

    public void checkUpdate()
    {
        // Read on the calling thread, before the worker starts.
        final String domain = new oursGap((CordovaActivity) mContext).getDomain();
        new Thread(new Runnable() {
                public void run() {
                    final int version = readVersion(domain);
                    mHandler.post(new Runnable() {
                            public void run() {
                                // Example: server version 12 against installed versionCode 11
                                // shows the dialog, while 11 or lower gives the up-to-date toast.
                                if (version < 0)
                                    Toast.makeText(mContext, "检查更新失败", Toast.LENGTH_LONG).show();
                                else if (version > getVersionCode())
                                    showNoticeDialog();
                                else
                                    Toast.makeText(mContext, "已经是最新版本", Toast.LENGTH_LONG).show();
                            }
                        });
                }
            }).start();
    }

    // The server's version, or -1 when there is no domain, no answer or no version in it.
    private int readVersion(String domain)
    {
        if (domain.isEmpty())
            return -1;
        try
        {
            InputStream inStream = openStream(domain + "/version.xml");
            try
            {
                mHashMap = new ParseXmlConfig().parseXml(inStream);
            }
            finally
            {
                inStream.close();
            }
            // A missing version element gives null and so a NullPointerException, and a non-number
            // gives a NumberFormatException; both end in -1 through the catch.
            return Integer.parseInt(mHashMap.get("version").trim());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    private int getVersionCode()
    {
        try
        {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        }
        catch (Exception e)
        {
            // With this fallback of 0, any server version of 1 or more counts as newer.
            return 0;
        }
    }

    private static InputStream openStream(String url) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Each timeout is 5 seconds, one for connecting and one for each read.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        // Any answer other than 200 is thrown to the caller's catch.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new Exception("HTTP " + conn.getResponseCode() + " " + url);
        return conn.getInputStream();
    }

    private void showNoticeDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件更新");
        builder.setMessage("检测到新版本，立即更新吗？");
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    downloadApk();
                }
            });
        builder.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        builder.create().show();
    }

    private void downloadApk()
    {
        new Thread(new Runnable() {
                public void run() {
                    try
                    {
                        // getName keeps only the last path part of the name entry, so a value such
                        // as a/b/app.apk is stored as app.apk in the files directory; a missing
                        // name entry throws and ends in the failure toast.
                        final File apkFile = new File(mContext.getFilesDir(), new File(mHashMap.get("name")).getName());
                        InputStream inStream = openStream(mHashMap.get("url"));
                        FileOutputStream outStream = new FileOutputStream(apkFile);
                        try
                        {
                            byte[] buf = new byte[4096];
                            int count;
                            // read returns -1 at the end of the stream, which ends the loop.
                            while ((count = inStream.read(buf)) > 0)
                                outStream.write(buf, 0, count);
                        }
                        finally
                        {
                            outStream.close();
                            inStream.close();
                        }
                        // The install is posted only after both streams are closed, so the file is
                        // complete when the installer sees it.
                        mHandler.post(new Runnable() {
                                public void run() {
                                    installApk(apkFile);
                                }
                            });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        mHandler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(mContext, "下载失败", Toast.LENGTH_LONG).show();
                                }
                            });
                    }
                }
            }).start();
    }

    private void installApk(File apkFile)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // getUriForFile needs a FileProvider declared with this authority that covers the files
        // directory, and throws IllegalArgumentException otherwise.
        intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkFile),
                "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK allows the start
        // from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);
    }
}
