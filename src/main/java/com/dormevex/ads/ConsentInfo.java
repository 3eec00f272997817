/*
 * Tracks whether the user has agreed to ad serving under the EEA consent rules, using the Google
 * Consent SDK. requestConsentInfoUpdate asks the SDK for the current status. onConsentInfoUpdated
 * stores that status, records a "checked once" flag in the default SharedPreferences, and then
 * either tells the listener that consent is in place or loads a ConsentForm offering personalized,
 * non-personalized and ad-free choices. The loaded form is shown; when it closes, the new status
 * is stored and the listener learns whether ads or the ad-free option was chosen. Other ad units
 * read the result through isAdConsented and isPersonalizedAd. destroy drops the activity, so later
 * checks report no consent.
 */
package com.dormevex.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentInfo extends ConsentFormListener implements ConsentInfoUpdateListener {

    /**
     * 同意済みプリファレンスのタグ名
     */
    final static String PREF_CONSENT_INFO_UPDATED = "consent_info_updated";

    /**
     * パブリッシャーＩＤ（複数の場合はここに複数設定）
     */
    final static String[] PUBLISHER_IDS = {
            "YOUR_PUBLISHER_ID",
    };

    /**
     * プライバシーポリシーのリンク
     */
    final static String PRIVACY_POLICY_URL
            = "https://privacy.example/privacy-policy";

    /**
     * 親Activity
     */
    private Activity mParentActivity = null;

    /**
     * ConsentInfoのインスタンス
     */
    private ConsentInformation mConsentInfoInst = null;

    /**
     * ConsentForm（同意フォーム）のインスタンス
     */
    private ConsentForm mForm = null;

    /**
     * イベントリスナー
     */
    private ConsentInfoListener mInfoListener = null;

    /**
     * 同意ステータス
     */
    private ConsentStatus mStatus = ConsentStatus.UNKNOWN;

    //--------------------------------------------------------------------------------
    /**
     * 同意イベントリスナー
     */
    public interface ConsentInfoListener {
        /**
         * 広告利用の同意が得られた場合のイベント
         * {@link #onConsentFormClosed(ConsentStatus, Boolean)}後に呼び出されるので注意
         */
        void onConsentInfoUpdated();
        /**
         * 広告利用の同意を求めたがエラーになった場合のイベント。
         */
        void onConsentInfoFailed();
        /**
         * 広告利用が同意されず、有料版を購入した場合のイベント
         */
        void onConsentInfoUseAdFree();
    }

    //--------------------------------------------------------------------------------

    /**
     * コンストラクタ
     * @param activity 親Activity
     */
    ConsentInfo(final Activity activity) {
        // Seeds mStatus from the SDK's cached status, so isAdConsented can answer before any
        // update request completes.
        mParentActivity = activity;
        mConsentInfoInst = ConsentInformation.getInstance(mParentActivity);
        mStatus = mConsentInfoInst.getConsentStatus();
    }

    /**
     * 同意情報を更新する。
     * listener.onConsentInfoUpdated()が呼び出される場合と呼びだされない場合がある。
     * @param listener 同意イベントリスナー
     * @return falseの場合は、不要
     */
    public boolean requestConsentInfoUpdate(final ConsentInfoListener listener) {

        // The listener is kept even when no request is made, so events triggered later still reach
        // it.
        mInfoListener = listener;

        // 前回の状態と広告利用が同意されている場合は、再同意を求めない
        if (isConsentInfoUpdated() && isAdConsented()) {
            return false;
        }

        // Results arrive through onConsentInfoUpdated or onFailedToUpdateConsentInfo. The return
        // value is read right after the request is issued, so it reflects the status held
        // beforehand: true tells the caller to wait for the listener, false means the current
        // status stands.
        mConsentInfoInst.requestConsentInfoUpdate(PUBLISHER_IDS, this);
        // 不明の場合のみ終了を待たせるようにする
        return (mStatus == ConsentStatus.UNKNOWN);
    }

    /**
     * オブジェクトを破棄する
     */
    public void destroy() {
        // After this, isConsentInfoUpdated returns false, so isAdConsented reports no consent, and
        // showConsentForm and onConsentFormLoaded do nothing.
        mParentActivity = null;
        mInfoListener = null;
    }

    /**
     * ConsentForm（同意フォーム）を表示する。
     */
    private void showConsentForm() {
        // プライバシーポリシーのURL設定
        URL privacyUrl = null;
        // A malformed URL is swallowed and leaves privacyUrl null.
        try {
            privacyUrl = new URL(ConsentInfo.PRIVACY_POLICY_URL);
        } catch (MalformedURLException ignore) {
        }

        // A released instance never builds a form.
        if (mParentActivity == null) {
            return;
        }
        // The form is only loaded here; it is displayed from onConsentFormLoaded once loading
        // finishes.
        mForm = new ConsentForm.Builder(mParentActivity, privacyUrl)
                .withListener(this)
                .withPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        mForm.load();
    }

    //--------------------------------------------------------------------------------
    // public関数

    /**
     * 広告表示の同意が得られているかどうか調べる
     * @return trueの場合は同意済み（不要な場合も含む）
     */
    public boolean isAdConsented() {
        // Rules apply in order: no recorded update gives false; outside the EEA gives true; inside
        // the EEA, any status other than UNKNOWN (personalized or non-personalized) gives true.
        if (!isConsentInfoUpdated()) {
            return false;  // 同意情報自体が不明な場合は許可されていない
        }
        if (!mConsentInfoInst.isRequestLocationInEeaOrUnknown()) {
            return true;  // EU以外は無条件で許可
        }
        if (mStatus == ConsentStatus.UNKNOWN) {
            return false;  // EU圏内で未許可の場合は許可されていない
        } else {
            return true;  // EU圏内で許可されている
        }
    }

    /**
     * パーソナライズされた広告の表示が許可されているかどうか調べる
     * @return trueの場合は同意済み
     */
    public boolean isPersonalizedAd() {
        // 広告表示が許可されている前提
        if (!mConsentInfoInst.isRequestLocationInEeaOrUnknown()) {
            // Outside the EEA, personalized ads are allowed regardless of mStatus. This method
            // does not read the preference flag, so callers check isAdConsented first.
            return true;
        }
        // Inside the EEA, only PERSONALIZED allows personalized requests; NON_PERSONALIZED and
        // UNKNOWN both yield false.
        if (mStatus == ConsentStatus.PERSONALIZED) {
            return true;
        } else {
            return false;
        }
    }

    //--------------------------------------------------------------------------------
    // ConsentInfoUpdateListerner インターフェース

    @Override
    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
        // 同意ステータスが返ってくるが広告表示の判定はisAdConsented()を使う
        mStatus = consentStatus;
        // The flag is written before the decision, so the next requestConsentInfoUpdate can skip
        // the SDK call once the status allows ads.
        setConsentInfoUpdated(true);  // 一度通ったことを記録しておく
        // When consent is missing, the listener hears nothing yet; it is notified only after the
        // form closes or fails.
        if (isAdConsented()) {
            if (mInfoListener != null) {
                mInfoListener.onConsentInfoUpdated();
            }
        } else {
            showConsentForm();          // ConsentFormを表示する
        }
    }
    @Override
    public void onFailedToUpdateConsentInfo(String errorDescription) {
        // errorDescription is dropped; the listener only learns that the update failed.
        if (mInfoListener != null) {
            mInfoListener.onConsentInfoFailed();
        }
    }

    //--------------------------------------------------------------------------------
    // ConsentFormListener インターフェース

    /**
     * ConsentFormが開いたときの処理。
     */
    @Override
    public void onConsentFormOpened() {

    }

    /**
     * ConsentFormが読み込まれたイベント。
     * 読み込まれたら表示する。
     */
    @Override
    public void onConsentFormLoaded() {
        // The form may finish loading after destroy; this check stops show from running once the
        // activity has been released.
        if (mParentActivity != null) {
            mForm.show();
        }
    }

    /**
     * ConsentFormがエラーで読み込めないときのイベントリスナー。
     * @param errorDescription エラーテキスト
     */
    @Override
    public void onConsentFormError(String errorDescription) {
        if (mInfoListener != null) {
            mInfoListener.onConsentInfoFailed();
        }
    }

    /**
     * ConsentFormが終了したイベント。
     * ConsentStatusは終了時のステータス。
     * 購入の場合はuseAdFreeがtrueになる。
     * @param consentStatus 終了時の同意ステータス
     * @param useAdFree trueの場合は有料版の購入
     */
    @Override
    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean useAdFree) {
        // ConsentForm終了後のイベントはuseAdFreeの判断しか行わない
        mStatus = consentStatus;
        // mStatus is stored even with no listener, so later isAdConsented and isPersonalizedAd
        // calls use the user's choice.
        if (mInfoListener != null) {
            // useAdFree true means the user picked the paid ad-free option, which is reported
            // instead of onConsentInfoUpdated.
            if (useAdFree) {
                mInfoListener.onConsentInfoUseAdFree();
            } else {
                mInfoListener.onConsentInfoUpdated();
            }
        }
    }

    //--------------------------------------------------------------------------------
    // プライベート関数

    /**
     * 前回、広告利用に関する同意がなされたかどうかを取得する
     * @return trueの場合は同意済み
     */
    private boolean isConsentInfoUpdated() {
        // Without an activity the preferences can't be read, so the flag counts as unset.
        if (mParentActivity == null) {
            return false;
        }
        final SharedPreferences pref
                = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
        return pref.getBoolean(PREF_CONSENT_INFO_UPDATED, false);
    }

    /**
     * 広告表示に関する同意情報が更新済みであることを記録する
     * @param isUpdated trueの場合は更新済
     */
    private void setConsentInfoUpdated(boolean isUpdated) {
        if (mParentActivity == null) {
            return;
        }
        // commit writes synchronously, so the flag is persisted before this method returns.
        PreferenceManager.getDefaultSharedPreferences(mParentActivity).edit()
                .putBoolean(PREF_CONSENT_INFO_UPDATED, isUpdated)
                .commit();
    }
}
