/*
 * Base for tasks that talk to the MPP host; subclasses call sendSecureMessaging from
 * doInBackground. In direct mode it first makes sure an application login exists, whose wrapped
 * encryption and MAC keys and session ID live in SessionStore and are shared by every task, then
 * JSON-encodes the message, encrypts it as a JWE inside an MPPSecureRequest and decrypts the reply
 * into the requested class, logging in again whenever the host reports the login expired or
 * invalid. Otherwise the JSON goes through the application's MPP callback. Failures end as a null
 * return.
 */
package com.valdenix.hcesdk.mpp.tasks;

import android.os.AsyncTask;

import b.SessionStore;

import com.google.gson.Gson;
import com.valdenix.hcesdk.api.service.ConfigService;
import com.valdenix.hcesdk.api.service.HceApiService;
import com.valdenix.hcesdk.exception.DBNotInitialisedException;
import com.valdenix.hcesdk.mpp.DeviceService;
import com.valdenix.hcesdk.mpp.MppHostAdaptor;
import com.valdenix.hcesdk.mpp.MppService;
import com.valdenix.hcesdk.mpp.comm.message.MPPLoginRequest;
import com.valdenix.hcesdk.mpp.comm.message.MPPLoginResponse;
import com.valdenix.hcesdk.mpp.comm.message.MPPSecureRequest;
import com.valdenix.hcesdk.mpp.comm.message.MPPSecureResponse;

