// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine.
package replacement;

import java.util.ArrayList;
import java.util.List;

/**
 * The registration list: one line per area. Each call returns new instances (empty state).
 */
final class Areas {
	private Areas() {
	}

	static List<Area> all() {
		List<Area> areas = new ArrayList<Area>();
		areas.add(new CoreArea());       // 0000 ping (EPH, EGC), 160 update check
		areas.add(new AccountArea());    // 104 login, 106 register, 199 getkey, 102, 105, 110, 111
		areas.add(new BaseDataArea());   // 200 cities, 109 base data (src/main/db/*.tsv)
		// Other areas go here, one line each, e.g.:
		//   areas.add(new PostingArea());   // 121, 124, 126
		//   areas.add(new TruckArea());     // 130, 131, 107, 108
		//   areas.add(new PhotoArea());     // EGC 102, 103, 105
		//   areas.add(new MessageArea());   // EGC 106
		//   areas.add(new LogArea());       // LOG 2, 3
		//   areas.add(new GpsArea());       // 150
		//   areas.add(new PushArea());      // push socket on FreightServer.PUSH_PORT (9856)
		return areas;
	}
}
