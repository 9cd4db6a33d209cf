package de.priredor.zoomhelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: Robolectric stands in for Android and starts MainActivity with the intent Android
 * would give it, then writes PNGs of the screen (and of a dialog on top) under target/. Not part of
 * the normal test run; run it with mvn -B test -Dtest=AppLauncher and, optionally,
 * -Dshare="invitation text" (ACTION_SEND text/plain) or -DmeetingName=Name [-DjoinImmediately=true] (shortcut).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String share = System.getProperty("share");
        String meetingName = System.getProperty("meetingName");
        if (share != null) {
            intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
        } else if (meetingName != null) {
            intent.setAction("LOCATION_SHORTCUT").putExtra("meetingName", meetingName)
                    .putExtra("joinImmediately", Boolean.getBoolean("joinImmediately"));
        } else {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get();
        for (int i = 0; i < 20; i++) { // a second of the main looper, for the update check's answer
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        write(activity.getWindow().getDecorView(), "screen.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            write(dialog.getWindow().getDecorView(), "dialog.png");
        }
    }

    private static void write(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }
}
