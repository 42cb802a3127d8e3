/*
 * Carries the column lists and FROM clause an archive move reads and writes with. columns is fixed
 * at construction, while the select list, FROM clause and index map are set afterwards.
 * ArchiveMoveWriter counts columns by splitting on commas and builds the fast index insert only
 * from index map entries that have a non-null position.
 */
package kd.bos.xdb.task.service.archivemove.work;

import java.util.Map;

/**
 * 归档迁移的读写SQL信息
 */
public class ArchiveSqlInfo {
	/**
	 * 分表的字段(主键在前，逗号分隔，不含别名)
	 */
	private String columns;
	/**
	 * 查询字段(含别名，主表还包括关联表的索引字段)
	 */
	private String selectColumn;
	/**
	 * 查询的表(含别名及关联)
	 */
	private String fromTable;
	/**
	 * 主表的索引字段(小写) -> 查询结果中的位置，非主表为null
	 */
	private Map<String, Integer> indexMap;

	public ArchiveSqlInfo(String columns) {
		this.columns = columns;
	}

	public String getColumns() {
		return columns;
	}

	public String getSelectColumn() {
		return selectColumn;
	}

	public void setSelectColumn(String selectColumn) {
		this.selectColumn = selectColumn;
	}

	public String getFromTable() {
		return fromTable;
	}

	public void setFromTable(String fromTable) {
		this.fromTable = fromTable;
	}

	public Map<String, Integer> getIndexMap() {
		return indexMap;
	}

	public void setIndexMap(Map<String, Integer> indexMap) {
		this.indexMap = indexMap;
	}
}
