package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import net.valrotro.mobile.valrotro;

/**
 * Automatic refresh timer that triggers background polling at a fixed
 * interval.
 */
public final class RefreshTimer {
	/**
	 * Controller serviced on each refresh tick.
	 */
	private final valrotro client;

	/**
	 * Underlying timer used to schedule refresh work.
	 */
	public Timer timer;

	/**
	 * Enables or disables background refresh requests.
	 */
	public boolean active;

	/**
	 * Creates and starts a repeating refresh timer.
	 *
	 * @param client controller that services the refresh callback
	 * @param periodMillis refresh interval in milliseconds
	 */
	public RefreshTimer(valrotro client, int periodMillis) {
		// Store the owning controller.
		this.client = client;

		// Create the timer task that forwards ticks back to this timer.
		TimerTask task = new TimerTask() {
			/**
			 * Forwards each tick to the timer refresh handler.
			 */
			public final void run() {
				// Runs on the Timer's own thread. The first tick fires at once, but active starts
				// false, so ticks do nothing until a caller sets it. periodMillis must be
				// positive, because java.util.Timer rejects other periods.
				tick(RefreshTimer.this);
			}
		};

		// Create the underlying timer instance.
		timer = new Timer();
		// Schedule the repeating refresh task immediately.
		timer.schedule(task, 0, periodMillis);
	}

	/**
	 * Runs the controller's refresh work when permitted.
	 */
	private void refresh() {
		// Skip polling while inactive or while networking is disabled.
		if (!active) {
		} else if (!client.networkingEnabled) {
		} else {
			// Flush queued requests.
			client.checkRequestTimeout();
			// Check for updates.
			client.checkForUpdates();
		}
	}

	/**
	 * Bridges a timer callback to the owning timer.
	 *
	 * @param t timer that fired
	 */
	public static final void tick(RefreshTimer t) {
		// Forward the timer event to the actual refresh logic.
		t.refresh();
	}
}
