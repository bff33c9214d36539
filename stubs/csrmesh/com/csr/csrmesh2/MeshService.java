/*
 * Stand-in for the CSRmesh library's MeshService (see README: stubs/). A plain Android service
 * that plays the Bluetooth bridge: it connects the phone to a bridge node and carries the app's
 * packets into the mesh, reporting to the app's handler with the library's message codes and
 * bundle keys. No radio is used.
 */
package com.csr.csrmesh2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

public class MeshService extends Service {
    // message codes sent to the app's handler
    static final int MESSAGE_BRIDGE_CONNECTED = 1;
    static final int MESSAGE_BEARER_READY = 6;

    /** The bridge the stand-in connects to when asked to pick one. */
    static final String BRIDGE_ADDRESS = "00:02:5B:00:15:01";

    static MeshService running;

    private final IBinder binder = new LocalBinder();
    private Handler handler;
    private BluetoothAdapter.LeScanCallback scanCallback;
    private String bridgeAddress;
    private boolean autoConnect;
    private boolean listening;
    private boolean continuousScan;
    private String passPhrase;
    private int nextRequestId = 1;

    public class LocalBinder extends Binder {
        public MeshService getService() {
            return MeshService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this)
            running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setLeScanCallback(BluetoothAdapter.LeScanCallback callback) {
        this.scanCallback = callback;
    }

    /**
     * Turns the Bluetooth bearer on; the service reports it ready.
     */
    public void setBluetoothBearerEnabled(int scanMode) {
        report(MESSAGE_BEARER_READY, new Bundle());
    }

    public void setBluetoothBearerEnabled() {
        setBluetoothBearerEnabled(0);
    }

    /**
     * Adverts come from a radio scan; the stand-in has no radio, so there is nothing to take from
     * them.
     */
    public void processMeshAdvert(BluetoothDevice device, byte[] scanRecord, int rssi) {
    }

    public void setMeshListeningMode(boolean listening, boolean relay) {
        this.listening = listening;
    }

    public void setContinuousLeScanEnabled(boolean enabled) {
        this.continuousScan = enabled;
    }

    public boolean isAutoConnectEnabled() {
        return autoConnect;
    }

    /**
     * Connects to the bridge in reach.
     */
    public void startAutoConnect(int maxBridges) {
        autoConnect = true;
        connect(BRIDGE_ADDRESS);
    }

    public void connectBridge(BluetoothDevice device) {
        connect(device.getAddress());
    }

    private void connect(String address) {
        bridgeAddress = address;
        autoConnect = false;
        Bundle data = new Bundle();
        data.putString("_ Device Address", address);
        report(MESSAGE_BRIDGE_CONNECTED, data);
    }

    /**
     * Drops the bridge connection; the app asked for it, so nothing is reported.
     */
    public void shutDown() {
        bridgeAddress = null;
        autoConnect = false;
    }

    public void setNetworkPassPhrase(String passPhrase) {
        this.passPhrase = passPhrase;
    }

    /**
     * Hands the packet to the mesh through the connected bridge; 0 when no bridge is connected.
     */
    int sendData(int deviceId, byte[] data) {
        if (bridgeAddress == null)
            return 0;
        return nextRequestId++;
    }

    void report(int what, Bundle data) {
        if (handler != null) {
            Message msg = handler.obtainMessage(what);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }
}
