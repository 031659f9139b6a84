// Stand-in for the Unity engine's player view, which is not rebuilt here: a plain FrameLayout
// that only keeps the lifecycle state that its activity hands it.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	public boolean running, focused, quit;

	public UnityPlayer(Context context) { super(context); setFocusable(true); }

	public void resume() { running = true; }
	public void pause() { running = false; }
	public void windowFocusChanged(boolean hasFocus) { focused = hasFocus; }
	public void quit() { running = false; quit = true; }
}
