package com.lanvino.common.controller.settings;

public interface ISettings<K> extends ISettingsReader<K>
{
    /** A null value puts the key back to its default. */
    <T> void set(K key, T value);
}
