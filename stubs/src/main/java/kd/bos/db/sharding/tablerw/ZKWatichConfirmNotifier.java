// Stand-in for the platform's outcome of a cluster rw-mark confirmation: the nodes that have not confirmed.
package kd.bos.db.sharding.tablerw;

import java.util.ArrayList;
import java.util.List;

public class ZKWatichConfirmNotifier {

	private final List<String> tobeNotifier;

	public ZKWatichConfirmNotifier(List<String> tobeNotifier) {
		this.tobeNotifier = new ArrayList<String>(tobeNotifier);
	}

	public boolean isConfirmAll() {
		return tobeNotifier.isEmpty();
	}

	public List<String> getTobeNotifier() {
		return tobeNotifier;
	}
}
