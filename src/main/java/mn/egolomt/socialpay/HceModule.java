/*
 * Exposes the HCE SDK to React Native as promise-based methods: checking device support, loading
 * SDK properties, provisioning a card, replenishing and reading LUK data, and suspending or
 * reactivating tokens. After provisioning, the token methods all work on the SDK's default token,
 * which provisionNewCard sets from the first active token. SDK results come back through
 * StatusCallback objects and are turned into promise resolutions. Several methods report errors by
 * resolving "FAILED" or false rather than rejecting, so JavaScript callers must check the resolved
 * value.
 */
package mn.egolomt.socialpay;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.valdenix.hcesdk.api.ChekcLUKResult;
import com.valdenix.hcesdk.api.Token;
import com.valdenix.hcesdk.api.TokenState;
import com.valdenix.hcesdk.api.service.HceApiService;
import com.valdenix.hcesdk.callback.StatusCallback;
import com.valdenix.hcesdk.exception.NoActiveCardException;
import com.valdenix.hcesdk.exception.NoCardException;
import com.valdenix.hcesdk.exception.NoMoreTokenException;
import com.valdenix.hcesdk.mpp.comm.message.TokenKeyType;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

import mn.egolomt.socialpay.db.TokenDbHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HceModule extends ReactContextBaseJavaModule {
    public HceModule(@Nullable ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Last SDK properties string from initHce with newlines removed, or "failed" after the SDK
     * reports a failure.
     */
    String sdkProp = "";
    String deviceId = "";

    @NonNull
    @Override
    public String getName() {
        // React Native exposes the module to JavaScript under this name, so renaming it breaks
        // NativeModules.HceModule lookups.
        return "HceModule";
    }

    @ReactMethod
    public void checkHceAvailability(Promise promise) {
        // Resolves a boolean from the package manager's host card emulation feature flag and never
        // rejects.
        promise.resolve(getReactApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_NFC_HOST_CARD_EMULATION
        ));
    }

    @ReactMethod
    public void initHce(Promise promise) {
        // The promise settles only inside the callback, so JavaScript waits until the SDK answers.
        HceApiService.getInstance().getSDKProperties(new StatusCallback<String, String>() {
            @Override
            public void success(String s) {
                // Sets the SDK's maximum LUK setting to 10 before the properties are handed back,
                // so a successful resolve means the setting is already applied.
                HceApiService.getInstance().configService.setMaxLUK(10);
                // Strips line breaks, so a value such as "ab\ncd" reaches JavaScript as "abcd".
                sdkProp = s.replace("\n", "");
                promise.resolve(sdkProp);
            }

            @Override
            public void failure(String s) {
                sdkProp = "failed";
                // The rejection code is the literal "failed" and the message is the SDK's error
                // text.
                promise.reject(sdkProp, s);
            }
        });
    }

    @ReactMethod
    public void getAndroidID(Promise promise) {
        // Resolves the device's Settings.Secure.ANDROID_ID string, read through the app's content
        // resolver.
        promise.resolve(Settings.Secure.getString(getReactApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID));
    }

    @ReactMethod
    public void provisionNewCard(String encryptedToken, String cardPan, Promise promise) {
        TokenDbHelper tokenDbHelper = new TokenDbHelper(getReactApplicationContext());
        SQLiteDatabase db = tokenDbHelper.getWritableDatabase();
        // A null where clause deletes every row, so the local token table is emptied before each
        // provisioning attempt.
        db.delete(mn.egolomt.socialpay.db.Token.TokenEntry.TABLE_NAME, null, null);
        ContentValues values = new ContentValues();
        values.put("token", cardPan);
        // The database is closed before the asynchronous provisioning call, so nothing below holds
        // the connection open.
        db.close();
        tokenDbHelper.close();
        // Provisioning errors reported by the SDK, and the three checked exceptions below, resolve
        // "FAILED" rather than rejecting.
        HceApiService.getInstance().cardProvision(encryptedToken, new StatusCallback<String, String>() {
            @Override
            public void success(String result) {
                try {
                    // Makes the first active token the default, because the other methods all act
                    // on the default token. SUCCESS is resolved only once it is set.
                    HceApiService.getInstance().setDefaultoken(
                            HceApiService.getInstance().getAllActiveTokens().get(0));
                    promise.resolve("SUCCESS");

                } catch (NoMoreTokenException e) {
                    e.printStackTrace();
                    promise.resolve("FAILED");
                } catch (NoActiveCardException e) {
                    e.printStackTrace();
                    promise.resolve("FAILED");
                } catch (NoCardException e) {
                    e.printStackTrace();
                    promise.resolve("FAILED");
                }
            }

            @Override
            public void failure(String errorMessage) {
                promise.resolve("FAILED");
            }
        });
    }

    @ReactMethod
    public void replenishTokenLuk(String keyTypes, Promise promise) throws IOException {
        Objects.requireNonNull(keyTypes);
        List<TokenKeyType> tempKeyTypeList = null;

        try {
            JSONObject jsonObject = new JSONObject(keyTypes);
            // getJSONArray throws JSONException when tokenKey is missing or not an array, which
            // lands in the FAILED branch below.
            JSONArray jsonArray = jsonObject.getJSONArray("tokenKey");
            // The array is turned back into text so Gson can map its elements onto TokenKeyType
            // objects.
            String jsonString = String.valueOf(jsonArray);
            Gson gson = new Gson();
            // The anonymous TypeToken subclass captures the generic List<TokenKeyType> type, which
            // a plain List.class could not carry to Gson.
            Type type = new TypeToken<List<TokenKeyType>>() {
            }.getType();
            tempKeyTypeList = gson.fromJson(jsonString, type);

            Log.d("TAG@", "Replenish keyTypes" + tempKeyTypeList.toString());

            // The LUK top-up targets the default token; NoCardException from this lookup resolves
            // FAILED.
            Token defaultToken = HceApiService.getInstance().getDefaultToken();
            String tokenID = defaultToken.getTokenID();

            // The promise is settled later by the callback; the Integer the SDK returns on success
            // is discarded.
            HceApiService.getInstance().replenishTokenLUK(
                    tokenID,
                    tempKeyTypeList,
                    new StatusCallback<Integer, String>() {
                        @Override
                        public void success(Integer integer) {
                            promise.resolve("SUCCESS");
                        }

                        @Override
                        public void failure(String s) {
                            promise.resolve("FAILED");
                        }
                    }
            );

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("TAG@E", e.toString());
            promise.resolve("FAILED");
        } catch (NoCardException e) {
            e.printStackTrace();
            Log.d("TAG@E", e.toString());
            promise.resolve("FAILED");
        }
    }

    @ReactMethod
    public void getLukSecret(Promise promise) {
        try {
            // get default token from SDK
            Token defaultToken = HceApiService.getInstance().getDefaultToken();
            // Checks the default token through tokenValidForProcessing; the result supplies the
            // replenish flag and the LUK secret read below.
            ChekcLUKResult checkLukResult = HceApiService.getInstance().tokenValidForProcessing(defaultToken);

            String lukSecret = "";
            // The secret is returned only when the check says replenishment is needed; otherwise
            // the promise resolves with an empty string.
            if (checkLukResult.getNeedReplenishTokenLUK()) {
                // Line breaks are stripped the same way as the SDK properties in initHce.
                lukSecret = checkLukResult.getLukSecret().replace("\n", "");

            }

            promise.resolve(lukSecret);

        } catch (NoCardException e) {
            e.printStackTrace();
            Log.d("TAG@", "catch " + e);
            // Unlike the token-state methods, a missing card rejects with code NO_CARD instead of
            // resolving a failure value.
            promise.reject("NO_CARD", e);
        }

    }

    @ReactMethod
    public void getActiveTokens(Promise promise) {
        try {
            Token defaultToken = HceApiService.getInstance().getDefaultToken();
            String tokenID = defaultToken.getTokenID();
            // Despite the method name, the result is the remaining LUK count string for the
            // default token, not a list of tokens.
            String remainLuk = HceApiService.getInstance().cardService.getLUKsCount(tokenID);
            promise.resolve(remainLuk);
        } catch (NoCardException e) {
            e.printStackTrace();
            promise.reject("NO_CARD", e);
        }
    }

    @ReactMethod
    public void hasNfcCard(Promise promise) {
        Log.d("TAG@ CARD SIZE 1", String.valueOf(HceApiService.getInstance().getAllActiveCards().size()));
        Log.d("token list", String.valueOf(HceApiService.getInstance().cardService.getAllActiveTokens()));
        // Resolves true when the SDK reports at least one active card, false for an empty list.
        if (HceApiService.getInstance().getAllActiveCards().size() > 0) {
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void deactivateToken(Promise promise) {
        try {

            // get default token from SDK
            String tokenId = HceApiService.getInstance().getDefaultToken().getTokenID();

            // Moves the default token to SUSPENDED; true means the default token was found and
            // this call returned without throwing.
            HceApiService.getInstance().lifecycleManagement(
                    tokenId, TokenState.SUSPENDED);

            promise.resolve(true);
        } catch (NoCardException e) {
            e.printStackTrace();
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void activateToken(Promise promise) {
        try {
            String tokenId = HceApiService.getInstance().getDefaultToken().getTokenID();

            // Mirror of deactivateToken: the default token is set back to ACTIVE, and a missing
            // card resolves false.
            HceApiService.getInstance().lifecycleManagement(
                    tokenId, TokenState.ACTIVE);

            promise.resolve(true);
        } catch (NoCardException e) {
            e.printStackTrace();
            promise.resolve(false);
        }
    }
}
