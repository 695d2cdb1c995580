// Stand-in for the camera QR scanner view (the library ships under an obfuscated name): a real
// scanner needs a device camera, so this view shows no preview and decodes nothing; a decoded result
// given to it is handed to its handler the way the scanner does after a successful scan.
package qrscanner;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.google.zxing.Result;

public class ScannerView extends FrameLayout {

    /** Receives each decoded result. */
    public interface ResultHandler {
        void handleResult(Result result);
    }

    private ResultHandler resultHandler;
    private boolean cameraStarted;
    private boolean previewing;

    public ScannerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setResultHandler(ResultHandler handler) {
        resultHandler = handler;
    }

    /** Starts the camera and its preview. */
    public void startCamera() {
        cameraStarted = true;
        previewing = true;
    }

    /** Stops the preview and releases the camera. */
    public void stopCamera() {
        previewing = false;
        cameraStarted = false;
    }

    /** Resumes the preview after a result and hands later results to the given handler. */
    public void resumeCameraPreview(ResultHandler handler) {
        resultHandler = handler;
        previewing = cameraStarted;
    }

    /**
     * Hands a decoded result to the handler. As after a real scan, the preview stops and the handler is
     * detached until resumeCameraPreview resumes it; returns false when no preview was running or no handler was set.
     */
    public boolean deliverResult(Result result) {
        final ResultHandler handler = resultHandler;
        if (!previewing || handler == null || result == null) {
            return false;
        }
        resultHandler = null;
        previewing = false;
        handler.handleResult(result);
        return true;
    }
}
