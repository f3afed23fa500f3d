package com.evmerex.service.enums;

import com.evmerex.util.FileUtil;

/**
 * The stored preferences, each with the value it has until one is saved.
 */
public enum PrefKeys {
    SAVE_DIRECTORY(FileUtil.findShshDir().getAbsolutePath()),
    PREFER_MY_NAMES("false");

    private String defaultValue;

    PrefKeys(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefault() {
        return defaultValue;
    }
}
