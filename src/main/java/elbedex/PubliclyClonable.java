/*
 * Makes clone() public, so TokenAssembly.clone can copy its target through this type.
 */
package elbedex;

public interface PubliclyClonable{

	public Object clone();

}
