/*
 * Runs one sharding task for an entity on the calling thread, then hands the task back to its
 * dispatcher. start() loads the entity's shard config and route and masks incremental versions of
 * each configured table. It then builds a chain of stages (a table lock stage, the stages for the
 * task type, and a table unlock stage) and runs it from the lock stage. Failures at each nesting
 * level are caught, logged and published as operation logs; a failure in the chain also marks the
 * task, its split tasks and its progress as failed. Afterwards the versions are unmasked and
 * bumped whatever the outcome, a sharding config reload is fired, and onHandOver is called.
 */
package kd.bos.xdb.task;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.db.sharding.configchanged.DBShardingConfigNotifier;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.repository.ShardSplitTaskRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.ShardTaskService;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.tableversion.TableVersionUpdator;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.service.Consistency.ShardingChangeTbLock;
import kd.bos.xdb.task.service.Consistency.ShardingChangeTbUnlock;
import kd.bos.xdb.task.service.ShardingTaskServiceAbst;
import kd.bos.xdb.task.service.analysis.ShardingAnalysisService;
import kd.bos.xdb.task.service.archivemove.ShardingArchiveMoveSrvice;
import kd.bos.xdb.task.service.disablemove.ShardingDisableService;
import kd.bos.xdb.task.service.disablemove.ShardingDisableServiceAdaptive;
import kd.bos.xdb.task.service.enablemove.ShardingDataMoveService;
import kd.bos.xdb.task.service.indexmove.ShardingIndexMoveService;

public class TaskContainer {

	private final ShardTaskService dispatcher;
	private final ShardTaskEntity taskEntity;
	private final DLock lock;
	private final RequestContext rc;

	/**
	 * The lock and request context do not drive the run. They are passed back to the dispatcher in
	 * onHandOver, and rc supplies the account id in error messages.
	 */
	public TaskContainer(ShardTaskService dispatcher, ShardTaskEntity taskEntity, DLock lock, RequestContext rc) {
		this.dispatcher = dispatcher;
		this.taskEntity = taskEntity;
		this.lock = lock;
		this.rc = rc;
	}

