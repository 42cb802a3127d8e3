/*
 * Runs sharding data-moving tasks in the background, on nodes that deploy the configured app. A
 * daemon timer walks every known account context and waits while all accounts' per-node empty or
 * error counters in the distributed cache are above a threshold. Otherwise it calls dispatchTask,
 * which repeatedly claims one unexecuted task under a distributed lock and submits it to a fixed
 * thread pool. Finished tasks come back through onHandOver, which frees the entity key, lowers
 * runningTaskCount, wakes waiting dispatchers and unlocks. fireHeartBeat clears an account's
 * counters and wakes an idle timer thread.
 */
package kd.bos.xdb.service;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bundle.BosRes;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.OperationContext;
import kd.bos.context.OperationContextCreator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.DLock;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.util.AppUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.changetask.ShardChangeTaskInfo;
import kd.bos.xdb.changetask.ShardChangeTaskNotifier;
import kd.bos.xdb.entity.ShardLogEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardLogRepository;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.repository.ShardSplitTaskRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.TaskContainer;
import kd.bos.xdb.task.TaskContainerRunner;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.bos.xdb.xpm.MetricCleanService;

public class ShardTaskService {

    private final static Log log = LogFactory.getLog(ShardTaskService.class);

    /**
     * Wait limit for tryLock in doDispatchOneTask, 120000 ms; doTaskAbort uses tryLock without a
     * wait instead.
     */
    private static final long LOCK_TIMEOUT = 2 * 60 * 1000L; // 2mins

    /**
     * 默认运行在bos应用下
     */
    public static final String XDB_MVTASK_RUNNING_APPID = System.getProperty("xdb.mvtask.running.appid", "bos");
    
    /**
     * Holds per tenant/account/instance counters, read as strings and raised with cache.inc; keys
     * come from getTaskEmptyCachkey and getTaskErrorCachkey.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache();
    
    private static final String SHARD_TASK_EMPTY_CACHE_KEY = "shard_task_empty";
    
    private static final String SHARD_TASK_ERROR_CACHE_KEY = "shard_task_error";
    
    /**
     * Account id mapped to true while that account's last dispatch threw; the timer uses it to
     * pick the error counter instead of the empty counter. Keyed by account id only, not by
     * tenant.
     */
    private static Map<String, Boolean> errorAccountMap = new ConcurrentHashMap<>(3);
    
	private static ShardTaskService instance = new ShardTaskService();

	public static ShardTaskService get() {
		return instance;
	}

