/*
 * Runs the migration of one archive shard table. It marks the progress record executing, creates
 * the target sharding table, works out the key column and select list for the matching sharding
 * config, then wires an ArchiveMoveReader and ArchiveMoveWriter into a task group and acts on the
 * group's final state. Resumption comes from the sub-progress: its stored end key becomes the
 * reader's start key. The result is written back to the progress repository as suspended, failed
 * or successful, and getColumns supplies the key-first column list that both the SQL and the
 * reader depend on.
 */
package kd.bos.xdb.task.service.archivemove.work;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.MetaFactory;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.IWork;
import kd.bos.xdb.task.service.archivemove.reader.ArchiveMoveReader;
import kd.bos.xdb.task.service.archivemove.writer.ArchiveMoveWriter;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.taskgroup.TaskGroupExecutor;
import kd.bos.xdb.taskgroup.Writer;
import kd.bos.xdb.taskgroup.communication.Communication;
import kd.bos.xdb.taskgroup.enums.State;

/**
 * 分片归档表迁移 ArchiveMoveWork
 */
public class ArchiveMoveWork implements IWork {
    /**
     * 细分任务
     */
    protected ShardProgressEntity progressEntity;
    /**
     * 任务
     */
    protected ShardTaskEntity taskEntity;
    /**
     * 配置
     */
    protected Configuration configuration;

    /**
     * 进度条监听
     */
    protected SubProgress subProgress;

    /**
     * 上次迁移到的主键
     */
    protected Object prePk = null;
    
    public ArchiveMoveWork(ShardProgressEntity progressEntity, ShardTaskEntity taskEntity, Configuration configuration, SubProgress subProgress) {
        this.progressEntity = progressEntity;
        this.taskEntity = taskEntity;
        this.configuration = configuration;
        this.subProgress = subProgress;
    }

