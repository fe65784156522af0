/*
 * Runs after the directory has accepted a login. It finds database users whose badge matches the
 * login name in any case. For each match it takes the user's direct authorities plus those
 * inherited through groups and the group tree, and turns each name into a Spring granted
 * authority. A badge with no row yields an empty set.
 */
package fr.fenmerex.s4p.web.security.signon;

import fr.fenmerex.habilitations.persistence.Authority;
import fr.fenmerex.habilitations.persistence.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;
import org.springframework.transaction.annotation.Transactional;

/**
 * Donne à l'utilisateur authentifié par l'annuaire les autorisations de la base : les siennes
 * et celles héritées de ses groupes. Aucune si son badge n'est pas dans la base.
 */
public class UserAuthoritiesPopulator implements LdapAuthoritiesPopulator {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Read-only transaction so the lazily loaded many-to-many collections, and the parent links
     * walked for inheritance, can be read while the persistence context is open.
     */
    @Override
    @Transactional(readOnly = true)
    public Collection<? extends GrantedAuthority> getGrantedAuthorities(DirContextOperations userData, String username) {
        // Upper-casing both sides makes "a20001" match "A20001". The result is a list, so if
        // several rows match, all their authorities are merged.
        List<User> users = entityManager.createQuery("select u from fr.fenmerex.habilitations.persistence.User u where upper(u.username)=:username", User.class)
                .setParameter("username", username.toUpperCase()).getResultList();
        // SimpleGrantedAuthority compares by its name, so an authority held both directly and
        // through a group is granted once.
        Set<GrantedAuthority> granted = new HashSet<GrantedAuthority>();
        for (User u : users) {
            List<Authority> auths = new ArrayList<Authority>(u.getAuthorities());
            auths.addAll(u.findInheritedAuthorities());
            for (Authority a : auths) {
                granted.add(new SimpleGrantedAuthority(a.getAuthority()));
            }
        }
        return granted;
    }
}
