// Stand-in for the desugar runtime helper ThrowableExtension (Android's desugar library, as the
// code calls it under its obfuscated package): a(t) prints the stack trace.
package com.google.a.a.a.a.a;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    /** printStackTrace(Throwable) */
    public static void a(Throwable throwable) {
        if (throwable != null) {
            throwable.printStackTrace();
        }
    }
}
