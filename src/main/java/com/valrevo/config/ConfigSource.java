/*
 * Read-only view of a nested configuration tree addressed by path strings, with typed getters that
 * take caller fallbacks and navigation through keys, isSection and section.
 */
package com.valrevo.config;

import java.util.List;
import java.util.Set;

/** Minimal configuration tree read by the config loader. */
public interface ConfigSource {

    String getString(String path, String fallback);

    int getInt(String path, int fallback);

    boolean getBoolean(String path, boolean fallback);

    List<String> getStringList(String path, List<String> fallback);

    Set<String> keys(String path);

    boolean isSection(String path);

    ConfigSource section(String path);
}
