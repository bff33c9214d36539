package welrerio.meshblelight.WebService.Models;

import java.util.ArrayList;

/**
 * A shared mesh network as the share server keeps it: the encoded password, the highest device
 * id given out, the groups and the devices.
 */
public class SODeviceSettings {
    public String Password;
    public int CurrentMaxID;
    public ArrayList<SOGroup> Groups = new ArrayList<>();
    public ArrayList<SODevice> Devices = new ArrayList<>();
}
