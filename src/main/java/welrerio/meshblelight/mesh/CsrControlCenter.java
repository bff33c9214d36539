/*
 * Wraps a bound CSRmesh MeshService in a process-wide singleton that connects to a mesh bridge,
 * sends data and republishes service events to Observers as DeviceStatus objects. Callers must
 * call init first, then bindBridgeService. Once bound, onServiceConnected registers the message
 * handler and scan callback, and scan results are fed back into the service. MessageHandler turns
 * each service message into a DeviceStatus code. Message 6 runs autoConnect, which either starts
 * the service's own auto-connect or probes the last remembered bridge address before handing it to
 * connectBridge. Status packets in stream data update an in-memory device map and DeviceStore, and
 * the LastConnectDevice_ preference links successful connections to later reconnects.
 */
package welrerio.meshblelight.mesh;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.csr.csrmesh2.DataModelApi;
import com.csr.csrmesh2.DeviceInfo;
import com.csr.csrmesh2.MeshService;
import com.welrerio.meshblelight.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;

import smb.codec.HexCodec;
import welrerio.meshblelight.Common.AppLog;
import welrerio.meshblelight.Common.AppPreferences;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.data.DeviceStore;

public class CsrControlCenter extends Observable{

    /**
     * Set only by initialize and used for binding, Bluetooth lookup, string resources and
     * DeviceStore, so none of these work before init.
     */
    private Context context;
    /**
     * Non-null from onServiceConnected until onServiceDisconnected or release; most callers check
     * it before use.
     */
    private MeshService meshService = null;
    /**
     * Set by message 1 and cleared by message 2 and release; release calls shutDown only while it
     * is true.
     */
    private boolean bridgeConnected = false; //是否已连接网关
    /**
     * Set as soon as bindService is called, before the connection callback arrives, so release
     * still unbinds if onServiceConnected never ran.
     */
    private boolean serviceBound = false;
    /**
     * Keyed by the source mesh id of a status packet and filled only by updateDevice; entries are
     * never removed.
     */
    private HashMap<Integer, LedDeviceInfo> devices = new HashMap();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Get a reference to the MeshService.
            meshService = ((MeshService.LocalBinder)service).getService();

