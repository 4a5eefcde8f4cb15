// Stand-in for the desugar runtime helper ThrowableExtension under its obfuscated class name:
// a(t) hands on to ThrowableExtension.a(t), which prints the stack trace.
package com.google.a.a.a.a.a;

public final class a_2 {

    private a_2() {
    }

    public static void a(Throwable throwable) {
        ThrowableExtension.a(throwable);
    }
}
