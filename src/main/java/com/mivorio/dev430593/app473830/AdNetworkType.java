package com.mivorio.dev430593.app473830;

/**
 * The ad networks an interstitial can come from.
 */
final class AdNetworkType {
    static final int NONE = 0;
    static final int ADMOB = 1;
}
