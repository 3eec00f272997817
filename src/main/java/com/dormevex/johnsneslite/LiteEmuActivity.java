/*
 * Adds the lite-version layer on top of SnesActivity: ads, a consent check, a restriction notice
 * and a purchase menu entry. LiteVersionHelper, created in createControls and cleared in
 * destroyControls, is used through every lifecycle callback, which is why the async paths check it
 * for null. Some menu actions and quick keys are blocked with a notice dialog when the helper's
 * getShowAd returns false. An interstitial ad may be shown on resume or at exit, gated by
 * mRequestShowInterstitialAd and mActive.
 */
package com.dormevex.johnsneslite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dormevex.ads.ConsentInfo;
import com.dormevex.ads.LiteVersionHelper;
import com.dormevex.ads.NativeAdDialogMenu;
import com.dormevex.common.EmuEnvironment;
import com.dormevex.engine.EmuEngine;

public class LiteEmuActivity extends SnesActivity {
	private LiteVersionHelper	mVersionHelper = null;
	private String				mRomNameExt = "";
	private boolean 			mRequestShowInterstitialAd = false;
	private ProgressDialog 		mWaitDialog = null;
	/**
	 * True only between onResume and onPause, so the delayed interstitial is skipped if the
	 * activity has left the foreground.
	 */
	private boolean				mActive = false;

