// Stand-in for the camera QR scanner view (obfuscated library name kept as the caller uses it): a real
// scanner needs a device camera, so this view shows no preview and decodes nothing; a decoded result
// given to it is handed to its handler the way the scanner does after a successful scan.
package b.a.a.b;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.google.zxing.Result;

public class a_2 extends FrameLayout {

    /** Receives each decoded result. */
    public interface a_3 {
        void a(Result result);
    }

    private a_3 resultHandler;
    private boolean cameraStarted;
    private boolean previewing;

    public a_2(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setResultHandler(a_3 handler) {
        resultHandler = handler;
    }

    /** Starts the camera and its preview. */
    public void a() {
        cameraStarted = true;
        previewing = true;
    }

    /** Stops the preview and releases the camera. */
    public void b() {
        previewing = false;
        cameraStarted = false;
    }

    /** Resumes the preview after a result and hands later results to the given handler. */
    public void a(a_3 handler) {
        resultHandler = handler;
        previewing = cameraStarted;
    }

    /**
     * Hands a decoded result to the handler. As after a real scan, the preview stops and the handler is
     * detached until a(a_3) resumes it; returns false when no preview was running or no handler was set.
     */
    public boolean deliverResult(Result result) {
        final a_3 handler = resultHandler;
        if (!previewing || handler == null || result == null) {
            return false;
        }
        resultHandler = null;
        previewing = false;
        handler.a(result);
        return true;
    }
}
