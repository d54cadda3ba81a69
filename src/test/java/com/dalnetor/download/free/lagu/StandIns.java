package com.dalnetor.download.free.lagu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.a.AeMainSplashScreen;
import com.dalnetor.download.free.lagu.d.DbAturan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

/**
 * Test helpers: a folder of generated mp3 files, the stand-in servers of stubs/ on the ports of
 * settings.xml, a wait that runs the main looper, and the sign-in done by the app's own start
 * chain from the step after the licence check.
 */
public final class StandIns {

    private StandIns() {}

    /** Writes count mp3 files (ID3v2.3 title/artist/year, then silent MPEG-1 Layer III frames). */
    public static File mp3s(int count) throws IOException {
        File dir = Files.createTempDirectory("mp3s").toFile();
        for (int i = 1; i <= count; i++)
            mp3(new File(dir, String.format("Track %02d.mp3", i)), "Track " + i, 40);
        return dir;
    }

    public static void mp3(File file, String title, int frames) throws IOException {
        file.getParentFile().mkdirs();
        byte[] tag = concat(frame("TIT2", title), frame("TPE1", "Band"), frame("TYER", "2019"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (tag.length >> 7), (byte) (tag.length & 127)});
            out.write(tag);
            byte[] audio = new byte[417];
            audio[0] = (byte) 0xFF; audio[1] = (byte) 0xFB; audio[2] = (byte) 0x90; audio[3] = 0x64;
            for (int i = 0; i < frames; i++) out.write(audio);
        }
    }

    private static byte[] frame(String id, String text) {
        byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
        byte[] f = new byte[11 + t.length];
        System.arraycopy(id.getBytes(StandardCharsets.ISO_8859_1), 0, f, 0, 4);
        f[7] = (byte) (t.length + 1);
        System.arraycopy(t, 0, f, 11, t.length);
        return f;
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] all = new byte[n];
        n = 0;
        for (byte[] p : parts) { System.arraycopy(p, 0, all, n, p.length); n += p.length; }
        return all;
    }

    public static StubServers servers(File folder) throws Exception {
        return servers(folder, false);
    }

    /** Starts the stand-ins on the ports that the app's settings name (waits while they are taken). */
    public static StubServers servers(File folder, boolean ghost) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int api = URI.create(app.getString(R.string.server_url)).getPort();
        int config = URI.create(app.getString(R.string.config_url)).getPort();
        for (int i = 0; ; i++) {
            try {
                return StubServers.start(folder, api, config, app.getString(R.string.api_key), ghost, StubServers.PROMOTE);
            } catch (BindException e) {
                if (i == 600) throw e;
                Thread.sleep(200);
            }
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Signs in through the splash screen's own chain, begun at the step after the licence check
     * (which always refuses here): server check, permission, signed config, account, token.
     */
    public static AeMainSplashScreen signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AeMainSplashScreen splash = Robolectric.buildActivity(AeMainSplashScreen.class).setup().get();
        behindCheck(splash, "checkServer");
        final DbAturan aturan = new DbAturan(app);
        until(() -> !aturan.getToken().isEmpty());
        return splash;
    }

    public static void behindCheck(Object activity, String step) throws Exception {
        Method method = AeMainSplashScreen.class.getDeclaredMethod(step);
        method.setAccessible(true);
        method.invoke(activity);
    }
}
