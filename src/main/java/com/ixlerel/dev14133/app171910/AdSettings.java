package com.ixlerel.dev14133.app171910;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The ad settings the helpers share: which ad networks are switched on, by name ("admob").
 * The settings may change while the app runs; none is switched on until they do.
 */
public final class AdSettings {

    private static final AdSettings INSTANCE = new AdSettings();

    final Set<String> enabledNetworks = new CopyOnWriteArraySet<>();

    private AdSettings() {
    }

    public static AdSettings getInstance() {
        return INSTANCE;
    }

    public boolean isNetworkEnabled(String name) {
        return enabledNetworks.contains(name);
    }
}
