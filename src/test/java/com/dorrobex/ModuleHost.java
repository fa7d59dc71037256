package com.dorrobex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.dorrobex.audiostreamer.UzAudioStreamer;
import com.dorrobex.floatview.FloatViewKTModule;
import com.dorrobex.imagetools.ImageToolsModule;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the host engine's part for the three modules, and no more, under Robolectric.
 * Runs the calls in the file that -Dcalls names, one a line: "Module.method {json}" calls
 * jsmethod_method of that module, "wait N" lets N ms pass. Prints every answer as
 * "Module.method -> {json}", and at the end calls each module's onClean.
 * <pre>mvn -q test -Dtest=ModuleHost -Dcalls=FILE</pre>
 * The tests use it too, as the host that joins the modules to Android.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModuleHost {

    /**
     * The names a calls file may use. An unknown name has no class here and fails in module().
     */
    private static final Map<String, Class<? extends UZModule>> MODULES = Map.of(
            "UzAudioStreamer", UzAudioStreamer.class,
            "FloatViewKTModule", FloatViewKTModule.class,
            "ImageToolsModule", ImageToolsModule.class);

    public Activity activity;
    public UZWebView webView;
    public final List<Intent> openedActivities = new ArrayList<>();
    /**
     * Kept in insertion order, so clean() calls onClean in the order the modules were first used.
     */
    private final Map<String, UZModule> modules = new LinkedHashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Each startCommand gets a new, rising id, as Android hands them out.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("name the calls file: -Dcalls=FILE");
        }
        start();
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("wait ")) {
                waitFor(Long.parseLong(line.substring(5).trim()));
                continue;
            }
            int dot = line.indexOf('.');
            int space = line.indexOf(' ');
            // Only the first space splits, so the JSON may hold spaces. "UzAudioStreamer.pause"
            // has module UzAudioStreamer, method pause and the parameters {}.
            String method = space < 0 ? line.substring(dot + 1) : line.substring(dot + 1, space);
            call(line.substring(0, dot), method, space < 0 ? "{}" : line.substring(space + 1));
        }
        // Runs what is still queued before the modules clean up.
        waitFor(0);
        clean();
    }

    /**
     * Makes the Activity and the web view, gives MediaPlayer the media info of local WAV files, and
     * lets the app draw over others, as its user would have.
     */
    public ModuleHost start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new UZWebView(activity);
        // Every data source gets its duration from wavInfo, unless a test adds its own info for
        // it.
        ShadowMediaPlayer.setMediaInfoProvider(ModuleHost::wavInfo);
        ShadowSettings.setCanDrawOverlays(true);
        return this;
    }

    /** A WAV file's duration read from the file; null, as for a source a device can't open, otherwise. */
    public static ShadowMediaPlayer.MediaInfo wavInfo(DataSource source) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new File((String) ReflectionHelpers.getField(source, "dataSource")));
            // The duration in ms is frames * 1000 / frame rate: 24000 frames at 8000 Hz give 3000.
            // The 1000L keeps the product in long. The 0 means no preparation delay.
            return new ShadowMediaPlayer.MediaInfo((int) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate()), 0);
        } catch (Exception e) {
            // Any failure, not only a file that isn't WAV, gives null.
            return null;
        }
    }

    /** The module of that simple class name, made once on the web view. */
    public UZModule module(String name) throws Exception {
        UZModule module = modules.get(name);
        if (module == null) {
            // Each module class needs a public constructor taking a UZWebView.
            module = MODULES.get(name).getConstructor(UZWebView.class).newInstance(webView);
            modules.put(name, module);
        }
        return module;
    }

    /** Calls jsmethod_method with the JSON as its parameters; the answers are added to the list as they come. */
    public List<JSONObject> call(String module, String method, String json) throws Exception {
        // Synchronized, as background threads may answer while the test reads the list.
        List<JSONObject> answers = Collections.synchronizedList(new ArrayList<>());
        UZModuleContext context = new UZModuleContext(json, webView, answer -> {
            System.out.println(module + "." + method + " -> " + answer);
            answers.add(answer);
        });
        UZModule target = module(module);
        // getMethod finds only public jsmethod_ methods. An exception thrown by the module comes
        // out wrapped in InvocationTargetException.
        target.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(target, context);
        // Services and activities are dealt with before idling, so a started service exists when
        // work posted for it runs.
        actOnIntents();
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    /** Does what Android would with the services and activities that the modules asked for. */
    @SuppressWarnings("unchecked")
    private void actOnIntents() throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // A service is built and created once per class. A later start only gets
                // onStartCommand, as on Android.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Stops come after starts, so a start and a stop in one call leave the service destroyed.
        while ((intent = application.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        while ((intent = application.getNextStartedActivity()) != null) {
            System.out.println("opened activity " + intent.getAction() + " " + intent.getData());
            openedActivities.add(intent);
        }
    }

    /** Lets ms pass on the main looper's clock and in real time, for work in the background. */
    public void waitFor(long ms) throws InterruptedException {
        // The end is taken before idling, so the real sleep covers only the time idling didn't
        // already use.
        long end = System.currentTimeMillis() + ms;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
        // Runs what background threads posted during the sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, up to ten seconds, for the first answer that background work sends. */
    public static JSONObject firstAnswer(List<JSONObject> answers) throws InterruptedException {
        // 200 tries of 50 ms make the ten seconds.
        for (int i = 0; i < 200 && answers.isEmpty(); i++) {
            Thread.sleep(50);
        }
        return answers.isEmpty() ? null : answers.get(0);
    }

    /** The page goes: each module's onClean, as the host calls it. */
    public void clean() throws Exception {
        Method onClean = UZModule.class.getDeclaredMethod("onClean");
        // onClean is not public on UZModule.
        onClean.setAccessible(true);
        for (Map.Entry<String, UZModule> module : modules.entrySet()) {
            onClean.invoke(module.getValue());
            System.out.println(module.getKey() + ".onClean");
        }
    }
}
