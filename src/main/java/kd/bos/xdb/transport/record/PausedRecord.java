/*
 * Marker record that a pause sends ahead of the terminator. get returns one shared instance, and
 * all three setters ignore their values.
 */
package kd.bos.xdb.transport.record;

public class PausedRecord implements Record {
    private static final PausedRecord SINGLE = new PausedRecord();

    public static PausedRecord get() {
        return SINGLE;
    }

    @Override
    public void setPk(Object pk) {

    }

    @Override
    public void setPkId(Object pkId) {

    }

    @Override
    public void setColumn(int index, Object value) {

    }

}
