package com.tordavik.rbc27;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.GameManager;
import android.app.GameState;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager.LayoutParams;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.GameService.class, MainActivityTest.ServiceWorkers.class})
public class MainActivityTest {

    /** Stand-in for the game service, which Robolectric lacks: records each state. */
    @Implements(GameManager.class)
    public static class GameService {
        /**
         * Static, so it is shared across instances and tests; launch clears it before each start
         * so a test sees only its own reports.
         */
        static final List<GameState> states = new ArrayList<>();

        /**
         * The empty shadow constructor means creating the manager does nothing beyond building the
         * object.
         */
        @Implementation
        protected void __constructor__(Context context, Handler handler) {}

        @Implementation
        protected void setGameState(GameState state) {
            states.add(state);
        }
    }

    /** Stand-in for the WebView's ServiceWorkerController, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // ServiceWorkerController is abstract, so this anonymous subclass fills in its two
            // abstract methods with no behaviour, and each call returns a new one.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    // Mode id 4, 320 by 470 at 59.94 Hz; tests expect its id as preferredDisplayModeId even though
    // it is not exactly 60 Hz.
    private static final Display.Mode SIXTY_HZ = new Display.Mode(4, 320, 470, 59.94f);
    // Set by launch; tests then use it to pause, resume or change focus on that same activity.
    private ActivityController<MainActivity> controller;

    /** Starts MainActivity as the launcher does, on a display with these modes. */
    private MainActivity launch(Display.Mode... modes) {
        PackageInfo webView = new PackageInfo(); // stand-in for the installed WebView
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        // Makes WebView report an installed provider package while the activity sets up.
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.tordavik.rbc27");
        // Confirms the manifest's launcher entry points at MainActivity, so the test starts what a
        // launcher tap would.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        GameService.states.clear();
        // setup runs the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** The window attributes that the window manager was last given. */
    private LayoutParams given() {
        // ViewRootImpl's copy holds what was last pushed to the view root, unlike
        // window.getAttributes, which also shows changes not yet applied.
        return controller.get().getWindow().getDecorView().getViewRootImpl().mWindowAttributes;
    }

    @Test
    public void launcherStartsTheGame() {
        MainActivity activity = launch(SIXTY_HZ);
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        // The flag must be set in the attributes that reached the view root, not just requested.
        assertNotEquals(0, given().flags & LayoutParams.FLAG_HARDWARE_ACCELERATED);
        assertTrue(activity.getWindow().getDecorView().getKeepScreenOn());
    }

    @Test
    public void tunesTheWebView() {
        WebView webView = launch(SIXTY_HZ).getBridge().getWebView();
        assertNotEquals(View.LAYER_TYPE_SOFTWARE, webView.getLayerType());
        assertEquals(View.OVER_SCROLL_NEVER, webView.getOverScrollMode());
        assertFalse(webView.isVerticalScrollBarEnabled() || webView.isHorizontalScrollBarEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        // A zero delta means the requested frame rate must be exactly 60.
        assertEquals(60f, webView.getRequestedFrameRate(), 0f);
    }

    @Test
    public void windowIsFullScreenAtSixtyHertz() {
        Window window = launch(new Display.Mode(1, 320, 940, 60f), new Display.Mode(2, 640, 470, 60f),
                new Display.Mode(3, 320, 470, 120f), SIXTY_HZ, new Display.Mode(5, 320, 470, 60f)).getWindow();
        // Of these five modes the test expects mode 4: modes 1 and 2 differ in size from the rest,
        // mode 3 runs at 120 Hz, and mode 5, though exactly 60 Hz, is not chosen. The rate
        // requested is 60, not mode 4's 59.94.
        assertEquals(60f, given().preferredRefreshRate, 0f);
        assertEquals(4, given().preferredDisplayModeId);
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                window.getAttributes().layoutInDisplayCutoutMode);
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                window.getInsetsController().getSystemBarsBehavior());

        // With no mode near 60 Hz, the earlier preferred mode stays.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(3, 320, 470, 120f));
        // Runs the resume path again against a list whose only mode is 120 Hz.
        controller.pause().resume();
        assertEquals(4, given().preferredDisplayModeId);
    }

    @Test
    public void reportsTheGameState() {
        launch(SIXTY_HZ);
        controller.pause();
        List<Integer> modes = new ArrayList<>();
        for (GameState state : GameService.states) {
            assertFalse(state.isLoading());
            modes.add(state.getMode());
        }
        int playing = GameState.MODE_GAMEPLAY_INTERRUPTIBLE;
        // Two interruptible-gameplay reports arrive while setup brings the activity up, then
        // MODE_NONE once it pauses.
        assertEquals(List.of(playing, playing, GameState.MODE_NONE), modes);
    }

    @Test
    public void reappliesTheWindowWhenItReturns() {
        Window window = launch(SIXTY_HZ).getWindow();
        window.setAttributes(new LayoutParams()); // loses the preferred refresh rate and mode
        controller.windowFocusChanged(false);
        // Losing focus alone restores nothing: the emptied attributes reach the view root with a
        // refresh rate of 0.
        assertEquals(0f, given().preferredRefreshRate, 0f);
        // Regaining focus puts back both 60 Hz and mode 4.
        controller.windowFocusChanged(true);
        assertEquals(60f, given().preferredRefreshRate, 0f);
        assertEquals(4, given().preferredDisplayModeId);

        window.setAttributes(new LayoutParams());
        // A pause and resume also undoes the same reset, with no focus change.
        controller.pause().resume();
        assertEquals(4, given().preferredDisplayModeId);
    }
}
