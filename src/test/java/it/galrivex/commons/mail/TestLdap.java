/*
 * Starts an UnboundID in-memory LDAP directory for the mail tests and gives them a Spring LDAP
 * context source pointing at it. start must run first, because contextSource takes its URL from
 * the system property that start sets.
 */
package it.galrivex.commons.mail;

import org.springframework.ldap.support.DirContextSource;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** An in-memory LDAP server on this machine with the accounts jen, ago and mrossi; ldap.url points the configs at it. */
public class TestLdap {

    public static InMemoryDirectoryServer start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=galrivex,dc=it");
        // With no schema, entries are accepted without schema checks, so attributes such as
        // sAMAccountName need no definition.
        config.setSchema(null);
        // Port 0 lets the system choose a free port; the real one is read with getListenPort after
        // startListening.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=galrivex,dc=it", "objectClass: domain", "dc: galrivex");
        for (String id : new String[] {"jen", "ago", "mrossi"}) {
            // Each entry sits under the base with its id as cn and sAMAccountName, a uid with u-
            // before the id, and a mail address built from the id.
            server.add("dn: cn=" + id + ",dc=galrivex,dc=it", "objectClass: person", "cn: " + id,
                "sAMAccountName: " + id, "uid: u-" + id, "mail: " + id + "@galrivex.it");
        }
        server.startListening();
        System.setProperty("ldap.url", "ldap://127.0.0.1:" + server.getListenPort());
        return server;
    }

    public static DirContextSource contextSource() throws Exception {
        DirContextSource contextSource = new DirContextSource();
        contextSource.setUrl(System.getProperty("ldap.url"));
        contextSource.setBase("dc=galrivex,dc=it");
        // Anonymous read-only access, so no bind credentials are set.
        contextSource.setAnonymousReadOnly(true);
        contextSource.afterPropertiesSet();
        return contextSource;
    }
}
