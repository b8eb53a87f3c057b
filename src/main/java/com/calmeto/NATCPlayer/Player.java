/*
 * Runs a music player screen over one shared MediaPlayer and three parallel song lists kept in
 * Utils (paths, plain names and numbered names), with Utils.currentSongIndex marking the current
 * row. Background tasks fill those lists and PlayerAdapter draws the numbered names. A row tap, a
 * control button or a search hit sets the index and calls playSong, whose prepared listener sizes
 * the time bar and starts playback, and whose completion listener calls nextSong to chain the next
 * track. Most state is static, so the static helpers can run from listeners and other classes, but
 * they need onCreate to have bound the views first. onStop saves the list to a temporary playlist
 * and pauses, unless Utils.playFlag marks a move to another activity.
 */
package com.calmeto.NATCPlayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.airpush.android.Airpush;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class Player extends Activity implements OnBufferingUpdateListener {
	
	/**
	 * True while the slider has hidden the top panel; the long-press popup uses it to pick its
	 * vertical offset.
	 */
	private boolean click = false;
	
	/**
	 * Static so the static playback helpers can re-attach it to listWrapper to refresh the list.
	 */
	public static PlayerAdapter pAdapter;
	
	public static TextView listItem;
	
	private View viewInflated;
	
	public static Animation fadeIn; 
	
	public static Animation fadeOut;
	
	public static Animation bounce;
	
	public static Animation marquee;
	
	public static Animation shrink;
	
	public static Animation grow;
	
	public static Animation slideInUp;
	
	public static Animation slideInDown;
	
	public static Animation slideInRight;
	
	public static Animation slideOutLeft;
	
	public static Animation slideOutRight;
	
	public static Animation slideInLeft;

	/**
	 * The one player for the whole app; playSong swaps in a new instance for http streams, so code
	 * must read this field each time and not hold an older reference.
	 */
	public static MediaPlayer mp = new MediaPlayer();
	
	public static File file;
	
	public static TextView totalTime;
	public static TextView passedTime;
	
	private TextView volumeLabel;
	
	public static SeekBar timeBar;
	
	private SeekBar volumeBar;
	
	private AudioManager am;
	
	private int volume;
	
	/**
	 * Repeat mode cycled by the Repeat button: 0 off, 1 repeat the current song, 2 repeat all.
	 * nextSong branches on it.
	 */
	public static int toggle = 0;
	
	/**
	 * Holds the track length in milliseconds, then in whole seconds once onPrepared has set the
	 * time bar's max.
	 */
	public static int time;
	
	/**
	 * 1 means the next prepared track should start at once; every path that picks a song sets it
	 * before calling playSong.
	 */
	public static int IS_PLAYING = 0;
	
	/**
	 * Set after the Pause button has paused playback, so its next press resumes instead.
	 */
	public static boolean pauseFlag = false;
	
	public static boolean shuffle = false;
	
	/**
	 * True while the URL field is shown in place of the song image.
	 */
	public static boolean flagUrlText = false;

	/**
	 * True from onCreate until onStop.
	 */
	public static boolean hasStarted = false;

	/**
	 * The progress tick that is currently posted; startPlayProgressUpdater removes it before
	 * posting a new one, so only one tick chain runs.
	 */
	private static Runnable timer;
	
	private static Handler handler = new Handler();
	
	/**
	 * Delayed scroll posted by setSelection.
	 */
	private static Runnable runner;
	
	private static Handler hand = new Handler();
	
	public static SimpleDateFormat sdf;
	public static Date min;
	
	public static ArrayAdapter<String> songList;
	
	private Button slider;
	
	private ImageView imgSong;
	
	public static ImageView btnPlay;
	public static ImageView btnPause;
	private static ImageView btnStop;
	private ImageView btnNext;
	private ImageView btnPrev;
	private Button btnRepeat;
	private Button btnShuffle;
	private ImageView btnRemoveAll;
	private ImageView btnFolders;
	private ImageView btnRefreshDown;
	private ImageView btnSearch;
	private ImageView btnOpenSave;
	private Button btnAddStream;
	
	public static ListView listWrapper;
	
	private RelativeLayout contentAll;
	
	private RelativeLayout topContent;
	
	private RelativeLayout slidingContent;
	
	private RelativeLayout middleContent;
	
	private EditText etUrl;
	
	private PopupWindow popup;
	private Button btnRemoveSong;
	private Button btnRefresh;
	private Button btnInfo;
	/**
	 * Row that was long-pressed; the popup's buttons act on this row, not on the playing song.
	 */
	private int tempPosition;
	
	private PopupWindow popupSave;
	private FillingTask filling;
	private Button btnSave;
	private Button btnCancel;
	private EditText etSave;
	
	private PopupWindow popupSearch;
	private GetAllSongsTask gas;
	private EditText etSearch;
	private ListView searchList;
	private Button btnClose;
	private int nr;
	
	/**
	 * Height used by slideUp as a shrinking counter; the slider click also records the drawer
	 * height into it.
	 */
	private int slidingHeight;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		//Integrating Airpush SDK
		if(Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE){
	        new Airpush(getApplicationContext(), "YOUR_AIRPUSH_APP_ID","YOUR_AIRPUSH_API_KEY"
	        		,false,true,true);
		}
      
        //Set up object
        pAdapter = new PlayerAdapter();
        
		slider = (Button) findViewById(R.id.slide);
		btnPrev = (ImageView) findViewById(R.id.btnPrev);
		btnPlay = (ImageView) findViewById(R.id.btnPlay);
		btnPause = (ImageView) findViewById(R.id.btnPause);
		btnStop = (ImageView) findViewById(R.id.btnStop);
		btnNext = (ImageView) findViewById(R.id.btnNext);
		btnRepeat = (Button) findViewById(R.id.btnRepeat);
		btnShuffle = (Button) findViewById(R.id.btnShuffle);
		btnRemoveAll = (ImageView) findViewById(R.id.btnRemoveAll);
		btnFolders = (ImageView) findViewById(R.id.btnFolders);
		btnRefreshDown = (ImageView) findViewById(R.id.btnRefreshDown);
		btnSearch = (ImageView) findViewById(R.id.btnSearch);
		btnOpenSave = (ImageView) findViewById(R.id.btnSave);
		btnAddStream = (Button) findViewById(R.id.btnAddStream);
		
		contentAll = (RelativeLayout) findViewById(R.id.contentAll);
		topContent = (RelativeLayout) findViewById(R.id.topContent);
		slidingContent = (RelativeLayout) findViewById(R.id.slidingContent);
		middleContent = (RelativeLayout) findViewById(R.id.middleContent);
		
		totalTime = (TextView) findViewById(R.id.totalTime);
		passedTime = (TextView) findViewById(R.id.passedTime);
		volumeLabel = (TextView) findViewById(R.id.volumeLabel);
		timeBar = (SeekBar) findViewById(R.id.seekBar1);
		volumeBar = (SeekBar) findViewById(R.id.volume);
		imgSong = (ImageView) findViewById(R.id.songImg);
		etUrl = (EditText) findViewById(R.id.etUrl);
		
		listWrapper = (ListView) findViewById(R.id.listWrapper);
		// The 3 px divider and selector drawables are shared with the search popup's list.
		listWrapper.setDivider(getResources().getDrawable(R.drawable.line_divider));
		listWrapper.setDividerHeight(3);
		listWrapper.setSelector(getResources().getDrawable(R.drawable.line_selector));
		listWrapper.setCacheColorHint(Color.TRANSPARENT);
		listWrapper.setSelected(true);
		
		listItem = (TextView) findViewById(R.id.listItem);
        
        //Animation
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        bounce = AnimationUtils.loadAnimation(this, R.anim.bounce);
        marquee = AnimationUtils.loadAnimation(this, R.anim.marquee);
        shrink = AnimationUtils.loadAnimation(this, R.anim.shrink);
        grow = AnimationUtils.loadAnimation(this, R.anim.grow);
        slideInUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
        slideInDown = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
        slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        
        //Add all songs that start with Utils.sdcardPath into ArrayList
    	gas = new GetAllSongsTask();
    	// Scans the sd card for audio in the background so the UI thread is not blocked.
    	gas.execute();
    	
    	//Task that fills songsPath and songsName with the saved playlist
    	filling = new FillingTask();
    
    	//Initialize important reference variables
    	Utils.context = getApplicationContext();
		// The volume bar listener loads its label icons through Utils.res, and search results are
		// built with Utils.context.
		Utils.res = getResources();
    	
    	hasStarted = true;
	}

	@SuppressLint("NewApi")
	@Override
	public void onStart() {
		super.onStart();
		
		//Animation for the first layout
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
		
		//Reset the flag that keeps playback running while changing activity
		Utils.playFlag = false;
		
		//Animation for the layout when first open
		middleContent.startAnimation(slideInUp);
		
		//Set up adapter for custom ListView
		listWrapper.setAdapter(pAdapter);
		
		//Perform scrolling animation
		setSelection(0);
		
		//Restoring the application before it was closed 
		if(Utils.getFileSize(Utils.tempPlaylist) != 0 && Utils.songsPath.size() == 0){
			//Start the asynchronous task; a task runs only once, so each restore takes a new one
			filling = new FillingTask();
			filling.execute();
		}
		
		// Returning while music plays, for example from the playlist screen, restores the pressed
		// Play image and restarts the progress ticks.
		if(mp.isPlaying()){
			btnPlay.setImageResource(R.drawable.btn_play_pressed);
			startPlayProgressUpdater();
		}
		
    	//Sliding Drawer Animation 
        slider.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				slidingHeight = slidingContent.getHeight();
				
				// Each tap toggles the top panel between gone and visible and flips the arrow
				// image to match.
				if(!click){
					slider.setBackgroundDrawable(getResources().getDrawable(R.drawable.br_down));
					topContent.setVisibility(View.GONE);
					click = true;
				} else{
					slider.setBackgroundDrawable(getResources().getDrawable(R.drawable.br_up));
					topContent.setVisibility(View.VISIBLE);
					click = false;
				}
			}
        	
        });
        
        //OnLongItemClickListener
        listWrapper.setOnItemLongClickListener(new OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
			    tempPosition = position;
				layoutInflate(R.layout.popupsong);
				// The popup is half the row width plus 35 px wide and the row height plus 35 px
				// tall.
				popup = new PopupWindow(viewInflated, (view.getWidth()/2) + 35, view.getHeight() + 35, true);
				popup.setAnimationStyle(R.style.Animation_popup);
				// The y offset is measured from the list's centre; with the top panel hidden it is
				// moved further up by that panel's height.
				if(!click)
					popup.showAtLocation((View) findViewById(R.id.listWrapper), Gravity.CENTER, 0, 
							view.getTop() - view.getHeight());
				else
					popup.showAtLocation((View) findViewById(R.id.listWrapper), Gravity.CENTER, 0, 
							view.getTop() - view.getHeight() - topContent.getHeight());
				
				btnRemoveSong = (Button) viewInflated.findViewById(R.id.btnRemoveSong);
				btnRefresh = (Button) viewInflated.findViewById(R.id.btnRefresh);
				btnInfo = (Button) viewInflated.findViewById(R.id.btnInfo);
				
				btnRemoveSong.setOnTouchListener(new OnTouchListener(){

					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							btnRemoveSong.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_delete_pressed));
							break;
							
						case MotionEvent.ACTION_UP:
							btnRemoveSong.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_delete));
							// The playing song's name is read before the removal because the
							// removal shifts later rows down, so its index can no longer be
							// trusted.
							String tempSong = Utils.songsName.get(Utils.currentSongIndex);
							popup.dismiss();
							// The three lists are removed at the same position to keep them
							// aligned row by row.
							Utils.songsFullName.remove(tempPosition);
							Utils.songsPath.remove(tempPosition);
							Utils.songsName.remove(tempPosition);
							int nr = Utils.songsName.size();
							int l = 0;
							// When the playing song itself was removed, the index stays where it was, on
							// the next song, or on the new last one when the last row was removed.
							if(Utils.currentSongIndex >= nr && nr > 0)
								Utils.currentSongIndex = nr - 1;
							//Re-arrange the numbering index; the playing song is found again by its own name
							for(int i = 0; i < nr; i++){
								if(Utils.songsName.get(i).toLowerCase().trim().equals(
										tempSong.toLowerCase().trim())){
									Utils.currentSongIndex = i;
								}
								// Every numbered label is rebuilt from the plain names; removing
								// row 2 of "1. A", "2. B", "3. C" leaves "1. A", "2. C".
								Utils.songsFullName.remove(i);
								Utils.songsFullName.add(i, ++l + ". " + Utils.songsName.get(i));
							}
							// Re-attaching the adapter redraws the list with the new numbering and
							// highlight.
							listWrapper.setAdapter(pAdapter);
							setSelection(0);
							break;
						}
						return false;
					}	
				});
				
				btnRefresh.setOnTouchListener(new OnTouchListener(){

					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							btnRefresh.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_refresh_pressed));
							break;
						
						case MotionEvent.ACTION_UP:
							btnRefresh.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_refresh));
							popup.dismiss();
							// Clears all three lists and reloads the chosen playlist through
							// Utils.choosePlaylist.
							Utils.removeAllSongs();
							Utils.choosePlaylist();
							pAdapter.notifyDataSetChanged();
							break;
						}
						return false;
					}	
				});
				
				btnInfo.setOnTouchListener(new OnTouchListener(){

					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							btnInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_info_pressed));
							break;
						
						case MotionEvent.ACTION_UP:
							btnInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_info));
							popup.dismiss();
							// Shows the plain name and path of the long-pressed row, not of the
							// playing song.
							Utils.showToast("Full Name: " + Utils.songsName.get(tempPosition)
									+ "\nSong Path: " + Utils.songsPath.get(tempPosition) + "\n", Toast.LENGTH_LONG);
							break;
						}
						return false;
					}	
				});
				
				//Dismiss popup after 5s
				Utils.popupDismissTimer(popup, 5000);
				
				// Returning true consumes the long press, so the row's normal click does not also
				// start playback.
				return true;
			}
        });
        
        //Add Url Stream Button
        btnAddStream.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					btnAddStream.setBackgroundResource(R.drawable.add_stream_pressed);
					break;
				
				case MotionEvent.ACTION_UP:
					btnAddStream.setBackgroundResource(R.drawable.add_stream);
					// The first tap swaps the song image for the URL field; the second tap swaps
					// back and submits what was typed.
					if(!flagUrlText){
						imgSong.startAnimation(slideOutRight);
						etUrl.startAnimation(slideInLeft);
						etUrl.setVisibility(View.VISIBLE);
						imgSong.setVisibility(View.INVISIBLE);
						flagUrlText = true;
					} else{
						imgSong.startAnimation(slideInRight);
						etUrl.startAnimation(slideOutLeft);
						etUrl.setVisibility(View.INVISIBLE);
						imgSong.setVisibility(View.VISIBLE);
						flagUrlText = false;
						if(etUrl.getText().length() > 7  && 
							etUrl.getText().toString().startsWith("http://")){
							fillWithDomain(etUrl.getText().toString());
						}
					}
					break;
				}
				return false;
			}
        	
        });
        
        //OnNormalItemClickListener
		listWrapper.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {	
				// IS_PLAYING must be 1 before playSong, or onPrepared will load the track without
				// starting it.
				Utils.currentSongIndex = position;
				IS_PLAYING = 1;
				playSong(Utils.songsPath.get(Utils.currentSongIndex));
				btnPlay.setImageResource(R.drawable.btn_play_pressed);
				view.setBackgroundResource(R.drawable.btn_play_file);
				Utils.showToast(Utils.songsFullName.get(Utils.currentSongIndex), Toast.LENGTH_SHORT);
				// The adapter redraw moves the highlight to the new current row, overriding the
				// background just set on the tapped view.
				pAdapter.notifyDataSetChanged();
				setSelection(0);
			}
			
        });
		
		//Remove All Button
		btnRemoveAll.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					btnRemoveAll.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_delete_down_pressed));
					break;
				
				case MotionEvent.ACTION_UP:
					btnRemoveAll.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_delete_down));
					Utils.removeAllSongs();
					// The index goes back to 0 with the list emptied, so a later Play starts at
					// the first song.
					Utils.currentSongIndex = 0;
					listWrapper.setAdapter(pAdapter);
					setSelection(0);
					break;
				}
				return false;
			}
        });
		
		//Refresh All Button
		btnRefreshDown.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					btnRefreshDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_refresh_down_pressed));
					break;
					
				case MotionEvent.ACTION_UP:
					btnRefreshDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_refresh_down));
					Utils.removeAllSongs();
					Utils.choosePlaylist();
					pAdapter.notifyDataSetChanged();
					break;
				}
				return false;
			}
		});
		
		//Add Playlist Button
		btnFolders.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					btnFolders.setImageResource(R.drawable.btn_add_down_pressed);
					break;
				
				case MotionEvent.ACTION_UP:
					btnFolders.setImageResource(R.drawable.btn_add_down);
					// Opens another activity through an intent action; playFlag stops onStop from
					// saving and pausing while it is shown.
					Intent nextIntent = new Intent("com.player.CLEARSCREEN");
					Utils.playFlag = true;//Flag to not pause the playback while changing activity
					startActivity(nextIntent);
					break;
				}
				return false;
			}
			
		});
		
		//Save As PopUp Button
		btnOpenSave.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				// The playlist folder is created on every touch event, before the action is
				// checked.
				Utils.createFolder();

				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					btnOpenSave.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_save_down_pressed));
					break;
				
				case MotionEvent.ACTION_UP:
					btnOpenSave.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_save_down));
					layoutInflate(R.layout.popupsave);
					// Fixed 320 by 160 pixel popup placed 60 px above the list's horizontal
					// centre.
					popupSave = new PopupWindow(viewInflated, 320, 160, true);
					popupSave.setAnimationStyle(R.style.Animation_popup);
					popupSave.showAtLocation((View) findViewById(R.id.listWrapper), Gravity.CENTER_HORIZONTAL, 
							0, -60);
					
					btnSave = (Button) viewInflated.findViewById(R.id.btnSave);
					btnCancel = (Button) viewInflated.findViewById(R.id.btnCancel);
					etSave = (EditText) viewInflated.findViewById(R.id.etSave);
					// Pre-fills the file name without folder or extension; a current playlist of
					// ".../Playlist/rock.m3u" gives "rock". An empty current playlist leaves the
					// field blank.
					if(Utils.tempPlaylist.length() != 0)
						etSave.setText(Utils.tempPlaylist.substring(Utils.tempPlaylist.lastIndexOf("/") + 1, 
								Utils.tempPlaylist.length()).replace(".m3u", ""));
					
					btnSave.setOnTouchListener(new OnTouchListener(){

						public boolean onTouch(View v, MotionEvent event) {
							switch(event.getAction()){
							case MotionEvent.ACTION_DOWN:
								btnSave.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_save_pressed));
								break;
							
							case MotionEvent.ACTION_UP:
								btnSave.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_save));
								
								String savedName = Utils.tempPlaylist.substring(Utils.tempPlaylist.lastIndexOf("/") + 1,
										Utils.tempPlaylist.length()).replace(".m3u", "");
								//Compare to saved name
								if(etSave.getText().length() != 0){
									if(savedName.trim().equals(etSave.getText().toString().trim())){
										file = new File(Utils.tempPlaylist);
										writeToPlaylist(file, popupSave);
									}else{
										file = new File(Utils.sdcardPath + "/Playlist/" + etSave.getText() + ".m3u");
										Utils.tempPlaylist = Utils.sdcardPath + "/Playlist/" + etSave.getText() + ".m3u";
										writeToPlaylist(file, popupSave);
									}
								} else{
									File playlist = new File(Utils.tempPlaylist);
									writeToPlaylist(playlist, popupSave);
								}
								break;
							}
							return false;
						}
						
					});
					
					btnCancel.setOnTouchListener(new OnTouchListener(){

						public boolean onTouch(View v, MotionEvent event) {
							switch(event.getAction()){
							case MotionEvent.ACTION_DOWN:
								btnCancel.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_cancel_pressed));
								break;
							
							case MotionEvent.ACTION_UP:
								btnCancel.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_cancel));
								popupSave.dismiss();
								break;
							}
							return false;
						}
					});
					break;
				}
				return false;
			}	
		});
		
		//Search Button
		btnSearch.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					btnSearch.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_search_down_pressed));
					break;
				
				case MotionEvent.ACTION_UP:
					btnSearch.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_search_down));
					layoutInflate(R.layout.popupsearch);
					// The search popup covers the whole content area.
					popupSearch = new PopupWindow(viewInflated, contentAll.getWidth(), 
							contentAll.getHeight(), true);
					popupSearch.setAnimationStyle(R.style.Animation_popup);
					popupSearch.showAtLocation((View) findViewById(R.id.listWrapper), Gravity.BOTTOM, 
							0, 0);
					
					etSearch = (EditText) viewInflated.findViewById(R.id.etSearch);
					searchList = (ListView) viewInflated.findViewById(R.id.searchList);
					searchList.setCacheColorHint(Color.TRANSPARENT);
					searchList.setDivider(getResources().getDrawable(R.drawable.line_divider));
					searchList.setDividerHeight(3);
					searchList.setSelector(getResources().getDrawable(R.drawable.line_selector));
	
					btnClose = (Button) viewInflated.findViewById(R.id.btnClose);
					
					//OnTextChangedListener music
					etSearch.addTextChangedListener(new TextWatcher(){

						public void afterTextChanged(Editable s) {
							
						}

						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {
							
						}

						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							// Each keystroke rebuilds the hits from scratch, first emptying both
							// result lists.
							Utils.searchSongsName.removeAll(Utils.searchSongsName);
							Utils.indexToPlay.removeAll(Utils.indexToPlay);
							// The loop bound comes from songsName but reads songsFullName, which
							// relies on the lists being the same length.
							nr = Utils.songsName.size();
							for(int i = 0; i < nr; i++){
								// Case-insensitive substring match on the numbered label, so the
								// row number matches too; "3" finds "3. A" and "13. B" as well as
								// names containing 3.
								if(Utils.songsFullName.get(i).toLowerCase().contains(
										etSearch.getText().toString().toLowerCase()))
								{
									Utils.searchSongsName.add(Utils.songsFullName.get(i));
									// indexToPlay maps each hit's row in the search list back to
									// its index in the main list.
									Utils.indexToPlay.add(i);
								}
							}
							Utils.createListView(Utils.context, Utils.searchSongsName, 
									searchList, R.layout.item_popupsearch);
						}	
					});
					
					searchList.setOnItemClickListener(new OnItemClickListener(){
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// A tap plays the hit and scrolls the main list to it but leaves the
							// search popup open.
							Utils.currentSongIndex = Utils.indexToPlay.get(position);
							String path = Utils.songsPath.get(Utils.currentSongIndex);
							listWrapper.setSelection(Utils.currentSongIndex);
							IS_PLAYING = 1;
							playSong(path);
						}	
					});
					
					//OnLongItemClickListener
					searchList.setOnItemLongClickListener(new OnItemLongClickListener(){

						public boolean onItemLongClick(AdapterView<?> parent, View view,
								int position, long id) {
							// A long press plays the hit, closes the popup and clears both search
							// lists.
							String path = Utils.songsPath.get(Utils.indexToPlay.get(position));
							Utils.currentSongIndex = Utils.indexToPlay.get(position);
							IS_PLAYING = 1;
							playSong(path);
							btnPlay.setImageResource(R.drawable.btn_play_pressed);
							btnPause.setImageResource(R.drawable.btn_pause);
							popupSearch.dismiss();
							Utils.searchSongsName.clear();
							Utils.indexToPlay.clear();
							return false;
						}
						
					});
					
					btnClose.setOnTouchListener(new OnTouchListener(){

						public boolean onTouch(View v, MotionEvent event) {
							switch(event.getAction()){
							case MotionEvent.ACTION_DOWN:
								btnClose.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_close_pressed));
								break;
							
							case MotionEvent.ACTION_UP:
								btnClose.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_close));
								popupSearch.dismiss();
								Utils.searchSongsName.clear();
								Utils.indexToPlay.clear();
								break;
							}
							return false;
						}	
					});
					
					//Dismiss popup after 1 minute inactivity
					Utils.popupDismissTimer(popupSearch, 60000);
				
					break;
				}
				return false;
			}
		});
		
		//Repeat Button
		btnRepeat.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
		    	switch(event.getAction()){
		    	case MotionEvent.ACTION_DOWN:
		    		btnRepeat.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_tog_pressed));
		    		break;
		    	
		    	case MotionEvent.ACTION_UP:
		    		btnRepeat.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_tog));
		    		// Each release cycles toggle 0, 1, 2, then back to 0.
		    		toggle++;
		    		
		    		if(toggle<3){
		    			switch(toggle){
		    			
		    			case 1: //Repeat 1
		    				btnRepeat.setText("Repeat 1");
		    				// Repeat 1 turns shuffle off so nextSong replays the same song and
		    				// does not pick a random one.
		    				shuffle = false;
		    				btnShuffle.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_shuffle));
		    				Utils.showToast("Repeating the current song.", Toast.LENGTH_SHORT);
		    				break;
		    			
		    			case 2: //Repeat All
		    				btnRepeat.setText("Repeat All");
		    				Utils.showToast("Repeating all songs.", Toast.LENGTH_SHORT);
		    				break;
		    			}
		    		}else{	//Repeat Off
		    			toggle = 0;
		    			btnRepeat.setText("Repeat Off");
		    			Utils.showToast("Repeating is off.", Toast.LENGTH_SHORT);
		    		}
		    		break;
		    	}
				return false;
			}	
		});
		
		//Shuffle Button
		btnShuffle.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					btnShuffle.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_shuffle_pressed));
					break;
					
				case MotionEvent.ACTION_UP:
					// Flips shuffle and restyles the button; nextSong reads the flag on the next
					// track change.
					if(!shuffle){	//Shuffle ON
						btnShuffle.setTextColor(Color.parseColor("#2C9CBF"));
						btnShuffle.setTypeface(Typeface.DEFAULT_BOLD);
						btnShuffle.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_shuffle_pressed));
						Utils.showToast("Shuffle is on.", Toast.LENGTH_SHORT);
						shuffle = true;
					}
					else{						//Shuffle OFF
						btnShuffle.setTextColor(Color.parseColor("#738191"));
						btnShuffle.setTypeface(Typeface.DEFAULT);
						btnShuffle.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_shuffle));
						Utils.showToast("Shuffle is off.", Toast.LENGTH_SHORT);
						shuffle = false;
					}
					break;
				}
				return false;
			}
        });
		
		//Previous Button
		btnPrev.setOnTouchListener(new OnTouchListener(){
			
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					btnPrev.setImageResource(R.drawable.btn_prev_pressed);
					break;
					
				case MotionEvent.ACTION_UP:
					btnPrev.setImageResource(R.drawable.btn_prev);
					prevSong();
					break;
				}
				
				return false;
			}
			
		});
		
		//Play Button
		btnPlay.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					btnPlay.setImageResource(R.drawable.btn_play_pressed);
					break;
					
				case MotionEvent.ACTION_UP:
					btnPlay.setImageResource(R.drawable.btn_play);
					// The first Play with nothing started loads the current song through playSong;
					// after that Play resumes the prepared player with start. setPlayPressed does
					// nothing if the list is empty or music is already playing.
					if(IS_PLAYING == 0)
					{
						IS_PLAYING = 1;
						setPlayPressed(false);	//setPlayPressed: true resumes, false starts the current song
					}
					else
						setPlayPressed(true);
					
					break;
				}	
				return false;
			}
			
		});
		
		//Pause Button
		btnPause.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					btnPause.setImageResource(R.drawable.btn_pause_pressed);
					break;
					
				case MotionEvent.ACTION_UP:
					btnPause.setImageResource(R.drawable.btn_pause);
					// Pausing only sets pauseFlag if something was actually playing; the next
					// press then resumes.
					if(!pauseFlag)
					{
						if(mp.isPlaying())
						{
							setPausePressed();
							pauseFlag = true;
						}
					}
					else{
						setPlayPressed(true);
						pauseFlag = false;
					}
					break;
				}
				return false;
			}
			
		});
		
		//Top Content (Stop Button, etc.)
		btnStop.setOnTouchListener(new OnTouchListener(){
			
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					btnStop.setImageResource(R.drawable.btn_stop_pressed);
					break;
					
				case MotionEvent.ACTION_UP:
					btnStop.setImageResource(R.drawable.btn_stop);
					setStopPressed();
					break;
				}
				return false;
			}
			
		});
		
		btnNext.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					btnNext.setImageResource(R.drawable.btn_next_pressed);
					break;
					
				case MotionEvent.ACTION_UP:
					btnNext.setImageResource(R.drawable.btn_next);
					nextSong();
					break;
				}
				return false;
			}
		});
		
		timeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			public void onProgressChanged(SeekBar timeBar, int progress,
					boolean fromTouch) {
				// The bar counts seconds, so progress is scaled to milliseconds for the label;
				// this runs both for user drags and for the progress ticks' setProgress.
				changeFormatTime(passedTime, timeBar.getProgress()*1000);
			}

			public void onStartTrackingTouch(SeekBar timeBar) { 
				// Pausing while dragging stops the progress ticks from moving the thumb under the
				// finger.
				setPausePressed();
			}

			public void onStopTrackingTouch(SeekBar timeBar) {
				// Seeks to the released position, then resumes only if a song had been started.
				mp.seekTo(timeBar.getProgress()*1000);
				if(IS_PLAYING == 1)
					setPlayPressed(true);
			}
			
		});
		
		//Label mute    
		volumeLabel.setOnClickListener(new OnClickListener(){

			public void onClick(View src) {
				// A tap on the label mutes when the level is above 0 and unmutes otherwise.
				if (volume > 0)
				    muteState(true);
				else
				    muteState(false);
			}		
		});
		
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The bar uses the music stream's own steps, and its starting progress is set before the
		// listener below exists, so it does not fire at start-up.
		volumeBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	    volumeBar.setProgress(volume);
		
		//Volume bar
		volumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			// Last progress seen, shown in the toast when the drag ends.
			int index;
			
			public void onProgressChanged(SeekBar volumeBar, int progress,boolean fromTouched){
				// volume follows the bar too, so the mute toggle sees the level the user chose
				index = volume = progress;
				// FLAG_SHOW_UI shows the system volume panel on every change the user makes;
				// muting moves the bar without it.
				if(fromTouched)
					am.setStreamVolume(AudioManager.STREAM_MUSIC, index, AudioManager.FLAG_SHOW_UI);
				if(index != 0){
					// The threshold counts raw stream steps: with 15 steps, 7 shows the low icon
					// and 8 the high one.
					if(index <= 7){
						// Each setAnimation replaces the one before, so only the fade-in stays
						// attached to the label when its icon changes.
						volumeLabel.setAnimation(fadeOut);
						volumeLabel.setVisibility(View.INVISIBLE);
						volumeLabel.setBackgroundDrawable(Utils.res.getDrawable(R.drawable.sound_low));
						volumeLabel.setAnimation(fadeIn);
						volumeLabel.setVisibility(View.VISIBLE);
					}
					else{
						volumeLabel.setAnimation(fadeOut);
						volumeLabel.setVisibility(View.INVISIBLE);
						volumeLabel.setBackgroundDrawable(Utils.res.getDrawable(R.drawable.sound_high));
						volumeLabel.setAnimation(fadeIn);
						volumeLabel.setVisibility(View.VISIBLE);
					}
				}
				else{	//Mute
					volumeLabel.setAnimation(fadeOut);
					volumeLabel.setVisibility(View.INVISIBLE);
					volumeLabel.setBackgroundDrawable(Utils.res.getDrawable(R.drawable.sound_mute));
					volumeLabel.setAnimation(fadeIn);
					volumeLabel.setVisibility(View.VISIBLE);
				}
			}
			
			public void onStartTrackingTouch(SeekBar volumeBar){
				// Starting a drag clears any mute and drops the stream to 0, showing the system
				// panel; the drag's progress changes then set the new level.
				am.setStreamMute(AudioManager.STREAM_MUSIC, false);
				am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
			}
			
			public void onStopTrackingTouch(SeekBar volumeBar){				
				Utils.showToast("Volume: " + String.valueOf(index), Toast.LENGTH_LONG);
			}	
		});//END VOLUME BAR
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is saved before pausing, so the restore in onStart finds it on the next
		// launch.
		if(!Utils.playFlag){	//Flag is triggered when changing Activity
			savePlaylist();
			setPausePressed();
		}
		// Both tasks are cancelled here; cancel(true) interrupts them if they are still loading.
		filling.cancel(true);
		gas.cancel(true);
		
		// hasStarted goes back to false whenever the screen stops, whether or not playFlag was
		// set.
		hasStarted = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	////////////////////////////////////////Extended Method/////////////////////////////////////
	/**
	 * This method will catch any key-up under Player Class
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back closes the first open popup, checked in the order long-press, save, search.
		// super.onKeyUp is never called, so every key, Back included, is kept from the Activity's
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(popup!= null && popup.isShowing()){
				popup.dismiss();
				return false;
			}else if(popupSave!=null && popupSave.isShowing()){
				popupSave.dismiss();
				return false;
			}else if(popupSearch!= null && popupSearch.isShowing()){
				popupSearch.dismiss();
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * This method will handle mute state 
	 * @param mute
	 */
	public void muteState(boolean mute){
		am.setStreamMute(AudioManager.STREAM_MUSIC, mute);
		// Unmuting reads the stream level back; setProgress then fires the volume listener with
		// fromTouched false, so the icon and volume update without showing the system panel.
		volume = mute ? 0 : am.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeBar.setProgress(volume);
	}
	
	/**
	 * Change current time to xx:xx format
	 * @param label - TextView
	 * @param millis - int
	 */
	public static void changeFormatTime(TextView label, int millis){
		// A new formatter is built on each call.
		sdf = new SimpleDateFormat("mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Milliseconds are formatted as a date offset from the epoch in UTC, so "mm:ss" shows
		// minutes and seconds; 125000 ms shows 02:05, and anything past an hour wraps, 3725000 ms
		// showing 02:05.
		min = new Date(millis);
		label.setText(sdf.format(min));
	}
	
	/**
	 * Prepares and plays a local file or an http stream;
	 * a missing local file is skipped in favour of the next entry
	 * @param path
	 */
	public static void playSong(final String path){
		fadeIn.setDuration(2000);
		file = new File(path);
		if(file.exists() || path.contains("http://")){
			
			listWrapper.setAdapter(pAdapter);
			setSelection(0);
			// reset returns the player to its idle state, which setDataSource needs whether or not
			// a track was loaded.
			mp.reset();
			try {
				if(path.startsWith("http")){
					// Streams get a fresh MediaPlayer, the old one released, and are prepared
					// asynchronously so network buffering does not block the caller; local files
					// use the blocking prepare on the existing one.
					mp.release();
					mp = new MediaPlayer();
					Uri myUri = Uri.parse(path); 
					mp.setDataSource(Utils.context, myUri);
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mp.prepareAsync();	
				} else{
					mp.setDataSource(path);
					mp.prepare();
				}
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			// The listeners are attached to whichever player mp now holds, so a fresh stream
			// player gets them too.
			mp.setOnPreparedListener(new OnPreparedListener(){
				@Override
				public void onPrepared(MediaPlayer mp) {
					// The duration in milliseconds fills the total label first; time / 1000 is
					// then integer division, so 215400 ms shows "03:35" and sets a bar max of 215.
					time = mp.getDuration();
					changeFormatTime(totalTime, time);
					time = Math.round(time / 1000);
					timeBar.setMax(time);
					if(IS_PLAYING == 1)
						setPlayPressed(true);
					//Update the progress for the song being played if no http
					if(!path.startsWith("http")){
						startPlayProgressUpdater();
						if(!timeBar.isEnabled()){
							timeBar.setEnabled(true);
						}
					} else {
						if(timeBar.isEnabled()){
							timeBar.setEnabled(false);
						}
					}
				}	
			});
			
			//OnCompletionListener
			mp.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// Chains playback: each finished track asks nextSong for the next one under
					// the current repeat and shuffle modes.
					nextSong();
				}	
			});
					
			mp.setOnBufferingUpdateListener(new OnBufferingUpdateListener(){
				//Buffering caching
				public void onBufferingUpdate(MediaPlayer mp, int percent) {

				}
			});
			
		}else{
			// A missing file is skipped by recursing on the next index: with index 2 missing and 3
			// present, index 3 plays and becomes current. At the last index nothing plays.
			if(Utils.currentSongIndex < Utils.songsPath.size() - 1){
				playSong(Utils.songsPath.get(++Utils.currentSongIndex));
				Log.i("TAG", "File " + file.getName());
			}
		}
		
		
	}
	
	/**
	 * Create a thread for updating the progress of the timeBar
	 */
	public static void startPlayProgressUpdater(){
		//Clean the Runnable
		handler.removeCallbacks(timer);
		
		timer = new Runnable(){
			public void run(){
				// The tick re-posts itself every 1000 ms while the position is within the duration
				// and updates the bar only while playing, so paused playback keeps ticking without
				// moving the bar.
				if(mp.getCurrentPosition() <= mp.getDuration()){
					if(mp.isPlaying()){
						timeBar.setProgress(mp.getCurrentPosition()/1000);
						changeFormatTime(passedTime, mp.getCurrentPosition());
					}
					handler.postDelayed(timer, 1000);
				} else{
					handler.removeCallbacks(timer);
				}
			}	
		};
		
		handler.post(timer);
	}
	
	//Pause playback and update the control images
	public static void setPausePressed(){
		// Does nothing unless playing, so repeated pauses are harmless.
		if(mp.isPlaying()){
			mp.pause();
			btnPlay.setImageResource(R.drawable.btn_play);
			btnPause.setImageResource(R.drawable.btn_pause_pressed);
			btnStop.setImageResource(R.drawable.btn_stop);
		}
	}
	
	/**
	 * Works only with a non-empty list and a player that is not playing; true resumes the prepared
	 * player, false loads the current index through playSong.
	 */
	public static void setPlayPressed(boolean startOrPlaySong){	//start : true; play song : false
		if(Utils.songsPath.size () != 0){
			if(!mp.isPlaying()){
				if(startOrPlaySong){
					mp.start();
				} else{
					playSong(Utils.songsPath.get(Utils.currentSongIndex));
				}
				btnPlay.setImageResource(R.drawable.btn_play_pressed);
				btnPause.setImageResource(R.drawable.btn_pause);
				btnStop.setImageResource(R.drawable.btn_stop);
			}
		}
	}
	
	public static void setStopPressed(){
		// Stop seeks to 0 and pauses without calling MediaPlayer.stop, so the player stays
		// prepared and a later start plays from the beginning.
		if (mp.isPlaying()) {
			mp.seekTo(0);
			timeBar.setProgress(0);
			mp.pause();
			btnPlay.setImageResource(R.drawable.btn_play);
			btnPause.setImageResource(R.drawable.btn_pause);
			btnStop.setImageResource(R.drawable.btn_stop_pressed);
		}
	}
	
	/**
	 * This method read from the pls file to grab the domains
	 * @param file - File
	 * @return domains separated by #
	 */
	public static String getDomainFromPls(File file){
		FileInputStream fis;
		String domains = "";
		try {
			fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			String line;
			
			while( (line = br.readLine()) != null){
				if(line.contains("File")){
					String[] parts = line.split("=");
					if(!parts[1].endsWith("/"))
						parts[1] = parts[1] + "/";
					
					if(!parts[1].startsWith("http://"))
						parts[1] = "http://" + parts[1];
					
					domains += parts[1] + "#";
					
				}
			}
			fis.close();
			isr.close();
			br.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "Domain " + domains);
		return domains;
	}
	
	/**
	 * This method will set exact values for songsFullname, songsPath and songsName using
	 * the input from url "http://..."
	 * (1 song stream is enough)
	 * @param domain - the http protocol
	 */
	public static void fillWithDomain(String domain){
		// Replaces the whole list with the single stream and plays it at once.
		Utils.removeAllSongs();
		// Utils.songNumber is incremented before use, so numbering continues from its current
		// value.
		Utils.songsFullName.add(++Utils.songNumber + ". " + domain);
		Utils.songsPath.add(domain);
		Utils.songsName.add(domain);
		listWrapper.setAdapter(pAdapter);
		setSelection(0);
		if(Utils.songsPath.size () != 0){
			Utils.currentSongIndex = 0;
			IS_PLAYING = 1;
			playSong(Utils.songsPath.get(0));
		}
	}
	
	/**
	 * This method will set exact values for songsFullname, songsPath and songsName using
	 * the domain links from the playlist (*.pls). 
	 * (Lines containing "File##=http://...")
	 * @param playlistPath - String
	 */
	public static void fillWithDomains(String playlistPath){
		Utils.removeAllSongs();
		File file = new File(playlistPath);
		String domain = Player.getDomainFromPls(file);
		// String.split drops trailing empty strings, so "a/#b/#" gives two entries; an empty
		// result from a file with no File lines gives one empty entry.
		String[] parts = domain.split("#");
		for(String str : parts){
			Utils.songsFullName.add(++Utils.songNumber + ". " + str);
			Utils.songsPath.add(str);
			Utils.songsName.add(str);
		}
		Log.i("TAG", "Fill " + Utils.songsPath.get(0));
		listWrapper.setAdapter(pAdapter);
		setSelection(0);
		if(Utils.songsPath.size () != 0){
			Utils.currentSongIndex = 0;
			IS_PLAYING = 1;
			playSong(Utils.songsPath.get(0));
		}
	}
	
	/**
	 * This method will grab all online data from the url and print it out
	 * with the result can be used to create pls file
	 * @param urlString - String
	 */
	public static void getDataFromUrl(String urlString){
		URL url;
		URLConnection connection;
		try {
			url = new URL(urlString);
			// The whole response is read on the calling thread and only logged line by line.
			connection = url.openConnection();
			BufferedReader in = new BufferedReader(
			                        new InputStreamReader(
			                        connection.getInputStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null) 
			    Log.d("TAG", "URL" + inputLine);
			in.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Slide up the content for port screen only *
	 */
    public void slideUp(){ 
    	slidingHeight = 125;       

       // The loop runs without yielding, setting heights 124 down to 0, so only the last height,
       // 0, is laid out.
       while(slidingHeight > 0)    
       {                                                    
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(slidingContent.getWidth(), --slidingHeight);
          slidingContent.setLayoutParams(params);
       }
    }
	
	public static void nextSong(){
		if(Utils.songsPath.size() != 0){
			IS_PLAYING = 1;
			
			// Shuffle picks one below a random song, as the increment below moves it on; Repeat 1
			// keeps the current song.
			if(shuffle && toggle != 1)
				Utils.currentSongIndex = (int) (Math.random()*Utils.songsPath.size()) - 1;
			
			// The index is advanced before the bounds check, so at the last song it wraps to 0:
			// Repeat All (toggle 2) plays on from there, Repeat 1 plays the last song again, and
			// with toggle 0 playback stops at the end of the list.
			if(++Utils.currentSongIndex >= Utils.songsPath.size()){
				Utils.currentSongIndex = 0;
				switch(toggle){
				case 1:
					playSong(Utils.songsPath.get(Utils.currentSongIndex = Utils.songsPath.size() - 1));
					break;
				case 2:
					//Repeat All
					playSong(Utils.songsPath.get(Utils.currentSongIndex));
					Log.v("TAG", "It work");
					break;
				}
			} else{		//Not yet at the last index
				// Away from the end, Repeat 1 undoes the increment: from index 2 it goes to 3 and
				// back to 2, replaying the same song.
				switch(toggle){
				case 0: //Repeat off
					playSong(Utils.songsPath.get(Utils.currentSongIndex));
					break;
				
				case 1: //Repeat 1
					playSong(Utils.songsPath.get(--Utils.currentSongIndex));
					break;
				
				case 2: //Repeat All
					playSong(Utils.songsPath.get(Utils.currentSongIndex));
					break;
				}
				// The toast text is the numbered label, read through the adapter's getItem.
				Utils.showToast(String.valueOf(listWrapper.getItemAtPosition(Utils.currentSongIndex)), Toast.LENGTH_SHORT);
			}
		}
	}

	public void prevSong(){
		if(Utils.songsPath.size() != 0){
			IS_PLAYING = 1;
			// Stepping back from index 0 wraps to the last song: with 5 songs the index is set to
			// 5, then decremented to 4.
			if(--Utils.currentSongIndex < 0){
				Utils.currentSongIndex = Utils.songsPath.size();
				playSong(Utils.songsPath.get(--Utils.currentSongIndex));
				Utils.showToast(String.valueOf(listWrapper.getItemAtPosition(Utils.currentSongIndex)), Toast.LENGTH_SHORT);
			} else {
				playSong(Utils.songsPath.get(Utils.currentSongIndex));
				Utils.showToast(String.valueOf(listWrapper.getItemAtPosition(Utils.currentSongIndex)), Toast.LENGTH_SHORT);
			}
		}
	}
	
	public void writeToPlaylist(File file, PopupWindow popup){
		// Both branches write the same content; an existing file is deleted and created again
		// first. The popup is closed before writing, and each song path goes on its own line.
		if(!file.exists()){
			try { 
				file.createNewFile();
				popup.dismiss();
				FileOutputStream fOut = new FileOutputStream(file);
				OutputStreamWriter osw = new OutputStreamWriter(fOut); 
				
				for(int i = 0; i<Utils.songsName.size(); i++)
					osw.write(Utils.songsPath.get(i) + "\n");
				
				osw.flush();
				osw.close();
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			file.delete();
			try{
				file.createNewFile();
				popup.dismiss();
				FileOutputStream fOut = new FileOutputStream(file);
				OutputStreamWriter osw = new OutputStreamWriter(fOut); 
				
				for(int i = 0; i<Utils.songsName.size(); i++)
					osw.write(Utils.songsPath.get(i) + "\n");
				
				osw.flush();
				osw.close();
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void savePlaylist(){
		Utils.createFolder();
		// Always the same fixed file name, replaced on every save; onStart restores from the
		// playlist file Utils.tempPlaylist names.
		File file = new File(Utils.playlistPath + "/" + "tempPlaylist.m3u");
		if(file.exists()){
			file.delete();
		}
		
		try{
			file.createNewFile();
			FileOutputStream fOut = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(fOut); 
			
			for(int i = 0; i<Utils.songsName.size(); i++)
				osw.write(Utils.songsPath.get(i) + "\n");
			
			osw.flush();
			osw.close();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public void writeToInternalFile(String input){
		FileOutputStream fos;
		try {
			// Private app file that holds one playlist path and is overwritten on each write.
			fos = openFileOutput("playlistTrack",Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.write(input);
			osw.flush();
			osw.close();
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public void readFromInternalFile(){

		FileInputStream fis;
		try {
			fis = openFileInput("playlistTrack");
			InputStreamReader isr  = new InputStreamReader(fis);
			// One read of at most 200 chars; trim strips the unused NUL chars after a shorter path
			// as well as surrounding spaces.
			char[] inputBuffer = new char[200];
			isr.read(inputBuffer);
			Utils.tempPlaylist = new String(inputBuffer);
			Utils.tempPlaylist = Utils.tempPlaylist.trim();
			isr.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void layoutInflate(int resource){
		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflating with no parent means the layout's root params are not applied; the popup
		// constructors give the size instead. The result is kept in viewInflated for the popup
		// that is built next.
		viewInflated = li.inflate(resource, null, false); 
	}

	//Move to the current selected song
	public static void setSelection(int duration){
		// The argument is a delay in milliseconds, not a position. The runnable scrolls so the
		// current song sits mid-screen: index 10 with 8 visible rows puts row 7 at the top, and
		// index 0 scrolls to the top.
		runner = new Runnable(){
			public void run(){
				if(Utils.currentSongIndex == 0){
					listWrapper.setSelection(0);
				} else {
					listWrapper.setSelection(Utils.currentSongIndex - (listWrapper.getChildCount()/2) + 1);
				}
			}
		};
		
		hand.postDelayed(runner, duration);
	}
	
	////////////////////////INNER CLASS//////////////////////////////////////////////
	
	private class PlayerAdapter extends BaseAdapter{
		
		/**
		 * Reads straight from Utils.songsFullName, so any change to that list needs a notify or a
		 * re-attached adapter to show.
		 */
		private LayoutInflater inflater = (LayoutInflater)
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		public PlayerAdapter(){}
		
		public int getCount() {
			return Utils.songsFullName.size();
		}

		public Object getItem(int position) {
			return Utils.songsFullName.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
			// Recycled rows reuse the holder stored in their tag, which avoids a findViewById on
			// every scroll.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_song, null);
				holder = new ViewHolder();
				holder.song = (TextView) convertView.findViewById(R.id.song);
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder) convertView.getTag();

			holder.song.setText(Utils.songsFullName.get(position));
			
			// Only the current song's row gets the selector background; every other row is reset
			// to transparent because recycled rows may still carry it.
			if(position == Utils.currentSongIndex)
				holder.song.setBackgroundResource(R.drawable.line_selector);
			else
				holder.song.setBackgroundColor(Color.TRANSPARENT);
			
			return convertView;
		}
	}
	
	static class ViewHolder {
		TextView song; 
	}
	
	/**
	 * Reloads the saved playlist and the folder list off the UI thread. onStart makes a new
	 * instance for each restore, and onStop cancels it.
	 */
	private class FillingTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			//Add all files into the ArrayList
			if(Utils.sdcardExists()){
				Utils.createFolder();
				Utils.choosePlaylist();
				Utils.showFolders(Utils.sdcardPath);
				// The adapter is notified on the UI thread, through onProgressUpdate.
				publishProgress();	//Notify that the data in ListView is changed -> call the adapter
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values){
			pAdapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
		}
	}
	
	/** 
	 * Class to transfer the task out of the UI thread
	 */
	public static class GetAllSongsTask extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected Void doInBackground(Void... params) {
			if(Utils.sdcardExists()){
				// Fills the shared song data from the sd card path on a background thread. onStop
				// cancels this task as well.
				Utils.getAllSongs(Utils.sdcardPath.toString(), false);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
		}
	}
	
	public void getExternalSongsFromContent(){
		ContentResolver resolver = getContentResolver();

		// Asks the media store for every external audio row; the DATA column holds each file's
		// path.
		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		
		if (cursor != null){
			// On an empty cursor moveToFirst leaves it after the last row, so the loop body never
			// runs.
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				// Only songsPath grows here; songsName and songsFullName are left as they were.
				Utils.songsPath.add(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
				cursor.moveToNext();
			}
			cursor.close();
		}
	}
	
	public void getInternalSongsFromContent(){
		ContentResolver resolver = getContentResolver();

		// Same as the external query, but against the device's internal audio store.
		Cursor cursor = resolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
		
		if (cursor != null){
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				Utils.songsPath.add(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
				cursor.moveToNext();
			}
			cursor.close();
		}
	}
	
	//Implement OnBufferingUpdateListener
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		
	}

}
