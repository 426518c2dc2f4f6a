package com.weltetra.domain.management;

import com.weltetra.logger.Logger;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Checks a site user's password against an LDAP directory (SystemParameters {@code <UserAuth mode="ldap">}).
 * The directory is taken from the JNDI environment (system properties or jndi.properties):
 * java.naming.provider.url names the server and the base entry under which users are searched, and an
 * optional java.naming.security.principal/credentials pair is used for that search. The user's entry is
 * found by uid, sAMAccountName or cn and then bound with the given password.
 */
public class LDAPAuthenticator {
	private static final String c_LDAP_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

	private static final String c_USER_FILTER = "(|(uid={0})(sAMAccountName={0})(cn={0}))";

	public static boolean isLDAPAuthenticated(String user, String password) {
		// an empty password would be an unauthenticated bind, which LDAP servers accept
		if (user == null || user.isEmpty() || password == null || password.isEmpty())
			return false;

		Hashtable<String, Object> env = new Hashtable<String, Object>();
		if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null)
			env.put(Context.INITIAL_CONTEXT_FACTORY, c_LDAP_CTX_FACTORY);

		DirContext searchCtx = null;
		try {
			searchCtx = new InitialDirContext(env);
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(new String[0]);
			controls.setCountLimit(2);

			String userDN = null;
			NamingEnumeration<SearchResult> results = searchCtx.search("", c_USER_FILTER, new Object[] { user }, controls);
			try {
				if (results.hasMore()) {
					userDN = results.next().getNameInNamespace();
					if (results.hasMore()) {
						Logger.WARNING("LDAP: more than one entry matches user " + user);
						return false;
					}
				}
			} finally {
				results.close();
			}
			if (userDN == null) {
				Logger.WARNING("LDAP: no entry for user " + user);
				return false;
			}

			Hashtable<Object, Object> userEnv = new Hashtable<Object, Object>(searchCtx.getEnvironment());
			userEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
			userEnv.put(Context.SECURITY_PRINCIPAL, userDN);
			userEnv.put(Context.SECURITY_CREDENTIALS, password);
			new InitialDirContext(userEnv).close();
			return true;
		} catch (AuthenticationException e) {
			Logger.WARNING("LDAP: authentication failed for user " + user);
			return false;
		} catch (NamingException e) {
			Logger.ERROR("LDAP: cannot check user " + user, e);
			return false;
		} finally {
			if (searchCtx != null) {
				try {
					searchCtx.close();
				} catch (NamingException e) {
					Logger.WARNING("LDAP: close failed", e);
				}
			}
		}
	}
}
