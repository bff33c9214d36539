/*
 * Scans a QR code with the camera, keeps the text after its last slash as a code, fetches device
 * settings for that code and, once the user confirms, stores the mesh password, highest device id,
 * groups and devices before finishing with RESULT_OK. onCreate checks camera permission, and
 * onResume reads the resulting flag to either show the scanner views and call prepareScan or show
 * only the no-camera text. The camera opens once a surface exists, from surfaceCreated or directly
 * from prepareScan, and a CaptureActivityHandler is built after it; onPause quits that handler and
 * closes the camera driver, so the next onResume starts both again. A decode beeps, vibrates and
 * passes the code to fetchSettings, and a failed fetch or a declined import restarts scanning
 * through the handler.
 */
package welrerio.meshblelight;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.welrerio.meshblelight.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import smb.controls.SMBActivityBase;
import smb.view.ViewfinderView;

import welrerio.meshblelight.Common.AppPreferences;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.WebService.ApiResponse;
import welrerio.meshblelight.WebService.Models.SODevice;
import welrerio.meshblelight.WebService.Models.SODeviceSettings;
import welrerio.meshblelight.WebService.Models.SOGroup;
import welrerio.meshblelight.WebService.DeviceSettingsService;
import welrerio.meshblelight.qrcode.decoding.CaptureActivityHandler;
import welrerio.meshblelight.qrcode.decoding.InactivityTimer;
import welrerio.meshblelight.qrcode.CameraManager;

public class ActivityCaptureQRCode extends SMBActivityBase implements SurfaceHolder.Callback {
    /**
     * Set by checkCameraPermission or onRequestPermissionsResult and read in onResume to choose
     * between the scanner views and the no-camera text.
     */
    private boolean cameraPermitted = false;

