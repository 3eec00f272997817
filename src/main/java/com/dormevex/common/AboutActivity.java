/*
 * Shows the app's name and version and a tappable privacy policy link on the about screen. If the
 * package lookup fails, onCreate returns before filling in either text view.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.widget.TextView;

import com.dormevex.johnsneslite.R;

public class AboutActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        // バージョン表示
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        TextView tv = (TextView)findViewById(R.id.textView_version);
        // For versionName "1.2" and versionCode 12, this gives the app name followed by " v1.2
        // (12)".
        String s = getString(R.string.app_name) + " v" + packageInfo.versionName + "  (" + packageInfo.versionCode + ")";
        tv.setText(s);

        // プライバシーポリシー
        // リンクを辿れるようにする
        MovementMethod mm = LinkMovementMethod.getInstance();
        TextView privacyPolicyView = (TextView) findViewById(R.id.textView_privacy_policy);
        // Without LinkMovementMethod the anchor is drawn as link text, but taps on it do nothing.
        privacyPolicyView.setMovementMethod(mm);

        String spanText = "<a href=\"https://emulator-site.example/privacy-policy\">" + "Privacy Policy" + "</a>";
        // Html.fromHtml turns the anchor tag into a clickable span over the words "Privacy
        // Policy".
        privacyPolicyView.setText(Html.fromHtml(spanText));
    }
}
