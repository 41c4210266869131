package cc.openframeworks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Stand-in for openFrameworks' Android glue: the view shared by the engine's rendering and the
 * camera preview, here a plain SurfaceView.
 */
public class OFGLCameraView extends SurfaceView {
    public OFGLCameraView(Context context) {
        super(context);
    }

    public OFGLCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
