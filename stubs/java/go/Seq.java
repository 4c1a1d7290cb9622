// Stand-in for gomobile's go.Seq (not served on a registry): loads the engine library "gojni" as
// gomobile does, and tracks the Java proxies of Go-side objects by refnum.
package go;

import java.util.HashMap;
import java.util.Map;

public class Seq {

    static {
        System.loadLibrary("gojni");
    }

    /** A Java wrapper of an object that lives on the Go side. */
    public interface Proxy {
        int incRefnum();
    }

    /** Each tracked proxy and how many references the Go side holds to it. */
    private static final Map<Proxy, Integer> goRefs = new HashMap<>();

    /** Called by bound packages to make sure the library is loaded. */
    public static void touch() {
    }

    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        goRefs.putIfAbsent(proxy, 0);
    }

    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        goRefs.merge(proxy, 1, Integer::sum);
    }
}
