/*
 * Uploads each row of the local transaction history to the MPP host, one request per row, through
 * sendSecureMessaging. A row answered with "00" is marked uploaded and saved back. The first
 * missing response, missing code or other code stops the loop with null, leaving rows already
 * marked as they are. On full success the result is the number of rows sent, which onPostExecute
 * hands to the callback; null becomes a failure message.
 */
package com.valdenix.hcesdk.mpp.tasks;

import b.CardDatabase;

import com.valdenix.hcesdk.callback.StatusCallback;
import com.valdenix.hcesdk.exception.DBNotInitialisedException;
import com.valdenix.hcesdk.mpp.comm.message.MPPTransactionUploadRequest;
import com.valdenix.hcesdk.mpp.comm.message.MPPTransactionUploadResponse;
import com.valdenix.hcesdk.orm.database.TransactionData;

import d.Logger;

import java.sql.SQLException;
import java.util.ArrayList;

public class TransactionUploadTask extends
		SecureMessageAsyncTask<Void, Void, Integer> {

	public static final String LOGTAG = TransactionUploadTask.class.getName();
	public StatusCallback<Integer, String> statusCallback;

	public TransactionUploadTask(
			StatusCallback<Integer, String> statusCallback) {

		this.statusCallback = statusCallback;
	}

	@Override
	public Integer doInBackground(Void... params) {

		ArrayList<TransactionData> allTrans = null;
		try {
			allTrans = CardDatabase.getInstance().getTransactionHistory();
		} catch (DBNotInitialisedException e1) {
			Logger.log(LOGTAG, "exception getting transaction history");
			return null;
		} catch (SQLException e) {
			Logger.log(LOGTAG, "exception getting transaction history");
			return null;
		}

		// Rows are sent in the order the history list gives them; an empty history returns 0
		// without any network call.
		for (TransactionData trans : allTrans) {

			MPPTransactionUploadRequest req = new MPPTransactionUploadRequest();
			req.setTokenID(trans.getTokenID());
			req.setAmount(trans.getAmount());
			req.setAtc(trans.getAtc());
			req.setCryptogram(trans.getCryptogram());
			req.setCryptogramInformationData(trans
					.getCryptogramInformationData());
			req.setCurrencyCode(trans.getCurrencyCode());
			req.setDatetime(trans.getDateTime());
			req.setUnpredictableNo(trans.getUnpredictableNumber());
			req.setPanSeq(trans.getPanSeq());
			req.setTransType(trans.getTransType());

			MPPTransactionUploadResponse response = null;
			try {
				response = (MPPTransactionUploadResponse) sendSecureMessaging(
						req, MPPTransactionUploadResponse.class);
			} catch (Exception e) {
				Logger.log(LOGTAG, e.getMessage(), e);
				return null;

			}

			if (response == null) {
				return null;
			}

			if (response.getRespCode() == null) {
				return null;
			}

			if (response.getRespCode().equalsIgnoreCase("00")) {

				// A failed save is only logged; the loop goes on and the row still counts in the
				// returned size.
				trans.setUploaded(1);
				try {
					CardDatabase.getInstance().save(trans);
				} catch (SQLException | DBNotInitialisedException e) {
					Logger.log(LOGTAG,
							"exception setting transaction to uploaded");
				}
			} else {

				Logger.log(LOGTAG,
						"transaction upload response error msg: resp code: "
								+ response.getRespCode());
				return null;
			}
		}

		// The count is the size of the whole history; five rows all answered "00" give 5.
		return allTrans.size();
	}

	@Override
	public void onPostExecute(Integer result) {
		if (result == null) {

			statusCallback.failure("Failed transaction uploaded");
		}

		else {
			statusCallback.success(result);
		}

	}

}
