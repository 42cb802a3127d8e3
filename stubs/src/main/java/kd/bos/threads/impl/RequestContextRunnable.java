// Stand-in for the platform's Runnable that runs work under a given request and operation context.
package kd.bos.threads.impl;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {

	private final Runnable runnable;
	private final RequestContext rc;
	private final OperationContext oc;

	public RequestContextRunnable(Runnable runnable, RequestContext rc, OperationContext oc) {
		this.runnable = runnable;
		this.rc = rc;
		this.oc = oc;
	}

	/** Binds rc and oc to the running thread, runs the work, then restores the thread's previous contexts. */
	public void run() {
		RequestContext prevRc = RequestContext.get();
		OperationContext prevOc = OperationContext.get();
		if (rc != null) {
			RequestContext.set(rc);
		}
		if (oc != null) {
			OperationContext.set(oc);
		}
		try {
			runnable.run();
		} finally {
			RequestContext.set(prevRc);
			OperationContext.set(prevOc);
		}
	}
}
