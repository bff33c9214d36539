/*
 * Plays a playlist chosen by the user through a MediaPlayer and drives the light colour from the
 * audio. A Visualizer on the player's audio session delivers waveform captures. Each capture
 * becomes a 0–255 level, the selected style scales it into a brightness, and that brightness is
 * applied to a colour a timer picks at random from the palette and sent via sendCommand. Setup
 * starts only once the view exists and the fragment is visible. Hiding the fragment or destroying
 * its view releases the player, the visualizer and the timer. trackIndex and resumePosition are
 * shared by the button handlers, the completion listener and the playlist dialog callback.
 */
package welrerio.meshblelight;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.meshblelight.R;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import smb.codec.ColorUtils;
import smb.controls.SMBActivityBase;
import smb.view.CircleView;

import welrerio.meshblelight.View.SegmentedRadioGroup;
import welrerio.meshblelight.mesh.LightCommands;
import welrerio.meshblelight.data.MusicItem;
import welrerio.meshblelight.dialog.MusicListDialog;

public class MusicFragment extends BaseFragment {

    private ImageButton playButton;
    private ImageButton stopButton;
    private SegmentedRadioGroup styleGroup;
    private CircleView circleView;
    private TextView musicNameView;

    /**
     * Created in initPlayer and released in stopPlayback; every playback method here assumes it
     * has been created.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Created only when audioGranted is true, so it can stay null, which is why every use checks
     * for null.
     */
    private Visualizer visualizer;
    /**
     * Replaced on each startColorCycle call and cancelled in stopPlayback, so at most one colour
     * timer runs from here.
     */
    private Timer colorTimer;

    /**
     * viewReady and userVisible together gate setup: whichever of onViewCreated or
     * setUserVisibleHint(true) comes second calls requestAudioPermission.
     */
    private boolean viewReady = false;
    private boolean userVisible = false;

    /**
     * True once RECORD_AUDIO is granted or the SDK is below M; when false, setupVisualizer creates
     * no visualizer and the lights get no level updates.
     */
    private boolean audioGranted = false;

    ArrayList<MusicItem> playlist = new ArrayList<>();

    /**
     * A value past the end of playlist means nothing is selected; with an empty list size() - 1 is
     * -1, so index 0 already counts as past the end.
     */
    private int trackIndex = 0;

    /**
     * Playback position saved on pause; a value above 0 makes Play resume with seekAndPlay instead
     * of restarting the track, and every track change resets it to 0.
     */
    int resumePosition = 0;

    /**
     * Twelve fixed colours; startColorCycle picks one at random on each timer tick.
     */
    private final int[] palette = new int[] {
            Color.rgb(0xFF, 0x00, 0x00),
            Color.rgb(0x00, 0xFF, 0x00),
            Color.rgb(0x00, 0x00, 0xFF),
            Color.rgb(0xFF, 0xFF, 0x00),
            Color.rgb(0x00, 0xFF, 0xFF),
            Color.rgb(0xFF, 0x00, 0xFF),
            Color.rgb(0xFF, 0x80, 0x00),
            Color.rgb(0x80, 0x00, 0xFF),
            Color.rgb(0x00, 0xFF, 0x80),
            Color.rgb(0xFF, 0x00, 0x80),
            Color.rgb(0x00, 0x80, 0xFF),
            Color.rgb(0x80, 0xFF, 0x00),
        };

    /**
     * Written on the timer thread and read in the visualizer callback and in sendColor's input.
     */
    private int currentColor;

