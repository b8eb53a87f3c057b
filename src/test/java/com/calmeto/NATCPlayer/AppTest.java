package com.calmeto.NATCPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

/** Runs each test on a phone whose SD card is a fresh folder, the same one for every test (Utils keeps its path). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * One folder per test process (pid), so test JVMs running side by side never share a card.
	 * Within a process the path never changes, because Utils reads it only once.
	 */
	static final File CARD = new File(System.getProperty("java.io.tmpdir"), "natc-" + ProcessHandle.current().pid() + "/sdcard");

	/** The screen that the app shows. */
	static ActivityController<? extends Activity> screen;

	@Before
	public void mountCard() throws IOException {
		// Wipes whatever the previous test wrote, so every test starts from an empty card.
		delete(CARD);
		CARD.mkdirs();
		// The folder must exist before it is mounted.
		Phone.boot(CARD);
	}

	@After
	public void resetApp() {
		// Utils and Player keep their state in static fields that outlive every activity. Without
		// this reset, one test's songs, index and flags would carry into the next.
		Utils.removeAllSongs();
		Utils.fileName.clear();
		Utils.filePath.clear();
		Utils.allFilesPath.clear();
		Utils.currentSongIndex = 0;
		Utils.playFlag = false;
		Utils.playlistPath = null;
		// Loading another playlist moves this path (to mix.m3u, for example), so it is set back to
		// the card's default.
		Utils.tempPlaylist = CARD + "/Playlist/tempPlaylist.m3u";
		// A test may leave the old player playing, so the next test gets a new one.
		Player.mp = new MediaPlayer();
		Player.toggle = 0;
		Player.IS_PLAYING = 0;
		Player.pauseFlag = false;
		Player.shuffle = false;
		Player.flagUrlText = false;
		Player.hasStarted = false;
	}

	/** Starts the app from the launcher and lets the screen it lands on settle. */
	static Activity launch() {
		screen = Phone.launch();
		Phone.idle(100);
		return screen.get();
	}

	/** How many of the app's AsyncTasks still run, once they have had up to two seconds to finish. */
	static int tasksRunning() {
		// THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, so this cast holds. The result is nonzero
		// only when tasks outlast the two seconds.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		Phone.idleUntil(() -> pool.getActiveCount() == 0);
		return pool.getActiveCount();
	}

	/** Presses a control as a finger does: down, then up. */
	static void press(View control) {
		// Down and up both land at (1, 1), inside the control. The idle then runs the click
		// handlers that were posted to the main looper.
		control.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		control.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Phone.idle(10);
	}

	/** The row on screen, scrolled to first where it is out of sight. */
	static View row(ListView list, int position) {
		Phone.idle(10);
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			Phone.idle(10);
		}
		// getChildAt counts only the visible children. For example, with the first visible row at
		// 3, position 5 is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
		Phone.idle(10);
	}

	static void longPress(ListView list, int position) {
		// Calls the listener directly, so no long-press delay has to pass.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
		Phone.idle(10);
	}

	static PopupWindow popup() {
		// Only the most recently shown popup is returned.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static View inPopup(int id) {
		return popup().getContentView().findViewById(id);
	}

	/** The drawable resource that a view shows. */
	static int drawn(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Writes a WAV song of the given length (8 kHz, 8-bit mono) under the card. */
	static File wav(String path, int seconds) throws IOException {
		File song = new File(CARD, path);
		song.getParentFile().mkdirs();
		// At 8 kHz, 8-bit mono, one second is 8000 bytes. A 2 s song is 16000 bytes of data plus a
		// 44-byte header, 16044 bytes in all.
		int size = 8000 * seconds;
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(song))) {
			out.writeBytes("RIFF");
			// WAV fields are little-endian and DataOutputStream writes big-endian, hence
			// reverseBytes. The RIFF size is the 44-byte header minus its first 8 bytes (36), plus
			// the data.
			out.writeInt(Integer.reverseBytes(36 + size));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			// Read little-endian, this gives format 1 (PCM) followed by 1 channel.
			out.writeInt(Integer.reverseBytes(0x00010001));
			out.writeInt(Integer.reverseBytes(8000));
			// Byte rate = sample rate × bytes per sample = 8000 × 1.
			out.writeInt(Integer.reverseBytes(8000));
			// Block align 1, then 8 bits per sample.
			out.writeInt(Integer.reverseBytes(0x00080001));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(size));
			// The samples are zeros; only their count matters, because Phone.mediaInfo derives the
			// length from it.
			out.write(new byte[size]);
		}
		return song;
	}

	static File write(String path, String text) throws IOException {
		File file = new File(CARD, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	private static void delete(File file) {
		// listFiles gives null for a plain file, which ends the recursion. A folder's children go
		// first because only an empty folder can be deleted.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
