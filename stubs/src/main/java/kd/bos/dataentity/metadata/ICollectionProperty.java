// Stand-in for the platform's collection property interface (entries, multi-language rows).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

	IDataEntityType getItemType();
}
