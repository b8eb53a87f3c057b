/*
 * Tests the file browser screen by going through the real launch path. Each test fills a fresh
 * card with two WAV songs in nested folders, a hidden folder, an empty folder and a text file. It
 * then launches the app, may play a player row, and presses the player's folders button to follow
 * into the browser. Checks read the shared static lists in Utils and Player.mp directly. Rows are
 * found by name through Utils.fileName, whose index is taken as the row position.
 */
package com.calmeto.NATCPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class FoldersManagerTest extends AppTest {
	/**
	 * Set by open(), so every test calls open before using them.
	 */
	Activity player;
	FoldersManager browser;
	ListView rows;

	/** Fills the card, starts the app, plays the player's row given (or none) and opens the browser. */
	void open(int playing) throws Exception {
		// Queen lasts 2 s and Muse 1 s. At 8000 bytes a second plus the 44-byte header, the Queen
		// file is 16044 bytes, and 16044 / 1024 gives the 15.67 Kb checked later.
		wav("Music/Queen - Bohemian.wav", 2);
		wav("Albums/Rock/Muse - Uprising.wav", 1);
		new File(CARD, ".hidden").mkdirs();
		new File(CARD, "Empty").mkdirs();
		write("notes.txt", "a note");
		player = launch();
		if (playing >= 0) {
			// Tapping a player row plays that song, and the 100 ms idle lets playback start before
			// the browser opens.
			tap((ListView) player.findViewById(R.id.listWrapper), playing);
			Phone.idle(100);
		}
		press(player.findViewById(R.id.btnFolders));
		// The press only starts the browser; follow resolves that intent, builds the activity and
		// takes the player through pause and stop.
		screen = Phone.follow(screen);
		browser = (FoldersManager) screen.get();
		rows = (ListView) browser.findViewById(R.id.allFilesWrapper);
	}

	/**
	 * Gives -1 for a name that is not in the current listing.
	 */
	int at(String name) {
		return Utils.fileName.indexOf(name);
	}

	View button(int id) {
		return browser.findViewById(id);
	}

	String text(int id) {
		return ((TextView) button(id)).getText().toString();
	}

	/**
	 * Finds the row by its name, scrolling to it if it is out of sight, and returns one of its
	 * text views.
	 */
	TextView cell(String name, int id) {
		return (TextView) row(rows, at(name)).findViewById(id);
	}

	@Test
	public void foldersOpenAndBackspaceGoesUpThenCloses() throws Exception {
		open(-1);
		// An empty folder is not entered: the listing stays on the root, so Empty is still found
		// there.
		tap(rows, at("Empty"));
		assertTrue(at("Empty") >= 0);
		tap(rows, at("Albums"));
		assertEquals(Arrays.asList("Rock"), Utils.fileName);
		tap(rows, at("Rock"));
		assertEquals(Arrays.asList("Muse - Uprising.wav"), Utils.fileName);
		// Each backspace goes up one folder; at the root the next one finishes the browser
		// instead.
		press(button(R.id.btnBackSpace));
		assertEquals(Arrays.asList("Rock"), Utils.fileName);
		press(button(R.id.btnBackSpace));
		assertTrue(at("Albums") >= 0);
		assertFalse(browser.isFinishing());
		press(button(R.id.btnBackSpace));
		assertTrue(browser.isFinishing());
	}

	@Test
	public void rowsShowFoldersFirstWithoutHiddenOnesThenFilesWithIconsAndSizes() throws Exception {
		// There are 1572864 NUL characters, each one byte in UTF-8, giving 1.5 × 1048576 bytes,
		// which is shown as 1.50 Mb.
		write("big.mp3", new String(new char[3 * 1024 * 1024 / 2]));
		open(-1);
		press(button(R.id.btnReload));
		// Folders come first, in name order. Playlist is listed although the test made no such
		// folder, so it exists on the card once the app has launched.
		assertEquals(Arrays.asList("Albums", "Empty", "Music", "Playlist"), Utils.fileName.subList(0, 4));
		assertFalse(Utils.fileName.contains(".hidden"));
		assertEquals(R.drawable.folder, drawn(cell("Music", R.id.fileText).getCompoundDrawables()[0]));
		assertEquals(R.drawable.file, drawn(cell("notes.txt", R.id.fileText).getCompoundDrawables()[0]));
		// The six bytes of "a note" are 6 / 1024 = 0.006 Kb, rounded to two places as 0.01.
		assertEquals("0.01 Kb", cell("notes.txt", R.id.fileSize).getText().toString());
		assertEquals(R.drawable.file_mp3, drawn(cell("big.mp3", R.id.fileText).getCompoundDrawables()[0]));
		assertEquals("1.50 Mb", cell("big.mp3", R.id.fileSize).getText().toString());
		tap(rows, at("Music"));
		assertEquals(R.drawable.file_wav, drawn(cell("Queen - Bohemian.wav", R.id.fileText).getCompoundDrawables()[0]));
		assertEquals("15.67 Kb", cell("Queen - Bohemian.wav", R.id.fileSize).getText().toString());
		press(button(R.id.btnBackSpace));
		// Folders show an empty size cell.
		assertEquals("", cell("Albums", R.id.fileSize).getText().toString());
	}

	@Test
	public void aMediaFilesPopupPlaysAddsDeletesAndClosesByItself() throws Exception {
		wav("Music/Abba - Waterloo.wav", 1);
		open(-1);
		tap(rows, at("Music"));
		// Tapping a media file opens its popup instead of playing the file.
		tap(rows, at("Queen - Bohemian.wav"));
		press(inPopup(R.id.btnPlayFile));
		// Playing from the popup closes it and makes the song the player's only entry. The artist
		// and title come from splitting the name at the dash.
		Phone.idle(100);
		assertFalse(popup().isShowing());
		assertEquals(Arrays.asList("1. Queen - Bohemian.wav"), Utils.songsFullName);
		assertTrue(Player.mp.isPlaying());
		assertEquals("Queen", text(R.id.songArtist));
		assertEquals("Bohemian.wav", text(R.id.songTitle));
		press(button(R.id.btnPlayStop));
		assertFalse(Player.mp.isPlaying());
		tap(rows, at("Abba - Waterloo.wav"));
		// Add appends the file after the song already listed, so it is numbered 2.
		press(inPopup(R.id.btnAddFile));
		assertEquals("You've appended 1 songs in playlist.", toast());
		assertEquals("2. Abba - Waterloo.wav", Utils.songsFullName.get(1));
		tap(rows, at("Abba - Waterloo.wav"));
		press(inPopup(R.id.btnDeleteFile));
		assertFalse(new File(CARD, "Music/Abba - Waterloo.wav").exists());
		assertEquals(Arrays.asList("Queen - Bohemian.wav"), Utils.fileName);
		// With no button pressed, the popup closes by itself somewhere between 3.9 and 4.1
		// seconds.
		tap(rows, 0);
		Phone.idle(3900);
		assertTrue(popup().isShowing());
		Phone.idle(200);
		assertFalse(popup().isShowing());
		// the folder's only file deleted: the card's root is listed, not the folder above it
		tap(rows, 0);
		press(inPopup(R.id.btnDeleteFile));
		assertTrue(at("Albums") >= 0);
	}

	@Test
	public void longPressAppendsSongsOnceAndLoadsPlaylists() throws Exception {
		// Playlist lines hold full card paths.
		String song = new File(CARD, "Music/Queen - Bohemian.wav").getPath();
		write("Playlist/mix.m3u", song + "\n");
		write("radio.pls", "[playlist]\nFile1=http://localhost/one\nTitle1=One\nFile2=localhost/two\n");
		open(-1);
		// Launching may load songs of its own, so the list is emptied to make the appended song
		// the only entry.
		Utils.removeAllSongs();
		tap(rows, at("Music"));
		longPress(rows, 0);
		assertEquals(Arrays.asList(song), Utils.songsPath);
		longPress(rows, 0);
		assertEquals("This song is already in player.", toast());
		assertEquals(1, Utils.songsPath.size());
		press(button(R.id.btnBackSpace));
		tap(rows, at("Playlist"));
		// Long-pressing an m3u file loads it into the player and makes it the file the app saves
		// to.
		longPress(rows, at("mix.m3u"));
		assertEquals("You've added this playlist in the player.", toast());
		assertEquals(new File(CARD, "Playlist/mix.m3u").getPath(), Utils.tempPlaylist);
		assertEquals(Arrays.asList("1. Queen - Bohemian.wav"), Utils.songsFullName);
		press(button(R.id.btnBackSpace));
		longPress(rows, at("radio.pls"));
		// The pls streams start at once. Phone gives http sources no length, so playback has not
		// ended by the check.
		Phone.idle(100);
		assertEquals(Arrays.asList("http://localhost/one/", "http://localhost/two/"), Utils.songsPath);
		assertTrue(Player.mp.isPlaying());
	}

	@Test
	public void searchFindsTheCardsSongsAndListsTheirFolder() throws Exception {
		open(-1);
		press(button(R.id.btnSearch));
		ListView found = (ListView) inPopup(R.id.searchList);
		((EditText) inPopup(R.id.etSearch)).setText("UPRISING");
		assertEquals(1, found.getCount());
		assertEquals("Muse - Uprising.wav", found.getItemAtPosition(0));
		// Tapping a result lists the folder that holds the song; a long-press closes the popup.
		tap(found, 0);
		assertEquals(Arrays.asList("Muse - Uprising.wav"), Utils.fileName);
		longPress(found, 0);
		assertFalse(popup().isShowing());
		press(button(R.id.btnSearch));
		press(inPopup(R.id.btnClose));
		assertFalse(popup().isShowing());
		press(button(R.id.btnSearch));
		// Left alone, the search popup is closed within 60.1 s.
		Phone.idle(60100);
		assertFalse(popup().isShowing());
	}

	@Test
	public void sdCardPhoneAndReloadButtons() throws Exception {
		write("Playlist/mix.m3u", "");
		open(-1);
		Utils.removeAllSongs();
		// The SD card button appends each song on the card: the two WAVs but neither the text file
		// nor the playlist. Each row carries its 1-based number before the name.
		press(button(R.id.btnSdCard));
		assertEquals(2, Utils.songsFullName.size());
		assertTrue(Utils.songsFullName.contains("2. " + Utils.songsName.get(1)));
		// The phone button lists the Playlist folder, and a second press returns to the root.
		press(button(R.id.btnPhone));
		assertEquals(Arrays.asList("mix.m3u"), Utils.fileName);
		press(button(R.id.btnPhone));
		assertTrue(at("Albums") >= 0);
		tap(rows, at("Music"));
		// Reload from inside Music goes back to the root listing.
		press(button(R.id.btnReload));
		assertTrue(at("Albums") >= 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With the card removed, the button shows the card-out image and appends nothing, so the
		// list stays at 2.
		press(button(R.id.btnSdCard));
		assertEquals(R.drawable.btn_sdcard_out, drawn(((ImageView) button(R.id.btnSdCard)).getDrawable()));
		assertEquals(2, Utils.songsFullName.size());
	}

	@Test
	public void playStopPlaysAndPausesAndTheTitleFollowsTheSong() throws Exception {
		// Row 0 plays before the browser opens, so the browser's artist field already shows that
		// song.
		open(0);
		String first = Utils.songsName.get(0), second = Utils.songsName.get(1);
		assertEquals(first.split("-")[0].trim(), text(R.id.songArtist));
		// Play/stop pauses a playing song and a second press starts it again. Within 2.1 s more
		// the next song plays and its title shows.
		press(button(R.id.btnPlayStop));
		assertFalse(Player.mp.isPlaying());
		press(button(R.id.btnPlayStop));
		Phone.idle(100);
		assertTrue(Player.mp.isPlaying());
		Phone.idle(2100);
		assertEquals(second.split("-")[1].trim(), text(R.id.songTitle));
		// the last song ends; the refresh waits for the next song without keeping the main thread busy
		long end = SystemClock.uptimeMillis() + 3000;
		for (int task = 0; task < 100 && SystemClock.uptimeMillis() < end; task++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(SystemClock.uptimeMillis() >= end);
		// Leaving the browser pauses playback.
		screen.pause().stop();
		assertFalse(Player.mp.isPlaying());
		// the refresh ends with the browser
		screen.destroy();
		// Reads the browser's private refresh runnable by its field name and checks that destroy
		// took it off the shared handler.
		assertFalse(Utils.hand.hasCallbacks((Runnable) ReflectionHelpers.getField(browser, "timer")));
	}

	@Test
	public void artistAndTitleNeedExactlyOneDash() throws Exception {
		open(-1);
		// The second and third names, with no dash and with two dashes, leave both fields as the
		// first name set them.
		browser.splitSong("Queen - Bohemian.wav");
		browser.splitSong("noDash.wav");
		browser.splitSong("A - B - C.wav");
		assertEquals("Queen", text(R.id.songArtist));
		assertEquals("Bohemian.wav", text(R.id.songTitle));
	}
}
