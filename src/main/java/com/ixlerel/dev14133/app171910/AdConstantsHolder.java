/*
 * Singleton whose one instance is created when the nested Instance class is first used.
 */
package com.ixlerel.dev14133.app171910;

public final class AdConstantsHolder {

    private AdConstantsHolder() {
    }

    /*package-local*/static final class Instance {

        public static final AdConstantsHolder INSTANCE = new AdConstantsHolder();
    }
}
