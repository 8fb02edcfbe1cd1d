/*
 * Records what a native method did with its promise so that Modules.call can read it back. resolve
 * stores the value, and each reject overload taking a code stores that code. Rejects with only a
 * Throwable or a message store nothing, so such a failure reads as unresolved. Fields are never
 * reset, so a reused promise keeps its last values.
 */
package mn.egolomt.socialpay;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/** JavaScript's side of a call: PromiseImpl.reject() builds a JNI-backed map. */
public class RecordingPromise implements Promise {
    public Object resolved;
    public String code;

    @Override public void resolve(Object value) { resolved = value; }
    @Override public void reject(String code, String message) { this.code = code; }
    @Override public void reject(String code, Throwable t) { this.code = code; }
    @Override public void reject(String code, String message, Throwable t) { this.code = code; }
    @Override public void reject(Throwable t) { }
    @Override public void reject(Throwable t, WritableMap userInfo) { }
    @Override public void reject(String code, WritableMap userInfo) { this.code = code; }
    @Override public void reject(String code, Throwable t, WritableMap userInfo) { this.code = code; }
    @Override public void reject(String code, String message, WritableMap userInfo) { this.code = code; }
    @Override public void reject(String code, String message, Throwable t, WritableMap userInfo) { this.code = code; }
    @Override @Deprecated public void reject(String message) { }
}
