package com.calmeto.NATCPlayer;

import android.app.Activity;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: runs the app from the launcher as a phone would, with the SD card mounted
 * at the folder given as -Dcard, and prints what the screen it ends on shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		// Without -Dcard, getProperty gives null and new File throws a NullPointerException.
		Phone.boot(new File(System.getProperty("card")).getAbsoluteFile());
		Activity shown = Phone.launch().get();
		System.out.println("Screen: " + shown.getClass().getSimpleName());
		ListView rows = (ListView) shown.findViewById(R.id.listWrapper);
		// rows is null on a screen without listWrapper, and then only the screen name is printed.
		for (int i = 0; rows != null && i < rows.getCount(); i++)
			System.out.println(rows.getItemAtPosition(i));
	}
}
