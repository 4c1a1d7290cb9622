/*
 * Declares a callback that takes a long descriptor and returns a boolean.
 */
package syvidex;

public interface VpnService {
	boolean protect(long _fd);
}
