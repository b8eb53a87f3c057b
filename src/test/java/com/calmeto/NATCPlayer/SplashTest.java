/*
 * Checks what the app does at launch, depending on the simulated SD card. Each case first builds
 * files on the card through inherited helpers (wav, write) and then calls Phone.launch. It then
 * checks which activity ends up shown, and what the static song lists in Utils hold.
 */
package com.calmeto.NATCPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class SplashTest extends AppTest {

	@Test
	public void withCardLoadsEverySongAndOpensThePlayer() throws Exception {
		wav("Music/Rock/b.wav", 1);
		wav("Podcasts/a.wav", 1);
		// A non-wav file, expected in the folder listing but not among the songs.
		write("notes.txt", "not a song");

		Activity shown = Phone.launch().get();

		assertTrue(shown instanceof Player);
		assertTrue(new java.io.File(CARD, "Playlist").isDirectory());
		// Sorted copy, since the test does not fix the load order.
		List<String> names = new ArrayList<String>(Utils.songsName);
		Collections.sort(names);
		assertEquals(Arrays.asList("a.wav", "b.wav"), names);
		for (int i = 0; i < names.size(); i++)
			assertEquals((i + 1) + ". " + Utils.songsName.get(i), Utils.songsFullName.get(i));
		assertTrue(Utils.fileName.containsAll(Arrays.asList("Music", "Podcasts", "Playlist", "notes.txt")));
		// the splash's and the player's loading tasks return once done
		assertEquals(0, tasksRunning());
	}

	@Test
	public void withSavedTempPlaylistLoadsItInstead() throws Exception {
		String song = wav("Music/b.wav", 1).getPath();
		wav("Music/a.wav", 1);
		// The playlist names only b.wav, so a.wav must be left out.
		write("Playlist/tempPlaylist.m3u", song + "\n");

		Phone.launch();

		assertEquals(Arrays.asList("1. b.wav"), Utils.songsFullName);
		assertEquals(Arrays.asList(song), Utils.songsPath);
	}

	@Test
	public void withoutCardStaysAndOpensNothing() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

		Activity shown = Phone.launch().get();

		assertTrue(shown instanceof Splash);
		assertFalse(shown.isFinishing());
		// No activity was started from the splash.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
