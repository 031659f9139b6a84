package jp.obririx.android.common.iab;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The billing activity that hosts Unity's player, so Unity's scripts reach the billing calls on
 * the running activity.
 */
public class KonamiIabUnityPlayerActivity extends KonamiIabBaseActivity
{
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
	}
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A resume re-reads getIntent(), so it must be the newest one.
		setIntent(intent);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
	@Override
	protected void onDestroy()
	{
		mUnityPlayer.quit();
		super.onDestroy();
	}
}
