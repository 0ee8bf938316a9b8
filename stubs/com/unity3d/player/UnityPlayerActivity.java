/*
 * Stand-in for Unity's UnityPlayerActivity, which the Unity project brings: not in the plug-in's
 * jar. It creates and shows the player, and resumes and pauses it with the activity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUnityPlayer.pause();
	}
}
