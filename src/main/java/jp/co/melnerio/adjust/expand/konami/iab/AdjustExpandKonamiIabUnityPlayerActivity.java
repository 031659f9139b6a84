/*
 * Passes deep links that open this activity to Adjust.appWillOpenUrl. onCreate handles the
 * launching intent and onNewIntent handles links that arrive while the activity already exists.
 * Both hand the intent's data URI to reportReengagement, which keeps only URIs starting with
 * URL_SCHEME_ADJUST and passes them to trySendingTheDeeplink.
 */
package jp.co.melnerio.adjust.expand.konami.iab;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;

import jp.co.melnerio.expand.konami.iab.ExpandKonamiIabUnityPlayerActivity;

public class AdjustExpandKonamiIabUnityPlayerActivity extends ExpandKonamiIabUnityPlayerActivity
{
	static final String URL_SCHEME_ADJUST = "jp.obririx.dankira";

	public static final String TAG = AdjustExpandKonamiIabUnityPlayerActivity.class.getSimpleName();


	// Adjustが無効の間は3秒ごとに再試行する
	private void trySendingTheDeeplink(final Uri deeplink) {
		if (Adjust.isEnabled()) {
			Adjust.appWillOpenUrl(deeplink, getApplicationContext());
		} else {
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Sleeping inside the pooled task keeps the wait off the main thread. If
						// the thread is interrupted, the retry chain stops and the link is never
						// sent.
						Thread.sleep(3000);
						trySendingTheDeeplink(deeplink);
					} catch (InterruptedException e) {}
				}
			});
		}
	}

	//appWillOpenUrlを呼ぶ
	private void reportReengagement(Uri data) {
		if (data != null) {
			Log.d(TAG, "deep_link="+data.toString());
			// This is a plain prefix match on the whole URI text, not a parsed scheme comparison.
			if (data.toString().startsWith(URL_SCHEME_ADJUST))
			{
				Log.d(TAG, "THIS SCHEME is ADJUST");
				try {
					trySendingTheDeeplink(data);
					Log.d(TAG, "Adjust.appWillOpenUrl CALLED");
				}
				catch ( Exception e ) {
					Log.d(TAG, "Adjust.appWillOpenUrl ERROR:" + e.toString());
				}
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate called!");

		Intent intent = getIntent();
		Uri data = intent.getData();

		//appWillOpenUrlを呼ぶ
		reportReengagement(data);

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		Log.d(TAG, "onNewIntent called!");

		Uri data = intent.getData();

		//appWillOpenUrlを呼ぶ
		reportReengagement(data);
	}
}
