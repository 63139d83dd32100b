// Stand-in for the vendor SIP/XMPP SDK: LDAP clients with their state; the stand-in holds no directory entries.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipLdapHandler;
import com.counterpath.sdk.pb.Ldap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipLdapApi
{
    private static final class Client
    {
        volatile Ldap.LdapClientSettings settings;
        volatile Ldap.LdapDataMap dataMap;
        volatile Ldap.LdapState state = Ldap.LdapState.Disconnected;
    }

    private final SipPhone phone;
    private final List<SipLdapHandler> handlers = new CopyOnWriteArrayList<>();
    private final Map<Integer, Client> clients = new ConcurrentHashMap<>();

    private SipLdapApi(final SipPhone phone)
    {
        this.phone = phone;
    }

    public static synchronized SipLdapApi get(final SipPhone phone)
    {
        if (phone.ldapApi == null)
        {
            phone.ldapApi = new SipLdapApi(phone);
        }
        return phone.ldapApi;
    }

    public void addHandler(final SipLdapHandler handler) { handlers.add(handler); }

    public void removeHandler(final SipLdapHandler handler) { handlers.remove(handler); }

    public int CreateClient()
    {
        final int handle = SipPhone.newHandle();
        clients.put(handle, new Client());
        return handle;
    }

    public void ApplySettings(final int client, final Ldap.LdapClientSettings settings)
    {
        final Client c = client(client);
        if (c != null)
        {
            c.settings = settings;
        }
    }

    public void SetDataMap(final int client, final Ldap.LdapDataMap dataMap)
    {
        final Client c = client(client);
        if (c != null)
        {
            c.dataMap = dataMap;
        }
    }

    /** Connects when the settings hold a server URL of the form ldap://host or ldaps://host. */
    public void Connect(final int client)
    {
        final Client c = client(client);
        if (c == null)
        {
            return;
        }
        setState(c, Ldap.LdapState.Connecting);
        final String url = c.settings == null ? null : c.settings.getServerUrl();
        if (url != null && url.matches("ldaps?://[^/:\\s]+.*"))
        {
            setState(c, Ldap.LdapState.Connected);
        }
        else
        {
            error(Ldap.LdapErrorType.LdapConnectionError, "Invalid LDAP server URL: " + url);
            setState(c, Ldap.LdapState.Disconnected);
        }
    }

    public void Disconnect(final int client)
    {
        final Client c = client(client);
        if (c != null)
        {
            setState(c, Ldap.LdapState.Disconnected);
        }
    }

    public void Search(final int client, final String filter, final String rootDN, final Ldap.LdapSearchScope scope,
                       final int timeoutSeconds, final int maxResults, final boolean attributesOnly)
    {
        final Client c = client(client);
        if (c == null)
        {
            return;
        }
        phone.log(4, "LDAP", "Search " + filter + " in " + rootDN + " (" + scope + ")");
        if (c.state != Ldap.LdapState.Connected)
        {
            error(Ldap.LdapErrorType.LdapSearchError, "Client " + client + " is not connected");
        }
        else
        {
            error(Ldap.LdapErrorType.LdapNoResults, "No entries match " + filter);
        }
    }

    private Client client(final int client)
    {
        final Client c = clients.get(client);
        if (c == null)
        {
            phone.error("LDAP", "Unknown LDAP client " + client);
        }
        return c;
    }

    private void setState(final Client c, final Ldap.LdapState state)
    {
        c.state = state;
        final Ldap.onStateChangedEvent event = new Ldap.onStateChangedEvent(state);
        phone.fire(handlers, h -> h.onStateChanged(this, event));
    }

    private void error(final Ldap.LdapErrorType type, final String text)
    {
        final Ldap.onErrorEvent event = new Ldap.onErrorEvent(type, text);
        phone.fire(handlers, h -> h.onError(this, event));
    }
}
