/*
 * Drives ProgressBarTask on a horizontal ProgressBar under Robolectric, counting calls to its
 * timeout listener. The task's background work runs in real time, while its updates to the bar
 * wait on the paused main looper. pass and Phone.waitUntil therefore alternate advancing the
 * looper's clock with real sleeps.
 */
package com.SytaLio.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class ProgressBarTaskTest {
	private final ProgressBar bar = new ProgressBar(RuntimeEnvironment.getApplication(), null,
			android.R.attr.progressBarStyleHorizontal);
	/**
	 * Counts how often the timeout listener has fired.
	 */
	private final AtomicInteger timeouts = new AtomicInteger();

	private ProgressBarTask start(int seconds) {
		ProgressBarTask task = new ProgressBarTask(bar, seconds);
		task.setOnTimeoutListener(timeouts::incrementAndGet);
		task.execute();
		return task;
	}

	/**
	 * Advances the main looper's clock by millis, gives the background thread 300 ms of real time,
	 * then runs whatever it posted meanwhile.
	 */
	private static void pass(long millis) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void timesOutOnceItsDurationHasPassedWithAFullBar() throws InterruptedException {
		start(2);
		// A 2-second task gets a max of 20, i.e. ten steps per second.
		assertEquals(20, bar.getMax());
		pass(1500);
		assertEquals(0, timeouts.get());
		// Advances the clock 500 ms per poll until exactly one timeout is seen; waitUntil fails
		// after ten seconds of real time.
		Phone.waitUntil("the timer ends", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return timeouts.get() == 1;
		});
		assertEquals(20, bar.getProgress());
	}

	@Test
	public void aCancelledTimerNeverTimesOut() throws InterruptedException {
		ProgressBarTask task = start(1);
		// Cancelled, with interruption, right after execute, before any timeout could fire.
		task.cancel(true);
		pass(2000);
		Phone.waitUntil("the task ends", () -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(0, timeouts.get());
	}
}
