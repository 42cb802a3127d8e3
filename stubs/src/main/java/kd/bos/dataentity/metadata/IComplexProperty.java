// Stand-in for the platform's reference property interface (a reference to another entity).
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

	IDataEntityType getComplexType();
}
