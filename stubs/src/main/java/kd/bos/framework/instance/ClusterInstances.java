// Stand-in for the platform's cluster membership: this process is the only node.
package kd.bos.framework.instance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.instance.Instance;

public final class ClusterInstances {

	public static List<String> getAllInstanceNodes() {
		List<String> nodes = new ArrayList<String>(1);
		nodes.add(Instance.getInstanceId());
		return nodes;
	}
}