import c.KeyWrapper;
import d.Codec;
import d.JweBuilder;
import d.Logger;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public abstract class SecureMessageAsyncTask<T, U, V> extends
        AsyncTask<T, U, V> {

    public static final String LOGTAG = SecureMessageAsyncTask.class.getName();
    public static final String DEK_SECURE_MESSAGING = "_dek_secure_messaging";

    /**
     * Reads SESSION_ID at call time, so it must be built after any login that replaces the
     * session.
     */
    private MPPSecureRequest constructSecureRequestMessage(String payload)
            throws DBNotInitialisedException, SQLException {
        MPPSecureRequest mppSecureReqMsg = new MPPSecureRequest();

        mppSecureReqMsg.setRequestorID(MppService.getMppService()
                .getRequesterID());
        mppSecureReqMsg.setSessionID(
                SessionStore.getInstance()
                        .get("SESSION_ID"));
        mppSecureReqMsg.setClientID(DeviceService.getDeviceService()
                .getDeviceId());
        mppSecureReqMsg.setPayload(payload);
        return mppSecureReqMsg;
    }

    // whenever we do a login request use device and Key information local to
    // device - data key(DEK) local to the device
    private boolean hppLoginRequest() {
        // Returns true only when the host accepts the login and both wrapped session keys and the
        // session ID have been put into SessionStore.
        MPPLoginRequest mppLoginRequest = new MPPLoginRequest();

        String wrapedDEK = KeyWrapper.wrap(
                DEK_SECURE_MESSAGING, MppService.getMppService()
                        .getMppPublicKey());


        mppLoginRequest.setEncryptedDEK(wrapedDEK);

        // Fields are appended in this fixed order, the joined string is UTF-8 encoded and passed
        // through Codec.encode, and only then is the MAC computed and set, after every field it
        // covers.
        StringBuilder dataToHash = new StringBuilder();
        dataToHash.append(mppLoginRequest.getMessageType())
                .append(mppLoginRequest.getVersion())
                .append(mppLoginRequest.getRequestorID())
                .append(mppLoginRequest.getStan())
                .append(mppLoginRequest.getClientID())
                .append(mppLoginRequest.getMppPubKeyId())
                .append(mppLoginRequest.getEncryptedDEK())
                .append(mppLoginRequest.getDatetime());
        try {
            String macValue = MppService
                    .getMppService()
                    .getMACbyRequesterKey(
                            Codec.encode(dataToHash.toString().getBytes(
                                    "UTF-8")));
            mppLoginRequest.setMac(macValue);
        } catch (UnsupportedEncodingException e1) {

            Logger.log(LOGTAG, "error in computing mac");
            return false;
        }

        MPPLoginResponse mppLoginResponse = null;
        try {
            mppLoginResponse = MppHostAdaptor.getMppHostAdaptor().getService()
                    .requestApplicationLogin(mppLoginRequest);

        } catch (Exception e) {
            Logger.log(LOGTAG, e.getMessage(), e);
            return false;
        }

        if (mppLoginResponse == null) {
            Logger.log(LOGTAG, "ApplicationLoginTask response null");
            return false;
        }

        if (mppLoginResponse.isSuccessful()) {

            try {
                // The host's MAC and encryption keys are kept only in wrapped form under the
                // DEK_SECURE_MESSAGING alias; sendSecureMessaging unwraps them on every attempt.
                String actualMacKEYBYDEK = KeyWrapper.wrap(
                        DEK_SECURE_MESSAGING, mppLoginResponse.getMacKey());

                String actualEncKEYBYDEK = KeyWrapper.wrap(
                        DEK_SECURE_MESSAGING, mppLoginResponse.getEncKey());

                SessionStore.getInstance()
                        .put("ENC_ENCRYPT_BY_KEK", actualEncKEYBYDEK);
                SessionStore
                        .getInstance()
                        .put("MAC_ENCRYPT_BY_KEK", actualMacKEYBYDEK);
                SessionStore.getInstance().put("ENC_ENCRYPT_BY_KEK",
                        actualEncKEYBYDEK);
                SessionStore.getInstance().put("MAC_ENCRYPT_BY_KEK",
                        actualMacKEYBYDEK);
                SessionStore.getInstance()
                        .put("SESSION_ID", mppLoginResponse.getSessionID());

                KeyWrapper.unwrap(SessionStore.getInstance().get("ENC_ENCRYPT_BY_KEK"));
                KeyWrapper.unwrap(SessionStore.getInstance().get("MAC_ENCRYPT_BY_KEK"));


            } catch (DBNotInitialisedException e) {

                Logger.log(LOGTAG, "Error in getting the mac and enc key"
                        + e.toString());
                return false;
            } catch (SQLException e) {
                Logger.log(LOGTAG, "Error in getting the mac and enc key"
                        + e.toString());
                return false;
            }

            return true;
        } else {
            Logger.log(LOGTAG,
                    "ApplicationLoginTask response error msg: "
                            + mppLoginResponse.getError() + " resp code: "
                            + mppLoginResponse.getRespCode());
            return false;
        }
    }



    /**
     * Returns the decoded response or null; every exception is caught and logged here, so callers
     * get null instead of a throw. responseClass tells Gson what type to build from the reply.
     */
    public Object sendSecureMessaging(Object message, Class responseClass) {

        Gson gson = new Gson();
        Object retMsg = null;

        try {

            if (HceApiService.getInstance().isDirectConnectionToMAP()) {

                String encKey = null;
                String macKey = null;

                // A login runs only when either wrapped key or the session ID is missing; if that
                // login fails the call returns null before the message is even checked.
                if( SessionStore.getInstance().get("ENC_ENCRYPT_BY_KEK") != null
                    && SessionStore.getInstance().get("MAC_ENCRYPT_BY_KEK") != null
                    && SessionStore.getInstance().get("SESSION_ID") != null ){
                    //there is no need to send another request
                } else {
                    if( hppLoginRequest() == false ){
                        return null;
                    }
                }

                MPPSecureRequest request;
                MPPSecureResponse response = null;

                if (message == null) {
                    return null;
                }

                Logger.log(
                        LOGTAG,
                        "Request type: "
                                + message.getClass().getSimpleName());

                //retry while the application login is invalid or expired

                int retry = 3;

                while( true ) {

                    // retry starts at 3 and drops before each send, so the sends leave it at 2, 1,
                    // 0 and -1; only the first three allow another pass, giving at most four
                    // sends.
                    --retry;

                    // The request is rebuilt on every attempt, so it carries the session ID and
                    // the session keys current after any re-login.
                    encKey = KeyWrapper.unwrap(SessionStore.getInstance().get(
                            "ENC_ENCRYPT_BY_KEK"));

                    macKey = KeyWrapper.unwrap(SessionStore.getInstance().get(
                            "MAC_ENCRYPT_BY_KEK"));

                    request = constructSecureRequestMessage(JweBuilder
                            .encrypt(Codec.encode(encKey),
                                    Codec.encode(macKey), SessionStore
                                            .getInstance().get(
                                            "SESSION_ID"),
                                    "msg",
                                    gson.toJson(message)));

                    response = MppHostAdaptor.getMppHostAdaptor().getService()
                            .requestSecureMessage(request);

                    // When the config flag to simulate no host response is set, the reply is
                    // dropped and handled like a missing response.
                    if( ConfigService.getInstance().isSimulateHostNoResponse() ){
                        Logger.log(LOGTAG, "Discarding response !!!!!!!!!  ");
                        response = null;
                    }

                    if (response == null){
                        Logger.log(LOGTAG, "secureResponse is null");
                        return null;
                    }

                    // A fresh login runs before the next attempt; its return value is not checked,
                    // so the next attempt uses whatever SessionStore then holds.
                    if(response.isAppLoginExpired() || response.isAppLoginInvalid() ){
                        Logger.log(LOGTAG, "application login expired. calling application login task... " + response.getRespCode() );
                        hppLoginRequest();
                    }


                    if( ( response.isAppLoginInvalid() || response.isAppLoginExpired() )
                            && retry >= 0 )
                    {
                        continue;
                    }

                    break;
                }

                // A login still expired or invalid here means the last allowed send was rejected,
                // so the call gives up with null.
                if (response.isAppLoginExpired() || response.isAppLoginInvalid() ) {
                    Logger.log(LOGTAG, "Give up trying ");
                    return null;
                }

                if (response.getPayload() == null) {
                    Logger.log(LOGTAG, "No secure payload");
                    return null;
                }

                // Decryption uses the keys unwrapped in the last attempt, the same ones the final
                // request was encrypted with.
                String decrytedMsg = JweBuilder.decrypt(
                        Codec.encode(encKey), Codec.encode(macKey),
                        response.getPayload(), "msg");

                Logger.log(LOGTAG, "decrypted JWE received");

                retMsg = gson.fromJson(decrytedMsg, responseClass);

            } else {
                // Without a direct connection the message goes as plain JSON to the application's
                // MPP callback, and its JSON reply is decoded into responseClass; no login or
                // encryption happens on this path.
                String callbackReq = gson.toJson(message);
                String callbackRes = HceApiService.getInstance()
                        .getMppCallback().sendToMpp(callbackReq);
                retMsg = gson.fromJson(callbackRes, responseClass);

            }
        } catch (Exception e) {
            Logger.log(LOGTAG, e.getMessage(), e);
        }
        return retMsg;
    }
}