    private ViewfinderView viewfinderView;
    private SurfaceView surfaceView;
    private TextView noCameraText, explainText;
    private CaptureActivityHandler handler;
    /**
     * Tracks whether the preview surface exists, so surfaceCreated opens the camera only once and
     * prepareScan can open it directly when the surface outlived a pause.
     */
    private boolean hasSurface;
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;
    private boolean vibrate;
    /**
     * Sent back to the caller; confirmSettings puts the PasswordIsChange flag in it before
     * saveSettings passes it to setResult.
     */
    private Intent resultIntent;
    /**
     * Rewinds the beep after each playback so the next start plays it from the beginning.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };


    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public CaptureActivityHandler getHandler() {
        return handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_rqcode);
        initViews();

        checkCameraPermission();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        // The player exists only when initBeep prepared it, so it may be null here.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dropping the handler here makes initCamera build a new one on the next resume, since it
        // only creates one while the field is null.
        if (handler != null) {
            handler.quit();
            handler = null;
        }
        if (CameraManager.get() != null) {
            CameraManager.get().closeDriver();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 111 is the request code passed to requestPermissions in checkCameraPermission; results
        // for other codes are ignored.
        if (requestCode == 111) {
            // A grant sets the flag that onResume reads. On denial, the settings dialog below
            // appears only when the system would no longer show a rationale; otherwise nothing
            // happens and the no-camera text stays.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // User agreed to let you use the camera
                cameraPermitted = true;
            } else {
                // User disabled camera authority
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    // The user asked not to be prompted again, so offer the app settings instead
                    showConfirmDialog(getString(R.string.apply_permission), getString(R.string.apply_permission_message), new ConfirmCallback() {
                        @Override
                        public void onConfirm(boolean confirmed) {
                            if (confirmed) {
                                // Confirming opens the system list of application settings, while
                                // declining closes the scanner.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                                startActivity(intent);
                            } else {
                                finish();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both branches run on every resume, so a permission granted while the activity was paused
        // takes effect here.
        if (cameraPermitted) {
            viewfinderView.setVisibility(View.VISIBLE);
            surfaceView.setVisibility(View.VISIBLE);
            explainText.setVisibility(View.VISIBLE);
            noCameraText.setVisibility(View.GONE);
            prepareScan();
        } else {
            viewfinderView.setVisibility(View.GONE);
            surfaceView.setVisibility(View.GONE);
            explainText.setVisibility(View.GONE);
            noCameraText.setVisibility(View.VISIBLE);
        }
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    public void handleDecode(Result rawResult, Bitmap barcode) {
        // Each decode is reported to the inactivity timer before the beep, vibration and settings
        // fetch.
        inactivityTimer.onActivity();
        playBeepAndVibrate();
        String resultString = rawResult.getText();

        // Keeps everything after the last slash, so "a/b/XYZ" gives "XYZ"; text with no slash
        // gives lastIndexOf -1, a start of 0, and the whole string is used.
        String code = resultString.substring(resultString.lastIndexOf("/") + 1, resultString.length());
        fetchSettings(code);
    }

    private void confirmSettings(final SODeviceSettings settings) {
        String currentPassword = AppPreferences.getInstance().getString("MeshServiceConnectPassword", "");
        String message = "";
        // The flag is true only when a password is already stored and differs from the decoded one
        // in the settings. An empty stored password counts as unchanged, so a first import shows
        // the same-password note.
        if (!currentPassword.equals(smb.codec.PasswordCodec.decode(settings.Password)) && !currentPassword.equals("")) {

            resultIntent.putExtra("PasswordIsChange", true);
            message = getString(R.string.Import_AlertNoteDiff);
        } else {
            resultIntent.putExtra("PasswordIsChange", false);
            message = getString(R.string.Import_AlertNoteSame);
        }
        showConfirmDialog("", message, new ConfirmCallback() {
            @Override
            public void onConfirm(boolean confirmed) {
                if (confirmed) {
                    saveSettings(settings);
                } else {
                    // Declining the import resumes scanning rather than closing the screen.
                    handler.restartScan();
                }
            }
        });
    }

    private void fetchSettings(String code) {
        showProgress(getString(R.string.txt_Loading));
        DeviceSettingsService.fetchSettings(code, new DeviceSettingsService.ResponseCallback<SODeviceSettings>() {
            @Override
            public void onResponse(ApiResponse<SODeviceSettings> response) {
                dismissProgress();
                // A code of 0 means success. Any other code shows an error with the app name put
                // in place of "{App Name}", and dismissing it restarts the scan.
                if (response.getCode() == 0) {
                    SODeviceSettings settings = response.getData();
                    confirmSettings(settings);
                } else {
                    String content = getString(R.string.Import_QrcodeErrorNote);
                    content = content.replace("{App Name}", getString(R.string.app_name));
                    showOkDialog("", content, new ConfirmCallback() {
                        @Override
                        public void onConfirm(boolean confirmed) {
                            // retry for scan
                            handler.restartScan();
                        }
                    });
                }
            }
        });
    }

    private void saveSettings(SODeviceSettings settings) {
        showProgress(getString(R.string.do_save_data));
        // Preferences and the device store are written on a background thread, and onPostExecute
        // then reports and closes on the UI thread.
        new AsyncTask<SODeviceSettings, Integer, Integer>() {
            @Override
            protected Integer doInBackground(SODeviceSettings... params) {
                SODeviceSettings settings = params[0];

                //save password & max device id
                String password = smb.codec.PasswordCodec.decode(settings.Password);
                // The decoded password and the settings' highest device id replace what was
                // stored, so later associations in ActivityDiscoverNew number new devices from
                // that id.
                AppPreferences.getInstance().putString("MeshServiceConnectPassword", password);
                AppPreferences.getInstance().putInt("CurrentMaxDeviceId", settings.CurrentMaxID);

                //save groups & devices
                ArrayList<welrerio.meshblelight.data.GroupInfo> groups = SOGroup.SOGroupToGroupInfo(settings.Groups);
                ArrayList<LedDeviceInfo> devices = SODevice.SODeviceToDeviceInfo(settings.Devices);

                // Groups are saved before devices, and each device keeps the group id it has in
                // the settings.
                for (welrerio.meshblelight.data.GroupInfo group : groups) {
                    welrerio.meshblelight.data.DeviceStore.saveGroup(group, ActivityCaptureQRCode.this);
                }

                for (LedDeviceInfo device : devices) {
                    welrerio.meshblelight.data.DeviceStore.saveDevice(device.getDeviceId(), device.getName(), device.getType(),
                            device.getVersion(), device.getGroupId(), "", ActivityCaptureQRCode.this);
                }

                // The device count becomes the number shown in the success toast.
                return devices.size();
            }

            @Override
            protected void onPostExecute(Integer count) {
                dismissProgress();
                String content = getString(R.string.Import_AlertSuccessful);
                // With 3 imported devices the "%d" in the message becomes "3".
                content = content.replace("%d", String.valueOf(count));
                Toast.makeText(ActivityCaptureQRCode.this, content, Toast.LENGTH_SHORT).show();
                // resultIntent already holds the PasswordIsChange flag set in confirmSettings.
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }.execute(settings);
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // If opening fails, the views switch to the no-camera text and the method returns
            // before any handler exists, so no decoding starts.
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // Without a camera the screen says so, as it does without the permission.
            viewfinderView.setVisibility(View.GONE);
            explainText.setVisibility(View.GONE);
            noCameraText.setVisibility(View.VISIBLE);
            return;
        }
        // At most one handler exists per resume, because onPause clears it.
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    private void initViews() {
        resultIntent = new Intent();

        // CameraManager is initialised here so that CameraManager.get() is ready when onResume
        // reaches initCamera.
        CameraManager.init(getApplication());
        viewfinderView = findViewById(R.id.a_capture_rqcode_Viewfinder);
        surfaceView = findViewById(R.id.a_capture_rqcode_SurfaceView);
        noCameraText = findViewById(R.id.a_capture_rqcode_tvNoCamera);
        explainText = findViewById(R.id.a_capture_rqcode_tvExplain);
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
    }

    private void prepareScan() {
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // After a pause the surface may still exist and surfaceCreated would not fire again, so
        // the camera opens directly. Otherwise this activity registers as the holder callback and
        // waits.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {

            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The beep is off in silent or vibrate ringer modes, while vibration stays on regardless.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeep();
        vibrate = true;
    }

    private void initBeep() {
        // The player is built once and reused across resumes, playing on the music stream at a
        // tenth of full volume.
        if (playBeep && mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(0.1f, 0.1f);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // On a read or prepare failure the player is dropped, which makes
                // playBeepAndVibrate skip the sound.
                mediaPlayer = null;
            }
        }
    }

    private void playBeepAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrates for 200 milliseconds on every decode.
            vibrator.vibrate(200);
        }
    }

    /**
     * Need to check camera permission for Android devices above Andre 6.0
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkCameraPermission() {
        // Below API level M the camera permission comes with installation, so only newer versions
        // ask at runtime, and their answer arrives in onRequestPermissionsResult under code 111.
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.CAMERA};
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 111);
            } else {
                cameraPermitted = true;
            }
        } else {
            cameraPermitted = true;
        }
    }

}
