// Stand-in for the platform's request context: tenant and account bound to the current thread.
package kd.bos.context;

public class RequestContext {

	/** Inherited by threads started from a thread that has a context (platform work carries it along). */
	private static final InheritableThreadLocal<RequestContext> current = new InheritableThreadLocal<RequestContext>();

	private String tenantId;
	private String accountId;

	/** The context of this thread; never null: a default one from xdb.tenant / xdb.account is bound when missing. */
	public static RequestContext get() {
		RequestContext rc = current.get();
		if (rc == null) {
			rc = new RequestContext();
			rc.tenantId = System.getProperty("xdb.tenant", "tenant");
			rc.accountId = System.getProperty("xdb.account", "0001").split(",")[0].trim();
			current.set(rc);
		}
		return rc;
	}

	/** Binds rc to this thread (null: back to the default one). */
	public static void set(RequestContext rc) {
		current.set(rc);
	}

	/** A new, unbound, empty context; the caller fills it in. */
	public static RequestContext create() {
		return new RequestContext();
	}

	public static RequestContext create(boolean bindToThread) {
		RequestContext rc = new RequestContext();
		if (bindToThread) {
			set(rc);
		}
		return rc;
	}

	/** Binds a copy of rc to this thread and returns the copy. */
	public static RequestContext copyAndSet(RequestContext rc) {
		RequestContext copy = rc.copy();
		set(copy);
		return copy;
	}

	public RequestContext copy() {
		RequestContext rc = new RequestContext();
		rc.tenantId = tenantId;
		rc.accountId = accountId;
		return rc;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	@Override
	public String toString() {
		return "RequestContext[tenantId=" + tenantId + ", accountId=" + accountId + "]";
	}
}
