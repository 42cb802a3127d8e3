/*
 * Runs the data migration for one shard-progress record by moving each sharding table's rows
 * through a reader/writer task group, resuming from a stored checkpoint when one exists. doWork
 * first marks the progress executing, then backs up and recreates the original table if needed,
 * sorts the sharding tables by index and runs one TaskGroupExecutor per table, pairing a
 * DisableReader and a DisableWriter keyed on a primary-key column. The shared SubProgress holds
 * the checkpoint (moving table, last key, origin-table flag) and is stored after each step so a
 * paused or interrupted run can continue. ShardProgressRepository records the outcome: success,
 * suspended on pause, or failed on any throwable, which is then rethrown. doWork returns true only
 * when the task group pauses; every other normal exit returns false.
 */
package kd.bos.xdb.task.service.disablemove.work;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.IWork;
import kd.bos.xdb.task.service.disablemove.reader.DisableReader;
import kd.bos.xdb.task.service.disablemove.writer.DisableWriter;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.taskgroup.TaskGroupExecutor;
import kd.bos.xdb.taskgroup.Writer;
import kd.bos.xdb.taskgroup.communication.Communication;
import kd.bos.xdb.taskgroup.enums.State;

public class DisableMoveWork implements IWork {

  protected ShardProgressEntity progressEntity;
  protected ShardTaskEntity     taskEntity;
  protected Configuration       configuration;
  /**
   * Persisted checkpoint for this progress; it is also handed to each DisableWriter, so both sides
   * update the same object.
   */
  protected SubProgress         subProgress;

  public DisableMoveWork(ShardProgressEntity progressEntity, ShardTaskEntity taskEntity,
                         Configuration configuration, SubProgress subProgress) {
    this.progressEntity = progressEntity;
    this.taskEntity = taskEntity;
    this.configuration = configuration;
    this.subProgress = subProgress;
  }

