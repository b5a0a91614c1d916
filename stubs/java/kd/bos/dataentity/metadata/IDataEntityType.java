/*
 * Stand-in for the platform: the type of a stored data entity; its alias is its table.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getAlias();
}
