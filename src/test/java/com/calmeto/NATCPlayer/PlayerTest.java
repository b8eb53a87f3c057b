/*
 * Tests the player screen as a user would use it. Each test writes WAV songs to the card and lists
 * their full paths, one per line, in the temp playlist file, so the app loads them at launch. It
 * then presses views, taps and long-presses list rows and popup buttons. Checks read the shared
 * static state in Utils (song lists, current index) and Player (the media player, shuffle), along
 * with view text, toasts and drawables. Song lengths are chosen so that Phone.idle can carry
 * playback past a song's end, since Phone gives each WAV a length from its header.
 */
package com.calmeto.NATCPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

public class PlayerTest extends AppTest {
	/**
	 * Both are set by start().
	 */
	Player player;
	ListView list;

	/** Puts songs a.wav, b.wav, ... of these lengths on the card, saved in that order as the last playlist, and starts the app. */
	void start(int... seconds) throws Exception {
		// Names follow the number of lengths given: three lengths give a.wav, b.wav and c.wav.
		String[] names = new String[seconds.length];
		for (int i = 0; i < seconds.length; i++)
			names[i] = (char) ('a' + i) + ".wav";
		start(names, seconds);
	}

	/** Puts these songs of these lengths on the card, saved in that order as the last playlist, and starts the app. */
	void start(String[] names, int... seconds) throws Exception {
		StringBuilder playlist = new StringBuilder();
		for (int i = 0; i < names.length; i++)
			playlist.append(wav(names[i], seconds[i])).append('\n');
		write("Playlist/tempPlaylist.m3u", playlist.toString());
		player = (Player) launch();
		list = (ListView) player.findViewById(R.id.listWrapper);
	}

