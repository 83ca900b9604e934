package com.seldato.chaoyang;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app on a Robolectric device, started as a device starts it: MainApplication (Robolectric
 * has made it), then the manifest's launcher activity. Activities that the app starts are
 * launched, and those that finish are destroyed, each time the main looper is run. JavaScript
 * is played through the React host's context; promise results and events are printed and kept.
 * The device's camera takes plain grey pictures and records empty videos (the shadows below,
 * named in robolectric.properties), and its window creates the surface of each SurfaceView shown.
 */
public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ReactApplicationContext react;
    public final List<String> events = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Set<SurfaceView> surfaces = java.util.Collections.newSetFromMap(new WeakHashMap<>());

    public Device() throws Exception {
        // the device's media player plays any sound for 0.2 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the device's Android ID, made at its first start as a phone makes it
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));
        react = ((ReactApplication) app).getReactNativeHost().getReactContext();
        react.setDeviceEventEmitter((name, data) -> {
            events.add(name + " " + data);
            System.out.println("event " + name + " " + data);
        });
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the stub server of stubs/server on the port of the serverUrl setting, unless it is up. */
    public static void startStubServer() throws Exception {
        URI uri = URI.create(System.getProperty("serverUrl"));
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket(uri.getHost(), uri.getPort())) {
                return;
            } catch (Exception e) {
                if (i == 0) {
                    Process server = new ProcessBuilder("node", "stubs/server/server.js", String.valueOf(uri.getPort()),
                            new File("target/stub-server").getAbsolutePath()).inheritIO().start();
                    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                }
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stub server did not start");
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Runs the main looper for the given time, as the device's clock advances. */
    public void run(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // another app's screens (WeChat's) are that app's part
            if (app.getPackageName().equals(intent.getComponent().getPackageName())) {
                launch(intent);
            }
        }
        for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                it.remove();
            }
        }
        if (top() != null) {
            createSurfaces(top().getWindow().getDecorView());
        }
    }

    private void createSurfaces(View view) {
        if (view instanceof SurfaceView && surfaces.add((SurfaceView) view)) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        activities.add(Robolectric.buildActivity(screen, intent).setup());
        System.out.println("activity " + screen.getSimpleName());
    }

    /** Calls a @ReactMethod as JavaScript does; the promise prints and keeps what it is given. */
    public JsPromise call(String module, String method, Object... args) throws Exception {
        JsPromise promise = new JsPromise();
        react.callJS(module, method, new JSONArray(args), promise);
        run(0);
        return promise;
    }

    /**
     * Runs the main looper until the promise is settled, for 10 s at most, then lets what its
     * code does after resolving on another thread (such as finishing a screen) settle.
     */
    public Object await(JsPromise promise) throws Exception {
        for (int i = 0; i < 1000 && !promise.settled; i++) {
            Thread.sleep(10);
            run(10);
        }
        Thread.sleep(100);
        run(0);
        return promise.value;
    }

    /**
     * Plays a line: {@code Name.method [json args]}. Name is a native module, the simple name of
     * an activity that is open, or the id of a view of the dialog shown when it holds it, else of the
     * top activity:
     * the module is called as JavaScript calls it, the activity's or view's public method as the
     * device or the user would.
     */
    public JsPromise play(String line) throws Exception {
        int dot = line.indexOf('.');
        int space = line.indexOf(' ') < 0 ? line.length() : line.indexOf(' ');
        String name = line.substring(0, dot);
        String method = line.substring(dot + 1, space).trim();
        JSONArray args = new JSONArray(space < line.length() ? line.substring(space).trim() : "[]");
        if (react.getNativeModules().containsKey(name)) {
            JsPromise promise = new JsPromise();
            react.callJS(name, method, args, promise);
            return promise;
        }
        Object target = null;
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get().getClass().getSimpleName().equals(name)) {
                target = controller.get();
            }
        }
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (target == null && id != 0) {
            target = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
            target = target != null ? target : top().findViewById(id);
        }
        if (target == null) {
            throw new IllegalArgumentException("no module, activity or view " + name);
        }
        invoke(target, method, args);
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void invoke(Object target, String name, JSONArray args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(name) || types.length != args.length()) {
                continue;
            }
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Object arg = args.isNull(i) ? null : args.get(i);
                if (arg instanceof String && types[i].isEnum()) {
                    arg = Enum.valueOf((Class<Enum>) types[i], (String) arg);
                } else if (arg instanceof String && types[i] == byte[].class) {
                    arg = ((String) arg).getBytes(StandardCharsets.UTF_8);
                } else if (arg instanceof JSONObject) {
                    HashMap<String, Object> map = new HashMap<>();
                    JSONObject json = (JSONObject) arg;
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        map.put(key, json.get(key));
                    }
                    arg = map;
                }
                values[i] = arg;
            }
            Object result = m.invoke(target, values);
            System.out.println("→ " + (m.getReturnType() == void.class ? "done" : result));
            return;
        }
        throw new IllegalArgumentException("no method " + name + " with " + args.length() + " arguments");
    }

    /** A JavaScript caller's promise. */
    public static class JsPromise implements Promise {
        public volatile boolean settled;
        public volatile Object value;
        public volatile String error;

        @Override
        public void resolve(Object value) {
            this.value = value;
            settled = true;
            System.out.println("→ resolve " + value);
        }

        @Override
        public void reject(String code, String message) {
            error = code;
            settled = true;
            System.out.println("→ reject " + code + " " + message);
        }
    }

    /** The device's camera: a picture is a grey JPEG of the picture size. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Camera.Size size = getParameters().getPictureSize();
            Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GRAY);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    /** The device's recorder: it creates its output file when it starts (the video stays empty). */
    @Implements(MediaRecorder.class)
    public static class DeviceMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            super.start();
            try {
                new FileOutputStream(getOutputPath()).close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