  @Override
  public boolean doWork() throws Exception {
    XDBManagerUtil.logInfo(
      MessageFormat.format("{0} DisableMoveWork begin,entitynumber:{1}, tableName:{2}, "
                           + "taskId:{3}, progressId:{4}",
        "ShardTaskMovingHandler", taskEntity.getEntitynumber(), progressEntity.getShardTable(),
        taskEntity.getId(), progressEntity.getId()));
    // Checked before any database change, so an interrupted thread leaves without marking the
    // progress executing.
    if (Thread.currentThread().isInterrupted()) {
      XDBManagerUtil.logInfo(
        MessageFormat.format("{0} DisableMoveWork interrupted,entitynumber:{1}, tableName:{2},"
                             + " taskId:{3}, progressId:{4}",
          "ShardTaskMovingHandler", taskEntity.getEntitynumber(), progressEntity.getShardTable(),
          taskEntity.getId(), progressEntity.getId()));
      return false;
    }
    final TableManager tm = XDBConfig.getTableManager();
    DBRoute route = configuration.getRoute();
    // TX.notSupported runs the body outside any enclosing transaction, so each repository update
    // and store stands on its own; both resources close when the try ends, on success or failure.
    try (TXHandle tx = TX.notSupported("DisableMoveWork.doWork");
         DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
      // 标记为执行中
      int updated = ShardProgressRepository.get().updateExecuting(progressEntity.getId());
      // A result of zero or less means no progress row was switched to executing, so the run stops
      // here without error and without touching any table.
      if (updated <= 0) {
        XDBManagerUtil.logInfo(
          MessageFormat.format("{0} DisableMoveWork updateExecuting error,entitynumber:{1}, "
                               + "tableName:{2},taskId:{3}, progressId:{4}",
            "ShardTaskMovingHandler", taskEntity.getEntitynumber(), progressEntity.getShardTable(),
            taskEntity.getId(), progressEntity.getId()));
        return false;
      }

      String tableName = progressEntity.getShardTable();
      // Arrays.asList gives a fixed-size list backed by the array; sort reorders it in place,
      // which the list allows.
      final List<String> shardingTables = Arrays.asList(tm.getShardingTable(tableName));

      shardingTables.sort((key1, key2) -> {
        TableName t1 = TableName.of(key1);
        TableName t2 = TableName.of(key2);

        long index1 = t1.getShardingIndex();
        long index2 = t2.getShardingIndex();
        // Ascending by sharding index, e.g. indexes 3 and 1 give 2, so index 1 sorts first; the
        // loop below relies on this order for resuming.
        return (int)(index1 - index2);
      });
      // 0. 表结构检查
      XDBManagerUtil.checkAllShardTableColumn(tableName, taskEntity.getEntitynumber());

      // 1. 备份表
      if (DB.exitsTableForManager(route, tableName) && (!subProgress.isOriginTableCreated())) {
        if (DB.exitsTable(route, tableName + "$bak")) {
          ActionUtil.dropTable(route, tableName + "$bak");
        }
        ActionUtil.backupTable(route, tableName);
        subProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager","DisableDataMoveCallable_1","Backup")
          + tableName);
        subProgress.store();
      }
      // 2：建新表
      if (!tm.existTable(tableName)) {
        tm.createOriginalTable(tableName,
          tm.existTable(TableName.of(tableName).getOriginalsnapTable()));
        subProgress.setOriginTableCreated(true);
        subProgress.store(false);
      }

      // With no checkpoint, -1 keeps the loop from skipping any table with a non-negative index,
      // and a null lastPk makes the reader start from the beginning.
      long innerMvShardIndex = -1;
      Object lastPk = null;

      // A stored moving table or last key means an earlier run stopped part-way, so both are taken
      // from the checkpoint.
      if (subProgress.getMovingTable() == null && subProgress.getToPk() == null) {
        subProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager","DisableDataMoveCallable_3","Migration table "
          + "data {0}, number of shards={1}",tableName, shardingTables.size()));
      } else {
        String movingShardTable = subProgress.getMovingTable();
        if (null != movingShardTable) {
          innerMvShardIndex = TableName.of(movingShardTable).getShardingIndex();
        }

        lastPk = subProgress.getToPk();
        subProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager","DisableDataMoveCallable_2","Continue to migrate "
          + "table data {0}, number of shards={1}, shardingTable:{2},fromPK={3}",tableName,
          shardingTables.size(),movingShardTable,lastPk));
      }
      subProgress.store();
      // With no sharding tables there is nothing to move, so the progress is marked successful and
      // the method returns early.
      if (shardingTables.size() == 0) {
        ShardProgressRepository.get().updateProgressSuccess(progressEntity.getId());
        XDBManagerUtil.logInfo(MessageFormat.format("{0} DisableMoveWork shardTables 0,"
                                                    + "entitynumber:{1}, taskId:{2},"
                                                    + " progressId:{3}", "ShardTaskMovingHandler",
          taskEntity.getEntitynumber(), taskEntity.getId(), progressEntity.getId()));
        return false;
      }

      // The first config whose table maps back to this original name wins; if none matches, no
      // data is moved and the progress is still marked successful at the end.
      ShardingConfig shardingConfig = null;
      for (ShardingConfig config : configuration.getShardingConfigs()) {
        TableName shardingName = TableName.of(config.getTable());
        String originalName = shardingName.getOriginalName();
        if (!originalName.equals(tableName)) {
          continue;
        }
        shardingConfig = config;
        break;
      }
      if (shardingConfig != null) {
        String pkField;
        // The key column depends on the config kind; for any other config it is the alias of the
        // ORM entity's primary key.
        if (ShardConfigEntity.isTcTableShardingDBConfig(shardingConfig)) {
          pkField = "FID";
        } else if (ShardConfigEntity.isWbTableShardingDBConfig(shardingConfig)) {
          pkField = "FEntryId";
        } else if (ShardConfigEntity.isLangTableShardingDBConfig(shardingConfig)) {
          pkField = "fpkid";
        } else if (ShardConfigEntity.isPrivacyTableShardingDBConfig(shardingConfig)) {
          pkField = "fpkid";
        } else {
          pkField = ORM.create().getDataEntityType(shardingConfig.getName()).getPrimaryKey().getAlias();
        }
        // 迁移数据
        for (int seq = 0; seq < shardingTables.size(); seq++) {
          String shardingTable = shardingTables.get(seq);
          long shardingIndex = TableName.of(shardingTable).getShardingIndex();
          // Tables below the checkpoint index are skipped, and the checkpoint table restarts from
          // lastPk. Example: indexes 1, 2, 3 with a stored moving table of index 2: table 1 is
          // skipped, table 2 is read from lastPk, and table 3 from null.
          if (shardingIndex >= innerMvShardIndex) {
            subProgress.setProgressDesc_2(BosRes.get("bos-xdb-manager","DisableDataMoveCallable_4","Migrate Shard Table "
              + "Data {0}",shardingTable));
            subProgress.setMovingTable(shardingTable);
            subProgress.store();
            // lastPk is the reader's starting key; it holds the checkpoint value only for the
            // first table processed.
            Reader pkReader = new DisableReader(configuration, shardingTable, pkField, lastPk);
            Writer pkWriter = new DisableWriter(progressEntity, configuration, shardingTable, pkField,
              subProgress);
            Communication runnerCommunication = new Communication();
            TaskGroupExecutor pkGroupExecutor = TaskGroupExecutor.taskGroup(pkWriter, pkReader,
              configuration, runnerCommunication, "MOVE#" + progressEntity.getShardTable());
            // The outcome is read from runnerCommunication after doStart returns.
            pkGroupExecutor.doStart();

            // On failure the stack trace is logged and published, then thrown; the outer catch
            // below then marks the progress failed and rethrows.
            if (runnerCommunication.getState() == State.FAILED) {
              StringWriter sw = new StringWriter();
              runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
              String err = MessageFormat.format(
                "{0} DisableMoveWork stateReturnFailed,entitynumber:{1}, tableName:{2},"
                  + " taskId:{3}, splitTaskId:{4}, errorinfo:{5}",
                "ShardTaskMovingHandler", progressEntity.getEntitynumber(),
                progressEntity.getShardTable(), taskEntity.getId(), progressEntity.getId(),
                sw.toString());
              XDBManagerUtil.logError(err,runnerCommunication.getThrowable());
              ShardLogPublish.get().publishOperationLog(progressEntity.getId(),progressEntity.getEntitynumber(),err,
                "MOVE#" + progressEntity.getShardTable());
              throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
            }
            // On pause the progress is set suspended and the checkpoint is kept, so a later run
            // resumes from this table; this is the only path that returns true.
            if (runnerCommunication.getState() == State.PAUSED) {
              ShardProgressRepository.get().setProgressSuspended(progressEntity.getId());
              ShardLogPublish.get().publishOperationLog(progressEntity.getId(),progressEntity.getEntitynumber()
                , BosRes.get("bos-xdb-manager","DisableMoveWork_2","Task paused, tableName: {0}",progressEntity.getShardTable()),
                  "MOVE#" + progressEntity.getShardTable());
              XDBManagerUtil.logInfo(MessageFormat.format(
                "{0} DisableMoveWork paused,entitynumber:{1}, tableName:{2}, taskId:{3}, "
                  + "splitTaskId:{4}", "ShardTaskMovingHandler", progressEntity.getEntitynumber(),
                progressEntity.getShardTable(), taskEntity.getId(), progressEntity.getId()));
              return true;
            }
            // Checked after each table; an interrupted run returns false and marks the progress
            // neither successful nor failed.
            if (Thread.currentThread().isInterrupted()) {
              XDBManagerUtil.logInfo(
                MessageFormat.format("{0} DisableMoveWork interrupted,entitynumber:{1}, "
                                     + "tableName:{2}, taskId:{3}, splitTaskId:{4}",
                  "ShardTaskMovingHandler", taskEntity.getEntitynumber(),
                  progressEntity.getShardTable(), taskEntity.getId(), progressEntity.getId()));
              return false;
            }
            // Before the next table, the stored key is cleared and the checkpoint points at that
            // table; after the last table the checkpoint is left as it is.
            if (seq < shardingTables.size() - 1) {
              lastPk = null;

              subProgress.setToPk(lastPk);
              subProgress.setMovingTable(shardingTables.get(seq + 1));
            }

            subProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager","DisableDataMoveCallable_5","Data migration, tableName: "
              + "{0}, shardingTable: {1}, data migration completed",tableName,shardingTable));
            // Clearing the SQL text keeps the stored checkpoint small between tables.
            subProgress.setExecSql(null);// 不保留历史信息
            subProgress.store();
          }
        }
      }
    } catch (Throwable throwable) {
      StringWriter sw = new StringWriter();
      throwable.printStackTrace(new PrintWriter(sw));
      String runtimeException = sw.toString();
      XDBManagerUtil.logError(MessageFormat.format(
        "{0} DisableMoveWork error, entitynumber:{1}, shardTable:{2}, taskId:{3}, splitTaskId:{4}, "
          + "errorinfo:{5}", "ShardTaskMovingHandler", taskEntity.getEntitynumber(),
        progressEntity.getShardTable(), taskEntity.getId(), progressEntity.getId(),
        runtimeException),throwable);
      ShardProgressRepository.get().setProgressFailedByTaskId(progressEntity.getId());
      throw ExceptionUtil.asRuntimeException(runtimeException,throwable);
    }
    // Reached after every table was moved, or when no sharding config matched.
    ShardProgressRepository.get().updateProgressSuccess(progressEntity.getId());
    XDBManagerUtil.logInfo(MessageFormat.format("{0} DisableMoveWork end,entitynumber:{1}, "
                                                + "shardTable:{2}, taskId:{3}, splitTaskId:{4}",
      "ShardTaskMovingHandler", taskEntity.getEntitynumber(), progressEntity.getShardTable(),
      taskEntity.getId(), progressEntity.getId()));
    return false;
  }
}
