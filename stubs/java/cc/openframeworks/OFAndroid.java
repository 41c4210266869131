package cc.openframeworks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

/**
 * Stand-in for openFrameworks' Android glue: the engine of the activity. It renders nothing and
 * consumes no input; once made it calls the activity's onPostCreate() on the main thread.
 */
public class OFAndroid {
    private static Activity sActivity;

    public OFAndroid(final Activity activity) {
        sActivity = activity;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((OFActivity) activity).onPostCreate();
            }
        });
    }

    // The stand-in has no render loop to resume, pause or stop, and draws nothing on the view.
    public void resume() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public static void setGLView(OFGLCameraView view) {
    }

    public static String getAppDataDirectory() {
        return sActivity.getFilesDir().getPath();
    }

    public static boolean keyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public static boolean keyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public static boolean menuItemSelected(int id) {
        return false;
    }
}
