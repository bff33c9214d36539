package welrerio.meshblelight.mesh;

import android.os.Bundle;

/**
 * What CsrControlCenter tells its observers: a status code (see CsrControlCenter) and the bundle
 * that came with it.
 */
public class DeviceStatus {
    public final int code;
    public final Bundle data;

    public DeviceStatus(int code, Bundle data) {
        this.code = code;
        this.data = data;
    }
}
