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

    private static final Map<Integer, Proxy> proxies = new HashMap<>();
    private static final Map<Integer, Integer> goRefs = new HashMap<>();

    /** Called by bound packages to make sure the library is loaded. */
    public static void touch() {
    }

    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        proxies.put(refnum, proxy);
    }

    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        proxies.put(refnum, proxy);
        goRefs.merge(refnum, 1, Integer::sum);
    }
}
