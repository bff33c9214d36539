/*
 * Asks a web endpoint for the latest version number and reports the outcome through a listener.
 * checkVersion builds a WebRequest, and its result callback either reads an integer versionCode
 * from the JSON body and passes it to onVersion, or passes an error code and message to onError.
 */
package smb.codec;

import org.json.JSONException;
import org.json.JSONObject;

import welrerio.meshblelight.WebService.WebRequest;
import welrerio.meshblelight.WebService.WebResult;

public class VersionChecker {
    public interface VersionListener {
        void onVersion(int version);
        void onError(int reason, String error);
    }

    /**
     * Receives exactly one callback, onVersion or onError, per response delivered to the request's
     * result listener.
     */
    private VersionListener listener;

    public VersionChecker(VersionListener listener) {
        this.listener = listener;
    }

    public void checkVersion() {
        WebRequest task = new WebRequest("http://updates.example/download/app/version.aspx");
        task.setListener(new WebRequest.ResultListener() {
            @Override
            public void onResult(WebResult rsp) {
                if (rsp.success) {
                    try {
                        // A body that is not JSON, or that lacks an integer versionCode, throws
                        // here and becomes onError with the response's own errorCode and the parse
                        // message.
                        JSONObject obj = new JSONObject(rsp.body);
                        int version = obj.getInt("versionCode");
                        listener.onVersion(version);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(rsp.errorCode, e.getMessage());
                    }
                } else {
                    listener.onError(rsp.errorCode, rsp.errorMessage);
                }
            }
        });
        task.send(5, 3);
    }
}
