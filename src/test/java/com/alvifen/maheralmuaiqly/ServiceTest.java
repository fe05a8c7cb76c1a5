package com.alvifen.maheralmuaiqly;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts AudioCacheService as Android does. Where the service starts a worker, runWorker plays
 * Android's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTest
{
	static final String EXTRA = "com.alvifen.maheralmuaiqly.extra.";

	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;

	@Before
	public final void startService()
	{
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		command(AudioCacheService.ACTION_START);
	}

	/** Delivers an intent to the running service, with extras given as name and value pairs. */
	final int command(String action, Object... extras)
	{
		Intent intent = new Intent(app, AudioCacheService.class).setAction(action);
		for (int i = 0; i < extras.length; i += 2)
		{
			if (extras[i + 1] instanceof Boolean)
				intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
			else
				intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
		}
		int result = service.onStartCommand(intent, 0, 1);
		idle();
		return result;
	}

	/** Runs the next worker that the service started, as Android would, and delivers its broadcasts. */
	final Intent runWorker(Class<? extends IntentService> worker)
	{
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(worker.getName(), intent.getComponent().getClassName());
		IntentService started = Robolectric.buildService(worker, intent).create().startCommand(0, 1).get();
		shadowOf((Looper) ReflectionHelpers.getField(started, "mServiceLooper")).idle();
		idle();
		return intent;
	}

	final void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last broadcast of this action, or null. */
	final Intent received(String action)
	{
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if (action.equals(intent.getAction()))
				last = intent;
		}
		return last;
	}

	/** The statuses broadcast as STATUS_CHANGE for this key, in order. */
	final List<String> statuses(String key)
	{
		List<String> statuses = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction()) && key.equals(intent.getStringExtra(EXTRA + "FILE")))
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
		}
		return statuses;
	}
}
