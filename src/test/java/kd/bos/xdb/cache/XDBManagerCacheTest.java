/*
 * Checks that the manager cache's counters are kept per account and that a separate store takes
 * over while redis is flagged as broken. Each test sets up its own request context and reset
 * clears it afterwards.
 */
package kd.bos.xdb.cache;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;

public class XDBManagerCacheTest {

	private static final String REDIS_BROKEN = "ha.exception.redis.serversForCache";

	/**
	 * Installs a new request context for the shared tenant and the given account; the counter is
	 * read under that account.
	 */
	private static void account(String accountId) {
		RequestContext rc = RequestContext.create(true);
		rc.setTenantId("cache_test_tenant");
		rc.setAccountId(accountId);
	}

	/**
	 * Clears the broken flag and the context so that a failed assertion does not leave later tests
	 * on the fallback store.
	 */
	@After
	public void reset() {
		System.clearProperty(REDIS_BROKEN);
		RequestContext.set(null);
	}

	/** Counters are per account; while redis is reported broken they go to the DB store, then redis resumes. */
	@Test
	public void countersPerAccountAndStore() {
		account("cache_acct_1");
		assertEquals(1, XDBManagerCache.get().inc("cnt", 1));
		assertEquals(3, XDBManagerCache.get().inc("cnt", 2, 60));
		account("cache_acct_2");
		assertEquals(5, XDBManagerCache.get().inc("cnt", 5));

		account("cache_acct_1");
		System.setProperty(REDIS_BROKEN, "true");
		// The fallback store keeps its own counter, so it starts from 10 rather than adding to the
		// 3 held in redis.
		assertEquals(10, XDBManagerCache.get().inc("cnt", 10));
		assertEquals(11, XDBManagerCache.get().inc("cnt", 1));
		System.clearProperty(REDIS_BROKEN);
		// Back on redis, account 1 continues from 3 to 4.
		assertEquals(4, XDBManagerCache.get().inc("cnt", 1));
	}
}
