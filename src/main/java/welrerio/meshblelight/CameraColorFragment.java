/*
 * Shows a live camera preview and turns the pixel at the centre of each frame into a light colour
 * command. The camera is opened and its preview surface added only when the page is both visible
 * to the user and resumed. The _userVisible and _onResume flags record which of setUserVisibleHint
 * and onResume has run, so whichever comes second starts the preview. Each frame from the
 * CameraHelper callback goes to updateColorFromBitmap, which paints the swatch and RGB view and,
 * in auto mode or while the pick button is held in manual mode, passes the colour to sendRgbColor.
 * Hiding the page or pausing it releases the helper, the camera and the preview surface.
 */
package welrerio.meshblelight;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrerio.meshblelight.R;

import smb.codec.ColorUtils;
import smb.controls.CameraHelper;
import smb.controls.SMBActivityBase;
import smb.view.ImagePreviewView;

import welrerio.meshblelight.View.RGBView;
import welrerio.meshblelight.View.SegmentedRadioGroup;
import welrerio.meshblelight.mesh.LightCommands;

public class CameraColorFragment extends BaseFragment {
    private RGBView _rgbView;

    private TextView _tvColor;
    private TextView _tvNoCamera;
    private SegmentedRadioGroup _segmentedRadio;
    private Camera _camera;
    private CameraHelper _cameraHelper;
    private SurfaceView _cameraPreview;
    private ImagePreviewView _imagePreview;
    private LinearLayout _layoutContainer;
    private RelativeLayout _uiCameraControl;
    private Display _display;

    /**
     * _viewCreated gates the power-button and permission calls in setUserVisibleHint, so they only
     * run while the inflated view exists.
     */
    private boolean _viewCreated = false;
    private boolean _userVisible = false;
    private boolean _onResume = false;
    /**
     * Placeholder until bindViews replaces it with half the display width.
     */
    private int _previewSize = 500;
    /**
     * Written by the pick button's touch listener and read by the frame callback in
     * updateColorFromBitmap.
     */
    private boolean _isPicking = false;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to requestCameraPermission.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 111;

    /**
     * Any exception from Camera.open is swallowed, so callers see null, which startPreview treats
     * as no camera being available.
     */
    public static Camera openCamera() {
        Camera camera = null;
        try {
            camera = Camera.open();
        } catch (Exception e) {
        }
        return camera;
    }

    /**
     * Asks only on Android M and later and only when CAMERA is not yet granted. It does not start
     * the preview; the answer arrives in onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String[] perms = {Manifest.permission.CAMERA};
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissions(perms, MY_PERMISSIONS_REQUEST_CAMERA);

            }
        }
    }

    /**
     * Undoes startPreview in reverse order. The helper goes first, then the preview callback is
     * cleared before stopPreview and release, then the SurfaceView is removed from the container.
     * Each step checks for null and nulls its field, so a second call, or a call before any
     * preview, does nothing.
     */
    private void releaseCamera() {
        if (_cameraHelper != null) {
            _cameraHelper.release();
            _cameraHelper = null;
        }
        if (_camera != null) {
            _camera.setPreviewCallback(null);
            _camera.stopPreview();
            _camera.release();
            _camera = null;
        }
        if (_cameraPreview != null) {
            _layoutContainer.removeView(_cameraPreview);
            _cameraPreview = null;
        }

    }

    /**
     * With no camera it shows the no-camera text, hides the camera controls and returns before any
     * view is added. Otherwise each call adds a new SurfaceView to the container, which
     * releaseCamera removes again.
     */
    private void startPreview() {
        _camera = CameraColorFragment.openCamera();
        if (_camera == null) {
            _tvNoCamera.setVisibility(View.VISIBLE);
            _uiCameraControl.setVisibility(View.GONE);
            return;
        }
        _tvNoCamera.setVisibility(View.GONE);

        _uiCameraControl.setVisibility(View.VISIBLE);

        _cameraPreview = new SurfaceView(getActivity());
        _layoutContainer.addView(_cameraPreview);

        _cameraHelper = new CameraHelper(_camera);

        // The helper is registered as the holder's callback, so it receives the surface lifecycle
        // for this preview.
        _cameraPreview.getHolder().addCallback(_cameraHelper);
        // Push buffers were required for camera previews on old Android versions; newer versions
        // ignore this setting.
        _cameraPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        _cameraHelper.setPreviewCallback(new CameraHelper.PreviewCallback() {
            @Override
            public void onFrame(CameraHelper helper, Bitmap bmp, int index, int count) {
                // Only the bitmap is used; the frame index and count are ignored.
                CameraColorFragment.this.updateColorFromBitmap(bmp);
            }

            @Override
            public void onError(CameraHelper cameraHelper, Exception e) {

            }
        });
        _cameraHelper.start();

    }

