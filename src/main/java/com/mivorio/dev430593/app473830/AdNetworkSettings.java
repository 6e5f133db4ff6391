package com.mivorio.dev430593.app473830;

import java.util.HashMap;
import java.util.Map;

/**
 * Which ad networks may load and show ads, by network name. A network with no entry is enabled.
 */
final class AdNetworkSettings {

    private static final AdNetworkSettings instance = new AdNetworkSettings();

    final Map<String, Boolean> networkEnabled = new HashMap<String, Boolean>();

    static AdNetworkSettings getInstance() {
        return instance;
    }
}
