package com.zenritor.shine;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.media.MediaBrowserServiceCompat;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.sun.net.httpserver.HttpServer;
import com.zenritor.shine.audioplayer.MediaPlaybackService;
import com.zenritor.shine.audioplayer.ShinePackage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** What the device does for the app and Robolectric does not: the host's part, no more. */
public final class Host {

    /** The service that MainActivity's media browser is bound to. */
    public static MediaPlaybackService service;

    public static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** Creates a new MediaPlaybackService, which the next bind reaches, as the system would. */
    public static void createService() {
        ComponentName component = new ComponentName(app(), MediaPlaybackService.class);
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component);
        service = Robolectric.buildService(MediaPlaybackService.class, bind).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
    }

    /** Binds MediaPlaybackService as the system would and starts MainActivity from the launcher. */
    public static ActivityController<MainActivity> startMainActivity() {
        MainApplication app = app();
        // SoLoader, which React Native starts, needs the folder a device installs native code in.
        app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getAbsolutePath();
        createService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The app's module of that JavaScript name, as the app's package creates it for React Native. */
    @SuppressWarnings("unchecked")
    public static <T extends NativeModule> T module(String name, ReactApplicationContext context) {
        for (ReactPackage reactPackage : app().getReactNativeHost().getReactInstanceManager().getPackages()) {
            if (reactPackage instanceof ShinePackage) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    if (module.getName().equals(name)) {
                        return (T) module;
                    }
                }
            }
        }
        throw new AssertionError("no module " + name);
    }

    public static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    /** An object of that interface that writes each call down, as "method[arguments]". */
    public static <T> T recorder(Class<T> type, List<String> calls) {
        return proxy(type, (proxy, method, args) -> {
            calls.add(method.getName() + Arrays.toString(args));
            return method.getReturnType() == boolean.class ? false : null;
        });
    }

    /** A web server on this machine with these files (path, bytes, ...); any other path is 404. */
    public static HttpServer serve(Object... files) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (int i = 0; i < files.length; i += 2) {
            byte[] body = (byte[]) files[i + 1];
            server.createContext((String) files[i], exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The React context that the loaded JavaScript would give the app, with MainActivity resumed in
     * it: what the modules emit to JavaScript is written down in emitted.
     */
    public static ReactApplicationContext reactContext(MainActivity activity, List<String> emitted) throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(app());
        context.initializeWithInstance(proxy(CatalystInstance.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getJSModule":
                    return recorder(DeviceEventManagerModule.RCTDeviceEventEmitter.class, emitted);
                case "getReactQueueConfiguration":
                    return ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault(), e -> {
                        throw new IllegalStateException(e);
                    });
                default:
                    return method.getReturnType() == boolean.class ? false : null;
            }
        }));
        Field current = ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
        current.setAccessible(true);
        current.set(app().getReactNativeHost().getReactInstanceManager(), context);
        context.onHostResume(activity);
        return context;
    }

    /** FileProvider keeps the app's folders from its first use; each Robolectric test has new ones. */
    public static void forgetFileProviderFolders() throws Exception {
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    /**
     * The classes that CatalystInstance's methods name load RN's native library, which the JVM
     * cannot; the stand-in CatalystInstance goes without it.
     */
    @Implements(ReactBridge.class)
    public static class ShadowReactBridge {
        @Implementation
        protected static void staticInit() {
        }
    }

    private Host() {
    }
}
