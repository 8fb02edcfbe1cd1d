/*
 * Tops up the limited-use keys stored for one token. doInBackground asks CardDatabase how many
 * keys to request, sends a replenish request carrying a wrapped DEK and fingerprint info through
 * sendSecureMessaging, and saves each returned key pair, wrapped under the same per-token alias,
 * as a TokenData row. onPostExecute reports to the callback, refreshes the card status notifier on
 * success, and sends a NotificationReplenishTokenTask with "99" on failure or "00" on success. A
 * result of 0 ends quietly, with no callback and no notification.
 */
package com.valdenix.hcesdk.mpp.tasks;

import b.CardDatabase;

import b.SessionStore;

import c.KeyWrapper;

import com.bangcle.CryptoTool;
import com.valdenix.hcesdk.api.service.HceApiService;
import com.valdenix.hcesdk.callback.StatusCallback;
import com.valdenix.hcesdk.exception.DBNotInitialisedException;
import com.valdenix.hcesdk.mpp.MppService;
import com.valdenix.hcesdk.mpp.comm.message.MPPReplenishTokensRequest;
import com.valdenix.hcesdk.mpp.comm.message.MPPReplenishTokensResponse;
import com.valdenix.hcesdk.mpp.comm.message.TokenKeyType;
import com.valdenix.hcesdk.orm.database.CardData;
import com.valdenix.hcesdk.orm.database.TokenData;

import d.Logger;

import java.sql.SQLException;

