/*
 * Builds a tag list by appending fixed tag strings in call order. getInstance returns a new
 * builder each time, not a shared one.
 */
package com.rendario.galabasesdk.logmanager.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 旧日志系统的标签构造（只供 OldLogManager 编译；新日志系统存在时不会用到）
 */
public class GalaTags {

    private final List<String> tags = new ArrayList<>();

    public static GalaTags getInstance() {
        return new GalaTags();
    }

    public GalaTags addGameTag() {
        tags.add("game");
        return this;
    }

    public GalaTags addPlatformTag() {
        tags.add("platform");
        return this;
    }

    public List<String> commit() {
        // Returns a copy, so later adds on the builder leave a committed list unchanged;
        // duplicates are kept.
        return new ArrayList<>(tags);
    }
}
