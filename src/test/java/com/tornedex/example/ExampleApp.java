/*
 * Runs ExampleActivity end to end. It needs the crs, token and picture system properties and a CRS
 * answering at that URL, and it plays up to 300 simulated seconds.
 */
package com.tornedex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.tornedex.CameraFrames;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the example app under Robolectric and plays its host: hands the camera preview frames of
 * the picture (-Dpicture), runs the main looper's clock a second at a time and prints what the app
 * shows, up to the "Trial expired" dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        // Sends the app's Log output to standard output, so the run prints what the app logs.
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // The picture is shown again each round because the finder searches camera pictures as
        // they come. The loop stops after 300 rounds or at the first dialog, whichever comes
        // first.
        for (int second = 0; second < 300 && ShadowAlertDialog.getLatestAlertDialog() == null; second++) {
            CameraFrames.show(BitmapFactory.decodeFile(System.getProperty("picture")));
            // The real 100 ms sleep gives the network threads time to post their answers before
            // the looper's clock moves on a second.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
    }
}
