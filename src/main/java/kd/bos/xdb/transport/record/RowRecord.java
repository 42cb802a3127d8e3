/*
 * Data record that holds a primary key, a key id and a fixed number of column values set by index.
 */
package kd.bos.xdb.transport.record;

import kd.bos.id.ID;

public class RowRecord implements Record {

    private Object pk;
    private Object pkId;
    private Object[] columns;

    /**
     * n fixes the column count; setColumn with an index outside 0..n-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public RowRecord(int n) {
        this.columns = new Object[n];
    }

    @Override
    public void setPk(Object pk) {
        this.pk = pk;
    }

    @Override
    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    @Override
    public void setColumn(int index, Object value) {
        this.columns[index] = value;
    }

    public Object getPk() {
        return pk;
    }

    public Object getPkId() {
        return pkId;
    }

    public Object[] getColumns() {
        return columns;
    }

    /**
     * Returns a newly generated long id, the given task id and this record's pk, in that order.
     */
    public Object[] getNewIdAndPk(long taskId) {
        return new Object[] {ID.genLongId(), taskId, pk};
    }

}
