/*
 * Exposes static entry points into a native library bound through go.Seq: configuration setters,
 * starting and stopping a packet session, packet input and statistics getters. The static
 * initializer links the library and runs native setup before any of these methods can run. Packets
 * go in through inputPacket, and the PacketFlow given to startGSDN is how native code hands
 * packets back out. Nested proxies wrap native-side objects, keyed by a reference number, as Java
 * implementations of VpnService and PacketFlow.
 */
package syvidex;

import go.Seq;

public abstract class Syvidex {
	static {
		Seq.touch(); // for loading the native library
		// Must follow Seq.touch so that this native method is already linked when it is called.
		_init();
	}

	private Syvidex() {} // uninstantiable

	// touch is called from other bound packages to initialize this package
	public static void touch() {}

	private static native void _init();

	public static native long getDelay();

	public static native long getDownFlow();

	public static native long getDownRate();

	public static native long getLoss();

	public static native String getSpeedIpInfo();

	public static native long getUpFlow();

	public static native long getUpRate();

	public static native void inputPacket(byte[] _data);

	public static native void setBlackDomain(String _domain);

	public static native void setCustomConfig(String _jsonStr, String _cipherName, String _key);

	public static native void setHost2Ip(String _hosts, String _ip);

	public static native void setHost8DnsServer(String _userId, String _userToken, short _sslEnable);

	public static native void setNoProxyDomain(String _domain);

	public static native void setNoProxyIp(String _aList);

	public static native void setSDKInfo(int _id, String _key, String _channel, String _apiVersion, short _osType, String _deviceId, int _width, int _high, short _isMac, short _ttl);

	public static native void setWhiteDomain(String _domain);

	/**
	 * _pf is the sink that native code writes outgoing packets to through writePacket.
	 */
	public static native boolean startGSDN(PacketFlow _pf, long _upRate, long _downRate, String _protocol, long _autoAcc, long _autoCnt, long _autoTm, long _autoVideTm, long _channelTm);

	public static native void stopGSDN();

	/**
	 * Java view of a native-side VpnService; the constructor registers it with Seq under its
	 * refnum.
	 */
	private static final class proxyVpnService implements Seq.Proxy, VpnService {
		private final int refnum;

		/**
		 * Bumps the native-side reference for refnum and returns that number so it can be passed
		 * back across the boundary.
		 */
		@Override public final int incRefnum() {
			Seq.incGoRef(refnum, this);
			return refnum;
		}

		proxyVpnService(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

		@Override public native boolean protect(long _fd);
	}
	private static final class proxyPacketFlow implements Seq.Proxy, PacketFlow {
		private final int refnum;

		@Override public final int incRefnum() {
			Seq.incGoRef(refnum, this);
			return refnum;
		}

		proxyPacketFlow(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

		@Override public native void writePacket(byte[] _bytes);
	}
}
