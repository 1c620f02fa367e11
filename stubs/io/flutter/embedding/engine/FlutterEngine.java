// Stand-in for the Flutter engine (the host engine is not served here). It keeps the plugins, the
// channels' handlers and the platform-view factories, and offers a Dart side that a test or a try
// uses in place of the Dart code: invoke a method, listen to an event channel, read what a
// BasicMessageChannel sent, create and dispose a platform view.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the registered plugins, channel handlers and view factories in maps, and lets a caller
 * play Dart's side by calling them directly, with no Dart code running. Unlike Flutter's engine,
 * getPlugins().add registers a plugin again when one of its class is already present, destroy does
 * not call onDetachedFromActivity before onDetachedFromEngine, and no config-change detach or
 * reattach is ever sent. An exception a handler throws in invokeMethod reaches the caller instead
 * of coming back as an error result. listen keeps an error event as its code alone and drops
 * endOfStream, and messages keeps every object sent.
 */
public class FlutterEngine {
    private static final String TAG = "FlutterEngine";

    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final Map<String, Object> handlers = new HashMap<>();
    private final Map<String, List<Object>> sentMessages = new HashMap<>();
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> platformViews = new HashMap<>();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final List<io.flutter.plugin.common.PluginRegistry.ActivityResultListener> resultListeners = new CopyOnWriteArrayList<>();
    private Activity activity;
    private ViewGroup platformViewContainer;

    private final BinaryMessenger messenger = new BinaryMessenger() {
        @Override
        public void setMessageHandler(String channel, Object handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }

        @Override
        public void send(String channel, Object message) {
            messages(channel).add(message);
        }
    };

    private final PlatformViewRegistry platformViewRegistry = (viewTypeId, factory) -> {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    };

    private final ActivityPluginBinding activityBinding = new ActivityPluginBinding() {
        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addActivityResultListener(io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener) {
            resultListeners.add(listener);
        }

        @Override
        public void removeActivityResultListener(io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener) {
            resultListeners.remove(listener);
        }
    };

    private final PluginRegistry pluginRegistry = plugin -> {
        plugins.add(plugin);
        plugin.onAttachedToEngine(FlutterEngine.this.pluginBinding);
        if (activity != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
        Log.i(TAG, "plugin registered: " + plugin.getClass().getName());
    };

    public FlutterEngine(Context context) {
        this.pluginBinding = new FlutterPlugin.FlutterPluginBinding(
                context.getApplicationContext(), messenger, platformViewRegistry);
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    /** The host activity attaches; platform views go into container. */
    public void attachToActivity(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.platformViewContainer = container;
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void detachFromActivity() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        for (PlatformView view : new ArrayList<>(platformViews.values())) {
            view.dispose();
        }
        platformViews.clear();
        resultListeners.clear();
        activity = null;
        platformViewContainer = null;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener : resultListeners) {
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }

    // ---- The Dart side ----

    /** Invokes a method as Dart does; a channel with no handler answers notImplemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        Object handler = handlers.get(channel);
        if (!(handler instanceof MethodChannel.MethodCallHandler)) {
            result.notImplemented();
            return;
        }
        ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
    }

    /** Listens to an event channel; the returned list fills with the events as they arrive. */
    public List<Object> listen(String channel, Object arguments) {
        List<Object> events = new CopyOnWriteArrayList<>();
        Object handler = handlers.get(channel);
        if (handler instanceof EventChannel.StreamHandler) {
            ((EventChannel.StreamHandler) handler).onListen(arguments, new EventChannel.EventSink() {
                @Override
                public void success(Object event) {
                    events.add(event);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    events.add(errorCode);
                }

                @Override
                public void endOfStream() {}
            });
        }
        return events;
    }

    public void cancel(String channel, Object arguments) {
        Object handler = handlers.get(channel);
        if (handler instanceof EventChannel.StreamHandler) {
            ((EventChannel.StreamHandler) handler).onCancel(arguments);
        }
    }

    /** What the platform side sent on a BasicMessageChannel, oldest first. */
    public List<Object> messages(String channel) {
        List<Object> list = sentMessages.get(channel);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            sentMessages.put(channel, list);
        }
        return list;
    }

    /** Whether a platform-view type is registered. */
    public boolean hasViewType(String viewType) {
        return factories.containsKey(viewType);
    }

    /** Creates a platform view as Dart's platform_views create does, and adds it to the activity. */
    public View createPlatformView(String viewType, int id, Object params) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null || activity == null) {
            throw new IllegalStateException("cannot create platform view " + viewType);
        }
        PlatformView platformView = factory.create(activity, id, params);
        platformViews.put(id, platformView);
        View view = platformView.getView();
        platformViewContainer.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public void disposePlatformView(int id) {
        PlatformView platformView = platformViews.remove(id);
        if (platformView == null) {
            return;
        }
        platformViewContainer.removeView(platformView.getView());
        platformView.dispose();
    }
}
