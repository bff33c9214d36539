package welrerio.meshblelight.WebService;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request, sent off the UI thread; the listener gets the result on the UI thread. A
 * request with a body is a POST of that JSON, otherwise a GET.
 */
public class WebRequest {
    public interface ResultListener {
        void onResult(WebResult rsp);
    }

    private final String url;
    private final String body;
    private ResultListener listener;

    public WebRequest(String url) {
        this(url, null);
    }

    public WebRequest(String url, String body) {
        this.url = url;
        this.body = body;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * The system property "meshblelight.webhost" (e.g. http://127.0.0.1:8080) takes the place of
     * the scheme and host of every web request; unset, the code's own hosts are used.
     */
    static String resolve(String url) {
        String host = System.getProperty("meshblelight.webhost");
        if (host == null || host.isEmpty())
            return url;
        return host + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    /**
     * Waits up to timeoutSeconds to connect and again to read; a request that gets no answer is
     * tried again up to retries times.
     */
    public void send(final int timeoutSeconds, final int retries) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final WebResult result = new WebResult();
                for (int i = 0; i <= retries; i++) {
                    try {
                        request(timeoutSeconds * 1000, result);
                        break;
                    } catch (IOException e) {
                        result.errorCode = -1;
                        result.errorMessage = e.getMessage();
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onResult(result);
                    }
                });
            }
        }).start();
    }

    private void request(int timeoutMs, WebResult result) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(resolve(url)).openConnection();
        try {
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                result.success = true;
                result.errorCode = 0;
                result.errorMessage = null;
                result.body = read(conn.getInputStream());
            } else {
                result.errorCode = status;
                result.errorMessage = conn.getResponseMessage();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }
}
