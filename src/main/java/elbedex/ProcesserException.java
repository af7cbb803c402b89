/*
 * Checked exception type, declared with no members of its own.
 */
package elbedex;

public class ProcesserException extends Exception{
}
