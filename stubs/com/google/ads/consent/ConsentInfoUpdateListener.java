/*
 * Stand-in for the Consent SDK (the consent service is not rebuilt here): only the members this
 * project calls. Having no server, it reports the request location as unknown, and its form asks
 * the user with a small dialog. The chosen status is kept, so the next start reads it back.
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
	void onConsentInfoUpdated(ConsentStatus consentStatus);

	void onFailedToUpdateConsentInfo(String reason);
}
