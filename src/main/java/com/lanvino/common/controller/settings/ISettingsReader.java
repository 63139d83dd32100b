package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;

import java.util.List;
import java.util.Map;

/**
 * Read access to a settings store. getSettingValue gives the key's current value (its default when
 * unset); the getters convert that value to the type they return.
 */
public interface ISettingsReader<K>
{
    AbstractSettingValue getSettingValue(K key);

    default boolean getBool(K key) { return (Boolean) getSettingValue(key).convert(null, Boolean.class); }

    default int getInt(K key) { return (Integer) getSettingValue(key).convert(null, Integer.class); }

    default long getLong(K key) { return (Long) getSettingValue(key).convert(null, Long.class); }

    default String getStr(K key) { return (String) getSettingValue(key).convert(null, String.class); }

    default <T extends Enum<T>> T getEnum(K key, Class<T> enumClass) { return enumClass.cast(getSettingValue(key).convert(null, enumClass)); }

    @SuppressWarnings("unchecked")
    default <T> List<T> getList(K key, Class<T> itemClass) { return (List<T>) getSettingValue(key).getValue(); }

    @SuppressWarnings("unchecked")
    default <MK, MV> Map<MK, MV> getMap(K key, Class<MK> keyClass, Class<MV> valueClass) { return (Map<MK, MV>) getSettingValue(key).getValue(); }
}
