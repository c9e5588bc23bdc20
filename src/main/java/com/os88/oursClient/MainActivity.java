/*
 * Starts the Cordova web app and lets its pages call native code through an oursGap object.
 */
package com.os88.oursClient;

import android.os.Bundle;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // init creates appView, so it must run before the engine's view is fetched.
        init();
        // The pages call the Java side through the object named oursGap.
        WebView webView = (WebView) appView.getEngine().getView();
        webView.addJavascriptInterface(new oursGap(this), "oursGap");
        // Loaded last, so the bridge object is registered before the first page runs.
        loadUrl(launchUrl);
    }
}
