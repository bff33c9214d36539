package welrerio.meshblelight.Record;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Listens to the microphone for the microphone tab and turns each stretch of sound into a light
 * level 0..1 and a colour, reported to the listener on the UI thread.
 */
public class RecordService extends Service {

    private static final int SAMPLE_RATE = 8000;

    public interface SoundLevelListener {
        void onLevelChanged(int color, float light);
    }

    public class RecordBinder extends Binder {
        /**
         * 0..100: how quiet a sound still gives light.
         */
        public void setSensitivity(int sensitivity) {
            RecordService.this.sensitivity = sensitivity;
        }

        public void setListener(SoundLevelListener listener) {
            RecordService.this.listener = listener;
        }

        /**
         * The light the sound is for; recording starts once it is known.
         */
        public void setDevice(int deviceType, int deviceId) {
            startRecording();
        }
    }

    private final IBinder binder = new RecordBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile SoundLevelListener listener;
    private volatile int sensitivity = 50;
    private Thread recordThread;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopRecording();
        return false;
    }

    @Override
    public void onDestroy() {
        stopRecording();
        super.onDestroy();
    }

    private synchronized void startRecording() {
        if (recordThread == null) {
            recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    record();
                }
            });
            recordThread.start();
        }
    }

    private synchronized void stopRecording() {
        if (recordThread != null) {
            recordThread.interrupt();
            recordThread = null;
        }
    }

    private void record() {
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        short[] samples = new short[size / 2];
        recorder.startRecording();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                int count = recorder.read(samples, 0, samples.length);
                if (count > 0)
                    report(samples, count);
            }
        } finally {
            recorder.stop();
            recorder.release();
        }
    }

    /**
     * The loudness in dB below full scale is spread over a range that grows with the sensitivity:
     * 20 dB at 0 (only loud sound gives light), 50 dB at 50, 80 dB at 100. The hue runs from blue
     * (quiet) to red (loud).
     */
    private void report(short[] samples, int count) {
        double sum = 0;
        for (int i = 0; i < count; i++)
            sum += (double) samples[i] * samples[i];
        double db = 20 * Math.log10(Math.max(Math.sqrt(sum / count), 1) / 32768);
        final float light = (float) Math.max(0, Math.min(1, 1 + db / (20 + sensitivity * 0.6)));
        final int color = Color.HSVToColor(new float[]{240 * (1 - light), 1, 1});
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLevelChanged(color, light);
            }
        });
    }
}
