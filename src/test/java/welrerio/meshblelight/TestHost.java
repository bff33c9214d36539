package welrerio.meshblelight;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.csr.csrmesh2.MeshService;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import server.ShareServer;
import welrerio.meshblelight.mesh.CsrControlCenter;

/**
 * What the tests share: the host's part (the mesh service's binder, the share server stand-in)
 * and running the UI thread while the app's threads answer.
 */
public final class TestHost {
    private TestHost() {
    }

    /** The mesh service, handed to the app's bindService as the host does. */
    public static MeshService meshService() {
        Application app = RuntimeEnvironment.getApplication();
        MeshService service = Robolectric.setupService(MeshService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MeshService.class), service.onBind(null));
        return service;
    }

    /** The mesh service with CsrControlCenter bound to it and the bridge connected. */
    public static MeshService bindMesh() {
        MeshService service = meshService();
        CsrControlCenter.init(RuntimeEnvironment.getApplication()).bindBridgeService();
        idle();
        return service;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread (and its clock) until the condition holds, as the app's tasks answer through it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** A blocking request, off the UI thread as the app makes it. */
    public static <T> T fromDevice(Callable<T> request) throws Exception {
        FutureTask<T> task = new FutureTask<>(request);
        new Thread(task).start();
        waitFor(task::isDone);
        return task.get();
    }

    /** The last packet CsrControlCenter handed to the mesh, from its debug log: "hex to id". */
    public static String lastSent() {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MeshBLELight")) {
            if (item.msg.startsWith("aaaaa,SendData:"))
                last = item.msg.substring(15).replace(",到ID:", " to ");
        }
        return last;
    }

    /** The share server stand-in for each test, meshblelight.webhost pointing at it; it serves versionFile (empty at first). */
    public static class ShareHost extends TemporaryFolder {
        public Path versionFile;
        private ShareServer server;

        @Override
        protected void before() throws Throwable {
            super.before();
            versionFile = newFile("version.json").toPath();
            server = new ShareServer(0, versionFile);
            System.setProperty("meshblelight.webhost", "http://127.0.0.1:" + server.port());
        }

        @Override
        protected void after() {
            System.clearProperty("meshblelight.webhost");
            server.stop();
            super.after();
        }
    }
}
