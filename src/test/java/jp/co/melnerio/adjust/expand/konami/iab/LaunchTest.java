/*
 * Robolectric tests that start whichever activity the manifest's launcher intent names, giving it
 * a VIEW intent. They then check three things: the URL state read through the statically imported
 * IsReady, HasURL, GetURL, SetURL and ResetURL; the lifecycle calls forwarded to the UnityPlayer;
 * and the deep link stored in the adjust_preferences shared preferences. Because launch resolves
 * the launcher at run time, the tests follow the manifest rather than a fixed class.
 */
package jp.co.melnerio.adjust.expand.konami.iab;

import static jp.co.melnerio.expand.konami.iab.ExpandKonamiIabUnityPlayerActivity.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Starts the app as Android would: the activity that the manifest's launcher intent resolves to.
// The README's start runs launchFromManifest with -Dlink=... and prints what Unity then reads.
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	/**
	 * Resolves the launcher through the package manager and aims the given intent at it by class
	 * name; setup drives the activity through create, start and resume.
	 */
	static ActivityController<? extends Activity> launch(Intent intent) throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityInfo launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo;
		intent.setClassName(launcher.packageName, launcher.name);
		return Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), intent).setup();
	}
	static Intent view(String link)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
	}
	static String adjustDeepLink()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("adjust_preferences", 0).getString("deeplink_url", null);
	}

	@Test
	public void launchFromManifest() throws Exception
	{
		ActivityController<? extends Activity> app = launch(view(System.getProperty("link", "jp.obririx.dankira://open?from=readme")));
		System.out.println("IsReady: " + IsReady() + ", HasURL: " + HasURL() + ", GetURL: " + GetURL());
		// The activity's setContentView makes the UnityPlayer the first child of
		// android.R.id.content.
		UnityPlayer player = (UnityPlayer) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(player.running && player.isFocused());
		// Each step checks that the activity forwards a lifecycle call: focus, then pause, resume
		// and destroy.
		app.windowFocusChanged(true);
		assertTrue(player.focused);
		app.pause();
		assertFalse(player.running);
		app.resume();
		assertTrue(player.running);
		app.pause().stop().destroy();
		assertTrue(player.quit);
	}

	@Test
	public void launchUrlReachesUnity() throws Exception
	{
		launch(view("jp.obririx.dankira://open?stage=1"));
		assertTrue(IsReady() && HasURL());
		assertEquals("jp.obririx.dankira://open?stage=1", GetURL());
		// SetURL replaces the launch link.
		SetURL("jp.obririx.dankira://set");
		assertEquals("jp.obririx.dankira://set", GetURL());
	}

	@Test
	public void newLinkReplacesLaunchLinkUntilReset() throws Exception
	{
		ActivityController<? extends Activity> app = launch(view("jp.obririx.dankira://first"));
		app.newIntent(view("jp.obririx.dankira://second"));
		// The new intent takes effect only on the next resume, so pause and resume run before
		// GetURL.
		app.pause().resume();
		assertEquals("jp.obririx.dankira://second", GetURL());
		ResetURL();
		// After ResetURL, a resume does not bring the second link back, even though the activity's
		// intent still holds it.
		app.pause().resume();
		assertFalse(HasURL());
		assertEquals("", GetURL());
	}

	@Test
	public void otherIntentLeavesNoUrlButReady() throws Exception
	{
		// Reset first so a link left by an earlier test cannot make HasURL true.
		ResetURL();
		launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(IsReady());
		assertFalse(HasURL());
	}

	@Test
	public void deepLinkReachesAdjust() throws Exception
	{
		ActivityController<? extends Activity> app = launch(view("jp.obririx.dankira://campaign?id=7"));
		assertEquals("jp.obririx.dankira://campaign?id=7", adjustDeepLink());
		// A link with another scheme must leave the stored deep link unchanged, while a later
		// app-scheme link replaces it.
		app.newIntent(view("https://example.com/other"));
		assertEquals("jp.obririx.dankira://campaign?id=7", adjustDeepLink());
		app.newIntent(view("jp.obririx.dankira://later"));
		assertEquals("jp.obririx.dankira://later", adjustDeepLink());
	}
}
