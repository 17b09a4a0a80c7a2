// Stand-in for TalkingData's payment statistics: a charge request is kept by order id until its
// success is reported, and both are logged under the tag "TalkingData".
package com.tendcloud.tenddata;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TDGAVirtualCurrency
{
	private static final Map<String, String> sRequests = new HashMap<String, String>();

	public static synchronized void onChargeRequest(String orderId, String iapId, double currencyAmount,
			String currencyType, double virtualCurrencyAmount, String paymentType)
	{
		String request = iapId + " " + currencyAmount + " " + currencyType + " " + virtualCurrencyAmount + " "
				+ paymentType;

		sRequests.put(orderId, request);
		Log.i(TalkingDataGA.TAG, "charge request " + orderId + " " + request);
	}

	/**
	 * Matches the request only in memory; TalkingData sends both events to its server instead.
	 */
	public static synchronized void onChargeSuccess(String orderId)
	{
		String request = sRequests.remove(orderId);

		if (request == null)
			Log.w(TalkingDataGA.TAG, "charge success for unknown order " + orderId);
		else
			Log.i(TalkingDataGA.TAG, "charge success " + orderId + " " + request);
	}
}
