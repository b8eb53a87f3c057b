package com.calmeto.NATCPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a phone, for the start and the tests: the SD card mounted at a folder,
 * AsyncTasks on the pool executor (as Android runs them for apps that target SDK 12 or lower),
 * intents resolved through the manifest, and media info read from WAV headers.
 */
public class Phone {

	/** Mounts the card; Utils reads its path once, when it first loads. */
	static void boot(File card) {
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run on the pool's real threads while the looper idles. tasksRunning counts
		// them there.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Without this provider, ShadowMediaPlayer has no duration for a file source.
		ShadowMediaPlayer.setMediaInfoProvider(Phone::mediaInfo);
	}

	/** A WAV file's length from its header; an http stream is live: no length (-1), no end. */
	static MediaInfo mediaInfo(DataSource source) {
		// Reads a private field of Robolectric's DataSource by name.
		String path = ReflectionHelpers.getField(source, "dataSource");
		if (path.startsWith("http://")) {
			// Duration -1, preparation delay 0.
			MediaInfo live = new MediaInfo(-1, 0);
			live.events.clear();
			// The default events, including the completion, are dropped. One event at
			// Integer.MAX_VALUE ms keeps the stream from ending during a test.
			live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
			return live;
		}
		try (RandomAccessFile wav = new RandomAccessFile(path, "r")) {
			long byteRate = 0;
			// Chunks start after "RIFF", the size and "WAVE" (12 bytes); each chunk is an 8-byte
			// header plus its size. In wav()'s files, "fmt " is at 12 and "data" at 36.
			for (long at = 12; at + 8 <= wav.length(); at += 8 + chunkSize(wav, at)) {
				wav.seek(at);
				byte[] id = new byte[4];
				wav.readFully(id);
				if (new String(id).equals("fmt ")) {
					// The byte rate sits 8 bytes into the fmt body.
					wav.seek(at + 16);
					byteRate = Integer.reverseBytes(wav.readInt());
				} else if (new String(id).equals("data") && byteRate > 0) {
					// Milliseconds = data bytes × 1000 / byte rate, e.g. 16000 × 1000 / 8000 =
					// 2000.
					return new MediaInfo((int) (chunkSize(wav, at) * 1000 / byteRate), 0);
				}
			}
		} catch (IOException e) {
			// not a readable WAV file: no media info, as for other formats
		}
		// No fmt-then-data pair, or an unreadable file: null.
		return null;
	}

	private static long chunkSize(RandomAccessFile wav, long at) throws IOException {
		wav.seek(at + 4);
		// Read as unsigned, so a size above 2^31 cannot turn negative and move the loop backwards.
		return Integer.toUnsignedLong(Integer.reverseBytes(wav.readInt()));
	}

	/** Starts the launcher activity and, once its loading has finished, the activity it opened. */
	static ActivityController<? extends Activity> launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<? extends Activity> splash = open(main, 0);
		// The splash finishes once its loading is done. If that takes more than two seconds, the
		// splash itself is returned.
		idleUntil(() -> splash.get().isFinishing());
		return splash.get().isFinishing() ? follow(splash) : splash;
	}

	/** Opens the activity that the given one started, as a phone moves from one to the next. */
	static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> from) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Same order as the platform: pause the old activity, start the new one, stop the old, and
		// destroy it only if it is finishing.
		from.pause();
		ActivityController<? extends Activity> to = open(next, PackageManager.MATCH_DEFAULT_ONLY);
		from.stop();
		if (from.get().isFinishing())
			from.destroy();
		return to;
	}

	static ActivityController<? extends Activity> open(Intent intent, int flags) {
		// Flags 0 for the launcher, whose activity has no DEFAULT category. MATCH_DEFAULT_ONLY for
		// the app's own implicit intents.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, flags);
		try {
			Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			// setup runs create, start, postCreate, resume and visible.
			return Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the main looper run, 10 ms at a time, until done holds or two seconds have passed. */
	static void idleUntil(BooleanSupplier done) {
		// At most 200 rounds of 10 ms.
		for (int waited = 0; !done.getAsBoolean() && waited < 2000; waited += 10)
			idle(10);
	}

	/** Lets time pass on the main looper while the background threads go on. */
	static void idle(long millis) {
		try {
			// Real sleep is capped at 10 ms to give background threads time. The looper clock
			// still advances the full amount, so idle(60100) takes about 10 ms of wall time.
			Thread.sleep(Math.min(millis, 10));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}
}
