/*
 * A transported record takes a primary key, a key id and column values by index.
 */
package kd.bos.xdb.transport.record;

/**
 * 系统数据传输时的传输对象
 */
public interface Record {

	public void setPk(Object pk);
	
	public void setPkId(Object pkId);

	public void setColumn(int index, Object value);
}
