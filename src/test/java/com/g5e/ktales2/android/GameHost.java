package com.g5e.ktales2.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.g5e.Engine;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for tests and runs: Android launches Main under Robolectric, and the main thread
 * runs what is posted to it.
 */
public class GameHost
{
	public static ActivityController<Main> start()
	{
		Engine.calls.clear();
		ActivityController<Main> game = Robolectric.buildActivity(Main.class).setup();
		idle();
		return game;
	}

	public static void idle()
	{
		shadowOf(getMainLooper()).idle();
	}

	// Waits for the engine's first call when the answer comes from a worker thread
	public static List<String> awaitEngine() throws InterruptedException
	{
		for (int i = 0; i < 500 && Engine.calls.isEmpty(); i++)
		{
			Thread.sleep(10);
			idle();
		}
		return Engine.calls;
	}
}
