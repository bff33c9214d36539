package welrerio.meshblelight.mesh;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import welrerio.meshblelight.Models.ApiResult;
import welrerio.meshblelight.Models.DeviceStateInfoBase;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.Models.PIRDeviceStateInfo;
import welrerio.meshblelight.Models.TimerDetailItem;

/**
 * Requests to one device (or group) that wait for its answer: each call blocks, so it runs off the
 * UI thread. The result has code 200 and the data, 408 when no answer came in time (the mesh
 * reports its own timeout sooner for an id no device holds), or 500 when the answer can't be read.
 * Queries go out as parameter packets (LightCommands.buildParamPacket) and come back as stream
 * data from the device.
 */
public class DeviceApi {
    private static final int WAIT_MS = 3000;
    // what a parameter query asks for: the clock, the PIR settings, or timer slot 0x20 + index
    private static final int PARAM_CLOCK = 0x10;
    private static final int PARAM_PIR = 0x1C;
    private static final int PARAM_TIMER = 0x20;

    /**
     * The answer [0x61, type, power, mode, 0, 0x16] to the status query.
     */
    public static ApiResult<DeviceStateInfoBase> getDeviceState(int deviceId) {
        ApiResult<DeviceStateInfoBase> result = new ApiResult<>();
        byte[] answer = query(deviceId, LightCommands.buildStatusQuery(), result);
        if (answer != null)
            read(result, LightCommands.parseDeviceState(answer));
        return result;
    }

    /**
     * The answer [0x61, type, 0, version, 0, 0x16, model name...] to the info request.
     */
    public static ApiResult<LedDeviceInfo> getDeviceInfo(int deviceId) {
        ApiResult<LedDeviceInfo> result = new ApiResult<>();
        byte[] answer = query(deviceId, LightCommands.buildInfoRequest(), result);
        if (answer != null) {
            LedDeviceInfo info = answer.length >= 6 ? LightCommands.parseDeviceInfo(answer) : null;
            if (info != null)
                info.setModelName(new String(answer, 6, answer.length - 6));
            read(result, info);
        }
        return result;
    }

    /**
     * The device must answer the status query; then the mesh takes it out of the network.
     */
    public static ApiResult<Boolean> deleteDevice(int deviceId) {
        ApiResult<Boolean> result = new ApiResult<>();
        if (query(deviceId, LightCommands.buildStatusQuery(), result) != null) {
            CsrControlCenter.getInstance().getMeshService().resetDevice(deviceId);
            result.setData(true);
        }
        return result;
    }

    /**
     * Puts the device in the mesh group (0: in none). The mesh sets the group whatever the type.
     * The data tells whether the device confirmed that group.
     */
    public static ApiResult<Boolean> moveDevice(int groupId, int deviceId, int type) {
        ApiResult<Boolean> result = new ApiResult<>();
        Answer answer = new Answer(deviceId, 10);
        CsrControlCenter.getInstance().getMeshService().setModelGroupId(deviceId, groupId);
        DeviceStatus status = answer.await();
        if (status == null)
            result.setError(408, "No answer from device " + deviceId);
        else
            result.setData(status.data.getInt("GroupID") == groupId);
        return result;
    }

    /**
     * Switches the device or group to the opposite of the power its (first) answer reports; the
     * data is the new power.
     */
    public static ApiResult<Boolean> togglePower(int id) {
        ApiResult<DeviceStateInfoBase> state = getDeviceState(id);
        ApiResult<Boolean> result = new ApiResult<>();
        if (state.getCode() != 200) {
            result.setError(state.getCode(), state.getMessage());
        } else {
            boolean on = !state.getData().isPowerOn();
            CsrControlCenter.sendData(id, LightCommands.buildSwitchPacket(on), true);
            result.setData(on);
        }
        return result;
    }

