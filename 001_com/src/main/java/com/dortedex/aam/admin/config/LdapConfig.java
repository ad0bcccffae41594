/*
 * Builds a Spring LDAP context source and template that bind to the default Active Directory
 * server on port 389 with Kerberos (GSSAPI). They are built only when a default server can be
 * found. The condition class asks AdUtils for the server and treats a LinkageError as no server,
 * so without one the context source bean is skipped, and the template, which depends on that bean,
 * is skipped too.
 */
package com.dortedex.aam.admin.config;

import com.dortedex.aam.admin.util.ad.AdUtils;

import jakarta.annotation.Nonnull;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;

@Configuration
public class LdapConfig {

    @Bean
    @Conditional(DefaultAdServerCondition.class)
    public LdapContextSource contextSource() {
        // Lets JGSS get Kerberos credentials by itself instead of requiring them in the current
        // JAAS Subject, and makes the JDK use the platform's native GSS library.
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        System.setProperty("sun.security.jgss.native", "true");
        LdapContextSource contextSource = new LdapContextSource() {
            @Override
            protected Hashtable<String, Object> getAuthenticatedEnv(String principal, String credentials) {
                Hashtable<String, Object> env = super.getAuthenticatedEnv(principal, credentials);
                // Authenticated environments always ask for a GSSAPI bind, whatever principal and
                // credentials were passed in.
                env.put("java.naming.security.authentication", "GSSAPI");
                return env;
            }

            @Override
            protected DirContext getDirContextInstance(Hashtable<String, Object> environment) throws NamingException {
                // Sets the provider URL again for every context, asking AdUtils for the server
                // each time instead of reusing the URL set below.
                environment.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
                environment.put("java.naming.provider.url", "ldap://" + AdUtils.getDefaultAdServer() + ":389");
                environment.put("java.naming.security.authentication", "GSSAPI");
                // Returns objectSid as a byte array rather than a String, because SIDs are binary
                // values.
                environment.put("java.naming.ldap.attributes.binary", "objectSid");

                return new InitialDirContext(environment);
            }
        };
        String adServer = AdUtils.getDefaultAdServer();
        String baseDn = AdUtils.getDefaultBaseDN();
        contextSource.setUrl("ldap://" + adServer + ":389");
        contextSource.setBase(baseDn);
        // The object is built by hand here, so its setup is finished before it is returned.
        contextSource.afterPropertiesSet();
        return contextSource;
    }

    @Bean
    @ConditionalOnBean(LdapContextSource.class)
    public LdapTemplate ldapTemplate() {
        // Calls the bean method, which in a proxied @Configuration class gives back the
        // container's single context source, not a new one.
        return new LdapTemplate(contextSource());
    }

    public static class DefaultAdServerCondition implements Condition {
        @Override
        public boolean matches(@Nonnull ConditionContext context, @Nonnull AnnotatedTypeMetadata metadata) {
            // Matches only when a server name comes back.
            return getDefaultAdServer() != null;
        }

        private String getDefaultAdServer() {
            try {
                return AdUtils.getDefaultAdServer();
            } catch (LinkageError e) {
                // No Windows network library on this machine, so no domain controller either.
                return null;
            }
        }
    }

}
