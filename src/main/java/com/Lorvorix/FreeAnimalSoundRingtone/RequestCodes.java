/*
 * Counts upward from 1 in a static field shared across the whole process.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Hands out request codes, a new one each call, so that pending intents do not replace each other.
 */
public final class RequestCodes {

    private static int last;

    private RequestCodes() {
    }

    /**
     * Synchronized so that concurrent callers never get the same code.
     */
    public static synchronized int next() {
        return ++last;
    }
}