    /**
     * The answer is the clock body [year - 2000, month, day, hour, minute, second].
     */
    public static ApiResult<Calendar> getDeviceTime(int deviceId) {
        ApiResult<Calendar> result = new ApiResult<>();
        byte[] answer = query(deviceId, LightCommands.buildParamPacket(PARAM_CLOCK), result);
        if (answer != null)
            read(result, LightCommands.parseClock(answer));
        return result;
    }

    /**
     * The answer is the slot's timer packet (LightCommands.buildTimerPacket); a slot never set
     * answers state 2, free.
     */
    public static ApiResult<TimerDetailItem> getTimer(int deviceId, int index) {
        ApiResult<TimerDetailItem> result = new ApiResult<>();
        byte[] answer = query(deviceId, LightCommands.buildParamPacket(PARAM_TIMER + index), result);
        if (answer != null) {
            TimerDetailItem timer = null;
            if (answer.length == 8 && ((answer[1] >> 4) & 0x0F) == index) {
                timer = new TimerDetailItem(index);
                timer.setTime(answer[2], answer[3]);
                timer.setState((byte) (answer[1] & 0x0F));
                timer.setWeekMask(answer[4]);
                timer.setMode(answer[5]);
                timer.setWarmValue(answer[6]);
                timer.setBrightness(answer[7]);
            }
            read(result, timer);
        }
        return result;
    }

    /**
     * The answer is the last PIR settings packet (LightCommands.buildPirPacket): [opcode,
     * 0x55 enabled or 0xAA, minutes, start warm or brightness, start cool, end warm or brightness,
     * end cool, 0x1C].
     */
    public static ApiResult<PIRDeviceStateInfo> getPirState(int deviceId) {
        ApiResult<PIRDeviceStateInfo> result = new ApiResult<>();
        byte[] answer = query(deviceId, LightCommands.buildParamPacket(PARAM_PIR), result);
        if (answer != null) {
            PIRDeviceStateInfo pir = null;
            if (answer.length == 8 && answer[7] == 0x1C) {
                pir = new PIRDeviceStateInfo();
                pir.setEnabled(answer[1] == 0x55);
                pir.setDuration(answer[2] & 0xFF);
                pir.setStartBrightness(answer[3] & 0xFF);
                pir.setStartWarm(answer[3] & 0xFF);
                pir.setStartCool(answer[4] & 0xFF);
                pir.setEndBrightness(answer[5] & 0xFF);
                pir.setEndWarm(answer[5] & 0xFF);
                pir.setEndCool(answer[6] & 0xFF);
            }
            read(result, pir);
        }
        return result;
    }

    /**
     * Sends the packet and returns the device's answer, or null (result then holds the error).
     */
    private static byte[] query(int id, byte[] packet, ApiResult<?> result) {
        Answer answer = new Answer(id, 2);
        CsrControlCenter.sendData(id, packet, true);
        DeviceStatus status = answer.await();
        if (status == null) {
            result.setError(408, "No answer from device " + id);
            return null;
        }
        return status.data.getByteArray("DatagramOctets");
    }

    private static <T> void read(ApiResult<T> result, T data) {
        if (data == null)
            result.setError(500, "The device's answer can't be read");
        else
            result.setData(data);
    }

    /**
     * Waits for the first status of that code from the device (from any device for a group id),
     * or for the mesh's timeout for that id.
     */
    private static class Answer implements Observer {
        private final int id;
        private final int code;
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile DeviceStatus status;

        Answer(int id, int code) {
            this.id = id;
            this.code = code;
            CsrControlCenter.getInstance().addObserver(this);
        }

        @Override
        public void update(Observable observable, Object data) {
            DeviceStatus s = (DeviceStatus) data;
            int src = s.data.getInt("DeviceIdSrc");
            if (status == null && (s.code == 100 && src == id || s.code == code && (src == id || id <= 0x8000))) {
                status = s;
                done.countDown();
            }
        }

        DeviceStatus await() {
            try {
                done.await(WAIT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            CsrControlCenter.getInstance().deleteObserver(this);
            DeviceStatus s = status;
            return s != null && s.code == code ? s : null;
        }
    }
}
