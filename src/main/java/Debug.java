// ------------------------------------------------------------
// Class Debug
// Purpose: Logging and assertion calls whose arguments the build stripped.
// The error calls (mostly in catch blocks) print the method name and its caller to System.err;
// the trace and assertion calls, which run during normal play, do nothing.
// ------------------------------------------------------------

final class Debug {

    // Read at the end of every paint; nothing is written to it.
    static StringBuffer buffer = new StringBuffer();

    static void logError() { error("logError"); }
    static void report() { error("report"); }
    static void reportError() { error("reportError"); }
    static void traceException() { error("traceException"); }
    static void traceError() { error("traceError"); }

    static void check() {}
    static void trace() {}
    static void traceInfo() {}
    static void traceAlloc() {}

    // Prints one line such as "Debug.logError at MainCanvas.loadMap(MainCanvas.java:540)".
    private static void error(String name) {
        try {
            StackTraceElement[] stack = new Throwable().getStackTrace();
            System.err.println("Debug." + name + " at " + (stack.length > 2 ? stack[2].toString() : "?"));
        } catch (Throwable t) {
            // never throw from here: some callers retry in a loop
        }
    }
}
