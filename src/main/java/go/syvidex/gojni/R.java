package go.syvidex.gojni;

public final class R {
    private R() {}
}
