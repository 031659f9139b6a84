/*
 * Callback that reports whether in-app billing is usable once setup ends.
 */
package jp.obririx.android.common.iab;

public interface KonamiIabInitializationFinishedListener
{
	public void onInitializationFinished(boolean isIabAvailable);
}
