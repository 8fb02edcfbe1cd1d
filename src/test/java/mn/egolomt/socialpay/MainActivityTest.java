/*
 * Starts MainActivity through create, start and resume with Robolectric and checks what the user
 * first gets. The first child of the content view must be a ReactRootView for the "Socialpay"
 * JavaScript component on the DEFAULT UI manager. Night mode must be forced off and a splash
 * dialog must be showing.
 */
package mn.egolomt.socialpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Lifecycle;

import com.facebook.react.ReactRootView;
import com.facebook.react.uimanager.common.UIManagerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsSplashAndLegacyRootViewForTheMainComponent() {
        // setup() runs the lifecycle up to resumed; try-with-resources closes the controller when
        // the test ends.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
            ViewGroup content = activity.findViewById(android.R.id.content);
            ReactRootView root = (ReactRootView) content.getChildAt(0);
            assertEquals("Socialpay", root.getJSModuleName());
            assertEquals(UIManagerType.DEFAULT, root.getUIManagerType());
            assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
            Dialog splash = ShadowDialog.getLatestDialog();
            assertTrue(splash.isShowing());
        }
    }
}
