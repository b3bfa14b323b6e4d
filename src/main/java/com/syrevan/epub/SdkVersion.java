package com.syrevan.epub;

/**
 * The version of the fixed-layout view, which is the library's version.
 */
final class SdkVersion {
    private SdkVersion() {
    }

    static int getFixVersion() {
        // Same value as Script.getVersion, so both views report one version.
        return Setting.getVersion();
    }
}
