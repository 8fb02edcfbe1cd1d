package com.valdenix.hcesdk.mpp.comm.message;

public class MPPNotificationReplenishTokenResponse extends MPPResponse {
}
