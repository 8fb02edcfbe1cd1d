/*
 * Fetches one issuer transaction for a token from the MPP host through sendSecureMessaging and
 * copies its fields into an IssuerTransaction. doInBackground returns null for a missing response,
 * a missing code or any code other than "00". On "00" it also adds the card's masked real PAN from
 * CardDatabase when that lookup succeeds. onPostExecute passes the transaction, or a fixed failure
 * message, to the callback.
 */
package com.valdenix.hcesdk.mpp.tasks;

import b.CardDatabase;

import com.valdenix.hcesdk.api.IssuerTransaction;
import com.valdenix.hcesdk.callback.StatusCallback;
import com.valdenix.hcesdk.mpp.comm.message.MPPTransactionDownloadRequest;
import com.valdenix.hcesdk.mpp.comm.message.MPPTransactionDownloadResponse;
import com.valdenix.hcesdk.orm.database.CardData;

import d.Logger;

public class TransactionDownloadTask extends SecureMessageAsyncTask<Void, Void, IssuerTransaction> {
	public static final String LOGTAG = TransactionDownloadTask.class.getName();
	public String tokenID;
	public StatusCallback<IssuerTransaction, String> statusCallback;


	public  TransactionDownloadTask(String tokenID, StatusCallback<IssuerTransaction, String> statusCallback){

        this.statusCallback = statusCallback;
		this.tokenID = tokenID;


	}

	

	@Override
	public IssuerTransaction doInBackground(Void... params) {
		
		MPPTransactionDownloadRequest transDownloadRequest = new MPPTransactionDownloadRequest ();
		transDownloadRequest.setTokenID(this.tokenID);
		
		MPPTransactionDownloadResponse response = null;
		try {
			response =  (MPPTransactionDownloadResponse)sendSecureMessaging(transDownloadRequest, MPPTransactionDownloadResponse.class);
		} catch (Exception e) {
			Logger.log(LOGTAG, e.getMessage(), e);
			return null;
			
		}

		// These null returns are not logged; onPostExecute reports each one with the same failure
		// message.
		if (response == null) {
			return null;
		}
		
		if (response.getRespCode() == null) {
			return null;
		}

		if (response.getRespCode().equalsIgnoreCase("00") ) {
			
			IssuerTransaction trans = new IssuerTransaction();
			trans.setCurrencyCode(response.getCurrencyCode());
			trans.setGeoLocation(response.getGeoLocation());
			trans.setIndustryCategory(response.getIndustryCategory());
			trans.setMerchName(response.getMerchName());
			trans.setTransAmount(response.getTransAmount());
			trans.setTransDate(response.getTransDate());
			trans.setTransStatus(response.getTransStatus());
			trans.setTransType(response.getTransType());
			CardData cardData = null;
			try{
				// A failed or empty card lookup only leaves the masked PAN unset; the transaction
				// is still returned.
				cardData =  CardDatabase.getInstance().getCardData(tokenID);
			}catch(Exception e){}
			
			if( cardData != null ){
				trans.setMaskedRealPan(cardData.getMaskedRealPan());
			}
			
			
			return trans;
		} 
		else
		{ 
			return null;
		}


		
	}

	@Override
	public void onPostExecute(IssuerTransaction trans) {
		if( trans == null){
			statusCallback.failure("Failed to get transaction download");
		} else{
			statusCallback.success(trans);
		}
	}
	
	
	


}
