/*
 * Stand-in for the Consent SDK (the consent service is not rebuilt here): only the members this
 * project calls. Having no server, it reports the request location as unknown, and its form asks
 * the user with a small dialog. The chosen status is kept, so the next start reads it back.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

/** The form: a dialog offering personalised ads, non-personalised ads or the ad-free version. */
public class ConsentForm {
	private final Builder mBuilder;

	private ConsentForm(Builder builder) {
		mBuilder = builder;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mBuilder.mListener.onConsentFormLoaded();
			}
		});
	}

	public void show() {
		final String[] choices = {"Personalised ads", "Non-personalised ads", "Ad-free version"};
		new AlertDialog.Builder(mBuilder.mContext)
				.setTitle("Ads")
				.setCancelable(false)
				.setItems(choices, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ConsentInformation info = ConsentInformation.getInstance(mBuilder.mContext);
						if (which < 2) {
							info.setConsentStatus(which == 0 ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
						}
						mBuilder.mListener.onConsentFormClosed(info.getConsentStatus(), which == 2);
					}
				})
				.show();
		mBuilder.mListener.onConsentFormOpened();
	}

	public static class Builder {
		private final Context mContext;
		private ConsentFormListener mListener = null;

		public Builder(Context context, URL privacyUrl) {
			mContext = context;
		}

		public Builder withListener(ConsentFormListener listener) {
			mListener = listener;
			return this;
		}

		public Builder withPersonalizedAdsOption() {
			return this;
		}

		public Builder withAdFreeOption() {
			return this;
		}

		public ConsentForm build() {
			return new ConsentForm(this);
		}
	}
}
