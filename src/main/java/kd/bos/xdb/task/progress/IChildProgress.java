/*
 * A progress that can also return the MainProgress it belongs to.
 */
package kd.bos.xdb.task.progress;

public interface IChildProgress extends IProgress {

    MainProgress getParentSp();

}
