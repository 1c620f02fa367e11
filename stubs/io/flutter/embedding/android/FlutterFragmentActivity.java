// Stand-in for Flutter's FlutterFragmentActivity (the host engine is not served here): an androidx
// FragmentActivity that makes a FlutterEngine, shows a plain content view that holds platform
// views, lets the subclass configure the engine, and attaches the activity-aware plugins.
package io.flutter.embedding.android;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import androidx.fragment.app.FragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        FrameLayout content = new FrameLayout(this);
        setContentView(content);
        configureFlutterEngine(flutterEngine);
        flutterEngine.attachToActivity(this, content);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public boolean shouldHandleDeeplinking() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        flutterEngine.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.detachFromActivity();
        flutterEngine.destroy();
        super.onDestroy();
    }
}
