package com.mivorio.dev540217.app705188;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The host's part for the screen tests, done as Android would: the app's services are bound and the intents the
 * app starts are delivered; MediaPlayer plays every source for a second.
 */
class ScreenTestSupport {
	final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	final AudioService audioService;
	final AudioCacheService cacheService;

	ScreenTestSupport() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		audioService = Robolectric.buildService(AudioService.class).create().get();
		app.setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
				audioService.onBind(new Intent()));
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent cache = new Intent(AudioCacheService.ACTION_START, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
		app.setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), cacheService.onBind(cache));
	}

	/** Opens the screen whose row on the start screen reads title, and runs what it starts. */
	<A extends Activity> A open(String title) {
		Activity000 start = Robolectric.setupActivity(Activity000.class);
		ListView rows = AppStartTest.rows(start);
		for (int i = 0; i < rows.getCount(); i++) {
			if (title.equals(rows.getAdapter().getItem(i))) {
				rows.performItemClick(null, i, 0);
			}
		}
		Intent intent = shadowOf(start).getNextStartedActivity();
		try {
			@SuppressWarnings("unchecked")
			Class<A> cls = (Class<A>) Class.forName(intent.getComponent().getClassName());
			A screen = Robolectric.buildActivity(cls, intent).setup().get();
			run(0);
			return screen;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Delivers every intent the app has started to its service, until none is left; lets the clock run ms. */
	void run(long ms) {
		for (int round = 0; round < 20; round++) {
			Intent intent = app.getNextStartedService();
			if (intent == null) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
				if ((intent = app.getNextStartedService()) == null) {
					return;
				}
			}
			deliver(intent);
		}
	}

	private void deliver(Intent intent) {
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (cls == AudioService.class) {
				audioService.onStartCommand(intent, 0, 1);
			} else if (cls == AudioCacheService.class) {
				cacheService.onStartCommand(intent, 0, 1);
			} else {
				@SuppressWarnings("unchecked")
				IntentService service = Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().get();
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String rowText(RecyclerView list, int position) {
		list.measure(0, 0);
		list.layout(0, 0, 1000, 5000);
		return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(R.id.row_title)).getText().toString();
	}
}