	public void start() {
		XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer begin,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
		ORM.clearEntityTypeCache();

		DBShardingRuntime dbShardingRuntime = DBShardingRuntime.get();
		// These three resources stay open for the whole run and close before onHandOver in the
		// outermost finally. An exception while opening them, or while loading the config and
		// route, lands in the outermost catch.
		try (XDBExternal xdbExternal = XDBExternal.notSupportedAlways("xdb.ShardTaskMovingHandler");
				DBAnyRWContext rwCtx = dbShardingRuntime.setupThreadDBAnyRWContext();
				Cache cache = CacheContext.get().createExecutorCache();) {
			XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer setupThreadDBAnyRWContext,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
			String entitynumber = taskEntity.getEntitynumber();

			ShardConfigEntity config = ShardConfigRepository.get().loadConfig(entitynumber);
			// This list drives both the version masking before the chain runs and the unmasking
			// after it.
			List<ShardingConfig> shardingConfigs = config.toShardingConfigs();

			IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(entitynumber, null);
			// The route comes from the root entity type's route key and is the database the table
			// manager context below is set up for.
			DBRoute route = DBRoute.of(rootDT.getDBRouteKey());

			// startConfig is paired with endConfig in the finally below, which runs whether or not
			// the table manager block fails.
			ActionUtil.startConfig();
			try {
				// 1、对每个分表占用锁、disable增量版本
				DB.__setupExtContextForUsingXdbTableManager(route, false, () -> {
					//保持事务不超时
					DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
					// Only PostgreSQL runs this statement, inside a manage context that is closed
					// right after it; other database types skip this step.
					if(dbType == DBType.postgresql){
						try(XDBManageContext xm = XDB.get().withManageContext();){
							XDB.get().execute(ActionUtil.wrapSQL("set idle_in_transaction_session_timeout to 0",true,true));
						}
					}

					XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer UsingXdbTableManager,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));

					TableManager tm = XDBConfig.getTableManager();
					TableVersionUpdator tableVersionUpdator = tm.getTableVersionUpdator();
					try {
						// The version masking and the whole service chain run outside any
						// transaction.
						try (TXHandle txHandle = TX.notSupported();) {
							XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer tableVersionUpdator.maskIncVersion,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));

							// Each table is masked and its cached table info cleared before any
							// stage runs. The finally block then unmasks every table in the same
							// list, even when the chain fails.
							for (ShardingConfig sc : shardingConfigs) {
								tableVersionUpdator.maskIncVersion(sc.getTable());

								tm.clearCahce(sc.getTable());
							}

							Configuration configuration = new Configuration(taskEntity);
							ShardTaskTypeEnum taskTypeEnum = taskEntity.getTasktype();
							// Every task type shares one Configuration and the same lock and
							// unlock stages; only the stages between them differ.
							ShardingTaskServiceAbst tableLock = new ShardingChangeTbLock(taskEntity, configuration);
							ShardingTaskServiceAbst tableUnlock = new ShardingChangeTbUnlock(taskEntity, configuration);
							XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer doSharding begin,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
							//数据迁移需要重置标记：判断有没有人为中断该任务
							ShardTaskRuntime.get().setTaskInterruptedCurrentNode(false, configuration.getMainTable());
							// Enable chain: lock, analysis, data move, unlock.
							if (ShardTaskTypeEnum.SHARDENABLE == taskTypeEnum) {
								ShardingTaskServiceAbst enableAnalysis = new ShardingAnalysisService(taskEntity, configuration);
								ShardingTaskServiceAbst enableDataMove = new ShardingDataMoveService(taskEntity, configuration);
								tableLock.setNext(enableAnalysis);
								enableAnalysis.setNext(enableDataMove);
								enableDataMove.setNext(tableUnlock);
							} else if (ShardTaskTypeEnum.SHARDDISABLE == taskTypeEnum) {

        							// The adaptive disable service is the default. The older
        							// ShardingDisableService replaces it only when the entity has
        							// no archive routes and the force-old-method setting is on;
        							// with one archive route, for example, the adaptive service is
        							// used even if the setting is on.
        							MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider()
                                        .getConfigByEntity(taskEntity.getEntitynumber());
                                    Set<String> archiveRoutes = mainConfig.getOptions().getIndexRoute().getAllArchiveRoutes();
                                    boolean oldMethodForce = ShardTaskConfig.isShardDisableOldMethodForce();
                                    ShardingTaskServiceAbst disableDataMove = new ShardingDisableServiceAdaptive(taskEntity, configuration);
                                    if(archiveRoutes.isEmpty() && oldMethodForce){
                                        disableDataMove = new ShardingDisableService(taskEntity, configuration);
                                    }
								tableLock.setNext(disableDataMove);
								disableDataMove.setNext(tableUnlock);
							} else if (ShardTaskTypeEnum.MOVEINDEX == taskTypeEnum) {
								ShardingTaskServiceAbst indexMove = new ShardingIndexMoveService(taskEntity, configuration);

								tableLock.setNext(indexMove);
								indexMove.setNext(tableUnlock);
							} else if (ShardTaskTypeEnum.SHARDARCHIVE == taskTypeEnum) {
								ShardingArchiveMoveSrvice archiveMove = new ShardingArchiveMoveSrvice(taskEntity, configuration);

								tableLock.setNext(archiveMove);
								archiveMove.setNext(tableUnlock);
							}
							// sharding() is called only on the lock stage, the head of the chain.
							// For a task type other than the four above, no setNext call is made,
							// so the lock stage has no successor.
							tableLock.sharding();
							XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer doSharding end,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
						}
					} catch (Throwable e) {
						// Exceptions from masking, building or running the chain are handled here
						// and not rethrown. The outer catch therefore sees only failures from the
						// context setup, the PostgreSQL statement, or this block's own handling
						// and cleanup.
						StringWriter sw = new StringWriter();
						e.printStackTrace(new PrintWriter(sw));
						String errorinfo = MessageFormat.format("ShardTaskMovingHandler TaskContainer handler error, taskId:{0}, entitynumber:{1}, errorinfo:{2}", taskEntity.getId(), rc.getAccountId() + "#" + taskEntity.getEntitynumber(), sw.toString());
						XDBManagerUtil.logError(errorinfo, e);

						// 任务出错，将任务状态置为失败
						ShardTaskEntity curTaskEntity = ShardTaskRepository.get().loadTask(taskEntity.getId());
						if (ShardTaskStatusEnum.UNEXECUTED == curTaskEntity.getTaskstatus()) {
							ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.FAILED);
						} else if (ShardTaskStatusEnum.PAUSE == curTaskEntity.getTaskstatus()) {
							ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.FAILED);
						} else {
							ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.FAILED);
						}

						// 将子任务置为失败
						ShardSplitTaskRepository.get().setSplitTaskFailedByTaskId(taskEntity.getId());
						// 保存进度失败信息
						ShardProgressRepository.get().setProgressFailedByTaskId(taskEntity.getId());

						// The error text, with the full stack trace and account#entity, also goes
						// to the operation log tagged MOVINGHANDLER.
						ShardLogPublish.get().publishOperationLog(taskEntity.getId(), entitynumber, errorinfo, "MOVINGHANDLER");
					} finally {
						// This runs on success and failure alike. Each table's incremental version
						// is unmasked and then increased, so every run ends with a changed version
						// for every configured table.
						for (ShardingConfig sc : shardingConfigs) {
							tableVersionUpdator.unmaskIncVersion(sc.getTable());
							tableVersionUpdator.incVersion(sc.getTable());
						}
						XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer tableVersionUpdator.unmaskIncVersion,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
					}
					return null;
				});
			} catch (Throwable e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				String errorinfo = MessageFormat.format("ShardTaskMovingHandler TaskContainer UsingXdbTableManager error, taskId:{0}, entitynumber:{1}, errorinfo:{2}", taskEntity.getId(), rc.getAccountId() + "#" + taskEntity.getEntitynumber(), sw.toString());
				XDBManagerUtil.logError(errorinfo, e);
				ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), errorinfo, "MOVINGHANDLER");
			} finally {
				ActionUtil.endConfig();
				// 触发缓存刷新
				DBShardingConfigNotifier.fireReloadShardingConfig(entitynumber);
				XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer fireReloadShardingConfig,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
			}
		} catch (Throwable e1) {
			StringWriter sw = new StringWriter();
			e1.printStackTrace(new PrintWriter(sw));
			String errorinfo = MessageFormat.format("ShardTaskMovingHandler TaskContainer setupThreadDBAnyRWContext error, taskId:{0}, entitynumber:{1}, errorinfo:{2}", taskEntity.getId(), rc.getAccountId() + "#" + taskEntity.getEntitynumber(), sw.toString());
			XDBManagerUtil.logError(errorinfo, e1);
			ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), errorinfo, "MOVINGHANDLER");
		} finally {
			// onHandOver always runs last, after the resources are closed, and returns the task,
			// its lock and request context to the dispatcher with the flag true.
			this.dispatcher.onHandOver(taskEntity, this.lock, this.rc, true);
			XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer onHandOver,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
		}
		XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer end,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
	}
}
