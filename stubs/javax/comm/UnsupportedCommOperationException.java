/*
 * Stands in for Sun's javax.comm, which no registry serves: the members that Cosacs calls.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
}