    @Override
    public boolean doWork() throws Exception {
        XDBManagerUtil
            .logInfo(MessageFormat.format(
                "ShardTaskMovingHandler ArchiveMoveWork begin,entitynumber:{0}, shardTable:{1}, taskId:{2}, progressId:{3}",
                taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(), progressEntity.getId())
	            );
    	// 线程被停止
        if (Thread.currentThread().isInterrupted()) {
            // Returning here happens before the progress record is marked executing, so that
            // record is left as it was.
            XDBManagerUtil
                .logInfo(MessageFormat.format(
                    "ShardTaskMovingHandler ArchiveMoveWork interrupted,entitynumber:{0}, shardTable:{1}, taskId:{2}, progressId:{3}",
                    taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(),
                    progressEntity.getId()));
            return false;
        }
        // Suspends any surrounding transaction for the whole move, so the repository updates below
        // are not tied to an outer transaction.
        try (TXHandle txh = TX.notSupported("ArchiveMoveWork.doWork")) {
            try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
                // 更新执行设置为执行中
                int updateRows = ShardProgressRepository.get().updateExecuting(progressEntity.getId());
                // 更新失败
                if (updateRows <= 0) {
                    XDBManagerUtil.logInfo(MessageFormat.format(
                        "ShardTaskMovingHandler ArchiveMoveWork updateExecuting error,entitynumber:{0}, shardTable:{1},taskId:{2}, progressId:{3}",
                        taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(),
                        progressEntity.getId()));
                    // An update touching no rows means the record could not be switched to
                    // executing, so nothing is copied and no success is recorded.
                    return false;
                }
                // 是否继续执行
                boolean isContinue = false;

                // A stored end key means an earlier run got partway; the reader then starts after
                // that key instead of from the beginning.
                if (this.subProgress.getToPk() != null) {
                    this.prePk = this.subProgress.getToPk();
                    isContinue = true;
                }

                if (isContinue) {
                    this.subProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ArchiveMoveWork_0", "Continue sharding archive migration, index: {0}, table heads pks: {1}, lastPk: {2}",
                        new Object[] {progressEntity.getShardIndex(), progressEntity.getShardTotalRecord(), this.prePk}));
                } else {
                    this.subProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ArchiveMoveWork_1", "Start sharding archive migration, index: {0}, table heads pks: {1}",
                        new Object[] {progressEntity.getShardIndex(), progressEntity.getShardTotalRecord()}));
                }

                this.subProgress.store();
                // 1. 创建分片表
                TableManager tm = XDBConfig.getTableManager();
                String originalName = TableName.of(progressEntity.getShardTable()).getOriginalName();
                // The target table is created on the target route with the same shard index as the
                // source before any rows are read.
                tm.createShardingTable(progressEntity.getTargetRoute(),
                    originalName, progressEntity.getShardIndex());
                // 源配置
                ShardingConfig originalConfig = null;

				// Only the first config whose original table name matches is processed, because
				// that pass always ends in break, return or throw. If none matches, nothing is
				// copied and the progress is still marked successful after the try.
				for (ShardingConfig tableShardingConfig : this.configuration.getShardingConfigs()) {
					if (TableName.of(tableShardingConfig.getTable()).getOriginalName().equals(originalName)) {
						originalConfig = tableShardingConfig;
					}
					if (originalConfig != null) {
						String pkField; 
						// The key column depends on the kind of sharding table; any other table
						// takes the alias of its entity's primary key.
						if (ShardConfigEntity.isTcTableShardingDBConfig(originalConfig)) {
							pkField = "FID";
						} else if (ShardConfigEntity.isWbTableShardingDBConfig(originalConfig)) {
							pkField = "FEntryId";
						} else if (ShardConfigEntity.isLangTableShardingDBConfig(originalConfig)) {
							pkField = "fpkid";
						} else if (ShardConfigEntity.isPrivacyTableShardingDBConfig(originalConfig)) {
							pkField = "fpkid";
						} else {
							pkField = ORM.create().getDataEntityType(originalConfig.getName())
									.getPrimaryKey().getAlias();
						}
						
						// Key-first list such as FID,FNAME; the reader takes column 0 as the key.
						String columns = this.getColumns(pkField);
						String[] columnObj = columns.split(",");
						
						// 初始化sql
						int len = columnObj.length;
						// Prefixes each column with the main alias, so FID,FNAME becomes
						// A.FID,A.FNAME.
						StringBuilder columnsSql = new StringBuilder();
						for (int i = 0; i < len; i++) {
							String column = columnObj[i];
							columnsSql.append("A.").append(column);
							if (i != len - 1) {
								columnsSql.append(',');
							}
						}
						ArchiveSqlInfo archiveSqlInfo = new ArchiveSqlInfo(columns);
						// Only the main config pulls index fields from other tables through joins;
						// other configs select from the shard table alone.
						if (originalConfig == this.configuration.getMainShardingConfig()) {
							IndexDefine[] indexDefines = this.configuration.getMainShardingConfig().getOptions().getIndexDefines();
							Map<String, Character> joinTableAliasMap = new HashMap<>();

							String mainTable = this.configuration.getMainShardingConfig().getTable();
							// 判断字段位置
							Map<String, Integer> columnMap = new HashMap<>();
							Map<String, Integer> indexMap = new HashMap<>();

							// Lower-cased names let index fields be matched to their select
							// positions regardless of case.
							for (int i = 0; i < len; i++) {
								columnMap.put(columnObj[i].toLowerCase(), i);
							}
							
							if (indexDefines != null && indexDefines.length > 0) {
								int indexAppend = 0;
            					for (IndexDefine indexDefine : indexDefines) {
            						String belongTable = indexDefine.getTable();
            						String column = indexDefine.getField().toLowerCase();
									if (belongTable.equalsIgnoreCase(mainTable)) {
                                        // A field on the main table points at its existing
                                        // position in the select list.
                                        indexMap.put(column, columnMap.get(column));
									} else {
										Character aliasChar = joinTableAliasMap.get(belongTable);
										if (aliasChar == null) {
											// Each newly seen joined table takes the next letter
											// after B, so the first is B and the second C; a table
											// seen again keeps its letter.
											aliasChar = (char) ('B' + joinTableAliasMap.size());
											joinTableAliasMap.put(belongTable, aliasChar);
										}
										// Joined fields are placed after the main columns; with 5
										// main columns the first joined field gets position 5 and
										// the next 6.
										indexMap.put(column, len + indexAppend);
										indexAppend++;
									}
								}
								
								// Walks the defines in the same order as the loop above, so each
								// appended column lands at the position stored in indexMap.
								for (IndexDefine indexDefine : indexDefines) {
									if (joinTableAliasMap.get(indexDefine.getTable()) != null) {
										columnsSql.append(',').append(joinTableAliasMap.get(indexDefine.getTable())).append('.').append(indexDefine.getField());
									}
								}
							}

							// Joined tables are read from the shard with this same index, so their
							// rows line up with the main shard.
							long shardingIndex = TableName.of(progressEntity.getShardTable()).getShardingIndex();

							StringBuilder table = new StringBuilder();

                            table.append(progressEntity.getShardTable()).append(" A");

							for (Map.Entry<String, Character> entry : joinTableAliasMap.entrySet()) {
								// Left join keeps every main row even when a joined shard has no
								// match; each joined table is matched on the same key column as
								// the main table.
								table.append(" left join ").append(TableName.of(entry.getKey()).getShardingTable(shardingIndex)).append(' ').append(entry.getValue()).append(" on A.").append(pkField).append(" = ").append(entry.getValue()).append('.').append(pkField);
							}

							archiveSqlInfo.setSelectColumn(columnsSql.toString());
							archiveSqlInfo.setFromTable(table.toString());
							archiveSqlInfo.setIndexMap(indexMap);
						} else {
							archiveSqlInfo.setSelectColumn(columnsSql.toString());
							// Non-main configs select only their own columns from their shard
							// table.
							archiveSqlInfo.setFromTable(progressEntity.getShardTable() + " A");
						}
						
						// 2. 创建reader
                        Reader reader = new ArchiveMoveReader(progressEntity, configuration, pkField, archiveSqlInfo, this.prePk);
						// 3. 创建writer
                        Writer writer = new ArchiveMoveWriter(progressEntity, configuration, pkField, archiveSqlInfo, this.subProgress);
						// 写入缓冲大小
						writer.setBufferSize(XDBManagerConstant.CROSS_INSERT_PAGE_SIZE);
						// 线程间通信
						Communication runnerCommunication = new Communication();
						// 创建组
						TaskGroupExecutor groupExecutor = TaskGroupExecutor.taskGroup(writer, reader, configuration, runnerCommunication, "MOVE#" + progressEntity.getShardTable(), true);
						// 进行归档同步
						groupExecutor.doStart();
						// 任务失败
                        if (runnerCommunication.getState() == State.FAILED) {
                            // A failed group is logged and published, then thrown; the outer catch
                            // logs it again, marks the progress failed and rethrows.
                            StringWriter sw = new StringWriter();
                            runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
                            String runtimeException = MessageFormat.format(
                                "ShardTaskMovingHandler ArchiveMoveWork stateReturnFailed,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}, errorinfo:{4}",
                                progressEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(),
                                progressEntity.getId(), sw.toString());
							// 记录错误日志
							XDBManagerUtil.logError(runtimeException, runnerCommunication.getThrowable());
                            // 发布操作日志
                            ShardLogPublish.get().publishOperationLog(progressEntity.getId(), progressEntity.getEntitynumber(), runtimeException,
                                "MOVE#" + progressEntity.getShardTable());
							throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
						}
                        if (runnerCommunication.getState() == State.PAUSED) {
                            // A pause marks the progress suspended and returns true, skipping the
                            // success update below.
                            ShardProgressRepository.get().setProgressSuspended(progressEntity.getId());
                            // 发布暂停日志
                            ShardLogPublish.get().publishOperationLog(progressEntity.getId(), progressEntity.getEntitynumber(),
                                BosRes.get("bos-xdb-manager", "ArchiveMoveWork_3", "Task paused, shardTable: {0}", new Object[] {progressEntity.getShardTable()}),
                                "MOVE#" + progressEntity.getShardTable());
							XDBManagerUtil
							.logInfo(MessageFormat.format(
								"ShardTaskMovingHandler ArchiveMoveWork paused,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}",
								progressEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(),
									progressEntity.getId()));
							return true;
						}
						// An interrupt after the group finishes returns false and also skips the
						// success update.
						if (Thread.currentThread().isInterrupted()) {
							XDBManagerUtil
							.logInfo(MessageFormat.format(
								"ShardTaskMovingHandler ArchiveMoveWork interrupted,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}",
								taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(),
									progressEntity.getId()));
							return false;
						}
                        this.subProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ArchiveMoveWork_4", "Data migration completed for sharding archive, targetRoute: {0}, shardingTable: {1}",
                            new Object[] {progressEntity.getTargetRoute(), progressEntity.getShardTable()}));
                        // The exec SQL is cleared before the completion description is saved.
                        this.subProgress.setExecSql(null);
                        this.subProgress.store();
                        // Leaving the loop with break is the only path that reaches the success
                        // update after the try.
                        break;
                    }
                }
			}
		} catch (Throwable t) {
            // Catching Throwable means any error, including the failure thrown above, marks the
            // progress failed before being rethrown as a runtime exception.
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            String runtimeException = sw.toString();
			// 记录错误日志
			XDBManagerUtil.logError(MessageFormat.format(
                    "ShardTaskMovingHandler ArchiveMoveWork error, entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}, errorinfo:{4}",
                    taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(),
                    progressEntity.getId(), runtimeException), t);
			// 标记进度失败
            ShardProgressRepository.get().setProgressFailedByTaskId(progressEntity.getId());
			throw ExceptionUtil.asRuntimeException(runtimeException, t);
		}
        // 更新成功
        ShardProgressRepository.get().updateProgressSuccess(progressEntity.getId());
        XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler ArchiveMoveWork end,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}",
        		taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(), progressEntity.getId()));
    	// Completion returns false, as the interrupt and updateExecuting paths do; only a pause
    	// returns true.
    	return false;
    }

    /**
     * Builds the key-first, comma-separated column list of the shard table as read from the
     * original route, dropping the key from its own place. For columns FNAME,FID with key FID,
     * FNAME is written with a trailing comma, FID removes that comma, and the key is put in front,
     * giving FID,FNAME.
     */
    private String getColumns(String pkField) throws SQLException {
        List<Column> columnList =
            MetaFactory.getMeta().queryColumns(progressEntity.getOriginalRoute(), progressEntity.getShardTable());
        // A table whose only column is the key returns the key alone; the general path would then
        // call delete on an empty builder with start -1 and throw.
        if (columnList.size() == 1 && pkField.equalsIgnoreCase(columnList.get(0).getColumnName())) {
            return pkField;
        }
        StringBuilder columnStr = new StringBuilder();
        int n = columnList.size();
        for (int i = 0; i < n; i++) {
            String columnName = columnList.get(i).getColumnName();
            if (columnName.equalsIgnoreCase(pkField)) {
                // When the key is the last column, the comma written after the previous column
                // must be removed, since no further column follows.
                if (i == n - 1) {
                    columnStr.delete(columnStr.length() - 1, columnStr.length());
                }
            } else {
                columnStr.append(columnList.get(i).getColumnName());
                if (i != n - 1) {
                    columnStr.append(',');
                }
            }
        }
        // The key is always placed first, even if the queried columns did not include it.
        columnStr.insert(0, pkField + ',');
        return columnStr.toString();
    }
}
