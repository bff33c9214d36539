/*
 * Stand-in for the CSRmesh library's DataModelApi (see README: stubs/): sends an app packet into
 * the mesh through the bound MeshService stand-in.
 */
package com.csr.csrmesh2;

public class DataModelApi {

    /**
     * Returns the request id, or 0 when no service is running to carry the packet.
     */
    public static int sendData(int deviceId, byte[] data, boolean acknowledged) {
        MeshService service = MeshService.running;
        if (service == null || data == null)
            return 0;
        return service.sendData(deviceId, data, acknowledged);
    }
}
