/*
 * Hands out request codes no other PendingIntent of this process has, so one does not replace
 * another.
 */
package com.mivorio.dev872461.app1001551;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
