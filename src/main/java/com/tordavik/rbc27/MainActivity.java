/*
 * Configures the Capacitor activity as a full-screen game host that keeps the screen on and runs
 * its WebView hardware-accelerated at a preferred 60 Hz. onCreate tunes the WebView once, then
 * applies the window setup and game-state hints. onResume and onWindowFocusChanged reapply the
 * window setup, because the system bars or display mode can change while the activity is away.
 * onPause sets the reported game state to none before the activity stops running.
 */
package com.tordavik.rbc27;

import android.app.GameManager;
import android.app.GameState;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Set only in onCreate; it stays null if the bridge returns no WebView, so every WebView
     * change is guarded.
     */
    private WebView gameView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hardware-accelerate the window before super.onCreate() creates
        // the Capacitor WebView.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // The bridge and its WebView exist only after this call, so WebView tuning has to come
        // after it.
        super.onCreate(savedInstanceState);

        gameView = getBridge().getWebView();
        if (gameView != null) {
            // A software layer would bypass the window's hardware acceleration, so only that case
            // is reset; a hardware layer is left as it is.
            if (gameView.getLayerType() == View.LAYER_TYPE_SOFTWARE) {
                gameView.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            gameView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            gameView.setVerticalScrollBarEnabled(false);
            gameView.setHorizontalScrollBarEnabled(false);
            gameView.getSettings().setDomStorageEnabled(true);
            gameView.getSettings().setMediaPlaybackRequiresUserGesture(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                gameView.setRequestedFrameRate(60.0f);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The true argument lowers the renderer's priority again while the WebView is not
                // visible.
                gameView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
            }
        }

        getWindow().getDecorView().setKeepScreenOn(true);

        // Both calls repeat in onResume, so anything added to them must be safe to run more than
        // once.
        applyGameWindow();
        updatePerformanceHints();
    }

    private void updatePerformanceHints() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null && powerManager.isSustainedPerformanceModeSupported()) {
            getWindow().setSustainedPerformanceMode(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            GameManager gameManager = (GameManager) getSystemService(GAME_SERVICE);
            if (gameManager != null) {
                // false marks the game as not loading, and the mode reports play that may be
                // interrupted.
                gameManager.setGameState(new GameState(false, GameState.MODE_GAMEPLAY_INTERRUPTIBLE));
            }
        }
    }

    private void applyGameWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();

        attrs.preferredRefreshRate = 60.0f;

        // Prefer a 60 Hz mode with the current physical resolution.
        Display display = getWindowManager().getDefaultDisplay();
        if (display != null) {
            Display.Mode currentMode = display.getMode();
            // Picks the first mode with the current physical size within 0.5 Hz of 60. For
            // example, with a current mode of 1080x2400 at 120 Hz, a supported 1080x2400 mode at
            // 59.94 Hz passes, since 0.06 is under 0.5. If nothing matches, preferredDisplayModeId
            // keeps its earlier value.
            for (Display.Mode mode : display.getSupportedModes()) {
                if (mode.getPhysicalWidth() == currentMode.getPhysicalWidth()
                        && mode.getPhysicalHeight() == currentMode.getPhysicalHeight()
                        && Math.abs(mode.getRefreshRate() - 60.0f) < 0.5f) {
                    attrs.preferredDisplayModeId = mode.getModeId();
                    break;
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            attrs.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // The attributes object is a working copy here, so none of the changes above take effect
        // until it is written back.
        window.setAttributes(attrs);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                // The bars are hidden but come back briefly on a swipe; focus regain calls this
                // method again to hide them once more.
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyGameWindow();
        updatePerformanceHints();
    }

    @Override
    public void onPause() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null && powerManager.isSustainedPerformanceModeSupported()) {
            getWindow().setSustainedPerformanceMode(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            GameManager gameManager = (GameManager) getSystemService(GAME_SERVICE);
            if (gameManager != null) {
                // Runs before super.onPause(), so the state is cleared while the activity is still
                // in the resumed state.
                gameManager.setGameState(new GameState(false, GameState.MODE_NONE));
            }
        }

        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyGameWindow();
        }
    }
}
