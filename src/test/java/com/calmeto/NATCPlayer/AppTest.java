package com.calmeto.NATCPlayer;

import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/** Runs each test on a phone whose SD card is a fresh folder, the same one for every test (Utils keeps its path). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final File CARD = new File(System.getProperty("java.io.tmpdir"), "natc-card-" + ProcessHandle.current().pid());

	@Before
	public void mountCard() throws IOException {
		delete(CARD);
		CARD.mkdirs();
		Phone.boot(CARD);
		// a new process for each test: the pool threads of the last one keep their loopers
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
	}

	@After
	public void resetApp() {
		Phone.shutdown();
		Utils.removeAllSongs();
		Utils.fileName.clear();
		Utils.filePath.clear();
		Utils.allFilesPath.clear();
		Utils.currentSongIndex = 0;
		Utils.playFlag = false;
		Utils.playlistPath = null;
		Utils.tempPlaylist = CARD + "/Playlist/tempPlaylist.m3u";
		Player.mp = new MediaPlayer();
		Player.toggle = 0;
		Player.IS_PLAYING = 0;
		Player.pauseFlag = false;
		Player.shuffle = false;
		Player.flagUrlText = false;
		Player.hasStarted = false;
	}

	/** Writes a WAV song of the given length (8 kHz, 8-bit mono) under the card. */
	static File wav(String path, int seconds) throws IOException {
		File song = new File(CARD, path);
		song.getParentFile().mkdirs();
		int size = 8000 * seconds;
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(song))) {
			out.writeBytes("RIFF");
			out.writeInt(Integer.reverseBytes(36 + size));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeInt(Integer.reverseBytes(0x00010001));
			out.writeInt(Integer.reverseBytes(8000));
			out.writeInt(Integer.reverseBytes(8000));
			out.writeInt(Integer.reverseBytes(0x00080001));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(size));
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
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
