package com.mivorio.dev430593.app473830;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other for the life of the process, so that
 * PendingIntents made for different tracks are never taken for one another.
 */
public final class RequestCodes
{
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    public static int next()
    {
        return nextCode.getAndIncrement();
    }
}
