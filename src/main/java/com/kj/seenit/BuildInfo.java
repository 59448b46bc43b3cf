package com.kj.seenit;

/** App version string, so we can tell what is actually installed. */
final class BuildInfo {
    static final String VERSION = "1.5";

    private BuildInfo() {}
}
