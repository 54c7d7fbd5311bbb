/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
