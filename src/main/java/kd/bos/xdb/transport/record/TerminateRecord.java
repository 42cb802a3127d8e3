/*
 * End-of-stream marker that getFromReader turns into null. get returns one shared instance, and
 * all three setters ignore their values.
 */
package kd.bos.xdb.transport.record;

public class TerminateRecord implements Record {
    private static final TerminateRecord SINGLE = new TerminateRecord();

    public static TerminateRecord get() {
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
