package welrerio.meshblelight.qrcode.decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Vector;

import welrerio.meshblelight.ActivityCaptureQRCode;

/**
 * On the decode thread: looks for a code in a preview frame and tells the activity's handler
 * whether one was found.
 */
final class DecodeHandler extends Handler {
    private final ActivityCaptureQRCode activity;
    private final MultiFormatReader reader = new MultiFormatReader();

    DecodeHandler(Looper looper, ActivityCaptureQRCode activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(looper);
        this.activity = activity;
        Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
        // Share codes are QR codes; other formats only when the activity names them.
        Collection<BarcodeFormat> formats = decodeFormats != null ? decodeFormats : EnumSet.of(BarcodeFormat.QR_CODE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what != CaptureActivityHandler.DECODE) {
            return;
        }
        Result result = decode((byte[]) message.obj, message.arg1, message.arg2);
        // Null once the activity has quit the scan.
        Handler handler = activity.getHandler();
        if (handler != null) {
            if (result != null) {
                handler.obtainMessage(CaptureActivityHandler.DECODE_SUCCEEDED, result).sendToTarget();
            } else {
                handler.sendEmptyMessage(CaptureActivityHandler.DECODE_FAILED);
            }
        }
    }

    /**
     * Looks only inside the square the viewfinder frames. The preview fills the viewfinder turned
     * a quarter (portrait screen, landscape frame), so the view's height runs along the frame's
     * width.
     */
    private Result decode(byte[] data, int width, int height) {
        View viewfinder = activity.getViewfinderView();
        int areaWidth = width;
        int areaHeight = height;
        if (viewfinder.getWidth() > 0 && viewfinder.getHeight() > 0) {
            // the square's side as ViewfinderView draws it
            int side = Math.min(viewfinder.getWidth(), viewfinder.getHeight()) * 5 / 8;
            areaWidth = Math.min(width, side * width / viewfinder.getHeight());
            areaHeight = Math.min(height, side * height / viewfinder.getWidth());
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                (width - areaWidth) / 2, (height - areaHeight) / 2, areaWidth, areaHeight, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
