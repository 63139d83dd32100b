// Stand-in for the vendor SIP/XMPP SDK: LDAP clients, whose connections and searches are handed on to the UnboundID LDAP SDK.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipLdapHandler;
import com.counterpath.sdk.pb.Ldap;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.ssl.JVMDefaultTrustManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SipLdapApi
{
    private static final class Client
    {
        volatile Ldap.LdapClientSettings settings;
        volatile Ldap.LdapDataMap dataMap;
        volatile LDAPConnection connection;
    }

    /** In the order of Ldap.LdapSearchScope. */
    private static final SearchScope[] SCOPES = { SearchScope.BASE, SearchScope.ONE, SearchScope.SUB, SearchScope.SUBORDINATE_SUBTREE };

    private final SipPhone phone;
    private final List<SipLdapHandler> handlers = new CopyOnWriteArrayList<>();
    private final Map<Integer, Client> clients = new ConcurrentHashMap<>();
    /** Connects, searches and disconnects run here in turn, off the caller's thread. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        final Thread t = new Thread(r, "ldap");
        t.setDaemon(true);
        return t;
    });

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

    /** Opens a connection to the server URL of the settings (ldap://host[:port] or ldaps://...) and binds as their user. */
    public void Connect(final int client)
    {
        final Client c = client(client);
        if (c == null)
        {
            return;
        }
        setState(Ldap.LdapState.Connecting);
        final Ldap.LdapClientSettings s = c.settings;
        worker.execute(() -> {
            try
            {
                c.connection = open(s);
                setState(Ldap.LdapState.Connected);
            }
            catch (final Exception e)
            {
                error(Ldap.LdapErrorType.LdapConnectionError, "Cannot connect to " + (s == null ? null : s.getServerUrl()) + ": " + e.getMessage());
                setState(Ldap.LdapState.Disconnected);
            }
        });
    }

    public void Disconnect(final int client)
    {
        final Client c = client(client);
        if (c != null)
        {
            worker.execute(() -> {
                if (c.connection != null)
                {
                    c.connection.close();
                    c.connection = null;
                }
                setState(Ldap.LdapState.Disconnected);
            });
        }
    }

    /** Delivers the matching entries, their fields read from the attributes the data map names, in one onLdapData. */
    public void Search(final int client, final String filter, final String rootDN, final Ldap.LdapSearchScope scope,
                       final int timeoutSeconds, final int maxResults, final boolean attributesOnly)
    {
        final Client c = client(client);
        if (c == null)
        {
            return;
        }
        phone.log(4, "LDAP", "Search " + filter + " in " + rootDN + " (" + scope + ")");
        final Ldap.LdapDataMap map = c.dataMap;
        worker.execute(() -> {
            final LDAPConnection connection = c.connection;
            if (connection == null)
            {
                error(Ldap.LdapErrorType.LdapSearchError, "Client " + client + " is not connected");
                return;
            }
            try
            {
                final SearchRequest request = new SearchRequest(rootDN, SCOPES[scope.ordinal()], filter);
                request.setTimeLimitSeconds(timeoutSeconds);
                request.setSizeLimit(maxResults);
                request.setTypesOnly(attributesOnly);
                final SearchResult result = connection.search(request);
                if (result.getEntryCount() == 0)
                {
                    error(Ldap.LdapErrorType.LdapNoResults, "No entries match " + filter);
                    return;
                }
                final List<Ldap.LdapDataMap> entries = new ArrayList<>();
                for (final SearchResultEntry e : result.getSearchEntries())
                {
                    entries.add(values(e, map));
                }
                final Ldap.onLdapDataEvent event = new Ldap.onLdapDataEvent(entries);
                phone.fire(handlers, h -> h.onLdapData(this, event));
            }
            catch (final LDAPException e)
            {
                error(e.getResultCode().isConnectionUsable() ? Ldap.LdapErrorType.LdapSearchError : Ldap.LdapErrorType.LdapConnectionError,
                        e.getMessage());
            }
        });
    }

    private static LDAPConnection open(final Ldap.LdapClientSettings s) throws Exception
    {
        final LDAPURL url = new LDAPURL(s.getServerUrl());
        final LDAPConnectionOptions options = new LDAPConnectionOptions();
        options.setConnectTimeoutMillis(s.getConnectionTimeout() * 1000);
        final boolean trustAll = s.getCertStrategy() == Ldap.LdapCertStrategy.Never || s.getCertStrategy() == Ldap.LdapCertStrategy.Allow;
        final SSLUtil ssl = new SSLUtil(trustAll ? new TrustAllTrustManager() : JVMDefaultTrustManager.getInstance());
        final LDAPConnection connection = new LDAPConnection(
                s.getEncryption() == Ldap.LdapEncryption.Ldaps ? ssl.createSSLSocketFactory() : null, options, url.getHost(), url.getPort());
        try
        {
            if (s.getEncryption() == Ldap.LdapEncryption.Starttls)
            {
                final ExtendedResult tls = connection.processExtendedOperation(new StartTLSExtendedRequest(ssl.createSSLContext()));
                if (tls.getResultCode() != ResultCode.SUCCESS)
                {
                    throw new LDAPException(tls);
                }
            }
            if (s.getUserName() != null && !s.getUserName().isEmpty())
            {
                connection.bind(s.getUserName(), s.getPassword());
            }
            return connection;
        }
        catch (final Exception e)
        {
            connection.close();
            throw e;
        }
    }

    private static Ldap.LdapDataMap values(final Entry e, final Ldap.LdapDataMap names)
    {
        final Ldap.LdapDataMap v = new Ldap.LdapDataMap();
        v.setDisplayName(value(e, names.getDisplayName()));
        v.setFirstName(value(e, names.getFirstName()));
        v.setLastName(value(e, names.getLastName()));
        v.setSoftphone(value(e, names.getSoftphone()));
        v.setJobTitle(value(e, names.getJobTitle()));
        v.setDepartment(value(e, names.getDepartment()));
        v.setCity(value(e, names.getCity()));
        v.setWorkPhone(value(e, names.getWorkPhone()));
        v.setOfficePhone(value(e, names.getOfficePhone()));
        v.setHomePhone(value(e, names.getHomePhone()));
        v.setMobilePhone(value(e, names.getMobilePhone()));
        v.setEmail(value(e, names.getEmail()));
        v.setJabber(value(e, names.getJabber()));
        return v;
    }

    private static String value(final Entry e, final String attribute)
    {
        final String v = attribute == null || attribute.isEmpty() ? null : e.getAttributeValue(attribute);
        return v == null ? "" : v;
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

    private void setState(final Ldap.LdapState state)
    {
        final Ldap.onStateChangedEvent event = new Ldap.onStateChangedEvent(state);
        phone.fire(handlers, h -> h.onStateChanged(this, event));
    }

    private void error(final Ldap.LdapErrorType type, final String text)
    {
        final Ldap.onErrorEvent event = new Ldap.onErrorEvent(type, text);
        phone.fire(handlers, h -> h.onError(this, event));
    }
}
