// Stand-in for the platform's entry type marker interface.
package kd.bos.dataentity.metadata;

public interface IEntryType extends IDataEntityType {
}
