/*
 * Stand-in for the AppUpdater library (no registry here serves it), with only the members the app
 * calls. start() fetches the update XML off the main thread, reads its latestVersionCode and, when
 * that is newer than the installed app's versionCode, shows a dialog whose update button calls the
 * given listener. On any failure it logs and shows nothing.
 * Setting: the system property "appupdater.server" (e.g. http://127.0.0.1:8000) replaces the XML
 * URL's scheme and host, keeping its path; without it the URL is used as written.
 */
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import androidx.appcompat.app.AlertDialog;

import com.github.javiersantos.appupdater.enums.UpdateFrom;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUpdater {

    private final Context context;
    private String xmlUrl;
    private DialogInterface.OnClickListener updateClickListener;

    public AppUpdater(Context context) {
        this.context = context;
    }

    /** XML is the only source this stand-in knows. */
    public AppUpdater setUpdateFrom(UpdateFrom updateFrom) {
        return this;
    }

    public AppUpdater setUpdateXML(String xmlUrl) {
        this.xmlUrl = xmlUrl;
        return this;
    }

    public AppUpdater setButtonUpdateClickListener(DialogInterface.OnClickListener listener) {
        updateClickListener = listener;
        return this;
    }

    public void start() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                if (latestVersionCode() > installed) {
                    mainHandler.post(this::showUpdateDialog);
                }
            } catch (Exception e) {
                Log.w("AppUpdater", "update check failed", e);
            }
        }).start();
    }

    private int latestVersionCode() throws Exception {
        URL url = new URL(xmlUrl);
        String server = System.getProperty("appupdater.server");
        if (server != null) {
            url = new URL(server + url.getFile());
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "latestVersionCode".equals(parser.getName())) {
                    return Integer.parseInt(parser.nextText().trim());
                }
            }
        } finally {
            connection.disconnect();
        }
        throw new IOException("no latestVersionCode in " + url);
    }

    private void showUpdateDialog() {
        new AlertDialog.Builder(context)
                .setTitle("Update")
                .setMessage("Eine neue Version ist verfügbar.")
                .setPositiveButton("Aktualisieren", updateClickListener)
                .setNegativeButton("Später", null)
                .show();
    }
}
