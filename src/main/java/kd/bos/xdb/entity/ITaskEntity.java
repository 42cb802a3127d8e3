/*
 * Common view of a task record exposing its task id and entity number.
 */
package kd.bos.xdb.entity;

public interface ITaskEntity {

    long getTaskid();

    String getEntitynumber();

}