            // If reference to service is acquired...
            if (meshService != null) {
                // Set the handler to receive service messages.
                meshService.setHandler(handler);
                // Registering the scan callback lets every advertisement reach processMeshAdvert
                // while the service is held.
                meshService.setLeScanCallback(scanCallback);

                // On API 21 and later the overload taking an int is called with 2; earlier
                // releases use the overload without arguments.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    meshService.setBluetoothBearerEnabled(2);
                } else {
                    meshService.setBluetoothBearerEnabled();
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Clearing the reference makes later null checks skip work; serviceBound stays true,
            // so release still unbinds.
            meshService = null;
        }
    };

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Advertisements seen before the service connects are dropped.
            if (meshService != null) {
                meshService.processMeshAdvert(device, scanRecord, rssi);
                // The name check only controls logging; every advertisement is still passed to
                // processMeshAdvert.
                if (device.getName() != null && device.getName().startsWith("CSRmesh")) {
                    AppLog.log("AA", "onLeScan: device=" + device.getAddress() + " name:" + device.getName());
                }
            }
        }
    };

    private static CsrControlCenter instance;
    private static Object lock = new Object();

    /**
     * Locking on lock stops two concurrent calls from both creating instances. The previous
     * instance is released first, which removes its observers, shuts down its bridge and unbinds,
     * so observers must register again on the returned instance.
     */
    public static CsrControlCenter init(Context context){
        synchronized (lock) {
            if (instance != null) {
                instance.release();
            }
            instance = new CsrControlCenter();
            instance.initialize(context);
            return instance;
        }
    }

    /**
     * Returns null until init has run, and it does not take the lock.
     */
    public static CsrControlCenter getInstance(){
        return instance;
    }

    private void initialize(Context context){
        this.context = context;
        AppLog.log("AA","------------------------------------CSRControlCenter init");
    }

    public MeshService getMeshService(){
        return this.meshService;
    }

    /**
     * Reached from message 6 through getInstance, so it acts on whichever instance is current.
     */
    private synchronized void autoConnect(){
        if(meshService != null){
            meshService.setMeshListeningMode(true, false);

            String macAddress = AppPreferences.getInstance().getString("LastConnectDevice_", "");
            // The empty default means no bridge is remembered, so the service's auto-connect is
            // started; otherwise that address is probed first.
            if("".equals(macAddress)){
                meshService.startAutoConnect(1);
            }else{
                connectDevice(macAddress);
            }
        }
    }

    /**
     * Sends a fixed three-byte payload, unacknowledged, to id 0; it does nothing while the service
     * is missing.
     */
    public void sendStatusRequest(){
        if(meshService != null){
            // status request sent to id 0
            byte[] data = new byte[] { (byte)0xd9,
                    (byte)0x01,
                    (byte)0x9d };

            sendData(0, data, false);
        }
    }

    /**
     * Returns the DataModelApi result for an unacknowledged send, or 0 without sending when data
     * is null.
     */
    public int sendData(int deviceId, byte[] data){
        if(data != null){
            return sendData(deviceId, data, false);
        }
        return 0;
    }

    private void connectDevice(String macAddress){

        // The device is resolved on the calling thread; only the connection probe runs in the
        // background.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);

        new AsyncTask<Void, Boolean, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // ret stays false if connectSync throws, so an exception is treated like a failed
                // probe.
                PeripheralClient client = new PeripheralClient(device);
                boolean ret = false;
                try {
                    AppLog.log("Start BLEPeripheralClient ConnectSynch");
                    ret = client.connectSync(context, 4000);
                    if(!ret){
                        client.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Boolean ret) {
                // released while probing: there is no service to hand the bridge to
                if(meshService == null){
                    return;
                }
                // On failure the stored address is cleared, so the next autoConnect goes straight
                // to startAutoConnect instead of probing again.
                if(ret){
                    meshService.connectBridge(device);
                }else{
                    AppLog.log("Service startAutoConnect");
                    AppPreferences.getInstance().putString("LastConnectDevice_", "");
                    meshService.startAutoConnect(1);
                }
            }
        }.execute();
    }

    /**
     * The first call only binds; connection news arrives later as message 1. Later calls re-send
     * status 1 with an empty Bundle while the bridge is connected, so observers that registered
     * late still learn of it.
     */
    public void bindBridgeService(){
        if(meshService == null){
            // Connect up to the service.
            Intent intent = new Intent(context, MeshService.class);

            // Bind to the service.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
            AppLog.log("AA","------------------------------------CSRControlCenter startAutoConnectBridge bindService");
            return;
        }
        if(bridgeConnected){
            //如果网关已连接，触发通知
            setChanged();
            notifyObservers(new DeviceStatus(1, new Bundle()));
        }
    }

    public synchronized void release(){

        // Observers are removed first, so nothing registered before release is notified
        // afterwards.
        deleteObservers();

        if(bridgeConnected){
            meshService.shutDown();
            bridgeConnected = false;
            AppLog.log("AA", "Close disconnectBridge");
        }
        if(serviceBound){
            context.unbindService(serviceConnection);
            AppLog.log("aaa","Close unbindService");
            serviceBound = false;
            meshService = null;
        }
    }

    /**
     * Static, so it works without an instance; it logs the payload in hex and passes the
     * DataModelApi return value through.
     */
    public static int sendData(int deviceId, byte[] data, boolean acknowledged)
    {
        AppLog.log("aaaaa,SendData:"  + HexCodec.toHexString(data)  + ",到ID:" + deviceId);
        return DataModelApi.sendData(deviceId, data, acknowledged);
    }

    private void updateDevice(Integer deviceId, Integer reportedId, Integer type, Integer version, Integer groupId, Integer brightness)
    {
        AppPreferences pref = AppPreferences.getInstance();

        // Keeps the highest id reported, starting from 0x8000. If 0x8003 is stored, id 0x8005
        // replaces it and 0x8002 leaves it unchanged.
        int maxDeviceId = pref.getInt("CurrentMaxDeviceId", 0x8000);
        if(reportedId > maxDeviceId){
            pref.putInt("CurrentMaxDeviceId", reportedId);
        }

        // An existing entry keeps its first type, version and group; only the name is refreshed.
        // saveDevice below still stores the new values.
        LedDeviceInfo deviceInfo = devices.get(deviceId);
        if(deviceInfo == null){
            deviceInfo = new LedDeviceInfo();
            deviceInfo.setDeviceId(deviceId);
            deviceInfo.setGroupId(groupId);
            deviceInfo.setType(type);
            deviceInfo.setVersion(version);

            devices.put(deviceId, deviceInfo);
        }

        // A stored record's name overrides the cached one each time.
        LedDeviceInfo record = DeviceStore.findDevice(deviceId, context);
        if(record != null){
            deviceInfo.setName(record.getName());
        }

        if(deviceInfo.getName() == null || deviceInfo.getName().isEmpty()){
            // The default name subtracts 0x8000 from the id, so device 0x8003 gets {Num} replaced
            // by 3.
            deviceInfo.setName(context.getString(R.string.LIST_Light_Num).replace("{Num}", String.valueOf(deviceInfo.getDeviceId() - 0x8000)));
        }

        // The group name is built from the raw groupId, so group 5 replaces {Num} with 5.
        String groupName = context.getString(R.string.LIST_Group_Num).replace("{Num}", String.valueOf(groupId));

        DeviceStore.saveDevice(deviceId, deviceInfo.getName(), type, version, groupId, groupName, context);

        //状态回调
        setChanged();
        // Code 4 carries an empty Bundle and signals only that the device data changed.
        notifyObservers(new DeviceStatus(4, new Bundle()));
    }

    /**
     * Re-sends the stream-end details under code 3, using the same keys that message 215 carried.
     */
    private void notifyStreamEnd(int deviceId, int length)
    {
        Bundle data = new Bundle();
        data.putInt("DeviceIdSrc", deviceId);
        data.putInt("_ Data length", length);

        setChanged();
        notifyObservers(new DeviceStatus(3, data));
    }

    private void handleData(int deviceId, byte[] datagramOctets, int sn){
        // Status packets need sn 0 and a first byte of 0x06. Packets of length 6 or 7 pass this
        // test but are dropped below rather than forwarded; everything else goes out as code 2.
        if(sn == 0 && datagramOctets.length >= 6 && datagramOctets[0] == 0x06){
            // status packet: bytes 2..6 carry the values, byte 7 their checksum
            if(datagramOctets.length < 8) {
                return;
            }
            // The sum is truncated to 8 bits. For bytes 0x21, 0x05, 0x80, 0x01, 0x64 the sum is
            // 267 (0x10B), so byte 7 must be 0x0B; a mismatch is dropped silently.
            byte checksum = (byte)((datagramOctets[2] & 0xff) +
                                    (datagramOctets[3] & 0xff) +
                                    (datagramOctets[4] & 0xff) +
                                    (datagramOctets[5] & 0xff) +
                                    (datagramOctets[6] & 0xff));
            if(checksum == datagramOctets[7]) {
                int type, version, groupId, brightness, reportedId;

                byte status = datagramOctets[2];
                reportedId = HexCodec.toInt(new byte[]{datagramOctets[4], datagramOctets[3] });
                // Low nibble is the type and high nibble the version, so status 0x21 gives type 1
                // and version 2.
                type = (status & 0x0f);
                version = (status & 0xf0) >> 4;
                groupId = (datagramOctets[5] & 0xff);
                brightness = (datagramOctets[6] & 0xff);

                // deviceId, the stream source, keys the cache, while reportedId only feeds the
                // CurrentMaxDeviceId preference.
                updateDevice(deviceId, reportedId, type, version, groupId, brightness);
            }
        }else{
            Bundle data = new Bundle();
            data.putInt("DeviceIdSrc", deviceId);
            data.putByteArray("DatagramOctets", datagramOctets);
            data.putInt("StreamSN", sn);

            setChanged();
            notifyObservers(new DeviceStatus(2, data));
        }
    }

    /**
     * Created with the instance and handed to the service in onServiceConnected.
     */
    private final Handler handler = new MessageHandler(this);

    /**
     * Static, and holds only a weak reference to the control center, so the handler does not keep
     * it reachable.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<CsrControlCenter> owner;

        public MessageHandler(CsrControlCenter o) {
            owner = new WeakReference<>(o);
        }

        @Override
        public void handleMessage(final Message msg) {
            CsrControlCenter c = owner.get();

            // Service codes 1, 100, 101, 102, 216, 224, 209, 204 and 201 map to status codes 1, 6,
            // 5, 9, 7, 8, 11, 10 and 100. Codes 213 and 215 go through handleData and
            // notifyStreamEnd, and codes 2, 6 and 226 act without notifying.
            switch (msg.what){
                // bridge connected
                case 1:
                    String addr1 = msg.getData().getString("_ Device Address");
                    // This address is what autoConnect reads later to reconnect directly.
                    AppPreferences.getInstance().putString("LastConnectDevice_", addr1);
                    AppLog.log("MeshService连接成功=" + addr1);

                    c.bridgeConnected = true;

                    c.setChanged();
                    c.notifyObservers(new DeviceStatus(1, msg.getData()));

                    Log.d("AA", "-----------------------------CONNECTED:" + addr1);

                    // Continuous scanning stops once a bridge is connected.
                    c.meshService.setContinuousLeScanEnabled(false);
                    break;

                // bridge disconnected
                case 2:
                    AppLog.log("MeshService连接断开=" + msg.getData().getString("_ Device Address"));

                    c.bridgeConnected = false;

                    // Auto-connect is restarted only when the service is not already running it.
                    if (!c.meshService.isAutoConnectEnabled()) {
                        AppLog.log("MESSAGE_LE_DISCONNECTED 重新自动连接");
                        c.meshService.startAutoConnect(1);
                    }
                    break;

                case 3:
                    break;

                case 4:
                case 225:
                    break;

                case 6:
                    CsrControlCenter.getInstance().autoConnect();
                    break;

                case 100:
                    c.setChanged();
                    c.notifyObservers(new DeviceStatus(6, msg.getData()));
                    break;

                case 101:
                    c.setChanged();
                    c.notifyObservers(new DeviceStatus(5, msg.getData()));
                    break;

                // device associated
                case 102:
                    int deviceId = msg.getData().getInt("DeviceIdSrc");
                    AppLog.log("MeshService关联成功，ID：" + String.format("0x%x", deviceId));

                    c.setChanged();
                    c.notifyObservers(new DeviceStatus(9, msg.getData()));
                    break;

                case 216:
                    int deviceId3 = msg.getData().getInt("DeviceIdSrc");
                    int progress = msg.getData().getInt("_ Association progress");
                    AppLog.log("MeshService关联设备进度，deviceId=" + deviceId3 + ",progress=" + progress);

                    c.setChanged();
                    c.notifyObservers(new DeviceStatus(7, msg.getData()));
                    break;

                case 224:
                    AppLog.log("MeshService关联设备失败");

                    c.setChanged();
                    c.notifyObservers(new DeviceStatus(8, msg.getData()));
                    break;

                case 203:
                    break;

                case 209:
                    byte infoByte = msg.getData().getByte("Info");

                    DeviceInfo[] infoValues = DeviceInfo.values();
                    // Bytes outside the DeviceInfo range, including negative ones from values of
                    // 0x80 and above, give null, which is only logged; observers still get the raw
                    // Bundle.
                    DeviceInfo info = (infoByte >= 0 && infoByte < infoValues.length) ? infoValues[infoByte] : null;

                    AppLog.log("MeshService接收到设备信息:" + info);

                    c.setChanged();
                    c.notifyObservers(new DeviceStatus(11, msg.getData()));
                    break;

                case 204:
                    byte groupIndex = msg.getData().getByte("GroupIndex");
                    int deviceId6 = msg.getData().getInt("DeviceIdSrc");
                    int groupId = msg.getData().getInt("GroupID");
                    AppLog.log("MeshService设置分组成功，deviceId=" + deviceId6 + ",index=" + groupIndex + ",group=" + groupId);

                    c.setChanged();
                    c.notifyObservers(new DeviceStatus(10, msg.getData()));
                    break;

                // stream data received
                case 213:
                    int deviceId7 = msg.getData().getInt("DeviceIdSrc");
                    byte[] data = msg.getData().getByteArray("DatagramOctets");
                    int sn = msg.getData().getInt("StreamSN");

                    AppLog.log("MeshService接收到数据，deviceId="+deviceId7+",data="+HexCodec.toHexString(data));
                    c.handleData(deviceId7, data, sn);
                    break;

                // stream ended
                case 215:
                    int deviceId8 = msg.getData().getInt("DeviceIdSrc");
                    int length = msg.getData().getInt("_ Data length");
                    AppLog.log("MeshService接收到数据结束，deviceId=" + deviceId8 + ",length=" + length);
                    c.notifyStreamEnd(deviceId8, length);
                    break;

                case 226:
                    AppLog.log("MeshService数据包未发送");
                    break;

                // request timed out
                case 201:
                {
                    int expectedMessage = msg.getData().getInt("_EXPECTEDMESSAGE");

                    int id;
                    // UUIDHASH31 takes precedence over DeviceIdSrc when present; the id is used
                    // only for logging.
                    if(msg.getData().containsKey("UUIDHASH31"))
                        id = msg.getData().getInt("UUIDHASH31");
                    else
                        id = msg.getData().getInt("DeviceIdSrc");

                    AppLog.log("MeshService超时，Msg:" + expectedMessage + "，id:" + id);

                    c.setChanged();
                    c.notifyObservers(new DeviceStatus(100, msg.getData()));
                    break;
                }

                // Unlisted codes are logged and otherwise ignored.
                default:
                    AppLog.log("MeshService收到其他信息：" + msg.what);
                    break;
            }
        }
    }
}
