package welrerio.meshblelight.Models;

/**
 * Settings of a motion sensor: whether motion switches the lights, for how many minutes, and the
 * light level at the start and the end (brightness 0..255, or warm and cool levels for CCT).
 */
public class PIRDeviceStateInfo {
    private boolean enabled;
    private int duration;
    private int startBrightness;
    private int endBrightness;
    private int startWarm;
    private int startCool;
    private int endWarm;
    private int endCool;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getStartBrightness() {
        return startBrightness;
    }

    public void setStartBrightness(int startBrightness) {
        this.startBrightness = startBrightness;
    }

    public int getEndBrightness() {
        return endBrightness;
    }

    public void setEndBrightness(int endBrightness) {
        this.endBrightness = endBrightness;
    }

    public int getStartWarm() {
        return startWarm;
    }

    public void setStartWarm(int startWarm) {
        this.startWarm = startWarm;
    }

    public int getStartCool() {
        return startCool;
    }

    public void setStartCool(int startCool) {
        this.startCool = startCool;
    }

    public int getEndWarm() {
        return endWarm;
    }

    public void setEndWarm(int endWarm) {
        this.endWarm = endWarm;
    }

    public int getEndCool() {
        return endCool;
    }

    public void setEndCool(int endCool) {
        this.endCool = endCool;
    }
}