public class ReplenishTokenLUKTask extends
        SecureMessageAsyncTask<Void, Void, Integer> {

    public static final String LOGTAG = ReplenishTokenLUKTask.class.getName();
    public String tokenID;
    public StatusCallback<Integer, String> statusCallback;

    /**
     * Joined with the token ID to form the alias given to KeyWrapper.wrap, both for the DEK in the
     * request and for the returned keys, so both steps use one alias per token; token "T1" gives
     * "_dek_luk_replenish_T1".
     */
    public static final String DEK_REPLENISH = "_dek_luk_replenish_";

    public ReplenishTokenLUKTask(String tokenID,
                                 StatusCallback<Integer, String> statusCallback) {

        this.statusCallback = statusCallback;
        this.tokenID = tokenID;

    }

    @Override
    public Integer doInBackground(Void... params) {

        MPPReplenishTokensRequest replenishTokenMsg = null;
        try {
            // The count from getKeyCount becomes the number of keys requested; 0 returns 0 before
            // any network call.
            int numKeys = CardDatabase.getInstance().getKeyCount(tokenID);

            // if there is no reason to replenish key!
            if (numKeys == 0)
                return 0;

            replenishTokenMsg = new MPPReplenishTokensRequest();
            replenishTokenMsg.setTokenID(tokenID);
            replenishTokenMsg.setNumKeys(Integer.toString(numKeys));
            // The two-argument wrap takes the per-token alias and the MPP public key, and its
            // output is sent as the encrypted DEK; the three-argument wraps below reuse the same
            // alias for the returned keys.
            String wrappedDek = KeyWrapper.wrap(DEK_REPLENISH + tokenID, MppService
                    .getMppService().getMppPublicKey());

            replenishTokenMsg.setEncryptedDEK(wrappedDek);

            replenishTokenMsg.setMppPubKeyId(MppService.getMppService()
                    .getMppPubKeyId().toString());
			// The fingerprint is stored in SessionStore under "FP" and read back for the request;
			// a failed put is ignored, so the request then carries whatever SessionStore already
			// returns for "FP".
			String fpInfo = CryptoTool.getFpInfo() ;
			try {
				SessionStore.getInstance().put("FP",fpInfo);
			}
			catch ( Exception ex ){

			}

			replenishTokenMsg.setFpinfo(
					SessionStore.getInstance().get("FP")
			);




        } catch (Exception ex) {

            // onPostExecute reports the failure once, on the main thread.
            Logger.log(LOGTAG, "error in preparing account provision message");
            return null;

        }

        MPPReplenishTokensResponse response = null;

        try {
            response = (MPPReplenishTokensResponse) sendSecureMessaging(
                    replenishTokenMsg, MPPReplenishTokensResponse.class);

        } catch (Exception e) {
            return null;
        }

        if (response == null) {
            Logger.log(LOGTAG, "replenish token luk response null");
            return null;
        }

        if (response.getRespCode() == null) {
            Logger.log(LOGTAG, "replenish token luk response code null");
            return null;
        }

        if (response.getRespCode().equalsIgnoreCase("00")) {

            // A "00" reply with no key list counts as 0, which onPostExecute treats as nothing to
            // report.
            if (response.getTokenKey() == null) {
                return 0;
            }

            for (TokenKeyType keyType : response.getTokenKey()) {

                TokenData tokenData = new TokenData();
                // The token ID for each row is taken from the response, not from the tokenID
                // field.
                tokenData.setTokenID(response.getTokenID());
                tokenData.setDerivationData(keyType.getDerivationData());
                tokenData.setTtl(keyType.getTtl());
                Logger.log(LOGTAG, "TTL in token : " + tokenData.getTtl());
                tokenData.setAtc(keyType.getAtc());

                // A key entry missing either LUK, the ATC or the derivation data, or one that cannot
                // be wrapped or saved, aborts the whole task with null. Entries saved in earlier
                // iterations stay in the database.
                if (keyType.getLimitedUseKey() == null) {
                    Logger.log(LOGTAG, "Null limited use key");
                    return null;
                }

                if (keyType.getLimitedUseKey2() == null) {
                    Logger.log(LOGTAG, "Null limited use key 2");
                    return null;
                }

                if (keyType.getAtc() == null) {
                    Logger.log(LOGTAG, "Null atc");
                    return null;
                }

                if (keyType.getDerivationData() == null) {
                    Logger.log(LOGTAG, "Null derivation data");
                    return null;
                }

                Logger.log(LOGTAG,
                        "--------------------------------------");


                // Each returned key is wrapped under the per-token alias before it is set, so the
                // saved row holds the wrapped values rather than the keys as received.
                try {
                    String wrappedLuk = KeyWrapper.wrap(
                            DEK_REPLENISH + tokenID, "DEK2", keyType.getLimitedUseKey());
                    tokenData.setLuk(wrappedLuk);


                    String wrappedLuk2 = KeyWrapper.wrap(
                            DEK_REPLENISH + tokenID, "DEK2", keyType.getLimitedUseKey2());
                    tokenData.setLuk2(wrappedLuk2);

                } catch (SQLException e) {
                    e.printStackTrace();
                    return null;
                } catch (DBNotInitialisedException e) {
                    e.printStackTrace();
                    return null;
                }

                try {
                    CardDatabase.getInstance().save(tokenData);
                } catch (SQLException e1) {
                    e1.printStackTrace();
                    return null;
                } catch (DBNotInitialisedException e1) {
                    e1.printStackTrace();
                    return null;
                }
            }

            // The result is the number of entries in the response, each saved by the loop; three
            // entries give 3.
            return response.getTokenKey().size();
        }

        else {

            Logger.log(LOGTAG, "Replenish LUK response error msg: resp code: "
                    + response.getRespCode());
            return null;
        }

    }

    @Override
    public void onPostExecute(Integer result) {
        // On failure the callback hears failure first, then the host is told "99" by a
        // fire-and-forget task whose callbacks do nothing.
        if (result == null) {

            statusCallback.failure("Failed replenish token luk");

            NotificationReplenishTokenTask notificationReplenishTokenTask = new NotificationReplenishTokenTask(
                    "99", tokenID, new StatusCallback<Void, Void>() {

                @Override
                public void success(Void data) {
                    // Do Nothing
                }

                @Override
                public void failure(Void data) {
                    // Do Nothing
                }
            });

            notificationReplenishTokenTask.execute();

        } else {

            // 0 means nothing was requested or received, so the task ends without telling the
            // callback or the host.
            if (result.intValue() == 0) {
                return;
            }

            statusCallback.success(result);

            // The notifier gets the token's stored state as both old and new state; a missing card
            // row or any exception skips this step without undoing the success already reported.
            if (HceApiService.getInstance().getCardStatusNotifier() != null) {

                try {
                    CardData pCardData = CardDatabase.getInstance()
                            .getCardData(tokenID);
                    if (pCardData != null) {

                        HceApiService
                                .getInstance()
                                .getCardStatusNotifier()
                                .cardStatusUpdate(tokenID,
                                        pCardData.getTokenState(),
                                        pCardData.getTokenState());
                    }

                } catch (Exception e) {
                }
            }

            // Success is reported to the host with "00", again ignoring that task's outcome.
            NotificationReplenishTokenTask notificationReplenishTokenTask = new NotificationReplenishTokenTask(
                    "00", tokenID, new StatusCallback<Void, Void>() {

                @Override
                public void success(Void data) {
                    // Do Nothing
                }

                @Override
                public void failure(Void data) {
                    // Do Nothing
                }
            });

            notificationReplenishTokenTask.execute();
        }

    }
}
