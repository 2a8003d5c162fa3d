package com.bellaria.lagunoerhalimahterbaik;

import java.util.concurrent.atomic.AtomicInteger;

final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    /**
     * A number not handed out before in this process, for request codes.
     */
    static int nextId() {
        return next.getAndIncrement();
    }
}
