package ext.util;

/**
 * Whether the game's notifications are on: in Japan, once the notification service has
 * registered the device.
 */
public class NotificationManager {

	private static NotificationManager instance = new NotificationManager();

	private boolean enabled;

	private NotificationManager() {
	}

	public static NotificationManager getInstance() {
		return instance;
	}

	public static void setEnabled(boolean enabled) {
		instance.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
