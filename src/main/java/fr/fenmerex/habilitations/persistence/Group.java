/*
 * Maps a group row with a parent link and two many-to-many links: to authorities and to member
 * users. These use the same join tables that Authority and User also map. Parent links form a
 * tree, and inherited authorities are found by walking up it, so a group's authorities reach every
 * descendant but never its ancestors.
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
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Groupe d'utilisateurs, noeud d'un arbre : un groupe hérite des autorisations de tous ses
 * ancêtres.
 */
@Entity
@Table(name = "hab_groups")
public class Group {

    /**
     * Generated by the database on insert, so it stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;
    private String description;
    private String ldapName;

    /**
     * A null parent marks a root of the tree.
     */
    @ManyToOne
    private Group parent;

    /**
     * Same join table as Authority.groups, with the columns swapped, so a link added from either
     * side lands in one table.
     */
    @ManyToMany
    @JoinTable(name = "hab_group_authorities", joinColumns = @JoinColumn(name = "group_id"), inverseJoinColumns = @JoinColumn(name = "authority_id"))
    private Set<Authority> authorities = new HashSet<Authority>();

    /**
     * Same join table as User.groups, seen from the group's side.
     */
    @ManyToMany
    @JoinTable(name = "hab_user_groups", joinColumns = @JoinColumn(name = "group_id"), inverseJoinColumns = @JoinColumn(name = "user_id"))
    private Set<User> userMembers = new HashSet<User>();

    /**
     * Les autorisations héritées : celles des ancêtres du groupe, pas les siennes.
     */
    public Set<Authority> findInheritedAuthorities() {
        // A root group has no parent, so the loop body never runs and the result is empty.
        Set<Authority> auths = new HashSet<Authority>();
        // Starts at the parent, not at this group, so the group's own authorities are left out.
        // The loop stops only on a null parent, so the chain must end at a root. Example: for C
        // under B under A, it reads B's and then A's authorities.
        for (Group g = parent; g != null; g = g.getParent()) {
            // Authority overrides neither equals nor hashCode, so the set drops a repeat only when
            // it is the same instance.
            auths.addAll(g.getAuthorities());
        }
        return auths;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLdapName() {
        return ldapName;
    }

    public void setLdapName(String ldapName) {
        this.ldapName = ldapName;
    }

    public Group getParent() {
        return parent;
    }

    public void setParent(Group parent) {
        this.parent = parent;
    }

    public Set<Authority> getAuthorities() {
        return authorities;
    }

    public void setAuthorities(Set<Authority> authorities) {
        this.authorities = authorities;
    }

    public Set<User> getUserMembers() {
        return userMembers;
    }

    public void setUserMembers(Set<User> userMembers) {
        this.userMembers = userMembers;
    }
}
