package welrerio.meshblelight;

import smb.codec.ColorUtils;

import welrerio.meshblelight.mesh.LightCommands;

/**
 * Warm-white brightness page, the warm counterpart of the cool page: the CCT bulb's warm channel,
 * or the RGBW controller's white channel. Only the preview's colour and the command differ.
 */
public class WarmColorFragment extends CoolColorFragment {

    private static final int WARM_WHITE = ColorUtils.kelvinToColor(2700);

    @Override
    protected int previewColor() {
        return WARM_WHITE;
    }

    /**
     * The CCT bulb takes (warm, cool) = (brt, 0); the RGBW controller takes brt on its W channel.
     */
    @Override
    protected void sendBrightness(float brightness) {
        int brt = Math.round(255 * brightness);
        byte[] cmd = null;
        if (deviceType == -1 || deviceType == 1)
            cmd = LightCommands.buildPairPacket(brt, 0);
        else if (deviceType == 2)
            cmd = LightCommands.buildColorPacket(0x22, 0, 0, 0, brt, (byte) 0x0F);

        sendCommand(cmd);

        ((ActivityTabBase) getActivity()).setPowerState(true);
    }
}
