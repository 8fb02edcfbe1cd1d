package com.valdenix.hcesdk.mpp.tasks;

import com.valdenix.hcesdk.callback.StatusCallback;
import com.valdenix.hcesdk.mpp.comm.message.MPPNotificationReplenishTokenRequest;
import com.valdenix.hcesdk.mpp.comm.message.MPPNotificationReplenishTokenResponse;

import d.Logger;

/**
 * Tells the MPP how a replenishment of tokenID ended ("00" keys stored, "99" failed). Success only
 * when the MPP answers "00".
 */
public class NotificationReplenishTokenTask extends SecureMessageAsyncTask<Void, Void, Boolean> {

    public static final String LOGTAG = NotificationReplenishTokenTask.class.getName();
    public String status;
    public String tokenID;
    public StatusCallback<Void, Void> statusCallback;

    public NotificationReplenishTokenTask(String status, String tokenID, StatusCallback<Void, Void> statusCallback) {
        this.status = status;
        this.tokenID = tokenID;
        this.statusCallback = statusCallback;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        MPPNotificationReplenishTokenRequest request = new MPPNotificationReplenishTokenRequest();
        request.setStatus(status);
        request.setTokenID(tokenID);

        MPPNotificationReplenishTokenResponse response = (MPPNotificationReplenishTokenResponse) sendSecureMessaging(
                request, MPPNotificationReplenishTokenResponse.class);

        if (response == null || response.getRespCode() == null) {
            Logger.log(LOGTAG, "replenish notification response null");
            return false;
        }
        return response.getRespCode().equalsIgnoreCase("00");
    }

    @Override
    public void onPostExecute(Boolean result) {
        if (result) {
            statusCallback.success(null);
        } else {
            statusCallback.failure(null);
        }
    }
}
