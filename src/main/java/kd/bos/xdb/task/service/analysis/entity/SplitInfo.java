/*
 * Describes one batch of an analysis split as a half-open primary key range, together with its
 * batch number, a remark and an estimated row count. Keys are plain Object values with no type
 * check here, and a blank tailPk leaves the range open at the top.
 */
package kd.bos.xdb.task.service.analysis.entity;

/**
 * 分析拆分区间[headPk, tailPk)，对应t_cbs_shard_splittask的一行
 */
public class SplitInfo {
	// 批次号
	private int num;
	// 起始主键(包含)
	private Object headPk;
	// 结束主键(不包含)，空白表示不限
	private Object tailPk;
	// 备注：日期(yyyyMMdd)或批次号
	private String remark;
	// 预估记录数
	private long totalCount;

	public SplitInfo() {
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public Object getHeadPk() {
		return headPk;
	}

	public void setHeadPk(Object headPk) {
		this.headPk = headPk;
	}

	public Object getTailPk() {
		return tailPk;
	}

	public void setTailPk(Object tailPk) {
		this.tailPk = tailPk;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}
}
