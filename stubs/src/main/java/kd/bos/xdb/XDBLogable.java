// Stand-in for the XDB engine's logging mix-in.
package kd.bos.xdb;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public interface XDBLogable {

	Log log = LogFactory.getLog("xdb");
}
