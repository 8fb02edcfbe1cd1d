/*
 * Stand-in for React Native's native runtime under Robolectric: the JavaScript engine cannot load
 * on the JVM, so the React context is not created in the background.
 */
package mn.egolomt.socialpay.stubs;

import com.facebook.react.ReactInstanceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReactInstanceManager.class, isInAndroidSdk = false)
public class ShadowReactInstanceManager {
    @Implementation
    protected void createReactContextInBackground() {
    }
}
