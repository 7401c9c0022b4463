// Stand-in for a camera barcode scanner view (camera preview plus barcode decoding), a device that
// is not here. Whatever decodes a code (on a phone, the camera and its decoder) hands the text to
// onDecoded; while the camera is on, the view passes it to its result handler.
package me.scanner.stub;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(String text);
    }

    private ResultHandler resultHandler;
    private boolean cameraOn;

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraOn = true;
    }

    public void stopCamera() {
        cameraOn = false;
    }

    /** A decoded code; dropped while the camera is off. Returns whether it went to the handler. */
    public boolean onDecoded(String text) {
        if (!cameraOn || resultHandler == null) {
            return false;
        }
        resultHandler.handleResult(text);
        return true;
    }
}
