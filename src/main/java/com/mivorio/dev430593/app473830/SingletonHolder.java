package com.mivorio.dev430593.app473830;

/* Singleton whose instance is created lazily through the nested holder class */
public final class SingletonHolder {

    /**
     * The JVM creates the instance once, on first use of this class, with thread-safe
     * initialization.
     */
    static final class InstanceHolder {
        public static final SingletonHolder instance = new SingletonHolder();
    }

    private SingletonHolder() {

    }
}
