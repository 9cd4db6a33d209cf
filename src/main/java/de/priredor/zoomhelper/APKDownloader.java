/*
 * Downloads an APK through the system DownloadManager into the app's external Downloads folder,
 * then opens it with an ACTION_VIEW intent so the platform installer can install it. On Android O
 * and later, if the app may not yet request package installs, it opens the unknown-sources
 * settings screen instead. A daemon Timer then checks once a second and calls downloadAPK again as
 * soon as the permission appears. The id returned by enqueue ties the request to the completion
 * broadcast, and the receiver unregisters itself once it has handled that id.
 */
package de.priredor.zoomhelper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class APKDownloader
{
    //Download the file from uri and install it
    public void downloadAPK(Context context, String fileName, Uri uri){
        // The cast runs on every call, so the method throws ClassCastException unless the context
        // is an Activity.
        final Activity act = (Activity) context;
        File destination = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), fileName);
        // canRequestPackageInstalls exists only from API 26, so the short-circuit sends older
        // devices straight to the download branch without calling it.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (!context.getPackageManager().canRequestPackageInstalls())){
            Toast.makeText(context, R.string.PleaseAllowUnknownSources, Toast.LENGTH_LONG).show();
            // Request code 101 is the one finishActivity uses below to close this settings screen
            // once permission is granted.
            act.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:de.priredor.zoomhelper")), 101);
            //Poll until the install permission is granted, then retry
            final Timer timer = new Timer(true);
            // A delay of 0 and a period of 1000 ms give a first check at once, then one every
            // second, on the Timer's background thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run()
                {
                    if(context.getPackageManager().canRequestPackageInstalls()){
                        act.finishActivity(101);
                        // The recursive call re-checks the permission, which now holds, so it
                        // takes the download branch; cancelling the timer stops further retries.
                        downloadAPK(context, fileName, uri);
                        timer.cancel();
                    }
                }
            }, 0, 1000);
        }
        else{
            // getUriForFile throws IllegalArgumentException if the file lies outside the paths
            // configured for this provider authority.
            final Uri locuri = FileProvider.getUriForFile(context, "de.priredor.zoomhelper.provider", destination);
            // The old file is removed first so the new download can take this exact name, and
            // locuri keeps pointing at it.
            if (destination.exists()) {
                destination.delete();
            }
            final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            final DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            Log.d("Desturi", locuri.getPath());
            // This is the same folder and file name as destination, which is what lets locuri
            // refer to the downloaded APK.
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
            final long downloadID = downloadManager.enqueue(request);
            BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    //Fetching the download id received with the broadcast
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    //Checking if the received broadcast is for our enqueued download by matching download id
                    if (downloadID == id) {
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The installer gets read access to the content URI only through this
                        // grant; it cannot open the app's private file otherwise.
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        // The MIME type reported by DownloadManager lets the installer be chosen
                        // for the file.
                        install.setDataAndType(locuri, downloadManager.getMimeTypeForDownloadedFile(downloadID));
                        //Install only a download that succeeded
                        if (downloadManager.getUriForDownloadedFile(downloadID) != null) {
                            context.startActivity(install);
                        }
                        //Unregister to avoid receiving multiple times
                        context.unregisterReceiver(this);
                    }
                }
            };
            //Register a broadcast receiver to listen for completion of the download
            context.registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }
}
