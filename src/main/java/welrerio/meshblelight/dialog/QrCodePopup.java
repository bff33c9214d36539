/*
 * Shows a QR code built from a fixed address prefix plus a caller-given suffix, with a note naming
 * the app, and can share a snapshot of that area. generateQrCode encodes the text with ZXing into
 * a square bitmap and puts it in the image view. show wraps the content view in a new full-screen
 * PopupWindow. The share button closes the window, captures the layout holding the code and note
 * to a file, and starts a share intent for it, using a FileProvider URI on Android 7.0 and later.
 */
package welrerio.meshblelight.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welrerio.meshblelight.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Hashtable;

import smb.controls.BasePopup;
import smb.util.BitmapUtils;

public class QrCodePopup extends BasePopup {
    private TextView noteText;
    private ImageView qrImageView;
    private View captureView;

    PopupWindow popupWindow;

    public QrCodePopup(Context context) {
        super(context);
        setContentLayout(R.layout.pop_qr_code);
        initViews();
    }

    private void initViews() {
        Button btnShare = getContentView().findViewById(R.id.pop_qr_code_btnShare);
        Button btnCancel = getContentView().findViewById(R.id.pop_qr_code_btnCancel);
        noteText = getContentView().findViewById(R.id.pop_qr_code_tvNote);
        qrImageView = getContentView().findViewById(R.id.pop_qr_code_ImageView);
        captureView = getContentView().findViewById(R.id.pop_qr_code_LinearLayout);

        // The {App Name} placeholder in the note string is replaced with the app_name resource.
        String note = getContext().getString(R.string.qr_code_note).replace("{App Name}", getContext().getString(R.string.app_name));
        noteText.setText(note);
        btnCancel.setOnClickListener(buttonClickListener);
        btnShare.setOnClickListener(buttonClickListener);
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pop_qr_code_btnShare) {
                dismiss();
                shareQrCode();
            } else if (v.getId() == R.id.pop_qr_code_btnCancel) {
                dismiss();
            }
        }
    };

    private void shareQrCode() {
        // Captures the layout holding both the QR image and the note, not just the image.
        Bitmap bitmap = BitmapUtils.captureView(captureView);
        // A fixed path under external storage, so each share overwrites the previous file.
        String filePath = Environment.getExternalStorageDirectory().getPath() + "/Pictures/qrcode.che";
        try {
            if (BitmapUtils.saveBitmap(bitmap, filePath)) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File f = new File(filePath);
                    Uri contentUri = FileProvider.getUriForFile(getContext(), "com.welrerio.meshblelight.provider.places", f);
                    Intent intent = BitmapUtils.createShareIntent(contentUri);
                    getContext().startActivity(intent);
                } else {
                    Intent intent = BitmapUtils.createShareIntentForPath(filePath);
                    getContext().startActivity(intent);
                }

            } else {
                // A false return from saveBitmap and a FileNotFoundException both end in this same
                // toast.
                Toast.makeText(getContext(), getContext().getString(R.string.qr_code_FileNotFound), Toast.LENGTH_SHORT).show();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), getContext().getString(R.string.qr_code_FileNotFound), Toast.LENGTH_SHORT).show();
        }
    }

    public void show(View view) {
        popupWindow = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        ColorDrawable cd = new ColorDrawable(Color.argb(200, 0, 0, 0));
        popupWindow.setBackgroundDrawable(cd);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * 生成二维码
     */
    public void generateQrCode(String content) {
        // Every code carries the fixed address prefix followed by the given content.
        content = "http://mesh.lighting.example/WebBLE/m/" + content;

        Hashtable<EncodeHintType, String> hints = new Hashtable<>();
        // The UTF-8 hint makes non-ASCII content encode as UTF-8 bytes.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // The square side is three quarters of the screen width in pixels, multiplied before the
        // integer division; e.g. 1080 px wide gives 810 x 810 and a pixel array of 656,100
        // entries.
        int QR_WIDTH = dm.widthPixels * 3 / 4; // 宽
        int QR_HEIGHT = dm.widthPixels * 3 / 4; // 高
        try {
            // 生成二维矩阵,编码时指定大小
            QRCodeWriter writer = new QRCodeWriter();

            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE,
                    QR_WIDTH, QR_HEIGHT, hints);
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            // 逐个像素生成二维码图片，两个for循环按行列扫描
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Row-major index: with a side of 810, x 5 on row 2 lands at 2*810+5 =
                        // 1625; set modules are black and the rest white.
                        pixels[y * QR_WIDTH + x] = Color.BLACK;
                    } else {
                        pixels[y * QR_WIDTH + x] = Color.WHITE;
                    }
                }
            }
            // 生成二维码图片的格式，使用ARGB_8888
            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
            // The stride equals the width, matching the row-major layout of pixels.
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            qrImageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            // Any failure, such as a WriterException from encode, leaves the previous image in
            // place and replaces the note with the failure text.
            e.printStackTrace();
            noteText.setText(getContext().getString(R.string.qr_code_createFailed));
        }
    }

    /**
     * Null-safe, so it can be called before show.
     */
    public void dismiss() {
        if (popupWindow != null) popupWindow.dismiss();
    }
}