	View view(int id) {
		return player.findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Where a bar's thumb stands at the given progress. */
	static float thumbX(SeekBar bar, int progress) {
		// The left padding plus the share of the track width that progress is of the maximum. For
		// example, a 100 px track with no padding at progress 5 of 10 gives x = 50.
		return bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
	}

	/** Drags a bar's thumb to the given progress and lets go. */
	static void drag(SeekBar bar, int progress) {
		float x = thumbX(bar, progress);
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
		Phone.idle(10);
	}

	/**
	 * Taps the row to play it and gives playback 100 ms to start.
	 */
	void play(int position) {
		tap(list, position);
		Phone.idle(100);
	}

	/** Long-presses a row and presses the popup's Remove. */
	void remove(int position) {
		longPress(list, position);
		press(inPopup(R.id.btnRemoveSong));
	}

	@Test
	public void rowsAreNumberedAndTheCurrentSongIsHighlighted() throws Exception {
		start(1, 1);
		// The tapped row becomes current, which is shown by its selector background.
		tap(list, 1);
		assertEquals("1. a.wav", ((TextView) row(list, 0)).getText().toString());
		assertEquals("2. b.wav", ((TextView) row(list, 1)).getText().toString());
		assertEquals(R.drawable.line_selector, drawn(row(list, 1).getBackground()));
	}

	@Test
	public void startWithAnEmptyListRestoresTheTempPlaylist() throws Exception {
		write("Playlist/tempPlaylist.m3u", wav("Music/a.wav", 1) + "\n");
		// the system brings the player back by itself, without the splash
		ActivityController<Player> restored = Robolectric.buildActivity(Player.class, new Intent("com.player.PLAYER")).create();
		// Registered before the screen starts so the first load's change notice is caught; the
		// check below needs that notice on the main thread.
		final AtomicReference<Thread> toldOn = new AtomicReference<Thread>();
		((Adapter) Player.pAdapter).registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				toldOn.set(Thread.currentThread());
			}
		});
		player = restored.start().postCreate(null).resume().visible().get();
		list = (ListView) view(R.id.listWrapper);
		// The list fills after create without blocking, so the test waits for rows.
		Phone.idleUntil(() -> list.getCount() > 0);
		assertEquals("1. a.wav", ((TextView) row(list, 0)).getText().toString());
		assertEquals(Looper.getMainLooper().getThread(), toldOn.get());
		// emptied, then back from the browser: restored again each time, by a task that returns
		for (int round = 0; round < 2; round++) {
			// Each round empties the list, visits the browser and comes back, and restart must
			// load the temp playlist again.
			press(view(R.id.btnRemoveAll));
			press(view(R.id.btnFolders));
			ActivityController<?> browser = Phone.follow(restored);
			press(browser.get().findViewById(R.id.btnBackSpace));
			browser.pause().stop().destroy();
			restored.restart();
			Phone.idleUntil(() -> list.getCount() > 0);
			assertEquals(1, list.getCount());
		}
		// No restoring task may still be running after both rounds.
		assertEquals(0, tasksRunning());
	}

	@Test
	public void aTappedSongPlaysWithItsTimesAndTheNextFollows() throws Exception {
		start(3, 2);
		// The 3 s song shows 00:03 as its total. After 1 s, both the passed time and the bar read
		// 1, which shows the bar counts seconds.
		play(0);
		assertTrue(Player.mp.isPlaying());
		assertEquals("00:03", text(R.id.totalTime));
		Phone.idle(1000);
		assertEquals("00:01", text(R.id.passedTime));
		assertEquals(1, ((SeekBar) view(R.id.seekBar1)).getProgress());
		// After two more seconds the first song has ended and the 2 s second song plays on its
		// own.
		Phone.idle(2000);
		assertEquals(1, Utils.currentSongIndex);
		assertTrue(Player.mp.isPlaying());
		assertEquals("00:02", text(R.id.totalTime));
	}

	@Test
	public void transportButtons() throws Exception {
		start(5, 5, 5);
		// Pause toggles, so a second press resumes playback.
		press(view(R.id.btnPlay));
		Phone.idle(100);
		assertTrue(Player.mp.isPlaying());
		press(view(R.id.btnPause));
		assertFalse(Player.mp.isPlaying());
		press(view(R.id.btnPause));
		assertTrue(Player.mp.isPlaying());
		Phone.idle(2000);
		// Stop rewinds to 0 and resets the passed time.
		press(view(R.id.btnStop));
		assertFalse(Player.mp.isPlaying());
		assertEquals(0, Player.mp.getCurrentPosition());
		assertEquals("00:00", text(R.id.passedTime));
		press(view(R.id.btnNext));
		Phone.idle(100);
		assertEquals(1, Utils.currentSongIndex);
		assertTrue(Player.mp.isPlaying());
		// From index 1, Prev goes to 0 and then wraps to the last song at index 2, announced by
		// its numbered name.
		press(view(R.id.btnPrev));
		press(view(R.id.btnPrev));
		Phone.idle(100);
		assertEquals(2, Utils.currentSongIndex);
		assertEquals("3. c.wav", toast());
	}

	@Test
	public void repeatCyclesAndShuffleToggles() throws Exception {
		start(1);
		String[] texts = { "Repeat 1", "Repeat All", "Repeat Off" };
		String[] toasts = { "Repeating the current song.", "Repeating all songs.", "Repeating is off." };
		// Each press moves one step through Repeat 1, Repeat All and Repeat Off, with a matching
		// toast.
		for (int i = 0; i < 3; i++) {
			press(view(R.id.btnRepeat));
			assertEquals(texts[i], text(R.id.btnRepeat));
			assertEquals(toasts[i], toast());
		}
		press(view(R.id.btnShuffle));
		assertTrue(Player.shuffle);
		assertEquals("Shuffle is on.", toast());
		press(view(R.id.btnShuffle));
		assertFalse(Player.shuffle);
		assertEquals("Shuffle is off.", toast());
	}

	@Test
	public void draggingTheSeekBarPausesAndLettingGoSeeksThere() throws Exception {
		start(10);
		play(0);
		SeekBar bar = (SeekBar) view(R.id.seekBar1);
		// This is half the bar on a 10 s song. Touching down pauses; lifting seeks to 5000 ms and
		// resumes, and the 10 ms idle then adds 10 ms of play.
		float x = thumbX(bar, bar.getMax() / 2);
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
		assertFalse(Player.mp.isPlaying());
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
		Phone.idle(10);
		assertTrue(Player.mp.isPlaying());
		assertEquals(5010, Player.mp.getCurrentPosition());
	}

	@Test
	public void theVolumeBarSetsTheVolumeAndTheIconMutes() throws Exception {
		start(1);
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		SeekBar bar = (SeekBar) view(R.id.volume);
		View icon = view(R.id.volumeLabel);
		// Each pair is a volume and the icon it should show: 8 the high icon, 0 mute, 7 the low
		// one.
		int[][] levels = { { 8, R.drawable.sound_high }, { 0, R.drawable.sound_mute }, { 7, R.drawable.sound_low } };
		for (int[] level : levels) {
			drag(bar, level[0]);
			assertEquals(level[0], audio.getStreamVolume(AudioManager.STREAM_MUSIC));
			assertEquals(level[1], drawn(icon.getBackground()));
			assertEquals("Volume: " + level[0], toast());
		}
		// The icon mutes the stream, and a second click unmutes it and restores the icon for the
		// bar's level, 7.
		icon.performClick();
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.sound_mute, drawn(icon.getBackground()));
		icon.performClick();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertEquals(7, bar.getProgress());
		assertEquals(R.drawable.sound_low, drawn(icon.getBackground()));
	}

	@Test
	public void longPressPopupRemovesRefreshesAndInforms() throws Exception {
		start(new String[] {"Other.wav", "Intro.wav", "Band - Intro.wav"}, 1, 1, 1);
		// This makes Intro.wav current, and removing row 0 below moves it up to index 0.
		play(1);
		remove(0);
		assertEquals(Arrays.asList("1. Intro.wav", "2. Band - Intro.wav"), Utils.songsFullName);
		// the playing song is found again by its own name, not by a name that holds it
		assertEquals(0, Utils.currentSongIndex);
		longPress(list, 0);
		press(inPopup(R.id.btnInfo));
		// Info toasts the row song's name and full path.
		assertEquals("Full Name: Intro.wav\nSong Path: " + new File(CARD, "Intro.wav") + "\n", toast());
		longPress(list, 0);
		// Refresh reloads the temp playlist file, which still holds all three songs.
		press(inPopup(R.id.btnRefresh));
		assertEquals(3, list.getCount());
		assertEquals("3. Band - Intro.wav", ((TextView) row(list, 2)).getText().toString());
		longPress(list, 0);
		// Left alone, this popup closes itself between 4.9 and 5.1 s.
		Phone.idle(4900);
		assertTrue(popup().isShowing());
		Phone.idle(200);
		assertFalse(popup().isShowing());
	}

	@Test
	public void removingThePlayingSongRenumbersAndTheNextBecomesCurrent() throws Exception {
		start(new String[] {"Pixies - Debaser.wav", "Blur - Song 2.wav", "Radio - Morning.wav"}, 5, 5, 5);
		play(1);
		// Removing the playing row 1 renumbers the rest and highlights the song that moved into
		// its place.
		remove(1);
		assertEquals(Arrays.asList("1. Pixies - Debaser.wav", "2. Radio - Morning.wav"), Utils.songsFullName);
		assertEquals(R.drawable.line_selector, drawn(row(list, 1).getBackground()));
		// the playing last row: the new last song becomes current, and the browser opens with it
		play(1);
		remove(1);
		assertEquals(R.drawable.line_selector, drawn(row(list, 0).getBackground()));
		// Kept so the test can return to the player after the browser closes.
		ActivityController<?> playerScreen = screen;
		press(view(R.id.btnFolders));
		screen = Phone.follow(screen);
		TextView artist = (TextView) screen.get().findViewById(R.id.songArtist);
		assertEquals("Pixies", artist.getText().toString());
		// back in the player, the only song: an empty list, and the browser still opens
		press(screen.get().findViewById(R.id.btnBackSpace));
		screen.pause().stop().destroy();
		// restart brings the player back to the front.
		screen = playerScreen.restart();
		play(0);
		remove(0);
		// Removing the only song leaves the list empty.
		assertEquals(0, list.getCount());
		press(view(R.id.btnFolders));
		assertTrue(Phone.follow(screen).get() instanceof FoldersManager);
	}

	@Test
	public void anHttpUrlBecomesThePlaylistAndPlays() throws Exception {
		start(1);
		press(view(R.id.btnAddStream));
		// The first press shows the URL field in place of the song image, and the second press
		// takes its text.
		assertEquals(View.VISIBLE, view(R.id.etUrl).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.songImg).getVisibility());
		((EditText) view(R.id.etUrl)).setText("http://localhost/stream");
		press(view(R.id.btnAddStream));
		Phone.idle(100);
		assertEquals(View.INVISIBLE, view(R.id.etUrl).getVisibility());
		// An http URL replaces the playlist and plays; Phone treats http sources as live, with no
		// end.
		assertEquals(Arrays.asList("1. http://localhost/stream"), Utils.songsFullName);
		assertTrue(Player.mp.isPlaying());
	}

	@Test
	public void anUrlThatIsNotHttpIsIgnored() throws Exception {
		start(1);
		press(view(R.id.btnAddStream));
		((EditText) view(R.id.etUrl)).setText("ftp://localhost/stream");
		press(view(R.id.btnAddStream));
		// An ftp URL leaves the list as it was.
		assertEquals(Arrays.asList("1. a.wav"), Utils.songsFullName);
	}

	@Test
	public void removeAllThenRefreshAll() throws Exception {
		start(new String[] {"Blur - Song 2.wav", "Radio - Morning.wav"}, 1, 1);
		press(view(R.id.btnRemoveAll));
		assertEquals(0, list.getCount());
		// Refresh reloads both songs from the temp playlist file, which Remove All left on the
		// card.
		press(view(R.id.btnRefreshDown));
		assertEquals(2, list.getCount());
		assertEquals("2. Radio - Morning.wav", ((TextView) row(list, 1)).getText().toString());
		// the last song, playing when all are removed, ends in the browser; a song added there plays as the first
		play(1);
		press(view(R.id.btnRemoveAll));
		press(view(R.id.btnFolders));
		screen = Phone.follow(screen);
		FoldersManager browser = (FoldersManager) screen.get();
		// The 1 s song ends during this wait, and the browser stays open with nothing playing.
		Phone.idle(1000);
		assertFalse(Player.mp.isPlaying());
		assertFalse(browser.isFinishing());
		longPress((ListView) browser.findViewById(R.id.allFilesWrapper), Utils.fileName.indexOf("Blur - Song 2.wav"));
		// The long-press appended Blur as the only song. Two play/stop presses leave it playing,
		// with its title split at the dash.
		press(browser.findViewById(R.id.btnPlayStop));
		press(browser.findViewById(R.id.btnPlayStop));
		Phone.idle(100);
		assertTrue(Player.mp.isPlaying());
		assertEquals("Song 2.wav", ((TextView) browser.findViewById(R.id.songTitle)).getText().toString());
	}

	/** Opens the save popup, types the name and presses Save. */
	void save(String name) {
		press(view(R.id.btnSave));
		((EditText) inPopup(R.id.etSave)).setText(name);
		press(inPopup(R.id.btnSave));
	}

	@Test
	public void saveRewritesTheCurrentPlaylistAndCancelCloses() throws Exception {
		start(1, 1);
		press(view(R.id.btnSave));
		// The save popup proposes the current playlist's name.
		assertEquals("tempPlaylist", ((EditText) inPopup(R.id.etSave)).getText().toString());
		press(inPopup(R.id.btnCancel));
		assertFalse(popup().isShowing());
		press(view(R.id.btnRemoveAll));
		// Saving an empty list under the current name empties its file.
		save("tempPlaylist");
		assertFalse(popup().isShowing());
		assertEquals(0, new File(CARD, "Playlist/tempPlaylist.m3u").length());
	}

	@Test
	public void saveUnderANewNameMakesItCurrentAndNoNameRewritesIt() throws Exception {
		start(1, 1);
		save("mix");
		File mix = new File(CARD, "Playlist/mix.m3u");
		// The file holds one full path per line, each ending in a newline, in list order.
		assertEquals(new File(CARD, "a.wav") + "\n" + new File(CARD, "b.wav") + "\n", Files.readString(mix.toPath()));
		press(view(R.id.btnSave));
		// After the save, the new name is the one proposed.
		assertEquals("mix", ((EditText) inPopup(R.id.etSave)).getText().toString());
		press(inPopup(R.id.btnCancel));
		press(view(R.id.btnRemoveAll));
		// An empty name saves to the current playlist, which is now mix.
		save("");
		assertEquals(0, mix.length());
	}

	@Test
	public void searchFiltersAndPlaysTheSongTapped() throws Exception {
		start(1, 1, 1);
		press(view(R.id.btnSearch));
		ListView found = (ListView) inPopup(R.id.searchList);
		((EditText) inPopup(R.id.etSearch)).setText("b");
		// Search matches the numbered names, and only "2. b.wav" contains b.
		assertEquals(1, found.getCount());
		assertEquals("2. b.wav", found.getItemAtPosition(0));
		tap(found, 0);
		Phone.idle(100);
		assertEquals(1, Utils.currentSongIndex);
		assertTrue(Player.mp.isPlaying());
		((EditText) inPopup(R.id.etSearch)).setText("c");
		// A long-press plays that result and closes the popup.
		longPress(found, 0);
		assertEquals(2, Utils.currentSongIndex);
		assertFalse(popup().isShowing());
		press(view(R.id.btnSearch));
		press(inPopup(R.id.btnClose));
		assertFalse(popup().isShowing());
		press(view(R.id.btnSearch));
		// Left alone, the search popup is closed by 60.1 s.
		Phone.idle(60100);
		assertFalse(popup().isShowing());
	}

	@Test
	public void sliderHidesAndShowsTheTopAndBackClosesAPopup() throws Exception {
		start(1);
		// The slider hides the top area and a second click shows it again.
		view(R.id.slide).performClick();
		assertEquals(View.GONE, view(R.id.topContent).getVisibility());
		view(R.id.slide).performClick();
		assertEquals(View.VISIBLE, view(R.id.topContent).getVisibility());
		longPress(list, 0);
		// A full back key press, down then up, closes the open popup.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(popup().isShowing());
	}

	@Test
	public void leavingTheAppSavesThePlaylistAndPauses() throws Exception {
		start(1, 5);
		play(1);
		press(view(R.id.btnRemoveAll));
		// Leaving pauses and saves the now-empty list, so the temp file ends up empty.
		screen.pause().stop();
		assertFalse(Player.mp.isPlaying());
		assertEquals(0, new File(CARD, "Playlist/tempPlaylist.m3u").length());
	}

	@Test
	public void foldersOpensTheBrowserWithoutSavingOrPausing() throws Exception {
		start(5);
		play(0);
		press(view(R.id.btnRemoveAll));
		press(view(R.id.btnFolders));
		// Opening the browser neither pauses nor saves, so the file keeps the earlier songs.
		assertTrue(Phone.follow(screen).get() instanceof FoldersManager);
		assertTrue(Player.mp.isPlaying());
		assertTrue(new File(CARD, "Playlist/tempPlaylist.m3u").length() > 0);
	}

	@Test
	public void songEndsFollowRepeatAndShuffleAtBothEnds() throws Exception {
		start(1, 1, 1);
		// With repeat off, the last song ends and playback stops.
		play(2);
		Phone.idle(1100);
		assertFalse(Player.mp.isPlaying());
		// Repeat 1 replays the same song, whether it is first or last.
		press(view(R.id.btnRepeat));
		for (int end : new int[] { 0, 2 }) {
			play(end);
			Phone.idle(1100);
			assertEquals(end, Utils.currentSongIndex);
			assertTrue(Player.mp.isPlaying());
		}
		// Repeat All follows the end of the last song with the first.
		press(view(R.id.btnRepeat));
		play(2);
		Phone.idle(1100);
		assertEquals(0, Utils.currentSongIndex);
		press(view(R.id.btnRepeat));
		// With repeat back off and shuffle on, playback keeps going over 20 song ends.
		press(view(R.id.btnShuffle));
		for (int i = 0; i < 20; i++) {
			Phone.idle(1100);
			assertTrue(Player.mp.isPlaying());
		}
	}

	@Test
	public void timesShowAsMinutesAndSecondsInEveryTimeZone() {
		TimeZone zone = TimeZone.getDefault();
		TextView label = new TextView(RuntimeEnvironment.getApplication());
		try {
			// 125000 ms is 2 min 5 s. The zone's half-hour offset from UTC would shift the minutes
			// if the value were formatted as a clock time in the local zone.
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
			Player.changeFormatTime(label, 125000);
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals("02:05", label.getText().toString());
	}
}
