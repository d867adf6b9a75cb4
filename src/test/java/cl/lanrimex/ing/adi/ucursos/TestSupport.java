package cl.lanrimex.ing.adi.ucursos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import stub.PortalStubServer;

/** Shared setup: the stand-in server, fresh singletons and waiting on OkHttp's threads. */
public final class TestSupport {

    /**
     * Starts the stand-in once per JVM (the app reads its URLs once per class loader) and drops
     * the singletons that keep an earlier test's application.
     */
    public static void setUp() throws Exception {
        if (System.getProperty("upasaporte.url") == null) {
            Path version = Files.createTempFile("version", ".properties");
            Files.copy(Paths.get("stubs/version.properties"), version, StandardCopyOption.REPLACE_EXISTING);
            PortalStubServer server = PortalStubServer.start(0, Paths.get("stubs/users.properties"), version);
            String base = "http://127.0.0.1:" + server.getPort();
            System.setProperty("stub.version.file", version.toString());
            System.setProperty("upasaporte.url", base + "/auth/api");
            System.setProperty("upasaporte.reset.url", base + "/auth/reset");
            System.setProperty("updatechecker.url", base + "/api/0/kernel/version.json");
        }
        for (Class<?> type : new Class<?>[] {DBHelper.class, UcursosApi.class}) {
            Field instance = type.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Rewrites the version that the update stand-in serves. */
    public static void serveVersion(int versionCode, String versionName) throws Exception {
        Files.writeString(Paths.get(System.getProperty("stub.version.file")),
                "android_min_sdk=21\nandroid_version_code=" + versionCode + "\nandroid_version_name=" + versionName + "\n");
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
