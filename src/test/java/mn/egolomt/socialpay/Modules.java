/*
 * Plays JavaScript's part when tests reach native modules: find walks the packages of the running
 * Application's React host and returns a module by its registered name, and call runs a
 * promise-taking method with a RecordingPromise and turns its outcome into one value to assert on.
 */
package mn.egolomt.socialpay;

import org.robolectric.RuntimeEnvironment;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.function.Consumer;

/** JavaScript's side: modules found by name through the Application's packages, promises read back. */
public final class Modules {
    private Modules() {
    }

    /**
     * Turbo packages are matched through their module info map, without creating other modules;
     * any other package has all its native modules created and compared by getName. Each call
     * builds a new ReactApplicationContext, and an unknown name gives null.
     */
    public static NativeModule find(String name) {
        ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
            if (reactPackage instanceof TurboReactPackage) {
                TurboReactPackage turbo = (TurboReactPackage) reactPackage;
                if (turbo.getReactModuleInfoProvider().getReactModuleInfos().containsKey(name)) {
                    return turbo.getModule(name, context);
                }
            } else {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    if (module.getName().equals(name)) {
                        return module;
                    }
                }
            }
        }
        return null;
    }

    /** What a promise-taking method resolved, or "rejected " and the code. */
    public static Object call(Consumer<RecordingPromise> method) {
        RecordingPromise promise = new RecordingPromise();
        method.accept(promise);
        // A rejection with a code wins over a resolve; a promise neither resolved nor rejected
        // with a code gives null.
        return promise.code != null ? "rejected " + promise.code : promise.resolved;
    }
}
