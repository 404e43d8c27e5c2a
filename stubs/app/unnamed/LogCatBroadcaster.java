// Stand-in for the IDE's log relay, which is not part of this project: the app only calls start().
// It relays nothing; the log stays in the platform's own log.
package unnamed;

import android.content.Context;

public class LogCatBroadcaster {

	public static void start(Context context) {
	}
}
