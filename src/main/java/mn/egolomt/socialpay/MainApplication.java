package mn.egolomt.socialpay;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.valdenix.hcesdk.api.service.HceApiService;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.Arrays;
import java.util.List;

import dev.cyvalor.rnocr.OcrPackage;

/**
 * Supplies React Native with its host setup (debug support flag, native packages, JS entry module)
 * and, when the process starts, prepares native library loading and initializes the HCE SDK
 * service with three values taken from Keys.
 */
public class MainApplication extends Application implements ReactApplication {
    /**
     * One host per application instance; React Native's activities fetch it through
     * getReactNativeHost, so packages listed here are all the native modules JS can reach.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer tools such as the in-app dev menu are on only in debug builds.
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new MainReactPackage(), new HcePackage(), new OcrPackage(),
                    new SplashScreenReactPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must precede any React Native native library load; false means no native exopackage.
        SoLoader.init(this, /* native exopackage */ false);
        HceApiService.getInstance().init(this, Keys.getKek(), Keys.getSessionKey(), Keys.getSynKey());
    }
}
