/*
 * Hosts the React Native app: shows the splash screen while the activity delegate is created, and
 * the delegate builds a root view that forces light mode and runs with the Fabric renderer and
 * concurrent root turned off.
 */
package mn.egolomt.socialpay;

import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
        SplashScreen.show(this);
        return new MainActivityDelegate(this, getMainComponentName());
  }
  @Override
  protected String getMainComponentName() {
    // Must match the component name registered in JavaScript, or React Native finds nothing to
    // mount.
    return "Socialpay";
  }
    public static class MainActivityDelegate extends ReactActivityDelegate {
        public MainActivityDelegate(ReactActivity activity, String mainComponentName) {
            super(activity, mainComponentName);
        }
        @Override
        protected ReactRootView createRootView() {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            ReactRootView reactRootView = new ReactRootView(getContext());
            reactRootView.setIsFabric(false);
            return reactRootView;
        }
        @Override
        protected boolean isConcurrentRootEnabled() {
            return false;
        }
    }
}
