package com.calmeto.NATCPlayer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Utils {
	public static ArrayList<String> songsName = new ArrayList<String>(); // songs from sdcard or playlist
	public static ArrayList<String> songsFullName = new ArrayList<String>(); // songs from sdcard or playlist
	public static ArrayList<String> songsPath = new ArrayList<String>(); // songs from sdcard or playlist
	public static ArrayList<String> searchSongsName = new ArrayList<String>();
	public static ArrayList<Integer> indexToPlay = new ArrayList<Integer>();

	public static ArrayList<String> fileName = new ArrayList<String>();
	public static ArrayList<String> filePath = new ArrayList<String>();

	public static ArrayList<File> allFilesPath = new ArrayList<File>(); // get all songs from sdcard

	static final File sdcardPath = Environment.getExternalStorageDirectory();
	static final File dataPath = Environment.getDataDirectory();
	/**
	 * Fixed location of the temporary playlist under the external storage root.
	 */
	static String tempPlaylist = sdcardPath.toString() + "/Playlist/tempPlaylist.m3u";
	static String playlistPath;
	static String activityFocused;

	public static boolean sdcardExists() {
		// Only the mounted state counts; a read-only mount returns false.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return true;
		else
			return false;
	}

	static Context context;
	static boolean playFlag = false; // confirm that play or not ?

	/**
	 * Each array holds three ARGB colours, with alpha in the top byte; 0x66666666 is a partly
	 * transparent gray.
	 */
	static int[] dividerColors = {
			// list item
			0x66666666, // raw
			0xFFFFFFFF, // White
			0x66666666, // raw
	};
	static int[] selectorColors = {
			// list item
			0x00FFFFCC, // raw
			0x00666666, // gray
			0x00FFFFCC, // raw
	};

	static int[] colors = {
			// scrollbar
			0xFFFFFFCC, // raw
			0x66666666, // gray
			0xFFFFFFCC, // raw
	};
	static int currentSongIndex = 0;
	static ArrayAdapter<String> songList;
	static int songNumber = 0;
	static Resources res;

	/**
	 * The handler runs its timers on the main thread, whichever thread first loads this class, as
	 * they touch views.
	 */
	static Handler hand = new Handler(Looper.getMainLooper());

	// delete all song in playlist
	public static void removeAllSongs() {  // clear tempPlaylist
		// Resetting songNumber restarts the "1. ", "2. " numbering used in songsFullName.
		songNumber = 0;
		songsName.removeAll(songsName);
		songsFullName.removeAll(songsFullName);
		songsPath.removeAll(songsPath);
	}

	public static void removeAllFrom(ArrayList<?> arr) {
		arr.removeAll(arr);
	}

	/**
	 * The popup is dismissed msec milliseconds later; nothing cancels a pending timer.
	 */
	public static void popupDismissTimer(final PopupWindow popupWindow, int msec) {
		Runnable timer = new Runnable() {
			public void run() {
				popupWindow.dismiss();
			}
		};
		hand.postDelayed(timer, msec);
	}

	public static boolean isMediaFile(File file) {
		String song = file.toString();
		return song.endsWith(".mp3") || song.endsWith(".m3u") || song.endsWith(".ogg") || song.endsWith(".wav")
				|| song.endsWith(".m4a") || song.endsWith(".pls");
	}

	// create list view
	public static void createListView(Context context, ArrayList<String> list, ListView lv, int resId) {
		songList = new ArrayAdapter<String>(context, resId, list);
		lv.setAdapter(songList);
	}

	// show Toast
	public static void showToast(String message, int duration) {
		Toast.makeText(context, message, duration).show();
	}

	public static char[] clearSong(String text) {
		return text.toCharArray();
	}

	/**
	 * Sorts the songs by name; each path moves with its name, and the numbered names follow the new
	 * order.
	 */
	public static void sort() {
		ArrayList<String> names = new ArrayList<String>(songsName);
		ArrayList<String> paths = new ArrayList<String>(songsPath);
		Collections.sort(songsName);
		for (int i = 0; i < songsName.size(); i++) {
			int k = names.indexOf(songsName.get(i));
			names.set(k, null); // a name that comes twice takes its next path
			songsPath.set(i, paths.get(k));
			songsFullName.set(i, (i + 1) + ". " + songsName.get(i));
		}
	}

	// get all files for file explorer
	public static void showFolders(File folder) {
		ArrayList<String> pathList = new ArrayList<String>();
		// Empty or unreadable folders leave fileName and filePath unchanged from the previous
		// call.
		if (folder.isDirectory() && folder.listFiles() != null && folder.listFiles().length != 0) {
			if (!fileName.isEmpty()) {
				fileName.removeAll(fileName);
				filePath.removeAll(filePath);
			}
			File[] list = folder.listFiles();
			if (list != null) {
				// get folders
				for (int i = 0; i < list.length; i++) {
					if (list[i].isDirectory() && !list[i].getName().startsWith(".")) {
						fileName.add(list[i].getName());
						pathList.add(list[i].toString());
					}
				}

				// Only the names are sorted, ignoring case; pathList keeps listing order.
				Collections.sort(fileName, new Comparator<String>() { // sort
																		// alphabet
					public int compare(String first, String second) {
						return first.compareToIgnoreCase(second);
					}
				}); // sorting

				// re-arrange
				// first fileName and filePath
				for (int i = 0; i < fileName.size(); i++) {
					String folderName = fileName.get(i);
					for (int j = 0; j < fileName.size(); j++) {
						if (new File(pathList.get(j)).getName().equals(folderName))
							filePath.add(pathList.get(j));
					}
				}

				// now files
				for (int i = 0; i < list.length; i++) {
					if (list[i].isFile()) {
						fileName.add(list[i].getName());
						filePath.add(list[i].toString());
					}
				}
			}
		}
	}

	/**
	 * With fillFileList true, media files of this folder go to fileName and filePath; every
	 * subfolder is scanned with false, so nested files go only to allFilesPath.
	 */
	public static void getAllSongs(String path, boolean fillFileList) {
		if (fillFileList && !fileName.isEmpty()) {
			fileName.removeAll(fileName);
			filePath.removeAll(filePath);
		}
		File folder = new File(path);
		File[] list = folder.listFiles();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				if (list[i].isFile()) {
					String song = list[i].toString();
					if (song.endsWith(".wav") || song.endsWith(".mp3") || song.endsWith(".m4a")
							|| song.endsWith(".ogg") || song.endsWith(".m3u") || song.endsWith(".pls")) {
						if (!fillFileList) {
							allFilesPath.add(list[i]);
						} else {
							fileName.add(list[i].getName());
							filePath.add(list[i].toString());
						}
					}
				} else if (list[i].isDirectory()) {
					getAllSongs(list[i].toString(), false);
				}
			}
		}
	}

	// get playlist
	public static void choosePlaylist() {
		// playlistPath is set only when createFolder found the Playlist folder already present.
		File f = new File(playlistPath + "/tempPlaylist.m3u"); // m3u
		if (f.exists()) {
			getSongsFromPlaylist(f);
		} else {
			removeAllSongs(); // clear tempPlaylist
			getSongsFromSdcard(sdcardPath.toString()); // load all songs from
														// sdcard
		}
	}

	// get playlist from SDCARD
	public static void getSongsFromSdcard(String path) {
		File folder = new File(path);
		File[] list = folder.listFiles();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				if (list[i].isFile()) {
					String song = list[i].toString();
					if (song.endsWith(".wav") || song.endsWith(".mp3") || song.endsWith(".ogg") || song.endsWith(".m4a")) {
						songsPath.add(list[i].toString());
						// songNumber keeps counting across recursive calls, giving one running number
						// over all folders.
						songsFullName.add(++songNumber + ". " + String.valueOf(clearSong(list[i].getName())));
						songsName.add(list[i].getName());
					}
				} else if (list[i].isDirectory()) {
					getSongsFromSdcard(list[i].toString());
				}
			}
		}
	}

	// get playlist from m3u file
	public static void getSongsFromPlaylist(File f) { // get songs from
														// Playlist.m3u
		removeAllSongs();
		try {
			FileInputStream instream = new FileInputStream(f);
			InputStreamReader inputreader = new InputStreamReader(instream);
			BufferedReader buffreader = new BufferedReader(inputreader);
			String line;
			while (true) {
				line = buffreader.readLine();
				if (line == null)
					break;
				// lastIndexOf returns -1 when there is no slash, so slash becomes 0 and the whole
				// line is the name; "/a/b.mp3" gives 3 and "b.mp3".
				int slash = line.lastIndexOf("/") + 1;
				// Each line, comments and blank lines included, becomes an entry.
				songsPath.add(line);
				songsFullName.add(++songNumber + ". " + String.valueOf(clearSong(line.substring(slash, line.length()).trim())));
				songsName.add(line.substring(slash, line.length()).trim());
			}
			buffreader.close();
			inputreader.close();
			instream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// get file size
	public static long getFileSize(String strPath) {
		// A missing file reports size 0, the same as an empty file.
		long nRet = 0;
		File f = new File(strPath);
		if (f.exists()) {
			nRet = f.length();
		}
		return nRet;
	}

	/**
	 * Returns true only when the folder had to be created; Utils.playlistPath is then left
	 * unchanged.
	 */
	public static boolean createFolder() { // create playlist folder for first
											// using
		boolean created;
		File playlistPath = new File(sdcardPath + "/Playlist");
		if (!playlistPath.exists()) {
			playlistPath.mkdir();
			created = true;
		} else {
			Utils.playlistPath = playlistPath.toString();
			created = false;
		}
		return created;
	}
}
