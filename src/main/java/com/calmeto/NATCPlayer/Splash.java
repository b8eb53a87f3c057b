/*
 * Shows a splash screen with a spinning image while a background task loads the song list and
 * opens the player. onCreate starts ads, the task and the rotation. The task fills Utils' shared
 * song and folder lists, then launches the player and closes the splash, and onStop cancels it.
 */
package com.calmeto.NATCPlayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.airpush.android.Airpush;

public class Splash extends Activity {
	private FillingTask fillTask = new FillingTask();
	private Animation rotate;
	private ImageView imgRotate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		// show ads
		if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE)
			new Airpush(getApplicationContext(), "YOUR_AIRPUSH_APP_ID", "YOUR_AIRPUSH_API_KEY", false, true, true);

		fillTask.execute();
		
		// set rotation
		rotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
		imgRotate = (ImageView) findViewById(R.id.imageView2);
		imgRotate.startAnimation(rotate);
	}

	@Override
	@SuppressLint("NewApi")
	public void onStart() {
		super.onStart();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	// check sdcard, load the playlist and open the player
	private class FillingTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Without mounted external storage nothing loads and the splash stays open.
			if (Utils.sdcardExists()) {
				// createFolder must come first: when the Playlist folder already exists it sets
				// Utils.playlistPath, which choosePlaylist reads.
				Utils.createFolder();
				Utils.choosePlaylist();
				// Fills fileName and filePath with the card's root folders, sorted, then its
				// files.
				Utils.showFolders(Utils.sdcardPath);
				startActivity(new Intent("com.player.PLAYER"));
				finish();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		fillTask.cancel(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
