/*
 * Copies one batch of records for a single shard index from the source tables into that shard's
 * tables, then carries the dependent tables along. doBatchInsert takes the first and last primary
 * keys of the buffer as an inclusive range. It optionally refreshes the index PK table, then
 * inserts the main rows by joining the main moving table with the original table. doMovingExpand
 * then walks the configured table hierarchy parents-first, filling a per-table moving table with
 * child keys and copying those rows page by page through movingExpandInsert. While the progress
 * object asks for deletion, rows already present in each target range are removed first on
 * databases other than MySQL, where REPLACE is used instead.
 */
package kd.bos.xdb.task.service.enablemove.writer;

import com.google.common.collect.Multimap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.ksql.shell.KDResultSetUnwrapper;
import kd.bos.orm.ORM;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.IChildProgress;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.taskgroup.WriterAbst;
import kd.bos.xdb.transport.record.RowRecord;

/**
 * Per-batch state lives in fields (fromPK, toPK, bufferSize) that doBatchInsert sets and
 * doMovingExpand then reads, so calls on one instance must not overlap.
 */
public class DataMoveWriter extends WriterAbst {
    private ShardProgressEntity progressEntity;
    private ShardingConfig mainShardingConfig;
    private DBRoute route;
    private TableManager tm = XDBConfig.getTableManager();
    /**
     * Whether the main config asks for a PK table, which doBatchInsert fills with (fpk, findex)
     * rows besides copying data.
     */
    private boolean useIndexPK;
    private TableName mainTN;
    /**
     * Shard index this writer targets; it selects the moving and sharding table names and is
     * written into the findex column of the PK table.
     */
    private long shardingIndex;
    /**
     * Name of the main table's moving table for this shard; every main-level insert reads FID
     * values from it by range.
     */
    private String mainMovingTable;

    public DataMoveWriter(ShardProgressEntity progressEntity, Configuration configuration, IChildProgress progress) {
        super(configuration, progress);
        this.progressEntity = progressEntity;
        this.mainShardingConfig = configuration.getMainShardingConfig();
        this.useIndexPK = mainShardingConfig.isIndexPK();
        this.mainTN = TableName.of(configuration.getMainTable());
        this.route = configuration.getRoute();
        this.shardingIndex = progressEntity.getShardIndex();
        this.mainMovingTable = mainTN.getMovingTable(shardingIndex);
    }

    /**
     * Inclusive primary-key bounds and row count of the current batch, set at the start of
     * doBatchInsert and reused by doMovingExpand and in progress messages.
     */
    private Object fromPK;
    private Object toPK;
    private int bufferSize;
    /**
     * Counts batches handled while deletion was requested; after the fourth such batch needDel is
     * switched off.
     */
    private int loop = 0;