    /**
     * Passes a colour such as (0x10, 0x20, 0x30) on, while (0xCC, 0x00, 0x00) is dropped by the
     * filter below. The packet's first argument depends on deviceType, and the activity is told
     * the power is on before the packet goes to sendCommand.
     */
    private void sendRgbColor(int r, int g, int b) {
        // Colors with any channel at one of these values are not sent
        if (r == 0xDD || g == 0xDD || b == 0xDD ||
                r == 0xCC || g == 0xCC || b == 0xCC ||
                r == 0xBB || g == 0xBB || b == 0xBB ||
                r == 0x99 || g == 0x99 || b == 0x99 ||
                r == 0x88 || g == 0x88 || b == 0x88 ||
                r == 0x56 || g == 0x56 || b == 0x56)
            return;
        byte[] cmd = null;
        if (deviceType == 0)
            cmd = LightCommands.buildColorPacket(0x78, r, g, b, 0, (byte) 0xF0);
        else if (deviceType == 2)
            cmd = LightCommands.buildColorPacket(0x21, r, g, b, 0, (byte) 0xF0);
        ((ActivityTabBase) getActivity()).setPowerState(true);

        sendCommand(cmd);
    }

    private void updateColorFromBitmap(Bitmap bmp) {
        // Samples the integer centre of the frame, e.g. (320, 240) for a 640x480 bitmap, after
        // conversion by ColorUtils.convertPixel.
        int px = ColorUtils.convertPixel(bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2));
        _tvColor.setBackgroundColor(px);
        int r = Color.red(px);
        int g = Color.green(px);
        int b = Color.blue(px);
        _rgbView.setRGB(r, g, b);
        // Auto mode sends on every frame; manual mode sends only while the pick button is held
        // down.
        if (_segmentedRadio.getCheckedRadioButtonId() == R.id.fragment_camera_radioAuto) {
            sendRgbColor(r, g, b);

        } else if (_segmentedRadio.getCheckedRadioButtonId() == R.id.fragment_camera_radioManual) {
            if (_isPicking)
                sendRgbColor(r, g, b);
        }

    }

    private void bindViews(View v) {
        _display = getActivity().getWindowManager().getDefaultDisplay();

        // The square preview is half the display width, e.g. 540 for a 1080-pixel-wide display.
        _previewSize = _display.getWidth() / 2;
        _uiCameraControl = v.findViewById(R.id.fragment_camera_ui);
        _layoutContainer = v.findViewById(R.id.fragment_camera_layoutContainer);
        _imagePreview = v.findViewById(R.id.fragment_camera_imagePreviewView1);
        _imagePreview.setPreviewSize(_previewSize, _previewSize);
        _tvNoCamera = v.findViewById(R.id.fragment_camera_tvNotCamera);
        _segmentedRadio = v.findViewById(R.id.fragment_camera_segmentedRadioGroup1);
        _rgbView = v.findViewById(R.id.fragment_camera_rbgView1);
        _tvColor = v.findViewById(R.id.fragment_camera_tvColor);

        // Manual mode starts checked, so nothing is sent until the pick button is pressed or the
        // user switches to auto.
        _segmentedRadio.check(R.id.fragment_camera_radioManual);

        Button _btnColorPix = v.findViewById(R.id.fragment_camera_btnColorPix);
        // An up or a cancel clears the swatch, but the next frame repaints it because
        // updateColorFromBitmap sets the swatch colour on every frame.
        _btnColorPix.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        _isPicking = true;
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        _isPicking = false;
                        _tvColor.setBackgroundColor(Color.TRANSPARENT);
                        break;

                }
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs.
                return false;
            }
        });

    }

    /**
     * Sets a 250 send interval on the inherited commandSender before any frame can send a colour.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_camera, null);
        bindViews(v);
        commandSender.setSendInterval(250);
        _viewCreated = true;
        // Covers the case where setUserVisibleHint(true) arrived before the view existed and so
        // skipped these two calls.
        if (_userVisible) {
            ((ActivityTabBase) getActivity()).setPowerButtonVisible(false);
            requestCameraPermission();
        }
        return v;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            // Runs for an empty result, which happens when the request is interrupted, as well as
            // for a denial.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                // False after a denial means the system will not show the prompt again, so the
                // user is offered the app settings screen instead. When it is true, nothing
                // further is done.
                boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                if (!showRationale) {
                    String cancelText = getString(R.string.apply_permission);
                    String content = getString(R.string.apply_permission_message);
                    activity.showConfirmDialog(cancelText, content, new SMBActivityBase.ConfirmCallback() {
                        @Override
                        public void onConfirm(boolean isOk) {
                            if (isOk) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
                                startActivity(intent);
                            }
                        }
                    });
                }

            }
        }
    }

    /**
     * Does not call super. Hiding always releases the camera. Showing requests permission only
     * once the view exists and starts the preview only if onResume has already run; otherwise
     * onResume starts it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        _userVisible = isVisibleToUser;
        if (!isVisibleToUser) {
            releaseCamera();

        } else {
            if (_viewCreated) {
                ((ActivityTabBase) getActivity()).setPowerButtonVisible(false);
                requestCameraPermission();
            }
            if (_onResume)
                startPreview();
        }
    }

    /**
     * Counterpart to setUserVisibleHint: if the page was already marked visible, resuming starts
     * the preview.
     */
    @Override
    public void onResume() {
        super.onResume();
        _onResume = true;
        if (_userVisible)
            startPreview();
    }

    /**
     * The flag is cleared and the camera released before super.onPause, so a later visibility
     * change does not start a preview while the fragment is paused.
     */
    @Override
    public void onPause() {
        _onResume = false;
        releaseCamera();
        super.onPause();
    }

    /**
     * Clears _viewCreated so setUserVisibleHint stops hiding the power button and requesting
     * permission until a new view is created.
     */
    @Override
    public void onDestroyView() {
        _viewCreated = false;
        super.onDestroyView();
    }


}
