package cc.openframeworks;

/**
 * Stand-in for openFrameworks' Android glue: the callbacks an activity hosting the engine gets.
 */
public interface OFActivity {
    void onGLSurfaceCreated();

    void onLoadPercent(float percent);

    void onUnpackingResourcesDone();

    /** Called by the engine once it has been created */
    void onPostCreate();
}
