package welrerio.meshblelight.Models;

/**
 * A node not yet in the network, as mesh discovery reports it. One physical node keeps its UUID
 * hash, so two sightings with the same hash are the same device.
 */
public class DiscoveredDevice {
    private final int uuidHash;
    private final String shortName;

    public DiscoveredDevice(int uuidHash, String shortName) {
        this.uuidHash = uuidHash;
        this.shortName = shortName;
    }

    public int getUuidHash() {
        return uuidHash;
    }

    public String getShortName() {
        return shortName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DiscoveredDevice && ((DiscoveredDevice) o).uuidHash == uuidHash;
    }

    @Override
    public int hashCode() {
        return uuidHash;
    }
}
