/*
 * Asks the MPP host, over the secure channel inherited from SecureMessageAsyncTask, to issue a
 * one-time password for an enrolment ID and identity-verification type. doInBackground builds the
 * request, sends it and turns a "00" response into OtpData; an exception, a missing response, a
 * missing code or any other code yields null. onPostExecute then calls the callback's failure on
 * null and success otherwise, so each run reports exactly one outcome.
 */
package com.valdenix.hcesdk.mpp.tasks;

import com.valdenix.hcesdk.api.OtpData;
import com.valdenix.hcesdk.callback.StatusCallback;
import com.valdenix.hcesdk.mpp.comm.message.MPPOtpRequest;
import com.valdenix.hcesdk.mpp.comm.message.MPPOtpResponse;

import d.Logger;

public class OtpTask extends SecureMessageAsyncTask<Void, Void, OtpData> {
	
	public String enrollID;
	public String idvType;
	public static String LOGTAG = OtpTask.class.getName();
	public StatusCallback<OtpData, String> statusCallback;

	public OtpTask(String enrollID, String idvType, StatusCallback<OtpData, String> statusCallback) {
		super();
		this.enrollID = enrollID;
		this.idvType = idvType;
		this.statusCallback = statusCallback;
	}

	@Override
	public OtpData doInBackground(Void... params) {
		Logger.log(LOGTAG, "in enroll task");
		
		MPPOtpRequest otpRequest = null;
		try {
			otpRequest = new MPPOtpRequest();
			otpRequest.setEnrolID(enrollID);
			otpRequest.setIdvType(idvType);

		} catch (Exception e) {
			Logger.log(LOGTAG, e.getMessage(), e);
			return null;

		}

		MPPOtpResponse otpResponse = null;
		try {
			// sendSecureMessaging catches its own errors and returns null, so most send failures
			// reach the null check below rather than this catch.
			otpResponse =  (MPPOtpResponse)sendSecureMessaging(otpRequest, MPPOtpResponse.class);
		} catch (Exception e) {
			Logger.log(LOGTAG, e.getMessage(), e);
			return null;

		}

		if (otpResponse == null) {
			Logger.log(LOGTAG, "OTP response null");
			return null;

		}
		if(otpResponse.getRespCode() == null){
			Logger.log(LOGTAG, "OTP response null");
			return null;

		}

		// Only code "00" builds the result, and the enrolment ID in it is taken from the response,
		// not from the field that was sent.
		if(otpResponse.getRespCode().equalsIgnoreCase("00") ){

			OtpData otpData = new OtpData();
			otpData.setIdvExpiry(otpResponse.getIdvExpiry());
			otpData.setIdvLength(otpResponse.getIdvLength());
			otpData.setIdvMaxAttempt(otpResponse.getIdvMaxAttempt());
			otpData.setEnrollID(otpResponse.getEnrolID());

			return otpData;
		}


		else {
			
			Logger.log(LOGTAG, "Enroll response error msg: resp code: " + otpResponse.getRespCode());
			return null;
		}




	}

	@Override
	public void onPostExecute(OtpData result) {
		if( result == null){
			statusCallback.failure("Failed to send OTP Request");
		} else{
			statusCallback.success(result);
		}
	}



}
