/*
 * Contract for a source that pushes records to a sender; true signals a pause.
 */
package kd.bos.xdb.taskgroup;

import kd.bos.xdb.transport.exchanger.RecordSender;

public interface Reader {
	boolean startRead(RecordSender recordSender);
}