    /**
     * Last accepted level, used to drop captures that differ from it by less than 10.
     */
    private int lastLevel = 0;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.fragment_music_btnPlay) {
                // The same guard is used by Play, Next and Prev, so none of them touches playlist
                // when nothing is selected.
                if (trackIndex > playlist.size() - 1) {
                    Toast.makeText(activity, getString(R.string.music_select), Toast.LENGTH_SHORT).show();
                } else {

                    if (resumePosition > 0) {
                        seekAndPlay(resumePosition);
                    } else {
                        playMusic(playlist.get(trackIndex));
                    }

                    updateControls();
                }
            } else if(v.getId() == R.id.fragment_music_btnStop){
                // The position is saved before pausing so the next Play press resumes at the same
                // point.
                resumePosition = mediaPlayer.getCurrentPosition();

                mediaPlayer.pause();
                if (visualizer != null) visualizer.setEnabled(false);
                updateControls();
            } else if(v.getId() == R.id.fragment_music_btnNext){
                if (trackIndex > playlist.size() - 1) {
                    Toast.makeText(activity, getString(R.string.music_select), Toast.LENGTH_SHORT).show();
                } else {
                    playNext();
                    updateControls();
                }
            } else if(v.getId() == R.id.fragment_music_btnPrev){
                if (trackIndex > playlist.size() - 1) {
                    Toast.makeText(activity, getString(R.string.music_select), Toast.LENGTH_SHORT).show();
                } else {
                    playPrevious();
                    updateControls();
                }
            } else if(v.getId() == R.id.fragment_music_btnSelectMusic){
                showFileSelector();
            }
        }
    };

    private void showFileSelector() {

        MusicListDialog dlg = new MusicListDialog(activity, new MusicListDialog.MusicSelectListener() {

            @Override
            public void onSelected(ArrayList<MusicItem> selected) {
                // The selection always replaces the playlist; an empty selection starts nothing,
                // and the next Play press shows the select-music toast.
                MusicFragment.this.playlist = selected;
                if (MusicFragment.this.playlist.size() > 0) {
                    trackIndex = 0;
                    // Cleared so the new list starts from the beginning instead of seeking into
                    // the old track's position.
                    resumePosition = 0;
                    playMusic(MusicFragment.this.playlist.get(trackIndex));
                    updateControls();
                }
            }

        });

        dlg.show();

    }

    @TargetApi(Build.VERSION_CODES.M)
	private void requestAudioPermission()  {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] s = {android.Manifest.permission.RECORD_AUDIO};
            if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Request code 110 is matched in onRequestPermissionsResult, which calls
                // initPlayer whether or not the permission is granted.
                requestPermissions(s, 110);
            } else {
                audioGranted = true;
                initPlayer();
            }
        } else {
            audioGranted = true;
            initPlayer();
        }
    }

    private void initPlayer() {
        // The visualizer in setupVisualizer attaches to this player's audio session id, so the
        // player must exist first.
        mediaPlayer = new MediaPlayer();
        setupVisualizer();

        updateControls();
        // 4 is the period used for the Normal style, which bindViews checks by default.
        startColorCycle(4);
        commandSender.setSendInterval(250);
    }

    private void setupVisualizer() {
        if (audioGranted) {
            visualizer = new Visualizer(mediaPlayer.getAudioSessionId());

            // Index 1 of getCaptureSizeRange is the largest capture size supported.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                public void onWaveFormDataCapture(Visualizer visualizer,
                                                  byte[] bytes, int samplingRate) {

                    // computeLevel returns a signed byte, and the mask maps it back to 0..255; for
                    // example a clamped 200 comes back as -56 and the mask restores 200.
                    int level = computeLevel(bytes) & 0xFF;

                    // Ignore small changes in level
                    if (Math.abs(lastLevel - level) < 10) {
                        return;
                    }

                    // Example: with lastLevel 50, a level of 55 was dropped above, while 65 is
                    // accepted and becomes the new reference.
                    lastLevel = level;

                    circleView.setLevel(((float)(lastLevel) / 255f), currentColor);

                    float brightness;
                    if (styleGroup.getCheckedRadioButtonId() == R.id.fragment_music_rdbtnRock) {

                        // Rock gates the level: below 100 goes dark, 100–149 becomes a dim 30, and
                        // 150 or more passes through, so 120 gives a brightness of 30/255 ≈ 0.12.
                        if (level < 100) {
                            level = 0;
                        } else if (level < 150) {
                            level = 30;
                        }
                        brightness = (float)(level) / 255f;

                    } else if (styleGroup.getCheckedRadioButtonId() == R.id.fragment_music_rdbtnJazz) {

                        // Jazz maps 0..255 onto about 0.1..0.9, so the lights never go fully dark
                        // or fully bright; level 255 gives 0.1 + 0.8 = 0.9.
                        brightness = 0.1f + (float)(level) / 255f * 0.79999995f;

                    } else if (styleGroup.getCheckedRadioButtonId() == R.id.fragment_music_rdbtnClassical) {

                        // Classical keeps brightness between 0.2 and 0.8, for example level 0
                        // gives 0.2 and level 255 gives 0.8.
                        brightness = 0.2f + (float)(level) / 255f * 0.6f;

                    } else {
                        brightness = (float)(level) / 255f;
                    }

                    int newColor = ColorUtils.applyBrightness(currentColor, brightness);

                    // The brightness is also passed as an integer 0..255, for example 0.5 becomes
                    // 127.
                    sendColor(newColor, (int)(brightness * 255f));

                }

                public void onFftDataCapture(Visualizer visualizer,
                                             byte[] bytes, int samplingRate) {

                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
        }

    }

    /**
     * Shows Play or Stop depending on whether the player is running, and shows the track name only
     * when trackIndex points inside playlist.
     */
    private void updateControls() {
        if (mediaPlayer.isPlaying()) {
            playButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
        }

        if (trackIndex <= playlist.size() - 1) {
            MusicItem mi = playlist.get(trackIndex);
            musicNameView.setText(mi.getName());
        }
    }

    private void playNext()
    {
        // Wraps past the last track to 0, so with 3 tracks index 2 is followed by 0; the
        // completion listener relies on this to loop the playlist.
        trackIndex++;
        if (trackIndex >= playlist.size())
        {
            trackIndex = 0;
        }

        resumePosition = 0;

        playMusic(playlist.get(trackIndex));
    }

    private void playPrevious()
    {
        // Wraps backwards from the first track to the last, so with 3 tracks index 0 is followed
        // by 2.
        if(trackIndex >= 1)
        {
            trackIndex--;
        }
        else
        {
            trackIndex = playlist.size() - 1;
        }

        resumePosition = 0;

        playMusic(playlist.get(trackIndex));
    }

    private void sendColor(int color, int brightness) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Colors with any of these component values are not sent
        if (r == 0xDD || g == 0xDD || b == 0xDD) return;
        if (r == 0xCC || g == 0xCC || b == 0xCC) return;
        if (r == 0xBB || g == 0xBB || b == 0xBB) return;
        if (r == 0x99 || g == 0x99 || b == 0x99) return;
        if (r == 0x88 || g == 0x88 || b == 0x88) return;
        if (r == 0x56 || g == 0x56 || b == 0x56) return;

        byte[] packet = null;

        // Only device types 0 and 2 build a packet, and the two differ only in the first argument
        // to buildColorPacket.
        if (deviceType == 0) {

            packet = LightCommands.buildColorPacket(120, r, g, b, 0, (byte)0xF0);

        } else if (deviceType == 2) {

            packet = LightCommands.buildColorPacket(33, r, g, b, 0, (byte)0xF0);

        }

        // getActivity is null once the fragment is detached, because captures can still arrive
        // then.
        if (getActivity() != null) {
            ((ActivityTabBase)getActivity()).setPowerState(true);
        }

        sendCommand(packet);
    }

    private void bindViews(View v) {

        playButton = v.findViewById(R.id.fragment_music_btnPlay);
        stopButton = v.findViewById(R.id.fragment_music_btnStop);
        ImageButton nextButton = v.findViewById(R.id.fragment_music_btnNext);
        ImageButton prevButton = v.findViewById(R.id.fragment_music_btnPrev);
        Button selectMusicButton = v.findViewById(R.id.fragment_music_btnSelectMusic);

        circleView = v.findViewById(R.id.fragment_music_circleView1);

        styleGroup = v.findViewById(R.id.fragment_music_segment_Group);
        // Checked before the change listener is attached, so this initial selection does not
        // restart the colour cycle that initPlayer starts.
        styleGroup.check(R.id.fragment_music_rdbtnNormal);

        musicNameView = v.findViewById(R.id.fragment_music_tvMusicName);

        playButton.setOnClickListener(clickListener);
        stopButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);
        selectMusicButton.setOnClickListener(clickListener);

        // Each style restarts the colour timer with its own period in seconds: Rock 1, Normal 4,
        // Jazz 7, Classical 10.
        styleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch ( checkedId) {
                    case R.id.fragment_music_rdbtnJazz:
                        startColorCycle(7);
                        break;

                    case R.id.fragment_music_rdbtnRock:
                        startColorCycle(1);
                        break;

                    case R.id.fragment_music_rdbtnClassical:
                        startColorCycle(10);
                        break;
                    case R.id.fragment_music_rdbtnNormal:
                        startColorCycle(4);
                        break;
                }
            }
        });

    }

    private void playMusic(MusicItem mi) {

        try {
            if (visualizer != null) visualizer.setEnabled(true);

            // reset returns the player to its idle state so a new data source can be set on a
            // player that has already played a track.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(mi.getPath());
            // prepare is synchronous, and any failure from here to start is reported only as the
            // load-failed toast.
            mediaPlayer.prepare();

            mediaPlayer.start();

            // When a track finishes, the player advances with playNext and refreshes the buttons
            // and name.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    playNext();
                    updateControls();
                }
            });

        } catch (Exception e) {
            Toast.makeText(activity, getString(R.string.txt_Load_failed), Toast.LENGTH_SHORT).show();
        }
    }

    // Level taken from the first pair of waveform samples
    private byte computeLevel( byte[] audioData){
        int [] result = new int[1];

        for (int i = 0; i < 1; ++i) {
            // Sum of squares of the first two signed samples, up to 2 × 128² = 32768, then clamped
            // to 255; samples 10 and -12 give 100 + 144 = 244.
            result[i] = audioData[i*2] * audioData[i*2] + audioData[i*2+1]*audioData[i*2+1];
        }
        return (byte)Math.min(result[0], 255) ;
    }

    private void startColorCycle(int timeSlice){
        if (colorTimer != null) {
            colorTimer.cancel();
            colorTimer = null;
        }

        // A delay of 0 picks a colour at once, then every timeSlice × 1000 ms; the task writes
        // currentColor on the timer's own thread.
        colorTimer = new Timer();
        colorTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                int max = palette.length - 1;
                // nextInt(max + 1) returns 0..max, so any palette entry can be picked.
                int randomIdx = new Random().nextInt(max + 1);

                currentColor = palette[randomIdx];
            }
        }, 0, timeSlice * 1000);

    }

    /**
     * Used only for resuming after a pause: no reset or prepare, because the paused player still
     * holds the current track.
     */
    private void seekAndPlay(int seekTime) {

        mediaPlayer.seekTo(seekTime);
        if (visualizer != null) visualizer.setEnabled(true);

        mediaPlayer.start();
    }

    /**
     * Called when the fragment becomes invisible and from onDestroyView; the playlist is kept, but
     * trackIndex and the position go back to the start.
     */
    public void stopPlayback() {
        trackIndex = 0;
        resumePosition = 0;

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        if (visualizer != null) {
            visualizer.release();
        }

        if (colorTimer != null) {
            colorTimer.cancel();
            colorTimer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_music, null);

        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // initPlayer runs after either outcome, so when permission is denied music still plays but
        // no visualizer drives the lights.
        if (requestCode == 110) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                audioGranted = true;
            } else {
                audioGranted = false;
                // After a denial where no rationale is to be shown, a confirm dialog offers to
                // open the application settings screen.
                if (!shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO)) {
                    String title = getString(R.string.apply_permission);
                    String msg = getString(R.string.apply_permission_message);
                    activity.showConfirmDialog(title, msg, new SMBActivityBase.ConfirmCallback() {
                        @Override
                        public void onConfirm(boolean confirm) {
                            if (confirm) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                                startActivity(intent);
                            }
                        }
                    });
                }
            }

            initPlayer();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);

        viewReady = true;

        if (userVisible) {
            ((ActivityTabBase)getActivity()).setPowerButtonVisible(false);
            requestAudioPermission();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        userVisible = isVisibleToUser;

        if (!isVisibleToUser) {

            // Leaving the tab always stops playback and the colour timer.
            stopPlayback();

        } else {
            if (viewReady) {
                ((ActivityTabBase)getActivity()).setPowerButtonVisible(false);
                requestAudioPermission();
            }
        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onDestroyView() {
        // Cleared first, so a later setUserVisibleHint(true) does not start setup against views
        // that no longer exist.
        viewReady = false;
        stopPlayback();

        super.onDestroyView();
    }
}
