/*
 * Looks up one directory user by login and maps the uid, givenName, sn and mail attributes into a
 * UserDTO. The base DN, provider URL and search filter arrive through setters. getLdapTemplate
 * reads them only when it first builds the LdapTemplate, so they must be set before the first
 * lookup, and later changes have no effect on the connection.
 */
package fr.fenmerex.habilitations.controllers;

import fr.fenmerex.habilitations.ui.UserDTO;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.springframework.ldap.core.ContextExecutor;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;

public class LdapHelper {
	private String						baseDn ;
	private String						providerUrl ;
	private String						userFilter ;

	private LdapTemplate				ldapTemplate ;

	/**
	 * Only these attributes are requested, and each one is read back by name when the DTO is
	 * filled.
	 */
	private static final String[]		ATTRIBUTES_TO_RETRIEVE		= { "uid", "givenName", "sn", "mail" } ;

	public UserDTO lookUpUser(final String username) {

		return (UserDTO)getLdapTemplate().executeReadWrite(new ContextExecutor() {
			public Object executeWithContext(DirContext ctx) throws NamingException {
				SearchControls scons = new SearchControls() ;
				scons.setReturningAttributes(ATTRIBUTES_TO_RETRIEVE) ;
				scons.setSearchScope(SearchControls.SUBTREE_SCOPE) ;
				// Searches the whole subtree under the base DN and stops after the first match, so
				// when several entries fit the filter only one is returned.
				scons.setCountLimit(1) ;

				// The username is passed as filter argument {0} of userFilter, so JNDI encodes it
				// instead of pasting it into the filter text.
				NamingEnumeration<SearchResult> nmEnum = ctx.search("", userFilter, new Object[] { username }, scons) ;
				if (nmEnum.hasMore()) {
					UserDTO user = new UserDTO() ;

					SearchResult result = nmEnum.next() ;
					Attributes attrs = result.getAttributes() ;

					// The entry's full DN is kept as ldapName.
					user.setLdapName(result.getNameInNamespace()) ;
					user.setUsername((String)attrs.get("uid").get()) ;
					user.setFirstName((String)attrs.get("givenName").get()) ;
					user.setLastName((String)attrs.get("sn").get()) ;
					user.setEmail((String)attrs.get("mail").get()) ;

					return user ;
				}
				// When no entry matches, null passes through the cast to the caller.
				return null ;
			}
		}) ;
	}

	private LdapTemplate getLdapTemplate() {
		// The context source is built once, from providerUrl and baseDn as they are at this first
		// call, and is reused afterwards.
		if (ldapTemplate == null) {
			LdapContextSource ctxSrc = new DefaultSpringSecurityContextSource(providerUrl) ;
			ctxSrc.setBase(baseDn) ;

			try {
				// afterPropertiesSet completes the context source's setup outside a Spring
				// container; checked exceptions are wrapped so callers see only runtime
				// exceptions.
				ctxSrc.afterPropertiesSet() ;
			} catch (Exception ex) {
				if (ex instanceof RuntimeException) {
					throw (RuntimeException)ex ;
				} else {
					throw new RuntimeException(ex) ;
				}
			}

			ldapTemplate = new LdapTemplate(ctxSrc) ;
		}
		return ldapTemplate ;
	}

	public void setBaseDn(String baseDn) {
		this.baseDn = baseDn ;
	}

	public String getBaseDn() {
		return baseDn ;
	}

	public void setUserFilter(String userFilter) {
		this.userFilter = userFilter ;
	}

	public String getUserFilter() {
		return userFilter ;
	}

	public void setProviderUrl(String providerUrl) {
		this.providerUrl = providerUrl ;
	}

}
