/*
 * Keeps the data URI of the latest VIEW intent in static fields that other code reads through
 * static getters. GetScheme refills those fields in onCreate, onResume and onNewIntent. Readers
 * should wait for IsReady, check HasURL before calling GetURL, and call ResetURL once the link is
 * handled.
 */
package jp.co.melnerio.expand.konami.iab;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;

/**
 * ランチャーからのURLスキームを取得
 * UV側からの確認に使用
 */


public class ExpandKonamiIabUnityPlayerActivity extends KonamiIabUnityPlayerActivity
{
	  /**
	   * These statics are shared by every instance and by the static accessors.
	   */
	  static String message = "";
	  static boolean isReadyFlag = false;
	  static boolean hasMessage = false;
	  static Intent saveIntent = null;
	  static Uri  saveUri = null;

	  // =========================================================================
	  // Unityネイティブ呼び出し用メソッド
	  // =========================================================================

	  // 処理準備完了フラグをチェックします。
	  public static boolean IsReady() {
	    return isReadyFlag;
	  }

	  // URLを取得したかチェックします。
	  public static boolean HasURL() {
	    return hasMessage;
	  }

	  // 外部から文字列を取得します。
	  public static String GetURL() {
	    return message;
	  }

	  // 外部から文字列を設定します。
	  public static void SetURL(String newMessage) {
	    message = newMessage;
	    hasMessage = true;
	    isReadyFlag = true;
	  }
	  // 文字列をリセットします。
	  public static void ResetURL() {
	    message = "";
	    hasMessage = false;
	    isReadyFlag = false;

	    // Clearing the saved intent's data matters because onResume parses getIntent() again. When
	    // the saved intent is that same object, the old link would otherwise come back on the next
	    // resume.
	    if ( saveIntent != null ) {
	      saveIntent.setData(null);
	      saveIntent = null;
	    }
	  }

	  // =========================================================================
	  // Unity側呼び出し用メソッド
	  // =========================================================================
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // スキームを取得する。
	    Intent intent = getIntent();
	    GetScheme(intent);
	  }

	  @Override
	  protected void onResume() {
	    super.onResume();

	    // スキームを取得する。
	    Intent intent = getIntent();
	    GetScheme(intent);
	  }

	  @Override
	  protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);

	    // スキームを取得する。
	    GetScheme(intent);
	  }

	  private void GetScheme(Intent intent) {
	    // 初期化処理
	    hasMessage = false;
	    // These are cleared before parsing, so an intent that is not ACTION_VIEW, or has no data,
	    // leaves HasURL false and GetURL empty.
	    message    = "";

	    String action = intent.getAction();

	    if (Intent.ACTION_VIEW.equals(action)) {
	      saveUri = intent.getData();
	      if ( saveUri != null ) {
	        message    = saveUri.toString();
	        hasMessage = true;
	        saveIntent = intent;
	      }
	    }
	    // This is set on every call, even without a URL, so IsReady becomes true after the first
	    // lifecycle pass and becomes true again on a resume after ResetURL.
	    isReadyFlag = true;
	  }
}
