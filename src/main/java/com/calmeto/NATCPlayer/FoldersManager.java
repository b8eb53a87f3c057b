/*
 * Lets the user browse folders under the SD card root, open media files in a small action popup,
 * search files by name and feed the player's playlist, while a header shows the artist and title
 * of the current song. Nearly all state lives in static fields of Utils and Player: Utils.fileName
 * and Utils.filePath are parallel lists describing the folder on screen, and FoldersAdapter draws
 * them row by row. Handlers point Utils.showFolders at a folder and then call
 * fAdapter.notifyDataSetChanged so the ListView re-reads those lists. Playlist entries go into the
 * parallel Utils.songsFullName, songsPath and songsName lists through addToPlaylist, and playback
 * runs through Player.mp and Player's static methods.
 */
package com.calmeto.NATCPlayer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class FoldersManager extends Activity {

	private FoldersAdapter fAdapter;
	private ListView allFilesWrapper;
	private ListView searchList;
	private ImageView btnBackSpace;
	private ImageView btnSdCard;
	private ImageView btnPhone;
	private ImageView btnReload;
	private ImageView btnSearch;
	private Button btnClose;
	private Button btnAddFile;
	private Button btnDeleteFile;
	private Button btnPlayFile;
	private Button btnPlayStop;
	private PopupWindow popupFiles;
	private PopupWindow popupSearch;
	private EditText etSearch;
	private View viewInflated;
	private RelativeLayout contentAll;
	private LinearLayout topContent;
	/**
	 * Folder for the next showFolders call. The row click stores the clicked entry here, and
	 * currentPath overwrites it with the listed folder or its parent.
	 */
	private File file;
	/**
	 * Folder path with no trailing slash, written by currentPath and getFilePath. The backspace
	 * handler compares it with the card root, and the search click opens it.
	 */
	private String tempFolder;
	private TextView songArtist;
	private TextView songTitle;
	/**
	 * Counts songs appended since the popup Play button last reset it, and is used only in the
	 * toast text; e.g. the third append shows "3 songs".
	 */
	private int nrAdded = 0;
	/**
	 * The self-reposting header refresh, kept so onDestroy can remove its pending post from
	 * Utils.hand.
	 */
	private Runnable timer;

	/**
	 * When true, the next tap on the phone button opens the Playlist folder on the card; when
	 * false, it returns to the card root.
	 */
	private boolean btnPhoneState = true;
	/**
	 * True while the button shows the play icon, so a tap resumes playback; false while it shows
	 * pause.
	 */
	private boolean btnPlayStopState = true;
	
	/*
	 * On creating the Folders Layout
	 */
	@Override
	public void onCreate (final Bundle icicle) {
		super.onCreate (icicle);
		setContentView(R.layout.folders);
		allFilesWrapper       = (ListView) findViewById(R.id.allFilesWrapper);
		allFilesWrapper.setCacheColorHint(Color.TRANSPARENT);
		allFilesWrapper.setDivider(getResources().getDrawable(R.drawable.line_divider));
		allFilesWrapper.setDividerHeight(3);
		allFilesWrapper.setSelector(getResources().getDrawable(R.drawable.line_selector));
		allFilesWrapper.setScrollbarFadingEnabled(false);
		btnBackSpace          = (ImageView) findViewById(R.id.btnBackSpace);
		btnSdCard             = (ImageView) findViewById(R.id.btnSdCard);
		btnReload             = (ImageView) findViewById(R.id.btnReload);
		btnPhone              = (ImageView) findViewById(R.id.btnPhone);
		btnSearch             = (ImageView) findViewById(R.id.btnSearch);
		btnPlayStop           = (Button) findViewById(R.id.btnPlayStop);
		contentAll            = (RelativeLayout) findViewById(R.id.contentAll);
		topContent            = (LinearLayout) findViewById(R.id.topContent);
		songArtist            = (TextView)findViewById(R.id.songArtist);
		songTitle             = (TextView)findViewById(R.id.songTitle);
		
		fAdapter = new FoldersAdapter();
		// Set here, before any handler runs, because the search popup builds its result list with
		// Utils.context.
		Utils.context = getApplicationContext();
		
		/* Set the artist and title of the song on the top of Folders Layout */
		if(Player.mp.isPlaying()) {
			btnPlayStop.setBackgroundDrawable(getResources().getDrawable(R.drawable.short_pause));
			btnPlayStopState = false;
			if (!Utils.songsName.isEmpty()) {
				splitSong(Utils.songsName.get(Utils.currentSongIndex));
			}
			changeSongs();
		}
		// Only the icon changes here; the SD card button checks the card again on each release.
		if (!Utils.sdcardExists()) {
			btnSdCard.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_sdcard_out));
		}
	}
	
    @Override
	protected void onStart() {
		super.onStart();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		allFilesWrapper.startAnimation(Player.slideInUp);
		topContent.startAnimation(Player.slideInDown);
		// The adapter keeps no data of its own, so attaching it on every onStart just redraws the
		// current Utils lists.
		allFilesWrapper.setAdapter(fAdapter);
		
		
		/* Select a song from the list and add it in the playlist */
		allFilesWrapper.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// A long press appends the row without opening the popup. Returning true consumes
				// the press, so the ordinary click for the same row does not also fire.
				addToPlaylist(position);
				return true;
			}
		});
		
		/* Click on a Folder to open it, or on a Song to show the file options popup window */
		allFilesWrapper.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				
				// position indexes Utils.filePath, the same list the adapter draws from, so row
				// and path match as long as the lists are unchanged since the last notify.
				file = new File(Utils.filePath.get(position));
				if (file.isDirectory()) {
					File[] children = file.listFiles();
					// listFiles gives null for an unreadable folder and an empty array for an
					// empty one. In both cases the listing stays put, so the user never opens an
					// empty view.
					if (children != null && children.length != 0) {
						Utils.showFolders(file);
						fAdapter.notifyDataSetChanged();
					}
				}
				// A directory never passes isFile, so at most one of the two branches runs.
				if (file.isFile() && Utils.isMediaFile(file)) {
					layoutInflate(R.layout.popupfile);
					// The popup is half the row's width plus 35 pixels and as tall as the row. It
					// is placed from the top by the row's top plus 60 pixels.
					popupFiles = new PopupWindow (viewInflated, view.getWidth() / 2 + 35, view.getHeight(), true);
					/* Set animation style for popup window*/
					popupFiles.setAnimationStyle(R.style.Animation_popup);
					
					/* Show popupFiles at a specific localization and dismiss after elapsed time */
					popupFiles.showAtLocation((View) findViewById(R.id.allFilesWrapper), Gravity.TOP, 0, view.getTop() + 60);
					// The three buttons come from the newly inflated popup, so each tap on a media
					// row binds them again with that row's position.
					btnDeleteFile = (Button) viewInflated.findViewById(R.id.btnDeleteFile);
					btnAddFile    = (Button) viewInflated.findViewById(R.id.btnAddFile);
					btnPlayFile   = (Button) viewInflated.findViewById(R.id.btnPlayFile);
					
					/* Delete a Song from the SD Card */
					btnDeleteFile.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								btnDeleteFile.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_delete_file_pressed));
								break;
							case MotionEvent.ACTION_UP:
								btnDeleteFile.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_delete_file));
								popupFiles.dismiss();
								// position is the value captured when the popup opened. The entry
								// leaves both parallel lists before the file is deleted, which
								// keeps fileName and filePath aligned.
								File fileToDelete = new File(Utils.filePath.get(position));
								if (fileToDelete.isFile()) {
									Utils.fileName.remove(position);
									Utils.filePath.remove(position);
									fileToDelete.delete();
								}
								// currentPath(false) takes the folder from whatever now sits at
								// index 0. If the deleted file was the only entry, the list is
								// empty and the listing falls back to the card root.
								currentPath(false);
								Utils.showFolders(file);
								fAdapter.notifyDataSetChanged();
							default:
								break;
							}
							
							return false;
						}
					});
					
					/* Play a Song from the SD Card */
					btnPlayFile.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								btnPlayFile.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_play_file_pressed));
								break;
							case MotionEvent.ACTION_UP:
								btnPlayFile.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_play_file));
								popupFiles.dismiss();
								Utils.removeAllSongs();
								Utils.playFlag = true;
								// Expects Utils.removeAllSongs to leave the playlist empty, so the
								// entry addToPlaylist appends sits at index 0, the index set and
								// played next.
								addToPlaylist(position);
								Utils.currentSongIndex = 0;
								Player.IS_PLAYING = 1;
								Player.playSong(Utils.songsPath.get(Utils.currentSongIndex));
								splitSong(Utils.songsName.get(Utils.currentSongIndex));
								btnPlayStop.setBackgroundDrawable(getResources().getDrawable(R.drawable.short_pause));
								btnPlayStopState = false;
								// The next append toast counts from 1 again.
								nrAdded = 0;
								break;
							default:
								break;
							}
							
							return false;
						}
					});
					
					/* Add a selected song in playlist */
					btnAddFile.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								btnAddFile.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_add_file_pressed));
								break;
							case MotionEvent.ACTION_UP:
								btnAddFile.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_add_file));
								popupFiles.dismiss();
								addToPlaylist(position);
							default:
								break;
							}
							return false;
						}
					});
					// The file popup closes itself after 4000 ms if no button is used.
					Utils.popupDismissTimer(popupFiles, 4000);
				}
			}
		});
		
		btnBackSpace.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btnBackSpace.setImageResource(R.drawable.btn_backspace_pressed);
					break;
				case MotionEvent.ACTION_UP:
					btnBackSpace.setImageResource(R.drawable.btn_backspace);
					// Sets tempFolder to the listed folder and file to its parent; e.g. a first
					// entry "/sd/Music/a.mp3" gives tempFolder "/sd/Music" and file "/sd".
					currentPath(true);
					// At the card's root the activity closes instead of listing the folder above
					// the card.
					if (!tempFolder.equals(Utils.sdcardPath.toString())) {
						Utils.showFolders(file);
						fAdapter.notifyDataSetChanged();
					} else {
						FoldersManager.this.finish();
						Player.hasStarted = true;
					}
				default:
					break;
				}
				
				return false;
			}
		});
		
		/* Search a song */
		btnSearch.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btnSearch.setImageResource(R.drawable.btn_search_pressed);
					break;
					
				case MotionEvent.ACTION_UP:
					btnSearch.setImageResource(R.drawable.btn_search);
					layoutInflate(R.layout.popupsearch);
					// The search popup takes the full size of contentAll and is anchored at its
					// bottom.
					popupSearch = new PopupWindow (viewInflated, contentAll.getWidth(), contentAll.getHeight(), true);
					popupSearch.setAnimationStyle(R.style.Animation_popup);
					popupSearch.showAtLocation((View) findViewById(R.id.contentAll), Gravity.BOTTOM, 0, 0);
					etSearch   = (EditText) viewInflated.findViewById(R.id.etSearch);
					searchList = (ListView) viewInflated.findViewById(R.id.searchList);
					searchList.setCacheColorHint(Color.TRANSPARENT);
					searchList.setDivider(getResources().getDrawable(R.drawable.line_divider));
					searchList.setDividerHeight(3);
					searchList.setSelector(getResources().getDrawable(R.drawable.line_selector));
					
					btnClose  = (Button) viewInflated.findViewById(R.id.btnClose);
 					etSearch.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// Both result lists are cleared and refilled on every change.
							// searchSongsName holds display names, and indexToPlay holds, at the
							// same position, each match's index in Utils.allFilesPath; e.g.
							// matches at entries 2 and 7 give indexToPlay [2, 7].
							Utils.removeAllFrom(Utils.searchSongsName);
							Utils.removeAllFrom(Utils.indexToPlay);
							if (Utils.allFilesPath.size() != 0) {
								for (int i = 0; i < Utils.allFilesPath.size(); i++) {
									// A case-insensitive substring match on the file name only. An
									// empty query matches every entry, so clearing the field lists
									// all files.
									if (Utils.allFilesPath.get(i).getName().toLowerCase().contains(etSearch.getText().toString().toLowerCase())) {
										Utils.searchSongsName.add(Utils.allFilesPath.get(i).getName());
										Utils.indexToPlay.add(i);
									}
								}
							}
							// The list is rebuilt even with no matches, so an empty result shows
							// an empty list.
							Utils.createListView(Utils.context, Utils.searchSongsName, searchList, R.layout.item_popupsearch);
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
						
						@Override
						public void afterTextChanged(Editable s) {
						}
					});
 					
 					// The search popup closes itself after 60000 ms, one minute.
 					Utils.popupDismissTimer(popupSearch, 60000);
 					searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,	View view, int position, long id) {
							// indexToPlay maps the tapped result back to Utils.allFilesPath.
							// getFilePath strips the file name, so the main listing moves to the
							// folder holding the match while the popup stays open. The local file
							// shadows the field, which is left unchanged.
							getFilePath(Utils.allFilesPath.get(Utils.indexToPlay.get(position)).toString());
							File file = new File(tempFolder);
							Utils.showFolders(file);
							fAdapter.notifyDataSetChanged();
						}
					});
					searchList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
							popupSearch.dismiss();
							return false;
						}
					});
					/* Close the searching popup window */
 					btnClose.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								btnClose.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_close_pressed));
								break;
							case MotionEvent.ACTION_UP:
								btnClose.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_close));
								popupSearch.dismiss();
							default:
								break;
							}
							
							return false;
						}
					});
					Utils.popupDismissTimer(popupSearch, 60000);
					break;
				default:
					break;
				}
				
				return false;
			}
		});
		
		/* Load the songs from the SD Card */
		btnSdCard.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btnSdCard.setImageResource(R.drawable.btn_sdcard_pressed);
					break;
				case MotionEvent.ACTION_UP:
					// Card presence is checked at release; with no card, only the icon changes.
					// With a card, Utils.removeAllSongs runs before songs are read from the card
					// root path.
					if (Utils.sdcardExists()) {
						btnSdCard.setImageResource(R.drawable.btn_sdcard);
						Utils.removeAllSongs();
						Utils.getSongsFromSdcard(Utils.sdcardPath.toString());
					} else {
						btnSdCard.setImageResource(R.drawable.btn_sdcard_out);
					}
				default:
					break;
				}
				return false;
			}
		});
		
		/* Toggle between the Playlist folder and the SD Card root */
		btnPhone.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btnPhone.setImageResource(R.drawable.btn_phone_pressed);
					break;
				case MotionEvent.ACTION_UP:
					btnPhone.setImageResource(R.drawable.btn_phone);
					// The Playlist folder path is built by appending "/Playlist/" to the card
					// root.
					if (btnPhoneState) {
						File file = new File (Utils.sdcardPath.toString() + "/Playlist/");
						Utils.showFolders(file);
						btnPhoneState = false;
					} else {
						Utils.showFolders(Utils.sdcardPath);
						btnPhoneState = true;
					}
				default:
					break;
				}
				// Placed after the switch, so it runs for every touch event delivered here,
				// including the press.
				fAdapter.notifyDataSetChanged();
				return false;
			}
		});
		
		/* Show the SD Card root folder again */
		btnReload.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btnReload.setImageResource(R.drawable.btn_reload_pressed);
					break;
				case MotionEvent.ACTION_UP:
					btnReload.setImageResource(R.drawable.btn_reload);
					Utils.showFolders(Utils.sdcardPath);
					fAdapter.notifyDataSetChanged();
				default:
					break;
				}
				return false;
			}
		});
		
		/* Control the behavior of the player */
		btnPlayStop.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (btnPlayStopState) {
						btnPlayStop.setBackgroundDrawable(getResources().getDrawable(R.drawable.short_play_pressed));
					} else {
						btnPlayStop.setBackgroundDrawable(getResources().getDrawable(R.drawable.short_pause_pressed));
					}
					break;
				case MotionEvent.ACTION_UP:
					// Each branch ends by showing the icon for the opposite action: after resuming
					// it shows pause, and after pausing it shows play.
					if (btnPlayStopState) {
						btnPlayStop.setBackgroundDrawable(getResources().getDrawable(R.drawable.short_play));
						
						Player.setPlayPressed(false);
						btnPlayStopState = false;
						btnPlayStop.setBackgroundDrawable(getResources().getDrawable(R.drawable.short_pause));
					} else {
						btnPlayStop.setBackgroundDrawable(getResources().getDrawable(R.drawable.short_pause));
						
						Player.setPausePressed();
						btnPlayStopState = true;
						btnPlayStop.setBackgroundDrawable(getResources().getDrawable(R.drawable.short_play));
					}
					// The header is refreshed only when the playlist has entries, because
					// currentSongIndex indexes Utils.songsName.
					if (Utils.songsName.size() != 0) {
						splitSong(Utils.songsName.get(Utils.currentSongIndex));
					}
				default:
					break;
				}
				return false;
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the header refresh loop. Without this, the runnable would keep posting itself and
		// setting this activity's views after the activity is gone.
		Utils.hand.removeCallbacks(timer);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
    protected void onStop() {
    	super.onStop();
    	// Unless Player.hasStarted is set, as the backspace handler does before finishing at the
    	// card root, stopping this activity pauses playback.
    	if(!Player.hasStarted) {
			Player.setPausePressed();
		}
    }
	
	/* Add one or more Songs in the playlist, depending on the file encountered */
	public void addToPlaylist(final int position) {
		
		String name = Utils.fileName.get(position);
		// The duplicate check compares bare file names. Two files with the same name in different
		// folders count as one song, and the second gets the "already in player" toast.
		if (!Utils.songsName.contains(Utils.fileName.get(position))) {
			// Extension matching here is case-sensitive, so "song.MP3" is not appended. A name
			// that matches none of the checks below is ignored with no toast.
			if (name.endsWith(".mp3") || name.endsWith(".wav") || name.endsWith(".ogg") || name.endsWith(".m4a")) {
				
				// The global counter songNumber is pre-incremented, so playlist labels are numbered
				// from songNumber+1 and never reuse a number within the session.
				Utils.songsFullName.add(++Utils.songNumber + ". " + name);
				Utils.songsPath.add(Utils.filePath.get(position));
				Utils.songsName.add(Utils.fileName.get(position));
				// nrAdded is incremented before display, so the first append since a reset shows
				// 1.
				Toast.makeText(getApplicationContext(), "You've appended " + String.valueOf(++nrAdded) + " songs in playlist.", Toast.LENGTH_LONG).show();
			}
			// The playlist file's path is kept in Utils.tempPlaylist before
			// Utils.getSongsFromPlaylist reads that file.
			if (name.endsWith(".m3u")) {
				Utils.tempPlaylist = Utils.filePath.get(position);
				File file = new File (Utils.tempPlaylist);
				Utils.getSongsFromPlaylist(file);
				Toast.makeText(getApplicationContext(), "You've added this playlist in the player.", Toast.LENGTH_LONG).show();
			}
			// A .pls file goes to Player.fillWithDomains with no toast.
			if (name.endsWith(".pls")) {
				Player.fillWithDomains(Utils.filePath.get(position));
			}
		} else {
			Toast.makeText(getApplicationContext(),"This song is already in player.", Toast.LENGTH_LONG).show();
		}
	}
	
	/* Get the folder currently listed, or its parent when goUp is set */ 
	public void currentPath(boolean goUp) {
		// With an empty listing this falls back to the SD card root; the first strip only takes
		// off its trailing "/".
		int endIndex;
		if (!Utils.fileName.isEmpty()) {
			tempFolder = Utils.filePath.get(0);
		} else {
			tempFolder = Utils.sdcardPath.toString() + "/";
		}
		
		/* Strip the last path element to get the folder */
		endIndex = tempFolder.lastIndexOf("/");
		// Drops the last path element; e.g. "/sd/Music/a.mp3" becomes "/sd/Music". Each path must
		// contain "/", because lastIndexOf returns -1 otherwise and subSequence(0, -1) throws.
		tempFolder = tempFolder.subSequence(0, endIndex).toString();

		if (goUp) {
			/* Strip one more level to get the parent folder */ 
			endIndex = tempFolder.lastIndexOf("/");
			// Only file gets the parent, e.g. "/sd/Music" gives "/sd". tempFolder keeps the listed
			// folder, which the backspace handler compares with the card root.
			file = new File (String.valueOf(tempFolder.subSequence(0, endIndex)));
		} else {
			file = new File (tempFolder);
		}
		
	}
	
	/* Get the file directory of the song */
	public void getFilePath(String tempPath) {
		int endIndex;

		/* Strip the file name from the path */
		endIndex = tempPath.lastIndexOf("/");
		// E.g. "/sd/Music/a.mp3" leaves tempFolder "/sd/Music". Like currentPath, this needs a "/"
		// in the path.
		tempFolder = tempPath.subSequence(0, endIndex).toString();
	}
	
	/* Get and convert file size */
	public char[] getFileSize(File fileSize) {
		float fileSizeInMB;
		String fileSizeString;
		fileSizeInMB = fileSize.length();
		// Sizes below 1048576 bytes are shown in Kb and larger ones in Mb, each with two decimals;
		// e.g. 524288 bytes gives "512.00 Kb" and 3145728 gives "3.00 Mb". String.format uses the
		// default locale, so the decimal separator can be a comma.
		if (fileSizeInMB < (1024 * 1024)) {
			fileSizeInMB = fileSizeInMB / 1024;
			fileSizeString = String.format("%.2f", fileSizeInMB);
			fileSizeString = fileSizeString + " Kb";
		} else {
			fileSizeInMB = fileSizeInMB / 1024 / 1024;
			fileSizeString = String.format("%.2f", fileSizeInMB);
			fileSizeString = fileSizeString + " Mb";
		}
		// The adapter turns the array back into text with String.valueOf.
		return fileSizeString.toCharArray();
	}
	
	/* Splits a string in two, using the minus sign as a delimiter */
	public void splitSong (final String delimitedSong) {
			// E.g. "Artist - Title" splits into "Artist " and " Title", which are trimmed. Any
			// other number of parts, such as no hyphen or two hyphens, leaves both labels as they
			// were.
			String[] separatedSong = String.valueOf(Utils.clearSong(delimitedSong)).split("-");
			if (separatedSong.length == 2) {
				songArtist.setText(separatedSong[0].trim());
				songTitle.setText(separatedSong[1].trim());
			}
	}
	
	/* Inflate a view with a layout in the activity */
	public void layoutInflate (final int layout_id) {
		// The view is inflated with no parent because the PopupWindow gives it its size. Each call
		// replaces viewInflated, which callers read right after.
		viewInflated = ((LayoutInflater) FoldersManager.this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(layout_id, null, false);
	}
	
	/* Refresh the artist and title each time the current song ends */
	public void changeSongs () {
		// Each call builds a new runnable and stores it in timer. Since each run posts exactly one
		// successor, the stored runnable is the only one pending.
		timer = new Runnable() {
			
			@Override
			public void run() {
				if (!Utils.songsName.isEmpty()) {
					splitSong(Utils.songsName.get(Utils.currentSongIndex));
				}
				changeSongs();
			}
		};
		// Fires once the remaining time of the current track has elapsed; e.g. duration 200000 ms
		// at position 50000 ms posts after 150000 ms. While nothing plays it looks again a second
		// later. The runnable re-posts itself, so the refresh keeps running until the activity is
		// destroyed.
		Utils.hand.postDelayed(timer, Player.mp.isPlaying() ? Player.mp.getDuration()-Player.mp.getCurrentPosition() : 1000);
	}
	
	/**
	 * Every call reads the static Utils.fileName and Utils.filePath, which must stay the same
	 * length.
	 */
	private class FoldersAdapter extends BaseAdapter {

		private LayoutInflater inflater = (LayoutInflater) FoldersManager.this.getSystemService(LAYOUT_INFLATER_SERVICE);
		
		public FoldersAdapter() {
			
		}
		
		@Override
		public int getCount() {
			// The count comes from fileName, while getView indexes filePath at the same position,
			// so filePath needs at least as many entries.
			return Utils.fileName.size();
		}

		@Override
		public Object getItem(int position) {
			return Utils.fileName.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no view to recycle. Its two TextViews are
			// looked up once and cached in the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_popupfile, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.fileText);
				holder.fileSize = (TextView) convertView.findViewById(R.id.fileSize);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The plain icon is set first so a recycled row never keeps the previous row's folder
			// or type icon; the branches below override it.
			holder.text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.file), null, null, null);
			File file = new File(Utils.filePath.get(position));
			holder.text.setText(Utils.fileName.get(position));
			if (file.isDirectory()) {
				holder.text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.folder), null, null, null);
				// Folders show no size, also in a recycled row that showed a file's size.
				holder.fileSize.setText("");
			} else if (file.isFile()) {
				holder.fileSize.setText(String.valueOf(getFileSize(file)));
				// Icon matching lowercases the whole path, unlike the case-sensitive checks in
				// addToPlaylist.
				String songFile = file.toString().toLowerCase();
				if (songFile.endsWith(".mp3")) {
					holder.text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.file_mp3), null, null, null);
				} else if (songFile.endsWith(".m3u")) {
					holder.text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.file_m3u), null, null, null);
				} else if (songFile.endsWith(".wav")) {
					holder.text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.file_wav), null, null, null);
				} else if (songFile.endsWith(".jpg") || songFile.endsWith(".jpeg")) {
					holder.text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.file_jpeg), null, null, null);
				} else if (Utils.isMediaFile(file)){
					holder.text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.file_media), null, null, null);
				}
			} else {
				holder.text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.file), null, null, null);
			}
			return convertView;
		}

	}
	
	/**
	 * Static, so holders keep no reference to the activity. It carries the two TextViews found
	 * once per inflated row.
	 */
	static class ViewHolder {
		TextView text;
		TextView fileSize;
	}
}
