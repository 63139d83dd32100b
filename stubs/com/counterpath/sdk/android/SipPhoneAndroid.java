// Stand-in for the vendor SIP/XMPP SDK: the Android phone, created with options, events on the main looper.
package com.counterpath.sdk.android;

import android.content.Context;
import android.content.pm.PackageManager;

import com.counterpath.sdk.SipPhone;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SipPhoneAndroid extends SipPhone
{
    public static class SipPhoneAndroidCtorOptions
    {
        public boolean videoEnabled;
        public String fatalMessageSavePath;
    }

    private final SipPhoneAndroidCtorOptions options;
    private final Set<String> grantedPermissions = ConcurrentHashMap.newKeySet();
    private volatile boolean backgroundingSupport;
    private volatile boolean networkChangeManager;

    public SipPhoneAndroid(final Context context, final String config, final SipPhoneAndroidCtorOptions options)
    {
        super(context.getMainLooper());
        this.options = options;
    }

    public void enableBackgroundingSupport(final int phone) { if (isOwn(phone)) backgroundingSupport = true; }

    public void disableBackgroundingSupport(final int phone) { if (isOwn(phone)) backgroundingSupport = false; }

    public void enableNetworkChangeManager(final int phone) { if (isOwn(phone)) networkChangeManager = true; }

    public void disableNetworkChangeManager(final int phone) { if (isOwn(phone)) networkChangeManager = false; }

    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++)
        {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
            {
                grantedPermissions.add(permissions[i]);
            }
            else
            {
                grantedPermissions.remove(permissions[i]);
            }
        }
    }

    private boolean isOwn(final int phone)
    {
        if (phone == handle())
        {
            return true;
        }
        error("Phone", "Unknown phone handle " + phone);
        return false;
    }
}
