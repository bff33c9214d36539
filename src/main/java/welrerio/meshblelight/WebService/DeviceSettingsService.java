/*
 * Sends the mesh network to the share server and fetches one back by its code. shareSettings
 * builds a JSON body with the password, the highest id, the groups and the devices, and POSTs it.
 * fetchSettings GETs the share URL with the code appended, and parseSettings turns the answer into
 * SODeviceSettings. Both use WebRequest with 5-second timeouts and 3 retries, and map its result
 * to ApiResponse: 0 with data on success, otherwise the HTTP status or -1.
 */
package welrerio.meshblelight.WebService;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.WebService.Models.SODevice;
import welrerio.meshblelight.WebService.Models.SODeviceSettings;
import welrerio.meshblelight.WebService.Models.SOGroup;
import welrerio.meshblelight.data.GroupInfo;

/**
 * Shares the mesh network through the share server and fetches a shared one by its code. The
 * callback is answered on the UI thread; code 0 is success.
 */
public class DeviceSettingsService {
    /**
     * Answered once per call: with the result of the request, or at once if the body cannot be
     * built or parsed.
     */
    public interface ResponseCallback<T> {
        void onResponse(ApiResponse<T> response);
    }

    /**
     * The POST to share goes to this URL; the fetch appends "/" and the encoded code.
     */
    private static final String SHARE_URL = "http://mesh.lighting.example/WebBLE/api/share";

    /**
     * The password goes as given (callers encode it). The answer's data is the share code.
     */
    public static void shareSettings(String password, int currentMaxId, ArrayList<LedDeviceInfo> devices,
                                     ArrayList<GroupInfo> groups, final ResponseCallback<String> callback) {
        // The JSON keys are the ones parseSettings reads, so a shared network reads back into the
        // same fields.
        String body;
        try {
            JSONArray groupArray = new JSONArray();
            for (GroupInfo group : groups)
                groupArray.put(new JSONObject().put("GroupId", group.getGroupId()).put("Name", group.getName()));
            JSONArray deviceArray = new JSONArray();
            for (LedDeviceInfo device : devices)
                deviceArray.put(new JSONObject().put("DeviceId", device.getDeviceId()).put("Name", device.getName())
                        .put("Type", device.getType()).put("Version", device.getVersion())
                        .put("GroupId", device.getGroupId()));
            body = new JSONObject().put("Password", password).put("CurrentMaxID", currentMaxId)
                    .put("Groups", groupArray).put("Devices", deviceArray).toString();
        } catch (JSONException e) {
            // A body that fails to build answers -1 synchronously, before any request is made.
            callback.onResponse(new ApiResponse<String>(-1, null));
            return;
        }
        WebRequest request = new WebRequest(SHARE_URL, body);
        request.setListener(new WebRequest.ResultListener() {
            @Override
            public void onResult(WebResult rsp) {
                // On success the body, which is the share code, is passed as is. On failure the
                // data is null, since WebRequest fills the body only for a 200 answer.
                callback.onResponse(new ApiResponse<>(rsp.success ? 0 : rsp.errorCode, rsp.body));
            }
        });
        // Connect and read each wait up to 5 seconds. An I/O failure is tried again up to 3 more
        // times; a non-200 status ends the attempts at once.
        request.send(5, 3);
    }

    public static void fetchSettings(String code, final ResponseCallback<SODeviceSettings> callback) {
        // The code is URI-encoded so that characters such as "/" or spaces stay inside one path
        // segment.
        WebRequest request = new WebRequest(SHARE_URL + "/" + Uri.encode(code));
        request.setListener(new WebRequest.ResultListener() {
            @Override
            public void onResult(WebResult rsp) {
                if (!rsp.success) {
                    callback.onResponse(new ApiResponse<SODeviceSettings>(rsp.errorCode, null));
                    return;
                }
                SODeviceSettings settings;
                try {
                    // A malformed body maps to -1, the same code as getting no answer.
                    settings = parseSettings(rsp.body);
                } catch (JSONException e) {
                    callback.onResponse(new ApiResponse<SODeviceSettings>(-1, null));
                    return;
                }
                callback.onResponse(new ApiResponse<>(0, settings));
            }
        });
        request.send(5, 3);
    }

    /**
     * getString, getInt and getJSONArray throw when a key is missing or has the wrong type, and
     * that fails the whole parse. Only Name is optional: optString gives "" when it is absent.
     */
    private static SODeviceSettings parseSettings(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        SODeviceSettings settings = new SODeviceSettings();
        settings.Password = json.getString("Password");
        settings.CurrentMaxID = json.getInt("CurrentMaxID");
        JSONArray groups = json.getJSONArray("Groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject item = groups.getJSONObject(i);
            SOGroup group = new SOGroup();
            group.GroupId = item.getInt("GroupId");
            group.Name = item.optString("Name");
            settings.Groups.add(group);
        }
        JSONArray devices = json.getJSONArray("Devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject item = devices.getJSONObject(i);
            SODevice device = new SODevice();
            device.DeviceId = item.getInt("DeviceId");
            device.Name = item.optString("Name");
            device.Type = item.getInt("Type");
            device.Version = item.getInt("Version");
            device.GroupId = item.getInt("GroupId");
            settings.Devices.add(device);
        }
        return settings;
    }
}
