package com.lanvino.common.controller.settings.core.types;

import android.content.Context;

/** One setting's value, readable as any of the setting types. */
public abstract class AbstractSettingValue
{
    public abstract Object getValue();

    public static AbstractSettingValue of(final Object value)
    {
        return new AbstractSettingValue()
        {
            @Override
            public Object getValue() { return value; }
        };
    }

    /**
     * The value as type: a value of that type (or null) as it is, else converted through its text
     * (an enum through its name): to String, Boolean, Integer, Long, or an enum matched by name
     * ignoring case. Anything else throws IllegalArgumentException.
     */
    public Object convert(Context context, Class<?> type)
    {
        final Object value = getValue();
        if (value == null || type.isInstance(value)) return value;
        final String text = value instanceof Enum ? ((Enum<?>) value).name() : value.toString().trim();
        if (type == String.class) return text;
        if (type == Boolean.class) return Boolean.parseBoolean(text);
        if (type == Integer.class) return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text);
        if (type == Long.class) return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text);
        if (type.isEnum())
        {
            for (Object constant : type.getEnumConstants())
            {
                if (((Enum<?>) constant).name().equalsIgnoreCase(text)) return constant;
            }
        }
        throw new IllegalArgumentException("Cannot read " + value + " as " + type.getName());
    }
}
