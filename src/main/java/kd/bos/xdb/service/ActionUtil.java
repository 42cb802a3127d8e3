/*
 * Static helpers for table maintenance on a database route: counting, dropping, truncating,
 * backing up and renaming tables, dropping indexes, and building SQL text. Each SQL string built
 * here passes through wrapSQL, which adds a no-sharding hint and a dialect marker. startConfig and
 * endConfig share one counter and must be called in pairs: the first start raises the global query
 * timeout, and the last end restores the value read when the class loaded. The last methods map an
 * entity's primary key type to key and temp table enums.
 */
package kd.bos.xdb.service;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.temptable.pk.table.PKTempTableType;
import kd.bos.orm.ORM;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.MetaFactory;
import kd.bos.xdb.tablemanager.meta.PkInfo;
import kd.bos.xdb.temptable.pk.PKTempTableHint;

public final class ActionUtil {

    public static long countTableRecord(DBRoute route, String tablename)
    {
        // The SQL is built before the existence check, so it is built even when the table is
        // missing.
        String sql = wrapSQL("select count(1) c from " + tablename, true, true);
        if (DB.exitsTable(route, tablename)) {
            return DB.query(route, sql, rs -> {
                // count(1) always yields exactly one row, so the result is read without checking
                // next().
                rs.next();
                return rs.getLong(1);
            });
        }
        // -1 marks a missing table, so callers can tell it apart from an empty table, which
        // returns 0.
        return -1L;
    }

    public static void dropTable(DBRoute route, String tablename)
    {
        if (DB.exitsTable(route, tablename)) {
            String sql = wrapSQL("drop table " + tablename, true, true);
            DB.execute(route, sql);
        }
    }

    public static void truncateTable(DBRoute route, String tablename)
    {
        if (DB.exitsTable(route, tablename)) {
            String sql = wrapSQL("truncate table " + tablename, true, true);
            DB.execute(route, sql);
        }
    }

    public static void backupTable(DBRoute route, String tablename)
    {
        // The database type comes from the current connection holder, not from the route argument.
        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
        if (DB.exitsTableForManager(route, tablename)) {
            MetaFactory.getMeta().renameTable(tablename, tablename + "$bak");
        }
        // The index clean-up runs whether or not the rename above happened.
        clearAllIndex(dbType, tablename + "$BAK");
    }

