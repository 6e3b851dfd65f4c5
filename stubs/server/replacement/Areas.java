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
		areas.add(new PostingsArea());   // 124 search, 126 mark done (postings: addPosting)
		areas.add(new LogArea());        // LOG 2 error logs, 3 feedback
		areas.add(new MessageArea());    // EGC 106 messages
		areas.add(new GpsArea());        // 150 GPS fixes
		areas.add(new PushArea());       // push socket on FreightServer.PUSH_PORT (9856)
		areas.add(new PublishArea());    // 121 publish (stored through PostingsArea)
		areas.add(new TruckArea());      // 130, 131 truck, 108, 107 load status; certification
		areas.add(new PhotoArea());      // EGC 102, 103, 105 certification photos
		// Other areas go here, one line each.
		return areas;
	}
}