	@Override
	protected void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		switch (msg.what) {
		case -1:
			// LVLエラーにより、ライセンス確認ダイアログを表示する
			mVersionHelper.showLicenseErrorDlg();
			break;
		// The helper can ask the activity to close by posting this id to mHandler.
		case LiteVersionHelper.HANDLER_ID_CLOSE:
			finish();
			break;
		}
	}

	@Override
	protected void createControls() {
		super.createControls();

		mVersionHelper = new LiteVersionHelper(this, mHandler, EmuDef.MARKET_URI);

		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(getString(R.string.msg_main_lite_loading_ads));
		mWaitDialog.setCancelable(false);
	}

	@Override
	protected void destroyControls() {
		super.destroyControls();
		mVersionHelper = null;
		mWaitDialog = null;
	}

	/**
	 * With no active network the lookup call chain throws, and the catch turns that into false.
	 */
	protected boolean isNetworkConnected() {
		try {
			final ConnectivityManager conMan =
					(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conMan.getActiveNetworkInfo().isConnected()) {
				return true;
			}
		} catch (Exception e) {
			// ignore
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mVersionHelper must already exist at this point; it is created in createControls.
		mVersionHelper.onCreate();
		mRomNameExt = EmuEngine.getROMNameExt();

		// リストリクションのTOASTをいつ出すか考える
		if (mVersionHelper.isRestrictionEnabled(this)) {
			mLayout.setRestrictionEnabled(true);
			Toast.makeText(
					this,
					getString(R.string.msg_main_lite_restriction),
					Toast.LENGTH_LONG).show();
		}

		requestConsentInfoUpdate();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		mVersionHelper.resetBannerAd();
	}

	@Override
	public void onDestroy() {
		if (mVersionHelper != null) {
			// The interstitial is shown at exit only when the user chose to quit. The null check
			// covers the case where destroyControls has already cleared the helper.
			if (mExitByUser) {
				mVersionHelper.showInterstitialAd();
			}
			mVersionHelper.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			mVersionHelper.loadBannerAd();
			mVersionHelper.loadNativeAd();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mVersionHelper.onPause();
		mActive = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		mVersionHelper.onResume();
		mActive = true;

		// The flag starts false, so the first resume after creation shows nothing. Every later
		// resume shows an ad unless onActivityResult, which runs before onResume when returning
		// from a started activity, cleared the flag.
		if (mRequestShowInterstitialAd) {
			showInterstitialAdForResume(true);
		}
		mRequestShowInterstitialAd = true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final boolean result = super.onPrepareOptionsMenu(menu);
		// The exit item is removed and added again after the purchase entry so that exit stays
		// last.
		if (EmuEnvironment.isHoneycombOrLater()) {
			menu.removeItem(R.id.menu_main_exit);
			// The string resource id also serves as the item id, and onOptionsItemSelected matches
			// it the same way.
			menu.add(Menu.NONE, R.string.menu_purchase, Menu.NONE, R.string.menu_purchase);
			menu.add(Menu.NONE, R.id.menu_main_exit, Menu.NONE, R.string.menu_main_exit);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_main_cheat:
		case R.id.menu_main_load_state:
		case R.id.menu_main_fastforward:
			// These actions are blocked when getShowAd is false: a notice is shown and the event
			// is consumed.
			if (!mVersionHelper.getShowAd()) {
				mVersionHelper.showNoticeDlg();
				return true;
			}
			break;

		case R.string.menu_purchase:
			mVersionHelper.showMarket();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		// Returning from request codes 1, 3 or 4 keeps the resume interstitial; any other code
		// suppresses it for that resume.
		switch (requestCode) {
		case 1:
		case 3:
		case 4:
			mRequestShowInterstitialAd = true;
			break;
		default:
			mRequestShowInterstitialAd = false;
			break;
		}
	}

	@Override
	protected void onKeyQuickLoad() {
		if (!mVersionHelper.getShowAd()) {
			mVersionHelper.showNoticeDlg();
		} else {
			super.onKeyQuickLoad();
		}
	}

	@Override
	protected void onKeyFastForward() {
		if (!mVersionHelper.getShowAd()) {
			mVersionHelper.showNoticeDlg();
		} else {
			super.onKeyFastForward();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void showPopupMenu() {
		pauseEmulation();

		if (EmuEnvironment.isAdSupportedPlatform(this)) {
			// The PopupMenu is only a container for the menu items and is never shown. Clicks in
			// the native-ad dialog go through onOptionsItemSelected, so the same blocking rules
			// apply.
			final PopupMenu popupMenu = new PopupMenu(this, null);
			onPrepareOptionsMenu(popupMenu.getMenu());
			// TODO: 内容をメニュー利用にすること
			final NativeAdDialogMenu dialogMenu = mVersionHelper.createNativeAdDialogMenu(this, popupMenu.getMenu());
			dialogMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
			dialogMenu.show();
		} else {
			super.showPopupMenu();
		}
	}

	@Override
	protected AlertDialog.Builder createExitDlgBuilder() {
		AlertDialog.Builder builder = super.createExitDlgBuilder();
		// TODO: どうもNativeAdが表示されない気がする
		if (!mLayout.isLandscape()) {
			final View adView = mVersionHelper.getNativeAdView();
			if (adView != null) {
				builder.setView(adView);
			}
		}
		return builder;
	}

	/**
	 * With first true, an ad that is not yet loaded is only requested and not shown. A loaded ad
	 * gets the wait dialog, then a second call with first false shows it and dismisses the dialog.
	 */
	protected void showInterstitialAdForResume(boolean first) {
		if (first) {
			if (!mVersionHelper.isInterstitialAdLoaded()) {
				mVersionHelper.loadInterstitialAd();
			} else {
				showWaitDialog(true);
				// 待機ダイアログを表示し、1秒後にインタースティシャル広告を表示する
				mHandler.postDelayed(new Runnable() {
					public void run() {
						showInterstitialAdForResume(false);
					}
				}, 1000);
			}
		} else {
			if (mActive && (mVersionHelper != null)) {
				mVersionHelper.showInterstitialAd();
			}
			showWaitDialog(false);
		}
	}

	private void showWaitDialog(boolean show) {
		// Null after destroyControls, so late callbacks become no-ops.
		if (mWaitDialog == null) {
			return;
		}

		if (show) {
			mWaitDialog.show();
		} else {
			if (mWaitDialog.isShowing()) {
				mWaitDialog.dismiss();
			}
		}
	}

	private void requestConsentInfoUpdate() {
		if (!EmuEnvironment.isAdSupportedPlatform(this)) {
			return;
		}

		// A true return means an update is in progress: the wait dialog stays up until one of the
		// three callbacks dismisses it. Otherwise ads are loaded at once.
		if (mVersionHelper.requestConsentInfoUpdate(
				new ConsentInfo.ConsentInfoListener() {
					@Override
					public void onConsentInfoUpdated() {
						showWaitDialog(false);
						if (mVersionHelper != null) {
							mVersionHelper.loadInterstitialAd();
							mVersionHelper.loadNativeAd();
						}
					}

					@Override
					public void onConsentInfoUseAdFree() {
						// Choosing the ad-free option opens the store page and closes this
						// activity.
						if (mVersionHelper != null) {
							mVersionHelper.showMarketWithoutDialog();
						}
						showWaitDialog(false);
						finish();
					}

					@Override
					public void onConsentInfoFailed() {
						showWaitDialog(false);
						if (mVersionHelper != null) {
							mVersionHelper.loadInterstitialAd();
							mVersionHelper.loadNativeAd();
						}
					}
				}
		)) {
			showWaitDialog(true);
		} else {
			mVersionHelper.loadInterstitialAd();
			mVersionHelper.loadNativeAd();
		}
	}
}