    /**
     * Expects a non-empty buffer sorted by primary key ascending, since its first and last entries
     * become the inclusive range used by every statement; an empty buffer fails on get(0).
     */
    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws Exception {
        // Lowercased alias of the root entity's primary key; it names the key column in the
        // sharding and original tables and is the join column for index tables.
        String pkField = configuration.getRootDT().getPrimaryKey().getAlias().toLowerCase();
        this.fromPK = writerBuffer.get(0).getPk();
        this.toPK = writerBuffer.get(writerBuffer.size() - 1).getPk();
        this.bufferSize = writerBuffer.size();
        StringBuilder sql = new StringBuilder();

        if (useIndexPK) {
            String pkTable = mainTN.getPKTable();
            // Clears this shard's PK-table entries within the range before reinsertion; MySQL
            // skips this because the insert below becomes REPLACE.
            if (DBType.mysql != dbType && progress.isNeedDel()) {
                sql.setLength(0);
                sql.append("delete from ").append(pkTable).append(" where findex=? and fpk>=? and fpk<=?");
                // The semaphore comes from the parent progress and caps how many PK-table deletes
                // run at once; the finally block returns the permit even when the delete throws.
                Semaphore sp = progress.getParentSp().getDeletePKSemaphore();
                sp.acquire();
                try {
                    DB.execute(route,
                            ActionUtil.wrapSQL(sql.toString(), true, true),
                            new Object[]{shardingIndex, fromPK, toPK});
                } finally {
                    sp.release();
                }
            }

            sql.setLength(0);

            IndexDefine[] defs = mainShardingConfig.getOptions().getIndexDefines();
            // Without index definitions the PK table gets only (fpk, findex), with findex written
            // into the SQL as a literal taken from shardingIndex.
            if (defs == null || defs.length == 0) {
                sql.append(DBType.mysql == dbType ? "replace " : "insert ");
                sql.append(" into ").append(pkTable).append("(fpk,findex) select FID,").append(shardingIndex)
                        .append(" from ").append(mainMovingTable).append(" where FID >=? and FID<=? ");
            } else {
                // Gives each distinct index table one join alias starting at B, since A is the
                // moving table. For definitions on tables T1, T1, T2 the map holds T1→B and T2→C,
                // so both T1 fields come from one join.
                Map<String, Character> joinTableAliasMap = new HashMap<>();
                for (IndexDefine def : defs) {
                    Character alias = joinTableAliasMap.get(def.getTable());
                    if (alias == null) {
                        alias = (char) ('B' + joinTableAliasMap.size());
                        joinTableAliasMap.put(def.getTable(), alias);
                    }
                }

                sql.append(DBType.mysql == dbType ? "replace " : "insert ");
                sql.append(" into ").append(pkTable).append("(fpk,findex");

                for (IndexDefine def : defs) {
                    sql.append(',').append(def.getField());
                }

                // The select list mirrors the column list above: A.FID, the shard index, then each
                // index field qualified by its table's alias, in definition order.
                sql.append(") select A.FID,").append(shardingIndex);

                for (IndexDefine def : defs) {
                    sql.append(',').append(joinTableAliasMap.get(def.getTable())).append('.').append(def.getField());
                }

                sql.append(" from ").append(mainMovingTable).append(" A");

                // Every index table is inner-joined on the column named by the root primary key
                // alias, so a moving-table FID with no row in some index table adds no PK entry.
                for (Map.Entry<String, Character> join : joinTableAliasMap.entrySet()) {
                    sql.append(" inner join ").append(join.getKey()).append(' ')
                            .append(join.getValue()).append(" on A.FID=").append(join.getValue())
                            .append('.').append(pkField);
                }
                sql.append(" where A.FID >=? and A.FID<=? ");
            }
            // Fills the PK table for the batch's FID range before the main rows are copied.
            DB.execute(route,
                    ActionUtil.wrapSQL(sql.toString(), true, true), new Object[]{fromPK, toPK});
        }

        String mainShardingTable = mainTN.getShardingTable(shardingIndex);

        // Recovery step: main rows already in the shard's table within the range are looked up,
        // and if any exist the whole range is deleted so the insert below cannot hit duplicate
        // keys.
        if (DBType.mysql != dbType && progress.isNeedDel()) {
            sql.setLength(0);
            sql.append("select ").append(pkField).append(" from ").append(mainShardingTable)
                    .append(" where ").append(pkField).append(" >=? and ")
                    .append(pkField).append(" <=?");
            List<Object> existsList = DB.query(route, ActionUtil.wrapSQL(sql.toString(), true, true), new Object[]{fromPK, toPK}, rs -> {
                List<Object> dataList = new ArrayList<>(10);
                while (rs.next()) {
                    dataList.add(rs.getObject(1));
                }
                return dataList;
            });
            // The fetched list only decides whether to delete; the delete itself works on the key
            // range.
            if (existsList.size() > 0) {
                sql.setLength(0);
                sql.append("delete from ").append(mainShardingTable)
                        .append(" where ").append(pkField).append(" >= ? and ")
                        .append(pkField).append("<=?");
                DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true), new Object[]{fromPK, toPK});
                progress.setProgressDesc_2(BosRes.get(
                        "bos-xdb-manager",
                        "DataMoveCallableMove_4",
                        "Header data migration exception recovery Clear exception data, index:{0},fromPK={1},toPK={2},size={3}",
                        new Object[]{progressEntity.getShardIndex(), fromPK, toPK, bufferSize}));
                progress.setExecSql(sql.toString());
                progress.store();
            }
        }

        sql.setLength(0);

        // MySQL uses REPLACE, which overwrites rows with the same key; other databases rely on the
        // cleanup above while deletion is on.
        sql.append(DBType.mysql == dbType ? "replace " : "insert ");

        // Copies full rows from the original table for each FID in the moving table within the
        // range; because of select B.* with no column list, the sharding table's columns must line
        // up with the original's.
        sql.append(" into ").append(mainShardingTable)
                .append(" select B.* from ").append(mainMovingTable).append(" A inner join ")
                .append(mainTN.getOriginalName())
                .append(" B on B.").append(pkField)
                .append("=A.FID where A.FID>=? and A.FID<=?");

        // Message and statement are stored before the insert runs, so the stored progress names
        // the statement in flight until it is cleared after the batch completes.
        progress.setProgressDesc_2(
                BosRes.get("bos-xdb-manager",
                        "DataMoveCallableMove_5",
                        "Header data migration, index:{0},fromPK={1},toPK={2},size={3}",
                        new Object[]{progressEntity.getShardIndex(), fromPK, toPK, bufferSize}));
        progress.setExecSql(sql.toString());
        progress.store();
        DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true), new Object[]{fromPK, toPK});

        // Dependent tables are copied only after the main rows for this range are in place.
        doMovingExpand();
        // The counter only advances while deletion is on; once it passes 3, the cleanup steps stop
        // for all later batches of this progress.
        if (progress.isNeedDel()) {
            loop++;
            if (loop > 3) {
                this.progress.setNeedDel(false);
            }
        }
        // Records the last key moved and clears the in-flight statement before the moved count is
        // raised by bufferSize and stored.
        progress.setToPk(toPK);
        progress.setExecSql(null);
        ProgressUtil.incrMoveRecordAndStore(progressEntity, shardingIndex, bufferSize, progress);
    }

    /**
     * Keys are processed by depth, so a parent's moving table is filled before any child that
     * joins against it. The main config's values read straight from the main moving table with the
     * batch range. Every other key first builds its own moving table of child keys, then pages
     * through it.
     */
    private void doMovingExpand() throws SQLException {
        Multimap<ShardingConfig, ShardingConfig> multimap = configuration.getMultimap();
        TreeSet<ShardingConfig> sortKey = getSortConfigKey(multimap);
        for (ShardingConfig key : sortKey) {
            Object[] value = multimap.get(key).toArray();
            String entryPKField;
            // Picks the key column that moving-table FID values are taken from and matched
            // against: FID for configs accepted by isTcTableShardingDBConfig, FEntryId for those
            // accepted by isWbTableShardingDBConfig, otherwise the primary key alias of the entity
            // named by the config.
            if (ShardConfigEntity.isTcTableShardingDBConfig(key)) {
                entryPKField = "FID";
            } else if (ShardConfigEntity.isWbTableShardingDBConfig(key)) {
                entryPKField = "FEntryId";
            } else {
                entryPKField = ORM.create().getDataEntityType(key.getName()).getPrimaryKey().getAlias();
            }

            // Identity comparison: only the exact main config object takes this branch. It skips
            // itself among its values because main rows were already copied in doBatchInsert.
            if (key == mainShardingConfig) {
                for (Object sc : value) {
                    if (sc != mainShardingConfig) {
                        // Each value gets its own Range carrying the whole batch bounds and size.
                        Range range = new Range();
                        range.fromPK = fromPK;
                        range.toPK = toPK;
                        range.size = bufferSize;
                        movingExpandInsert((ShardingConfig) sc, mainMovingTable, range, entryPKField);
                    }
                }
            } else {
                // 移动子单据
                ChildrenTableConfig childrenShardingConfig = (ChildrenTableConfig) key;
                TableName entryTN = TableName.of(childrenShardingConfig.getTable());
                String childrenMovingTable = entryTN.getMovingTable(shardingIndex);
                ShardingConfig parentConfig = childrenShardingConfig.getParent();
                boolean isMain = parentConfig instanceof MainTableConfig;
                // First-level children use the main moving table as parent. Deeper children use
                // the parent's own moving table for this shard, which the depth ordering has
                // already filled in this pass.
                String parentMovingTable = isMain ? mainMovingTable : TableName.of(parentConfig.getTable()).getMovingTable(shardingIndex);
                String joinField = childrenShardingConfig.getJoinField();
                // The child moving table is created on first use and truncated otherwise, so it
                // holds only keys of the current batch.
                if (!tm.existTable(childrenMovingTable)) {
                    PKTempTableUtil.createPKTable(route, ActionUtil.getPKTempTableTypeEnum(progressEntity.getEntitynumber()), childrenMovingTable);
                } else {
                    PKTempTableUtil.truncateTable(route, childrenMovingTable);
                }
                StringBuilder sql = new StringBuilder(128);
                sql.setLength(0);

                // Collects child keys by joining the parent's moving-table FID to the child's join
                // field; the selected keys are read back below through the moving table's fid
                // column.
                sql.append("insert into ").append(childrenMovingTable)
                        .append(" select B.").append(entryPKField).append(" from ").append(parentMovingTable).append(" A")
                        .append(" inner join ").append(entryTN.getOriginalName()).append(" B on A.FID=B.").append(joinField);
                // Only the main moving table is filtered by the batch range; a deeper parent's
                // moving table was truncated and refilled for this batch, so it is joined whole.
                if (isMain) {
                    sql.append(" where A.FID>=? and A.FID<=? ");
                    DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true), new Object[]{fromPK, toPK});
                } else {
                    DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true));
                }

                // Keyset paging: each page starts after the last key of the previous one, and null
                // fetches the first page.
                Object entryFormPK = null;
                for (; ; ) {
                    Range entryRange = reader(childrenMovingTable, "fid", entryFormPK, route);
                    if (entryRange.size == 0) {
                        break;
                    }

                    // Each page is cut into INSERT_PAGE_SIZE chunks, and every value config is
                    // copied chunk by chunk, matching rows by the chunk's key bounds.
                    List<Range> insertRanges = splitRange(entryRange.pks, XDBManagerConstant.INSERT_PAGE_SIZE);
                    for (Range subRange : insertRanges) {
                        for (Object sc : value) {
                            movingExpandInsert((ShardingConfig) sc, childrenMovingTable, subRange, entryPKField);
                        }
                    }

                    // A short page means the table is exhausted; a full page may have more rows,
                    // so the loop resumes from its last key. An exactly full final page costs one
                    // more query, which returns size 0.
                    if (entryRange.size != XDBManagerConstant.PAGE_SIZE) {
                        break;
                    }
                    entryFormPK = entryRange.toPK;
                    progress.setExecSql(null);
                }

            }
        }
    }

    /**
     * Copies the rows of one dependent table whose key lies between range.fromPK and range.toPK in
     * the given moving table into this shard's table. The bounds select just the wanted keys
     * because the moving table holds only this batch's keys, in ascending chunks.
     */
    private void movingExpandInsert(ShardingConfig childrenShardingConfig, String childrenMovingTable, Range range, String entryPKField) {
        StringBuilder sql = new StringBuilder(128);
        TableName entryTN = TableName.of(childrenShardingConfig.getTable());
        String childrenShardingTable = entryTN.getShardingTable(shardingIndex);
        // Privacy tables are matched on FBizId instead of the passed key field, in both the
        // duplicate check and the copy.
        if (ShardConfigEntity.isPrivacyTableShardingDBConfig(childrenShardingConfig)) {
            entryPKField = "FBizId";
        }

        if (DBType.mysql != dbType && progress.isNeedDel()) {
            checkDuplicate(childrenShardingConfig, childrenMovingTable, range, entryPKField);
        }

        sql.setLength(0);
        // REPLACE on MySQL overwrites existing keys; on other databases checkDuplicate has removed
        // them while deletion is on.
        sql.append(DBType.mysql == dbType ? "replace " : "insert ");
        sql.append(" into ").append(childrenShardingTable)
                .append(" select B.* from ").append(childrenMovingTable).append(" A inner join ")
                .append(entryTN.getOriginalName())
                .append(" B on B.").append(entryPKField)
                .append("=A.FID where A.FID>=? and A.FID<=?");
        DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true), new Object[]{range.fromPK, range.toPK});
        // Unlike the main insert, progress here is stored after the statement has run.
        progress.setProgressDesc_3(
                BosRes.get("bos-xdb-manager",
                        "DataMoveCallableMove_8",
                        "E-R level: {0}, index: {1}, data in subtable{2}, fromPK={3}, toPK={4}, size={5}",
                        new Object[]{childrenShardingConfig.getName(), shardingIndex, childrenShardingTable,
                                range.fromPK, range.toPK, range.size}));
        progress.setExecSql(sql.toString());
        progress.store();
    }

    /**
     * Finds rows of the target sharding table whose key matches a moving-table FID in the range.
     * It deletes them in DELETE_PAGE_SIZE chunks by explicit key list, so the following insert
     * does not collide.
     */
    private void checkDuplicate(ShardingConfig childrenShardingConfig, String childrenMovingTable, Range subRange, String entryPKField) {
        TableName entryTN = TableName.of(childrenShardingConfig.getTable());
        String childrenShardingTable = entryTN.getShardingTable(shardingIndex);
        StringBuilder sql = new StringBuilder(128);
        sql.setLength(0);
        sql.append("select B.").append(entryPKField).append(" from ").append(childrenMovingTable).append(" A inner join ")
                .append(childrenShardingTable)
                .append(" B on B.").append(entryPKField).append("=A.FID where A.FID>=? and A.FID<=?");
        List<Object> existsList = DB.query(route, ActionUtil.wrapSQL(sql.toString(), true, true), new Object[]{subRange.fromPK, subRange.toPK}, rs -> {
            List<Object> dataList = new ArrayList<>(10);
            while (rs.next()) {
                dataList.add(rs.getObject(1));
            }
            return dataList;
        });

        if (existsList.size() > 0) {
            // Deletion uses each chunk's explicit key list, one placeholder per key, so the
            // unordered query result needs no sorting.
            List<Range> deleteRanges = splitRange(existsList, XDBManagerConstant.DELETE_PAGE_SIZE);
            for (Range subDelRange : deleteRanges) {
                sql.setLength(0);
                sql.append("delete from ").append(childrenShardingTable)
                        .append(" where ").append(entryPKField).append(" in (");
                // For a chunk of three keys this builds "?,?,?"; the keys are bound in the same
                // order from pks.
                for (int i = 0; i < subDelRange.pks.size(); i++) {
                    sql.append("?");
                    if (i != subDelRange.pks.size() - 1) {
                        sql.append(",");
                    }
                }
                sql.append(")");
                DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true), subDelRange.pks.toArray());
            }
            // The stored message and statement describe the last delete chunk together with the
            // caller's range.
            progress.setProgressDesc_3(childrenShardingConfig.getName() + "," + childrenShardingConfig.getTable()
                    +
                            BosRes.get("bos-xdb-manager",
                                    "DataMoveCallableMove_9",
                                    "E-R level: {0}, index: {1}, subtable{2} data migration abnormal recovery and clear abnormal data, fromPK={3}, toPK={4}, size={5}",
                                    new Object[]{childrenShardingConfig.getName(), shardingIndex,
                                            childrenShardingTable, subRange.fromPK, subRange.toPK, subRange.size}));
            progress.setExecSql(sql.toString());
            progress.store();
        }

    }

    /**
     * Returns the multimap's keys ordered by nesting depth, then by table name ignoring case.
     * Depth counts ChildrenTableConfig links up to the first non-child parent: the main config is
     * 0, its children 1, their children 2. Two keys at the same depth whose tables differ only in
     * case compare equal, and the TreeSet keeps only the first one added.
     */
    private TreeSet<ShardingConfig> getSortConfigKey(Multimap<ShardingConfig, ShardingConfig> multimap) {

        TreeSet<ShardingConfig> sortKey = new TreeSet<ShardingConfig>((o1, o2) -> {
            int level1 = 0;
            if (o1 instanceof ChildrenTableConfig) {
                ShardingConfig t01 = o1;
                while (t01 instanceof ChildrenTableConfig) {
                    ++level1;
                    t01 = ((ChildrenTableConfig) t01).getParent();
                }
            }
            int level2 = 0;
            if (o2 instanceof ChildrenTableConfig) {
                ShardingConfig t02 = o2;
                while (t02 instanceof ChildrenTableConfig) {
                    ++level2;
                    t02 = ((ChildrenTableConfig) t02).getParent();
                }
            }
            if (level1 == level2) {
                return o1.getTable().compareToIgnoreCase(o2.getTable());
            }
            return level1 - level2;
        });

        // asMap exposes each distinct key once, however many values it has.
        Map<ShardingConfig, Collection<ShardingConfig>> map = multimap.asMap();
        Set<Map.Entry<ShardingConfig, Collection<ShardingConfig>>> entrys = map.entrySet();

        for (Map.Entry<ShardingConfig, Collection<ShardingConfig>> entry : entrys) {
            sortKey.add(entry.getKey());
        }
        return sortKey;
    }

    /**
     * A key window: inclusive bounds, the keys themselves, and their count.
     */
    static class Range {
        private Object fromPK;
        private Object toPK;
        private List<Object> pks;
        private long size;
    }

    /**
     * Reads one page of up to PAGE_SIZE keys from tableName in ascending order, strictly after
     * fromPK when one is given. An empty page returns size 0 with null bounds and an empty list.
     * For keys 5, 7, 9 the range is fromPK 5, toPK 9, size 3.
     */
    private Range reader(String tableName, String pkField, Object fromPK, DBRoute route) {
        StringBuilder sql = new StringBuilder(128);
        sql.append("select top ").append(XDBManagerConstant.PAGE_SIZE).append(" ").append(pkField)
                .append(" from ").append(tableName);
        Object[] params = null;
        if (fromPK != null) {
            params = new Object[]{fromPK};
            sql.append(" where ").append(pkField).append(">?");
        }
        sql.append(" order by ").append(pkField);

        String wrappedSql = ActionUtil.wrapSQL(sql.toString(), false, true);

        return DB.query(route, wrappedSql, params, rs -> {
            rs = rs.unwrap(KDResultSetUnwrapper.class).get().getInternalResultSet();
            Range range = new Range();
            range.pks = new ArrayList<>(XDBManagerConstant.PAGE_SIZE);
            int size = 0;
            if (rs.next()) {
                range.fromPK = rs.getObject(1);
                range.pks.add(range.fromPK);
                size++;
            }
            // The last key starts as the first, so a one-row page gets equal bounds.
            Object last = range.fromPK;
            while (rs.next()) {
                Object temp = rs.getObject(1);
                last = temp;
                range.pks.add(temp);
                ++size;
            }
            range.toPK = last;
            range.size = size;
            return range;
        });
    }

    /**
     * Cuts an ordered, non-empty key list into consecutive windows of at most pageSize keys;
     * pks.get(0) runs even on the short path, so an empty list fails. Larger lists yield subList
     * views that share the caller's list rather than copies.
     */
    private List<Range> splitRange(List<Object> pks, int pageSize) {
        List<Range> ranges = new ArrayList<>(pks.size() / pageSize + 1);
        if (pks.size() <= pageSize) {
            Range range = new Range();
            range.fromPK = pks.get(0);
            range.toPK = pks.get(pks.size() - 1);
            range.pks = pks;
            range.size = pks.size();
            ranges.add(range);
        } else {
            int total = pks.size();
            // With 5 keys and pageSize 2, i goes 0, 2, 4 and toIndex is 1, 3, then min(6,5)-1 = 4.
            // That gives windows [0..1], [2..3] and [4..4], and the loop stops once toIndex
            // reaches the last index.
            for (int i = 0; ; ) {
                int fromIndex = i;
                i += pageSize;
                int toIndex = Math.min(i, total) - 1;
                Range range = new Range();
                range.fromPK = pks.get(fromIndex);
                range.toPK = pks.get(toIndex);
                // 因为toIndex是最后一个元素的话，取子列表的元素是取不到最后一个元素
                range.pks = pks.subList(fromIndex, toIndex + 1);
                range.size = toIndex - fromIndex + 1;
                ranges.add(range);
                if (toIndex == total - 1) {
                    break;
                }
            }
        }
        return ranges;
    }

}
