/*
 * Maps a user row with direct links to authorities and to groups; both are stored in join tables
 * that Authority and Group map too. Two derived views climb the group tree: one collects the
 * ancestors of the user's groups, the other collects the authorities of those groups and their
 * ancestors. Neither view includes the user's own direct authorities, so callers that need
 * everything must add getAuthorities themselves.
 */
package fr.fenmerex.habilitations.persistence;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * Utilisateur, identifié par son badge (username).
 */
@Entity
@Table(name = "hab_users")
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Compared case-insensitively by the sign-on lookup, which upper-cases both sides.
     */
    private String username;
    private String firstName;
    private String lastName;
    private String ldapName;
    private String email;
    /**
     * A primitive, so a new User starts with false until it is set.
     */
    private boolean enabled;

    /**
     * Same table as Authority.users, seen from the user's side.
     */
    @ManyToMany
    @JoinTable(name = "hab_user_authorities", joinColumns = @JoinColumn(name = "user_id"), inverseJoinColumns = @JoinColumn(name = "authority_id"))
    private Set<Authority> authorities = new HashSet<Authority>();

    /**
     * Same table as Group.userMembers, seen from the user's side.
     */
    @ManyToMany
    @JoinTable(name = "hab_user_groups", joinColumns = @JoinColumn(name = "user_id"), inverseJoinColumns = @JoinColumn(name = "group_id"))
    private Set<Group> groups = new HashSet<Group>();

    /**
     * Les groupes hérités : les ancêtres des groupes de l'utilisateur.
     */
    public Set<Group> findInheritedGroups() {
        // Only ancestors are added, never the direct groups themselves. A direct group can still
        // appear if it is also the ancestor of another direct group.
        Set<Group> inherited = new HashSet<Group>();
        for (Group g : groups) {
            // Walks from each group's parent up to a root. Example: a user in C under B under A
            // gets {A, B}.
            for (Group p = g.getParent(); p != null; p = p.getParent()) {
                inherited.add(p);
            }
        }
        return inherited;
    }

    /**
     * Les autorisations héritées : celles de ses groupes et de leurs ancêtres.
     */
    public Set<Authority> findInheritedAuthorities() {
        // Stays empty for a user with no groups, even when the user has direct authorities.
        Set<Authority> auths = new HashSet<Authority>();
        for (Group g : groups) {
            // Each direct group contributes its own authorities here, and its ancestors'
            // authorities on the next line. For C under B under A this yields C's, then B's and
            // A's.
            auths.addAll(g.getAuthorities());
            auths.addAll(g.findInheritedAuthorities());
        }
        return auths;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLdapName() {
        return ldapName;
    }

    public void setLdapName(String ldapName) {
        this.ldapName = ldapName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Set<Authority> getAuthorities() {
        return authorities;
    }

    public void setAuthorities(Set<Authority> authorities) {
        this.authorities = authorities;
    }

    public Set<Group> getGroups() {
        return groups;
    }

    public void setGroups(Set<Group> groups) {
        this.groups = groups;
    }
}
