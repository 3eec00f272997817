/*
 * Stand-in for the Consent SDK (the consent service is not rebuilt here): only the members this
 * project calls. Having no server, it reports the request location as unknown, and its form asks
 * the user with a small dialog. The chosen status is kept, so the next start reads it back.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
	private static final String KEY_STATUS = "consent_status";
	private final Context mContext;
	private final SharedPreferences mPrefs;

	private ConsentInformation(Context context) {
		mContext = context;
		mPrefs = context.getSharedPreferences("com.google.ads.consent", Context.MODE_PRIVATE);
	}

	public static ConsentInformation getInstance(Context context) {
		return new ConsentInformation(context.getApplicationContext());
	}

	public ConsentStatus getConsentStatus() {
		return ConsentStatus.valueOf(mPrefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
	}

	void setConsentStatus(ConsentStatus status) {
		mPrefs.edit().putString(KEY_STATUS, status.name()).commit();
	}

	/** With no server to ask, the location is unknown. */
	public boolean isRequestLocationInEeaOrUnknown() {
		return true;
	}

	/** Posts the kept status on the main looper, or a failure with no network. */
	public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
		final NetworkInfo info = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		final boolean connected = (info != null) && info.isConnected();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (connected) {
					listener.onConsentInfoUpdated(getConsentStatus());
				} else {
					listener.onFailedToUpdateConsentInfo("no network");
				}
			}
		});
	}
}
