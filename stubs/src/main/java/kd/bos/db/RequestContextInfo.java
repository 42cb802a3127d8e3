// Stand-in for the DB layer's copy of the thread's request context (tenant and account).
package kd.bos.db;

import kd.bos.context.RequestContext;

public class RequestContextInfo {

	private final RequestContext requestContext;

	private RequestContextInfo(RequestContext requestContext) {
		this.requestContext = requestContext;
	}

	public static RequestContextInfo get() {
		return new RequestContextInfo(RequestContext.get());
	}

	public static Object getRequestContext() {
		return RequestContext.get();
	}

	public String getTenantId() {
		return requestContext.getTenantId();
	}

	public String getAccountId() {
		return requestContext.getAccountId();
	}

	/** Binds this context to the current thread; close() binds the previous one again. */
	public AutoCloseable setupThreadRequestContext() {
		final RequestContext previous = RequestContext.get();
		RequestContext.copyAndSet(requestContext);
		return () -> RequestContext.copyAndSet(previous);
	}
}
