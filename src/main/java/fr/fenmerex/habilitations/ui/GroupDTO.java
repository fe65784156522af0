/*
 * Transfer object for a group, built from a Group entity by static factories and written back into
 * one by updateEntity. The lite builders copy only id, name, description and ldapName, optionally
 * tagging inherited; buildDTO adds a lite parent, the group's authorities and lite member DTOs.
 * The set and list builders mark groups as direct or inherited, and equality by id decides which
 * of them a Set keeps. createEntity and updateEntity copy only name, description and ldapName
 * back, so id, parent, members and authorities are never written from here.
 */
package fr.fenmerex.habilitations.ui;

import fr.fenmerex.habilitations.persistence.Authority;
import fr.fenmerex.habilitations.persistence.Group;
import fr.fenmerex.habilitations.persistence.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.validation.constraints.Pattern;

/**
 * UI information for a group.
 */
public class GroupDTO {

    private Long id;
    
    @Pattern(regexp = "^[a-zA-Z][a-zA-Z0-9]*$", message = "Nom de groupe invalide")
    private String name;
    private String description;
    private Collection<AuthorityDTO> authorities;
    private Collection<UserDTO> userMembers;

    /**
     * Left null by buildDTO and the one-argument buildDTOLite; TRUE or FALSE only from the
     * two-argument builders.
     */
    private Boolean inherited;    
    private String ldapName; 
    /**
     * Filled by buildDTO with a lite DTO, so the parent's own parent stays null and only one level
     * of the hierarchy is returned.
     */
    private GroupDTO parent;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    
    public void setLdapName(String ldapName) {
        this.ldapName = ldapName;
    }

    public String getLdapName() {
        return ldapName;
    }        

    
    public void setParent(GroupDTO parent) {
        this.parent = parent;
    }

    public GroupDTO getParent() {
        return parent;
    }        
    
    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public Boolean getInherited() {
        return inherited;
    }

    public void setInherited(Boolean inherited) {
        this.inherited = inherited;
    }
    
    /**
     * Two DTOs are equal when their ids are equal, whatever their other fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof GroupDTO) {
            return Objects.equals(((GroupDTO) obj).id, this.id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        if (id == null) {
            return super.hashCode();
        } else {
            // Uses the low 32 bits of the id; an id of 5 hashes to 5.
            return id.intValue();
        }
    }

    public Collection<AuthorityDTO> getAuthorities() {
        return this.authorities;
    }

    public void setAuthorities(Collection<AuthorityDTO> authorities) {
        this.authorities = authorities;
    }

    public Collection<UserDTO> getUserMembers() {
        return userMembers;
    }

    public void setUserMembers(Collection<UserDTO> userMembers) {
        this.userMembers = userMembers;
    }
    
    /**
     * Build a GroupDTO from a domain object.
     *
     * @param group
     * @return the UI detail
     */
    public static GroupDTO buildDTO(Group group) {
        GroupDTO grpDTO = buildDTOLite(group);
        if( group.getParent() != null ) {
            grpDTO.setParent(buildDTOLite(group.getParent()));
        }
        Collection<AuthorityDTO> listeAuthDetail = new ArrayList<AuthorityDTO>();
        for (Authority oneAuthority : group.getAuthorities()) {
            listeAuthDetail.add(AuthorityDTO.buildDTO(oneAuthority,false));
        }
        grpDTO.setAuthorities(listeAuthDetail);

        Collection<UserDTO> listeUserDetail = new ArrayList<UserDTO>();
        for (User oneUser : group.getUserMembers()) {
            // Members are built lite, without their own groups, so the result never loops back to
            // this group.
            listeUserDetail.add(UserDTO.buildLiteDTO(oneUser, false));
        }
        grpDTO.setUserMembers(listeUserDetail);

        return grpDTO;
    }

    public static GroupDTO buildDTOLite(Group group) {
        GroupDTO gdetails = new GroupDTO();
        gdetails.setId(group.getId());
        gdetails.setName(group.getName());
        gdetails.setDescription(group.getDescription());
        gdetails.setLdapName(group.getLdapName());
        return gdetails;
    }

    public static GroupDTO buildDTOLite(Group group, Boolean inherited) {
        GroupDTO gdetails = new GroupDTO();
        gdetails.setId(group.getId());
        gdetails.setName(group.getName());
        gdetails.setDescription(group.getDescription());
        gdetails.setLdapName(group.getLdapName());
        gdetails.setInherited(inherited);
        return gdetails;
    }         
    
    public static List<GroupDTO> buildLiteList(Collection<Group> allGroups) {
        List<GroupDTO> groupDtos = new ArrayList<GroupDTO>();
        if (allGroups != null) {
            for (Group g : allGroups) {
                groupDtos.add(buildDTOLite(g));
            }
        }
        return groupDtos;
    }

    /**
     * Direct groups go in first; since equality is by id, a group found both directly and by
     * inheritance keeps inherited FALSE, because HashSet.add ignores the later duplicate.
     */
    public static Set<GroupDTO> buildLiteSet(Collection<Group> directGroups, Collection<Group> inheritedGroups) {
        Set<GroupDTO> groupDtos = new HashSet<GroupDTO>();
        if (directGroups != null) {
            for (Group g : directGroups) {
                groupDtos.add(buildDTOLite(g, Boolean.FALSE));
            }
        }
        if (inheritedGroups != null) {
            for (Group g : inheritedGroups) {
                groupDtos.add(buildDTOLite(g, Boolean.TRUE));
            }
        }
        return groupDtos;
    }
    
    public static List<GroupDTO> buildDTOList(Collection<Group> groups) {
        List<GroupDTO> groupDtos = new ArrayList<GroupDTO>();
        if (groups != null) {
            for (Group g : groups) {
                groupDtos.add(buildDTO(g));
            }
        }
        return groupDtos;
    }    
    
    /**
     * Unlike buildLiteSet this keeps duplicates: a group in both collections appears twice, once
     * with FALSE and once with TRUE.
     */
    public static List<GroupDTO> buildLiteList(Collection<Group> directGroups, Collection<Group> inheritedGroups) {
        List<GroupDTO> groupDtos = new ArrayList<GroupDTO>();
        if (directGroups != null) {
            for (Group g : directGroups) {
                groupDtos.add(buildDTOLite(g, Boolean.FALSE));
            }
        }
        if (inheritedGroups != null) {
            for (Group g : inheritedGroups) {
                groupDtos.add(buildDTOLite(g, Boolean.TRUE));
            }
        }
        return groupDtos;
    }         
    
    /**
     * Only name, description and ldapName are copied; the same entity is returned for chaining.
     */
    public Group updateEntity(Group group) {
        group.setName(getName());
        group.setDescription(getDescription());
        group.setLdapName(getLdapName());
        return group;
    }  
    
    /**
     * The new entity gets no id from this DTO, so persisting it creates a new group.
     */
    public Group createEntity() {
        Group group = new Group();
        updateEntity(group);
        return group;
    }      
}
