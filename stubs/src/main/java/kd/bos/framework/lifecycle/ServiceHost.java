// Stand-in for the platform host that starts this plug-in: databases, input scripts, config loader, log consumer, service.
package kd.bos.framework.lifecycle;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import kd.bos.db.DB;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.mq.MQFactory;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.mq.ShardLogConsumer;
import kd.bos.xdb.repository.impl.ShardConfigLoaderImpl;
import kd.bos.xdb.service.ShardingServiceStarter;

/**
 * Arguments: SQL scripts, each {@code file} (run on route base) or {@code route=file}. System property
 * xdb.host.seconds: stop after that many seconds (default: run until the process is stopped).
 */
public final class ServiceHost {

	public static void main(String[] args) throws Exception {
		if (System.getProperty("xdb.db.url") == null) {
			System.setProperty("xdb.db.url",
					"jdbc:h2:file:./target/xdbdata/{route};MODE=MySQL;DATABASE_TO_LOWER=TRUE;AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1");
		}
		for (String arg : args) {
			int eq = arg.indexOf('=');
			String route = eq > 0 ? arg.substring(0, eq) : "base";
			String file = new File(arg.substring(eq + 1)).getAbsolutePath();
			try (Connection con = DB.getConnection(route); Statement st = con.createStatement()) {
				st.execute("runscript from '" + file.replace("'", "''") + "'");
			}
			System.out.println("ServiceHost: ran " + file + " on route " + route);
		}
		XDBConfig.getShardingConfigProvider().setLoader(new ShardConfigLoaderImpl());
		DBShardingRuntime.get().getConfigLoaded().set(true);
		MQFactory.subscribe("kd.bos.xdb.mq.XdbTaskMovingLog", new ShardLogConsumer());
		final ShardingServiceStarter service = new ShardingServiceStarter();
		Runtime.getRuntime().addShutdownHook(new Thread(service::stop, "ServiceHost-stop"));
		service.start();
		System.out.println("ServiceHost: " + service.getName() + " started, database " + System.getProperty("xdb.db.url"));
		long seconds = Long.getLong("xdb.host.seconds", 0L);
		if (seconds <= 0) {
			Thread.currentThread().join();
		}
		Thread.sleep(seconds * 1000L);
		System.exit(0);
	}
}
