/*
 * Checked exception that carries only a message string.
 */
package in.melterex.nativ;

public class ORMException extends Exception {
	public ORMException(String msg) {
		super(msg);
	}
}
