/*
 * Loads each setting's stored text into typed values when get builds an instance, then answers
 * reads from that map or from the setting's default. Every write goes through a Transaction, and
 * set is a one-entry transaction. commit converts each update to its setting's type, writes it to
 * memory and to storage, and records which effective values changed. While holding the lock,
 * commit also works out which watched settings changed for each observer, and whether the owner
 * observers must hear of a new ProvisioningUsername. It calls all of these observers only after
 * the lock is released.
 */
package com.lanvino.common.controller.settings.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.core.storage.ESettingDataOrigin;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The application's settings: one instance per application, values over the defaults of
 * {@link ESetting}, kept as text in the application's preferences so that they last across starts.
 * Observers are held weakly and told of changes after each update.
 */
public class Settings implements ISettings<ESetting>
{
    /**
     * Guarded by the class lock taken in get. It is replaced whenever get sees a different
     * application context.
     */
    private static Settings sInstance;

    private final Context mApplication;
    /**
     * Holds only keys that have a stored value, and never holds null. A missing key reads as its
     * default.
     */
    private final Map<ESetting, Object> mValues = new EnumMap<>(ESetting.class);
    /**
     * Maps each observer to the settings it watches. Weak keys let an observer be collected once
     * nothing else refers to it, so callers must keep their own reference.
     */
    private final Map<ISettingsObserver, Set<ESetting>> mObservers = new WeakHashMap<>();
    private final Set<ISettingsOwnerObserver> mOwnerObservers = Collections.newSetFromMap(new WeakHashMap<>());

    private final SharedPreferences mStorage;

    private Settings(Context application)
    {
        mApplication = application;
        mStorage = application.getSharedPreferences("settings", Context.MODE_PRIVATE);
        for (ESetting key : ESetting.values())
        {
            // The constant's name is the storage key, so renaming an ESetting constant loses the
            // value saved under it.
            final String text = mStorage.getString(key.name(), null);
            if (text == null) continue;
            try
            {
                // List keys are parsed as JSON array text, as commit writes them. Other keys go
                // through convert, so stored "42" for an Integer key reads as 42.
                mValues.put(key, key.getType() == List.class ? toList(new JSONArray(text)) : AbstractSettingValue.of(text).convert(null, key.getType()));
            }
            catch (JSONException | IllegalArgumentException e)
            {
                // Text that no longer parses as its key's type is removed, so that key reads as
                // its default. For example, "abc" stored for an Integer key throws
                // NumberFormatException, which is an IllegalArgumentException.
                mStorage.edit().remove(key.name()).apply();
            }
        }
    }

    /**
     * Items keep the types JSONArray.get returns; they are not converted to any per-item type.
     */
    private static List<Object> toList(JSONArray array) throws JSONException
    {
        final List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.get(i));
        return list;
    }

    public static synchronized Settings get(Context context)
    {
        final Context application = context.getApplicationContext();
        // Contexts are compared by identity. A different application context builds a fresh
        // instance from storage, and observers attached to the old instance are not carried over.
        if (sInstance == null || sInstance.mApplication != application)
        {
            sInstance = new Settings(application);
        }
        return sInstance;
    }

    @Override
    public synchronized AbstractSettingValue getSettingValue(ESetting key)
    {
        final Object value = mValues.get(key);
        return AbstractSettingValue.of(value != null ? value : key.getDefaultValue());
    }

    /** The provisioning user these settings belong to. */
    public String getOwner()
    {
        return getStr(ESetting.ProvisioningUsername);
    }

    @Override
    public <T> void set(ESetting key, T value)
    {
        // Each call notifies observers separately, so several related keys are better set through
        // one startTransaction.
        final Transaction transaction = startTransaction();
        transaction.set(key, value);
        transaction.commitUpdates();
    }

    public Transaction startTransaction()
    {
        // A Transaction only collects updates; nothing is stored or notified until commitUpdates.
        return new Transaction();
    }

    /** The observer hears of changes to the given settings only. */
    public synchronized void attachWeakObserver(ISettingsObserver observer, Set<ESetting> settings)
    {
        // Attaching the same observer again replaces its watched set rather than adding to it.
        mObservers.put(observer, settings);
    }

    public synchronized void attachWeakOwnerObserver(ISettingsOwnerObserver observer)
    {
        mOwnerObservers.add(observer);
    }

    private void commit(Map<ESetting, Object> updates)
    {
        // These three are filled under the lock and used after it. Observers therefore run without
        // the lock and may read or set settings themselves.
        final Set<ESetting> changed = EnumSet.noneOf(ESetting.class);
        final Map<ISettingsObserver, Set<ESetting>> toNotify = new HashMap<>();
        final List<ISettingsOwnerObserver> ownerObservers = new ArrayList<>();
        synchronized (this)
        {
            final SharedPreferences.Editor stored = mStorage.edit();
            for (Map.Entry<ESetting, Object> update : updates.entrySet())
            {
                final ESetting key = update.getKey();
                // Stored as the setting's type, so e.g. a version code given as text reads back as a number.
                final Object value = AbstractSettingValue.of(update.getValue()).convert(null, key.getType());
                // This is the effective value, default included. Setting an unset key to a value
                // equal to its default therefore counts as no change.
                final Object old = getSettingValue(key).getValue();
                if (value == null) mValues.remove(key); else mValues.put(key, value);
                // Writes the text the constructor reads back: JSON array text for lists, the name
                // for enums, and toString otherwise, e.g. Boolean true becomes "true".
                if (value == null) stored.remove(key.name());
                else stored.putString(key.name(), value instanceof List ? new JSONArray((List<?>) value).toString() : value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
                if (!Objects.equals(old, getSettingValue(key).getValue())) changed.add(key);
            }
            for (Map.Entry<ISettingsObserver, Set<ESetting>> observer : mObservers.entrySet())
            {
                // changed is an EnumSet, so copyOf succeeds even when it is empty.
                final Set<ESetting> seen = EnumSet.copyOf(changed);
                seen.retainAll(observer.getValue());
                if (!seen.isEmpty()) toNotify.put(observer.getKey(), seen);
            }
            if (changed.contains(ESetting.ProvisioningUsername)) ownerObservers.addAll(mOwnerObservers);
            // apply writes storage in the background. The in-memory map is already updated, so
            // reads see the new values at once.
            stored.apply();
        }
        // Observers are called in map iteration order, and an exception from one stops the ones
        // after it.
        toNotify.forEach(ISettingsObserver::onSettingsChanged);
        for (ISettingsOwnerObserver observer : ownerObservers) observer.onOwnerChanged();
    }

    /** Updates applied together by commitUpdates, with one notification per observer. */
    public class Transaction
    {
        /**
         * A later set for the same key overwrites an earlier one. A null value is kept and clears
         * the key on commit.
         */
        private final Map<ESetting, Object> mUpdates = new EnumMap<>(ESetting.class);

        public <T> void set(ESetting key, T value)
        {
            mUpdates.put(key, value);
        }

        /** Values are kept alike whatever their origin, so it changes nothing. */
        public void useOrigin(ESettingDataOrigin origin)
        {
        }

        public void commitUpdates()
        {
            // Hands over the same map each time, so committing twice applies the same updates
            // again.
            commit(mUpdates);
        }
    }
}