	/**
	 * Volatile so the dispatch loops on other threads see stop() set it.
	 */
	private volatile boolean terminal = false;
	private Timer timer;
	/**
	 * Core and maximum sizes are equal and the queue is unbounded. dispatchTask uses
	 * getMaximumPoolSize as its cap on runningTaskCount.
	 */
	private ThreadPoolExecutor es = new ThreadPoolExecutor(ShardTaskConfig.getShardingMovingThreads(),
			ShardTaskConfig.getShardingMovingThreads(), 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	// accountid#entitynumber
	private final Set<String> movingEntitySet = new ConcurrentHashSet<String>();
	/**
	 * Monitor for dispatchers blocked on a full pool; fireTaskFinished notifies it.
	 */
	private final Object waitForTaskFinish = new Object();
	/**
	 * Monitor for the timer thread while every account is idle; fireHeartBeat and stop notify it.
	 */
	private final Object waitForTaskNew = new Object();
	/**
	 * Raised after each submit in doDispatchOneTask and lowered only by onHandOver with isFinish
	 * true.
	 */
	private final AtomicInteger runningTaskCount = new AtomicInteger();
	// 当前环境下所有accountid
	private static List<RequestContext> rcList = new CopyOnWriteArrayList<>();
	
	private static final String ZK_URL = System.getProperty("configUrl");

	static {
        // 构建所有的accountid列表
        List<Account> allAccounts = new ArrayList<Account>();
        // A failure here leaves an empty list, so the class still loads and later accounts can
        // arrive through the tenant listener.
        try {
            allAccounts = AccountUtils.getAllAccountsOfCurrentEnv();
        } catch (Exception e) {
            allAccounts = Collections.emptyList();
            log.warn("ShardTaskService getAllAccountsOfCurrentEnv failed: " + e.getMessage(), e);
        }
        
        for (Account account : allAccounts) {
        	// One context per account; the timer installs it on its own thread with copyAndSet
        	// before dispatching for that account.
        	RequestContext rc = RequestContext.create();
            rc.setAccountId(account.getAccountId());
            rc.setTenantId(account.getTenantId());
            rcList.add(rc);
        }
        
        TenantListenerManager.addTenantListener(new TenantListener() {
        	
            @Override
            public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) { 
            	try {
            		String typeString = System.getProperty("mc.type");
            		// The account list is only changed when the mc.type property is ZK,
            		// case-insensitive; otherwise added or removed accounts are ignored.
            		if ("ZK".equalsIgnoreCase(typeString)) {
            			for (Account account : tenantListenerInfo.getAccountList()) {
        					RequestContext rc = RequestContext.create(false);
        					rc.setTenantId(tenantListenerInfo.getTenantnumber());
        					rc.setAccountId(account.getAccountId());
        		            rcList.add(rc);
            			}
            		}
            	} catch (Exception e) {
            		// An operation context is obtained before the error is logged.
            		OperationContextCreator.getOrCreateForBos();
            		XDBManagerUtil.logError("TenantListener onTenantAccountsAdded failed: " + e.getMessage(), e);
            	}
            }

            @Override
            public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
            	try {
            		String typeString = System.getProperty("mc.type");
            		if ("ZK".equalsIgnoreCase(typeString)) {
            			for (Account account : tenantListenerInfo.getAccountList()) {
            				// CopyOnWriteArrayList的迭代器不支持remove
            				rcList.removeIf(requestContext -> requestContext.getAccountId().equals(account.getAccountId()) && requestContext.getTenantId().equals(tenantListenerInfo.getTenantnumber()));
            			}
            		}
            	} catch (Exception e) {
            		OperationContextCreator.getOrCreateForBos();
            		XDBManagerUtil.logError("TenantListener onTenantAccountsRemoved failed: " + e.getMessage(), e);
            	}
            }
        });
	}
	
	/**
	 * Shared by doDispatchOneTask and doTaskAbort, so both contend for the same lock per entity;
	 * account "a1" and entity "e1" give "/xdbsharding/task_dispatch/a1/e1".
	 */
	public static String getShardTaskLockKey(String accountId, String entityName) {
		return "/xdbsharding/task_dispatch/" + accountId + '/' + entityName;
	}

	public void start() {
		// Without sharding, or on a node that does not deploy the app, no timer or listener is set
		// up.
		if (!DB.isEnableSharding() || !isCurrentNodeDeployApp(XDB_MVTASK_RUNNING_APPID)) {
			return;
		}
        XDBManagerUtil.logInfo("start sharding moving task service...");
        terminal = false;

        timer = new Timer("XDB-MOVE-TASK", true);
        // First run 30 s after start, then at the configured interval. Timer has a single thread,
        // so a run blocked in wait or dispatch delays the next one.
        timer.schedule(ThreadLifeCycleManager.wrapTimerTask(() -> {
        	ShardTaskConfig.waitForShardingMovingEnable();
       	 	boolean allAccountTaskEmpty = true;
       	 	for (RequestContext rc : rcList) {
       	 		// Missing or "null" cache values count as 0, so a fresh account always keeps the
       	 		// timer awake.
       	 		Boolean errorBoolean = errorAccountMap.get(rc.getAccountId());
       	 		int taskEmptyLoopTimes = 0;
       	 		if (errorBoolean != null && errorBoolean) {
       	 			String cacheErrorKey = getTaskErrorCachkey(rc.getTenantId(), rc.getAccountId());
       	            String cacheErrorValue = (String)cache.get(cacheErrorKey);
       	            if (cacheErrorValue != null && !"null".equals(cacheErrorValue)) {
       	            	taskEmptyLoopTimes = Integer.parseInt(cacheErrorValue);
       	            }
       	 		} else {
       	 			String cacheKey = getTaskEmptyCachkey(rc.getTenantId(), rc.getAccountId());
       	            String cacheValue = (String)cache.get(cacheKey);
       	            if (cacheValue != null && !"null".equals(cacheValue)) {
       	            	taskEmptyLoopTimes = Integer.parseInt(cacheValue);
       	            }
       	 		}
       			// With a threshold of 3, a counter of 3 still counts as active and stops the scan;
       			// only values of 4 or more count as idle for every account.
       			if (taskEmptyLoopTimes <= ShardTaskConfig.getTaskEmptyLoopTimes()) {
       				allAccountTaskEmpty = false;
       				break;
       			}
       	 	}
       	 	// 全部空载,需要wait，有异常不wait
       	 	if (allAccountTaskEmpty) {
       	 		// Waits with no timeout; only fireHeartBeat or stop wake it. An interrupt is
       	 		// swallowed and the dispatch pass runs anyway.
       	 		synchronized (waitForTaskNew) {
       	 			try {
						waitForTaskNew.wait();
					} catch (InterruptedException e) {
					}
       			}
       	 	}
       	 	for (RequestContext rc : rcList) {
       	 		String cacheErrorKey = getTaskErrorCachkey(rc.getTenantId(), rc.getAccountId());
       	 		String cacheKey = getTaskEmptyCachkey(rc.getTenantId(), rc.getAccountId());
       	 		// Sets this thread's request context so the DB calls below act for this account.
       	 		// Accounts with XDB disabled have their empty counter raised, so they soon stop
       	 		// keeping the timer awake.
       	 		RequestContext.copyAndSet(rc);
       	 		// 必须要租户xdbenable为true，否则不需要分库分表
       	 		if (!DB.isXDBEnable()) {
       	 			// 该租户不需要分库分表
       	 			cache.inc(cacheKey, 2, TimeUnit.HOURS);
       	 			continue;
       	 		}
	        	try {
	                // Each account is handled on its own: an exception is logged, and the loop
	                // goes on with the next account.
	                dispatchTask(rc);
	                errorAccountMap.remove(rc.getAccountId());
	            } catch (Exception e) {
	                log.error("XdbMovingTaskError,tenantId=" + rc.getTenantId() + ",accountId=" + rc.getAccountId() + ":\t\n" + e.getMessage(), e);
	                // Raises the error counter, clears the empty counter and flags the account, so
	                // the next run reads the error counter for it.
	                cache.inc(cacheErrorKey, 2, TimeUnit.HOURS);
	                cache.remove(cacheKey);
	                errorAccountMap.put(rc.getAccountId(), true);
	            }
        	} 
        }), 30 * 1000L, ShardTaskConfig.getInterval());
        
        // Receives the same live list, so accounts added or removed later are seen there too.
        MetricCleanService.start(rcList);

        // A change-task notice clears that account's counters and wakes the timer, so new tasks
        // are picked up without waiting for counters to drop.
        ShardChangeTaskNotifier.registerChangeTaskListener(info -> {
            log.info("[ShardChangeTaskNotifier] changeTaskListener " + info);
            get().fireHeartBeat( info);
        });
    }

    public void stop() {
    	// Sets terminal so dispatch loops exit, cancels the timer, wakes a waiting timer thread
    	// and blocked dispatchers, then shuts the pool down; shutdown still runs tasks already
    	// queued.
    	if (DB.isEnableSharding() || !terminal) {
		    XDBManagerUtil.logInfo("stop sharding moving task service...");
		    terminal = true;
		    if (timer != null) {
		        timer.cancel();
		    }
		    synchronized (waitForTaskNew) {
		        waitForTaskNew.notifyAll();
		    }
		    fireTaskFinished();
		    es.shutdown();
    	}
    	MetricCleanService.stop();
    }
	
	/**
     * 当前部署节点是否部署目标应用
     *
     * @param targetAppId 目标应用的ID
     */
    private boolean isCurrentNodeDeployApp(String targetAppId) {
        // With app split, the target must match a deployed app id case-insensitively; with no app
        // ids, false.
        if (Instance.isAppSplit()) {
            String[] appids = Instance.getAppIds();
            if (appids == null) {
                return false;
            }
            for (String appid : appids) {
                if (appid.equalsIgnoreCase(targetAppId)) {
                    return true;
                }
            }
            return false;
        }
        // 未开启应用拆分
        String[] deployAppIds = Instance.getAppIds();
        // Without app split, a stand-alone deployment needs an exact, case-sensitive match; any
        // other deployment returns true.
        boolean isCurrentDeployAlone = AppUtils.isDeployAloneApps(deployAppIds);
        // 微内核模式，存在那么一个应用
        if (isCurrentDeployAlone) {
            for (String deployAppId : deployAppIds) {
                if (targetAppId.equals(deployAppId)) {
                    return true;
                }
            }
            return false;
        }
        // 主流程默认全都要
        return true;
    }

	/**
	 * Always releases the lock in finally. Only isFinish true clears the entity key, lowers the
	 * count and wakes dispatchers; doDispatchOneTask passes false on every path where it took the
	 * lock but did not submit.
	 */
	public void onHandOver(ShardTaskEntity taskEntity, DLock lock, RequestContext rc, boolean isFinish) {
		XDBManagerUtil.logInfo(MessageFormat.format(
				"ShardTaskMovingHandler onHandOver over, taskId:{0}, entitynumber:{1}, runningTaskCount:{2}, movingEntitySet:{3}, isFinish:{4}",
				taskEntity.getId(), rc.getAccountId() + '#' + taskEntity.getEntitynumber(), runningTaskCount,
				movingEntitySet.toString(), isFinish));
		try {
			if (isFinish) {
				// Same monitor as the check-and-add in doDispatchOneTask, so a key cannot be
				// removed between that check and add.
				synchronized(movingEntitySet) {
					movingEntitySet.remove(rc.getAccountId() + '#' + taskEntity.getEntitynumber());
				}
				runningTaskCount.decrementAndGet();
				fireTaskFinished();
				XDBManagerUtil.logInfo(MessageFormat.format(
						"ShardTaskMovingHandler  onHandOver finish, taskId:{0}, entitynumber:{1}, runningTaskCount:{2}, movingEntitySet:{3}",
						taskEntity.getId(), rc.getAccountId() + '#' + taskEntity.getEntitynumber(), runningTaskCount,
						movingEntitySet.toString()));
			}
		} finally {
			lock.unlock();
		}
	}

	private void fireTaskFinished() {
	    synchronized (waitForTaskFinish) {
	        waitForTaskFinish.notifyAll();
	    }
	}
	
	/**
	 * Keys include this node's instance id, so only this node's counters are cleared before the
	 * timer thread is woken.
	 */
	public void fireHeartBeat(ShardChangeTaskInfo info) {
		String cacheKey = getTaskEmptyCachkey(info.getTenantId(), info.getAccountId());
		cache.remove(cacheKey);
		String cacheErrorKey = getTaskErrorCachkey(info.getTenantId(), info.getAccountId());
		cache.remove(cacheErrorKey);
		synchronized (waitForTaskNew) {
			waitForTaskNew.notifyAll();
		}
	}
	
    public void submitChangeTask(String recordName) {
        ShardChangeTaskNotifier.fireChangeTask(recordName);
    }
	
	/**
	 * Example: tenant "t1", account "a1" gives "t1#a1#shard_task_empty#" plus the instance id, so
	 * each node keeps its own counter.
	 */
	public static String getTaskEmptyCachkey(String tenantId, String accountId) {
        return tenantId + '#' + accountId + '#' + SHARD_TASK_EMPTY_CACHE_KEY + '#' + Instance.getInstanceId();
    }
	
	public static String getTaskErrorCachkey(String tenantId, String accountId) {
        return tenantId + '#' + accountId + '#' + SHARD_TASK_ERROR_CACHE_KEY + '#' + Instance.getInstanceId();
    }

	/**
	 * Exits when terminal is set, the account may not move, the empty counter is above the
	 * threshold, nothing was dispatched (raising the counter) or the thread is interrupted.
	 */
	private void dispatchTask(RequestContext rc) {
		int maxTaskCount = es.getMaximumPoolSize();
		String cacheKey = getTaskEmptyCachkey(rc.getTenantId(), rc.getAccountId());
		while (!terminal && ShardTaskConfig.canMovingAccountId(rc.getAccountId())) {
			String cacheValue = (String)cache.get(cacheKey);
			int taskEmptyLoopTimes = 0;
			if (cacheValue != null && !"null".equals(cacheValue)) {
				// A non-numeric value throws NumberFormatException, which reaches the timer's
				// catch and flags the account as in error.
				taskEmptyLoopTimes = Integer.valueOf(cacheValue);
			}
			if (taskEmptyLoopTimes > ShardTaskConfig.getTaskEmptyLoopTimes()) {
				break;
			}
			// 获取任务并分发的过程需要排他锁，确保任务仅被提交到某一个节点执行
			if (!dispatchOneTask(rc)) {
				cache.inc(cacheKey, 2, TimeUnit.HOURS);
				break;
			}
			// At the cap, the count is checked again inside the monitor. A task that finishes
			// after that check must take the same monitor to notify, so the wake-up cannot be
			// lost.
			if (runningTaskCount.get() >= maxTaskCount) {
				synchronized (waitForTaskFinish) {
					if (runningTaskCount.get() < maxTaskCount) {
						continue;
					}
					try {
						waitForTaskFinish.wait();
					} catch (InterruptedException e) {
						break;
					}
				}
			} else {
				try {
					// 随机休眠0-10秒后再分发下一个任务
					SecureRandom random = new SecureRandom();
					// Below the cap, the next dispatch follows after a random 0 to 9999 ms pause.
					Thread.sleep(random.nextInt(10000));
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		// An account that may not move has its empty counter raised once more.
		if (!ShardTaskConfig.canMovingAccountId(rc.getAccountId())) {
			cache.inc(cacheKey, 2, TimeUnit.HOURS);
		}
	}

	private boolean dispatchOneTask(RequestContext rc) {
		// Runs in its own new transaction with an any-RW context, both closed when the block ends.
		try (TXHandle tx = TX.requiresNew(); DBAnyRWContext ctx = DBShardingRuntime.get().setupThreadDBAnyRWContext()) {
			List<ShardTaskEntity> unexecutedTaskList = ShardTaskRepository.get().loadUnexecutedTaskList(null);
			if (unexecutedTaskList.isEmpty()) {
				// 如果未执行任务列表为空，则看 running中是否有人员已经abort了，需要发起重启
				doTaskAbort(rc);
				return false;
			} else {
				if (doDispatchOneTask(unexecutedTaskList, rc)) {
					return true;
				} else {
					doTaskAbort(rc);
					return false;
				}
			}
		}
	}

	/**
	 * 对于执行的任务列表，收集。如果长时间执行，而且这个任务所在的节点在活动的node中都已经移除， 需要重启，有可能，服务在执行过程中被kill
	 */
	private void doTaskAbort(RequestContext rc) {
		// 先判断是否开启重试功能
		if (!ShardTaskConfig.isTaskAbortRetryEnable()) {
			return;
		}
		// Runs only when abort retry is enabled. Each running task judged abandoned is locked
		// without waiting; tasks another node holds are skipped.
		List<ShardTaskEntity> runningTaskEntities = ShardTaskRepository.get().loadRunningTaskList();
		if (!runningTaskEntities.isEmpty()) {
			ORM orm = ORM.create();
			for (ShardTaskEntity taskEntity : runningTaskEntities) {
				// 在movingEntitySet的时候，表示任务还在执行中
				// 对于每一个任务，看取出的task是否已经abort了，其他任务全跳过
		        if (isTaskAbort(taskEntity, rc)) {
		            String lockKey = getShardTaskLockKey(rc.getAccountId(), taskEntity.getEntitynumber());
		            DLock lock = DLock.create(lockKey);
		            if (lock.tryLock()) {
		              try {
		                // 误判的，已经更新了，原来分表的时候刷新了time,doTaskAbort的时候有多个任务同时running会混乱
		                ShardTaskEntity curTaskEntity = ShardTaskRepository.get().loadTask(taskEntity.getId());
		                // Reloads the task under the lock. It is reset only if still EXECUTING or
		                // PAUSE and still judged abandoned, so a task picked up meanwhile is left
		                // alone.
		                if ((curTaskEntity.getTaskstatus() == ShardTaskStatusEnum.EXECUTING || curTaskEntity.getTaskstatus() == ShardTaskStatusEnum.PAUSE) && isTaskAbort(taskEntity, rc)) {
		                    // Progress, split tasks and the task itself go back to unexecuted in
		                    // one new transaction. A retry log naming this node is written, and
		                    // the paused flag is passed on for the entity's alias.
		                    try (TXHandle tx = TX.requiresNew()) {
		  		              // 将对应任务打成重启
		  	                    ShardProgressRepository.get().setProgressUnexecuted(taskEntity.getId());
		  	                    ShardSplitTaskRepository.get().setSplitTaskUnexecuted(taskEntity.getId());
		  	                    ShardTaskRepository.get().setTaskUnexecuted(taskEntity.getId());
		  	                    String runhost = NetAddressUtils.getLocalIpAddress();
		  	                    String runinstance = Instance.getInstanceId();
		  	                    String runNode = "instance=" + runinstance + '@' + runhost;
		  	                    ShardLogRepository.get().insertOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), BosRes.get("bos-xdb-manager", "ShardTaskService_1", "Background task retry operation, retry node: {0}", new Object[]{runNode}), "MOVINGHANDLER");
		  					    IDataEntityType dt = orm.getDataEntityType(taskEntity.getEntitynumber());
			                    ShardingManager.get().notifyLimitTaskPaused((curTaskEntity.getTaskstatus() == ShardTaskStatusEnum.PAUSE), dt.getAlias());
		                    }
		                }
		              } finally {
		            	  lock.unlock();
		              }
		            }
		        }
			}
		}
	}

    /**
     * Abandoned only if it is not moving on this node, has a run instance absent from the
     * cluster's nodes, and has a latest log older than the timeout in minutes.
     */
    private boolean isTaskAbort(ShardTaskEntity taskEntity, RequestContext rc) {
        String entityKey = rc.getAccountId() + '#' + taskEntity.getEntitynumber();
        if (!movingEntitySet.contains(entityKey)) {
        	List<String> instanceNodes = ClusterInstances.getAllInstanceNodes();
        	// Example: timeout 30, last log 45 min ago gives 45 > 30, abandoned; 30 min 59 s
        	// floors to 30, not yet.
        	ShardLogEntity shardLogEntity = ShardLogRepository.get().loadLatestLog(taskEntity.getEntitynumber());
        	// 无此任务的最近操作日志，等待一个周期再判断
        	if (!StringUtils.isEmpty(taskEntity.getRunInstance()) && !instanceNodes.contains(taskEntity.getRunInstance())  && shardLogEntity != null 
        			&& (System.currentTimeMillis() - shardLogEntity.getCreatetime().getTime())/1000/60 > ShardTaskConfig.getTaskRunningTimeOut()) {
        		return true;
        	}
        }
        return false;
    }

	/**
	 * 迁移任务
	 * 
	 * @return 如果派发了，返回true; 否则返回false
	 */
	private boolean doDispatchOneTask(List<ShardTaskEntity> unexecutedTasks, RequestContext rc) {
		// Tasks are tried in list order, and the first one submitted returns true.
		for (ShardTaskEntity taskEntity : unexecutedTasks) {
			if (!ShardTaskConfig.canMovingEntityName(rc.getAccountId(), taskEntity.getEntitynumber())) {
				continue;
			}
			String entityKey = rc.getAccountId() + '#' + taskEntity.getEntitynumber();
            if (!isCanRunMov(taskEntity, entityKey))
            	continue;
            String lockKey = getShardTaskLockKey(rc.getAccountId(), taskEntity.getEntitynumber());
			DLock lock = DLock.create(lockKey);
			XDBManagerUtil.logInfo(MessageFormat.format(
					"ShardTaskMovingHandler doDispatchOneTasktrylock into,entitynumber:{0}, taskId:{1}, lockKey:{2} ",
					taskEntity.getEntitynumber(), taskEntity.getId(), lockKey));
			// No lock is held on failure, so the task is skipped without onHandOver.
			if (!lock.tryLock(LOCK_TIMEOUT)) {
				continue;
			}
			XDBManagerUtil.logInfo(MessageFormat.format(
					"ShardTaskMovingHandler doDispatchOneTasklock into,entitynumber:{0}, taskId:{1}, lockKey:{2}",
					taskEntity.getEntitynumber(), taskEntity.getId(), lockKey));
			// 取到锁,重新查询一次库
			ShardTaskEntity curTaskEntity = ShardTaskRepository.get().loadUnexecutedTask(taskEntity.getEntitynumber());
			// 未取到，跳过该任务
			if (curTaskEntity == null) {
				onHandOver(taskEntity, lock, rc, false);
				continue;
			}
	        if (!isCanRunMov(curTaskEntity, entityKey)) {
	        	onHandOver(taskEntity, lock, rc, false);
				continue;
	        }
			String runhost = NetAddressUtils.getLocalIpAddress();
			String runNode;
			// Runs only when the task names no host or names this node's IP; otherwise the lock is
			// released for another node.
			if (StringUtils.isEmpty(taskEntity.getHost()) || runhost.equals(taskEntity.getHost())) {	
		        synchronized(movingEntitySet) {
		        	// 如果已经被其它线程执行中
			        if (movingEntitySet.contains(entityKey)) {
			        	// 就不再执行了,释放锁让别人接手
			        	onHandOver(taskEntity, lock, rc, false); 
			        	continue;
			        }
			        movingEntitySet.add(entityKey);
		        }
				String runinstance = Instance.getInstanceId();
				runNode = "instance=" + runinstance + '@' + runhost;
				try {
					// Fits column limits of 50 and 200 characters; runNode was built from the
					// untruncated instance id.
					if (runinstance.length() > 50) {
						runinstance = runinstance.substring(0, 50);
					}
					if (runNode.length() > 200) {
						runNode = runNode.substring(0, 200);
					}
					// A count of 0 means the update changed no row, so the claim is undone: lock
					// released and key removed.
					int count = ShardTaskRepository.get().updateExecuting(taskEntity.getId(), runNode, runhost, runinstance);
					if (count <= 0) {
						onHandOver(taskEntity, lock, rc, false);
						synchronized (movingEntitySet) {
							movingEntitySet.remove(entityKey);
						}
						continue;
					}
				} catch (Exception e) {
					// 更新失败，释放锁并从movingEntitySet中移除entityKey
					onHandOver(taskEntity, lock, rc, false);
					synchronized (movingEntitySet) {
						movingEntitySet.remove(entityKey);
					}
					// Rethrown after cleanup; it reaches dispatchTask's caller and marks the
					// account as in error.
					throw e;
				}
				// The lock is not released here; it goes to the TaskContainer with the task. The
				// runnable carries the account context and an operation context for app "xdb".
				es.submit(wrapRunnable(new TaskContainerRunner(new TaskContainer(this, curTaskEntity, lock, rc), curTaskEntity), rc));
			} else {
				// 任务指定的host与当前节点不一致，交接给其它节点
				onHandOver(taskEntity, lock, rc, false);
				continue;
			}
			runningTaskCount.incrementAndGet();
            ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(),
                    MessageFormat.format(BosRes.get("bos-xdb-manager", "ShardTaskService_0", "Execute Node:") + "{0}, runningTaskCount:{1}, movingEntitySet:{2}", runNode,
                            runningTaskCount, movingEntitySet.toString()), "MOVINGHANDLER");

			XDBManagerUtil.logInfo(MessageFormat.format(
					"ShardTaskMovingHandler executing submit on handler, taskId:{0}, entitynumber:{1}, runningTaskCount:{2}, movingEntitySet:{3}",
					taskEntity.getId(), taskEntity.getEntitynumber(), runningTaskCount, movingEntitySet.toString()));
			return true;
		}
		return false;
	}

	/**
	 * 判定该任务是否可以去运行
	 * 
	 * @param taskEntity
	 *            任务实体
	 * @param entityKey
	 *            accountid加实体编码主键
	 * @return true 表示可以执行，false表示不可以
	 */
	private boolean isCanRunMov(ShardTaskEntity taskEntity, String entityKey) {
		// A paused task reports paused for its main table's alias and is never dispatched.
		if (taskEntity.getTaskstatus() == ShardTaskStatusEnum.PAUSE) {
            IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(taskEntity.getEntitynumber(), null);
            TableName mainTN = TableName.of(rootDT.getAlias());
			ShardingManager.get().notifyLimitTaskPaused(true, mainTN.getAliasName());
			return false;
		}
		// Only UNEXECUTED tasks whose entity key is not already moving on this node may run; any
		// other status returns false.
		if (taskEntity.getTaskstatus() == ShardTaskStatusEnum.UNEXECUTED) {
	        if (!movingEntitySet.contains(entityKey)) {
	        	return true;
	        }
		}
		return false;
	}

    /**
     * Gives the pool thread the account's request context and an operation context whose app id is
     * "xdb".
     */
    private Runnable wrapRunnable(Runnable r, RequestContext rc) {
        OperationContext oc = new OperationContext();
        oc.setAppId("xdb");
        return ThreadLifeCycleManager.wrapRunnable(new RequestContextRunnable(r, rc, oc));
    }

}