    static void clearAllIndex(DBType type, String tablename)
    {
        // Only the listed database types have indexes dropped; any other type leaves the table
        // untouched.
        switch (type) {
            case dm:
            case oracle:
            case yasdb:
            case oceanbase_oracle:
            case hana:
            case postgresql:
            case gs:
            case gs100:
            case gaussdb:
            case gauss200:
            case gbase:
            case kingbase:
            case vastbase:
            case sqlserver: {
                // The primary key index is dropped first, then every index that the index query
                // returns for the table.
                PkInfo pkinfo = MetaFactory.getMeta().queryPkInfo(tablename);
                if (pkinfo != null && pkinfo.getIndexName() != null) {
                    MetaFactory.getMeta().dropPkIndex(tablename, pkinfo.getIndexName());
                }
                List<IndexInfo> indexInfoList = MetaFactory.getMeta().queryIndexInfos(tablename);
                for (IndexInfo indexInfo : indexInfoList) {
                    MetaFactory.getMeta().dropIndex(tablename, indexInfo.getIndexName());
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Runs one p_DropIdx stored procedure call per index name, without the dialect marker but with
     * the no-sharding hint; an empty list executes nothing.
     */
    static void dropTableIndex(DBRoute route, String tablename, List<String> indexs)
    {
        for (String index : indexs) {
            StringBuilder sb = new StringBuilder(256);
            sb.append("EXEC p_DropIdx '");
            sb.append(index);
            sb.append("', '");
            sb.append(tablename);
            sb.append("';");
            String sql = wrapSQL(sb.toString(), false, true);
            DB.execute(route, sql);
        }
    }

    private static final int LONG_QUERY_TIMEOUT_SECONDS = 3000;

    private static final int DEFAULT_QUERY_TIMEOUT_SECONDS = XDBConfig.get().getQueryTimeoutSeconds();

    /**
     * Counts unmatched startConfig calls and also serves as the lock for both methods.
     */
    private static final AtomicInteger handlerCount = new AtomicInteger();

    public static void startConfig()
    {
        // The lock keeps the counter change and the timeout update together, so a concurrent
        // endConfig cannot restore the default between them.
        synchronized (handlerCount) {
            int c = handlerCount.incrementAndGet();
            if (c == 1) {
                XDBConfig xconfig = XDBConfig.get();
                xconfig.setQueryTimeoutSeconds(LONG_QUERY_TIMEOUT_SECONDS);
            }
        }
    }

    public static void endConfig()
    {
        synchronized (handlerCount) {
            int c = handlerCount.decrementAndGet();
            if (c == 0) {
                XDBConfig xconfig = XDBConfig.get();
                xconfig.setQueryTimeoutSeconds(DEFAULT_QUERY_TIMEOUT_SECONDS);
            }
        }
    }

    public static String wrapSQL(String sql, boolean dialect, boolean noSharding)
    {
        if (noSharding) {
            sql =  NoShardingHint.genNoShardingSQL(sql);
        }
        // The dialect marker is added after the no-sharding wrapping, so it always stays at the
        // very front of the returned text.
        if (dialect) {
            sql = "/*dialect*/" + sql;
        }
        return sql;
    }

    /**
     * For example {"a","b"} with "," gives "a,b"; an empty array gives an empty string.
     */
    public static String joinArray(String[] array, String delim)
    {
        StringBuilder sb = new StringBuilder();
        int n = array.length;
        for (int i = 0; i < n; ++i) {
            if (i > 0) {
                sb.append(delim);
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }

    /**
     * Returns the position of the first case-insensitive match, so {"ID","org"} with "id" gives 0,
     * and -1 when nothing matches; a null element throws NullPointerException.
     */
    public static int findPkindexInShardfields(String[] array, String pkField)
    {
        int index = -1;

        int n = array.length;
        for (int i = 0; i < n; ++i) {
            if (array[i].equalsIgnoreCase(pkField)) {
                index = i;
                break;
            }
        }

        return index;
    }

    public static void wrapSqlBuilderExecute(DBRoute dbRoute, SqlBuilder sqlBuilder)
    {
        // Fully qualified because the imported xdb DBType has the same simple name.
        kd.bos.db.DBType dbType = DB.getDBType(dbRoute);
        if (dbType == kd.bos.db.DBType.MySQL) {
            // skip the PK temp table on MySQL
            try (PKTempTableHint hint = PKTempTableHint.skip()) {
                DB.execute(dbRoute, sqlBuilder);
            }
        }
        else {
            DB.execute(dbRoute, sqlBuilder);
        }
    }

    public static PkTypeEnum getPkTypeEnum(String entitynumber) {
        ISimpleProperty property = ORM.create().getDataEntityType(entitynumber).getPrimaryKey();
        PkTypeEnum type = null;
        // Any key type other than String, such as Long or Integer, maps to pk_long.
        if(property.getPropertyType() == String.class){
            type = PkTypeEnum.pk_string;
        }else{
            type =  PkTypeEnum.pk_long;
        }
        return type;
    }

    public static PKTempTableType getPKTempTableTypeEnum(String entitynumber) {
        PkTypeEnum pkTypeEnum = getPkTypeEnum(entitynumber);
        if(pkTypeEnum == PkTypeEnum.pk_string){
           // String keys use the big-string temp table; every other key type uses the long one.
           return PKTempTableType.PK_BIGSTRING;
        }else{
            return PKTempTableType.PK_LONG;
        }
    }

    public static void renameTable(String realtable, String newName) {
        MetaFactory.getMeta().renameTable(realtable, newName);
    }

    public static void renameTable(String fromTable, String toTable, String route) {
        // The route is passed first, ahead of the source and target names.
        MetaFactory.getMeta().renameTable(route, fromTable, toTable);
    }
}
