package com.valdenix.hcesdk.mpp.comm.message;

public class MPPTransactionUploadResponse extends MPPResponse {
}
