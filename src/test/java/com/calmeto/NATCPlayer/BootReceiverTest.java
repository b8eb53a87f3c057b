/*
 * Checks how the app handles a boot broadcast. Sending the boot-completed intent must match
 * exactly one receiver registered for it, and that receiver writes exactly one log line under its
 * tag.
 */
package com.calmeto.NATCPlayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
	@Test
	public void bootCompletedStartsTheAdClient() {
		Application app = RuntimeEnvironment.getApplication();
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

		app.sendBroadcast(boot);
		// The broadcast is only queued when sent, so the main looper must run before the receiver
		// has acted.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, shadowOf(app).getReceiversForIntent(boot).size());
		assertEquals(1, ShadowLog.getLogsForTag("Airpush").size());
	}
}
