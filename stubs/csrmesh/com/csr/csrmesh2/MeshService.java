/*
 * Stand-in for the CSRmesh library's MeshService (see README: stubs/). A plain Android service
 * that plays the Bluetooth bridge: it connects the phone to a bridge node and carries the app's
 * packets into the mesh, reporting to the app's handler with the library's message codes and
 * bundle keys. No radio is used. The mesh's nodes (MeshNode) are read from nodes.csv each time the
 * service is created.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MeshService extends Service {
    // message codes sent to the app's handler
    static final int MESSAGE_BRIDGE_CONNECTED = 1;
    static final int MESSAGE_BEARER_READY = 6;
    static final int MESSAGE_DEVICE_APPEARANCE = 100;
    static final int MESSAGE_DEVICE_DISCOVERED = 101;
    static final int MESSAGE_DEVICE_ASSOCIATED = 102;
    static final int MESSAGE_TIMEOUT = 201;
    static final int MESSAGE_GROUP_SET = 204;
    static final int MESSAGE_STREAM_DATA = 213;
    static final int MESSAGE_STREAM_END = 215;
    static final int MESSAGE_ASSOCIATION_PROGRESS = 216;
    static final int MESSAGE_ASSOCIATION_FAILED = 224;

    /** How long the mesh waits for a node before it reports a timeout. */
    static final int TIMEOUT_MS = 2000;

    /** The bridge the stand-in connects to when asked to pick one. */
    static final String BRIDGE_ADDRESS = "00:02:5B:00:15:01";

    static MeshService running;

    private final IBinder binder = new LocalBinder();
    private Handler handler;
    private String bridgeAddress;
    private boolean autoConnect;
    private int nextRequestId = 1;
    private final ArrayList<MeshNode> nodes = new ArrayList<>();

    public class LocalBinder extends Binder {
        public MeshService getService() {
            return MeshService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("nodes.csv")))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isEmpty() && !line.startsWith("#"))
                    nodes.add(new MeshNode(line));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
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

    /**
     * The stand-in has no radio, so no scan result ever reaches the callback.
     */
    public void setLeScanCallback(BluetoothAdapter.LeScanCallback callback) {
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

    /**
     * The stand-in always hears the mesh and never scans, so these change nothing.
     */
    public void setMeshListeningMode(boolean listening, boolean relay) {
    }

    public void setContinuousLeScanEnabled(boolean enabled) {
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

    /**
     * The stand-in's nodes take the phone's network as theirs, whatever its pass phrase.
     */
    public void setNetworkPassPhrase(String passPhrase) {
    }

    /**
     * Hands the packet to the mesh through the connected bridge; 0 when no bridge is connected.
     * It reaches the node with that id, every node of that group (ids up to 0x8000), or every node
     * (id 0); each answer comes back as stream data. An acknowledged packet that reaches no node
     * times out.
     */
    synchronized int sendData(int deviceId, byte[] data, boolean acknowledged) {
        if (bridgeAddress == null)
            return 0;
        int requestId = nextRequestId++;
        boolean reached = false;
        for (MeshNode node : nodes) {
            if (node.deviceId == 0 || (deviceId != 0 && deviceId != node.deviceId && deviceId != node.groupId))
                continue;
            reached = true;
            byte[] answer = node.receive(data);
            if (answer != null) {
                Bundle stream = new Bundle();
                stream.putInt("DeviceIdSrc", node.deviceId);
                stream.putByteArray("DatagramOctets", answer);
                stream.putInt("StreamSN", 0);
                report(MESSAGE_STREAM_DATA, stream);
                Bundle end = new Bundle();
                end.putInt("DeviceIdSrc", node.deviceId);
                end.putInt("_ Data length", answer.length);
                report(MESSAGE_STREAM_END, end);
            }
        }
        if (!reached && acknowledged)
            timeout(deviceId, requestId);
        return requestId;
    }

    /**
     * Enabling it makes each node not yet in the network answer discovery once.
     */
    public synchronized void setDeviceDiscoveryFilterEnabled(boolean enabled) {
        if (!enabled)
            return;
        for (MeshNode node : nodes) {
            if (node.deviceId == 0) {
                Bundle discovered = new Bundle();
                discovered.putInt("UUIDHASH31", node.uuidHash);
                report(MESSAGE_DEVICE_DISCOVERED, discovered);
                Bundle appearance = new Bundle();
                appearance.putInt("UUIDHASH31", node.uuidHash);
                appearance.putString("SHORTNAME", node.shortName);
                report(MESSAGE_DEVICE_APPEARANCE, appearance);
            }
        }
    }

    /**
     * Gives the new node with that UUID hash the device id. It fails when the id is no device id
     * or another node holds it; it times out when no new node has that hash.
     */
    public synchronized void associateDevice(int uuidHash, int deviceId) {
        MeshNode node = null;
        for (MeshNode n : nodes) {
            if (n.deviceId == 0 && n.uuidHash == uuidHash)
                node = n;
        }
        Bundle data = new Bundle();
        data.putInt("UUIDHASH31", uuidHash);
        if (node == null) {
            report(MESSAGE_TIMEOUT, data, TIMEOUT_MS);
            return;
        }
        if (deviceId <= 0x8000 || find(deviceId) != null) {
            report(MESSAGE_ASSOCIATION_FAILED, data);
            return;
        }
        data.putInt("DeviceIdSrc", deviceId);
        for (int progress = 0; progress <= 100; progress += 25) {
            Bundle step = new Bundle(data);
            step.putInt("_ Association progress", progress);
            report(MESSAGE_ASSOCIATION_PROGRESS, step);
        }
        node.deviceId = deviceId;
        report(MESSAGE_DEVICE_ASSOCIATED, data);
    }

    /**
     * Puts the device in the group (0: in none); the node confirms it.
     */
    public synchronized void setModelGroupId(int deviceId, int groupId) {
        MeshNode node = find(deviceId);
        if (node == null) {
            timeout(deviceId, nextRequestId++);
        } else {
            node.groupId = groupId;
            Bundle data = new Bundle();
            data.putInt("DeviceIdSrc", deviceId);
            // a node has one group
            data.putByte("GroupIndex", (byte) 0);
            data.putInt("GroupID", groupId);
            report(MESSAGE_GROUP_SET, data);
        }
    }

    /**
     * Takes the device out of the network; it becomes a new node again.
     */
    public synchronized void resetDevice(int deviceId) {
        MeshNode node = find(deviceId);
        if (node != null) {
            node.deviceId = 0;
            node.groupId = 0;
        }
    }

    private MeshNode find(int deviceId) {
        for (MeshNode node : nodes) {
            if (node.deviceId == deviceId && deviceId != 0)
                return node;
        }
        return null;
    }

    private void timeout(int deviceId, int requestId) {
        Bundle data = new Bundle();
        data.putInt("DeviceIdSrc", deviceId);
        data.putInt("MESHREQUESTID", requestId);
        report(MESSAGE_TIMEOUT, data, TIMEOUT_MS);
    }

    void report(int what, Bundle data) {
        report(what, data, 0);
    }

    private void report(int what, Bundle data, int delayMs) {
        if (handler != null) {
            Message msg = handler.obtainMessage(what);
            msg.setData(data);
            handler.sendMessageDelayed(msg, delayMs);
        }
    }
}
