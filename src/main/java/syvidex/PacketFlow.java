/*
 * Declares a callback that accepts packets as raw byte arrays.
 */
package syvidex;

public interface PacketFlow {
	void writePacket(byte[] _bytes);
}
