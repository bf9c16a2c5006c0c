// Stand-in for the Unity engine, which is not rebuilt here: a plain view in the player's place.
// Each call prints one line, so a run shows what the player and the game's scripts would receive.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public UnityPlayer(Context context) {
		super(context);
		setFocusable(true);
	}

	public void pause() {
		System.out.println("UnityPlayer.pause");
	}

	public void resume() {
		System.out.println("UnityPlayer.resume");
	}

	public void quit() {
		System.out.println("UnityPlayer.quit");
	}

	/**
	 * This only prints; Unity's own delivers the message to the named GameObject.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
	}
}
