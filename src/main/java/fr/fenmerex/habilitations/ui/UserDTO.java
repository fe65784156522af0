/*
 * Transfer object for a user, used as the request and response body of UserService. buildLiteDTO
 * copies the scalar fields and the inherited flag, buildDTO adds the user's authorities and lite
 * groups, and buildLiteSet merges direct and inherited users. updateEntity and createEntity copy
 * the scalar fields back into a User entity. Equality and hashing use only the username, so sets
 * of these DTOs hold one entry per exact name.
 */
package fr.fenmerex.habilitations.ui;

import fr.fenmerex.habilitations.persistence.Authority;
import fr.fenmerex.habilitations.persistence.Group;
import fr.fenmerex.habilitations.persistence.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.validation.constraints.Pattern;

/**
 * Modèle pour un utilisateur.
 *
 * @see UserService
 */
public class UserDTO {

    private static final long serialVersionUID = 1L;

    @Pattern(regexp = "^[aA][0-9]{5}$", message = "Format de badge invalide")
    private String username;
    private String firstName;
    private String lastName;
    private String ldapName;
    private String email;
    private boolean enabled;
    /**
     * False unless set by a builder; buildLiteSet sets it to true for users reached through
     * groups.
     */
    private boolean inherited = false;
    private Collection<AuthorityDTO> grantedAuthorities;
    private Collection<GroupDTO> groups;
    protected Long id;
    
    public void setId(Long id) {
        this.id = id;
    }
    
    public Long getId() {
        return this.id;
    }
    
    public Collection<AuthorityDTO> getGrantedAuthorities() {
        return grantedAuthorities;
    }

    public String getUsername() {
        return username;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;	
   }

    public void setUsername(String username){
        this.username = username;
    }
    
    public void setFirstName(String firstName){
        this.firstName = firstName;
    }

     
    public void setLastName(String lastName){
        this.lastName = lastName;
    }
    
    public void setEmail(String email) {
        this.email = email;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setGrantedAuthorities(Collection<AuthorityDTO> grantedAuthorities) {
        this.grantedAuthorities = grantedAuthorities;
    }

    public Collection<GroupDTO> getGroups() {
        return groups;
    }

    public void setGroups(Collection<GroupDTO> groups) {
        this.groups = groups;
    }
    
    public void setLdapName(String ldapName){
        this.ldapName = ldapName;
    }    
    
    public String getLdapName(){
        return this.ldapName;
    }
    
    /**
     * Copies the six scalar fields; id, authorities and groups on the entity are not touched.
     */
    public void updateEntity(User user){
        user.setUsername(getUsername());
        user.setFirstName(getFirstName());
        user.setLastName(getLastName());
        user.setLdapName(getLdapName());
        user.setEmail(getEmail());
        user.setEnabled(isEnabled());
        
    }

    /**
     * Copies this DTO's id into the new entity; UserService.createUser clears it before
     * persisting.
     */
    public User createEntity(){
        User user = new User();
        user.setId(getId());

        updateEntity(user);
        return user;
    }        
    
    /**
     * Helpful method to grab an persisted user and convert it to this class.
     *
     * @param user
     * @param inherited, valeur de l'attibut inherited
     * @return UserDetail
     */
    public static UserDTO buildDTO(User user, boolean inherited) {

        UserDTO userDTO = buildLiteDTO(user, inherited);

        Collection<AuthorityDTO> listeAuthDetail = new ArrayList<AuthorityDTO>();
        
        // A null collection on the entity gives an empty list here, never a null one.
        if(user.getAuthorities() != null) {
            
            for (Authority oneAuthority : user.getAuthorities()) {
                listeAuthDetail.add(AuthorityDTO.buildDTO(oneAuthority));
            }
        }
        userDTO.setGrantedAuthorities(listeAuthDetail);
        
        Collection<GroupDTO> listeGroupDto = new ArrayList<GroupDTO>();
        if(user.getGroups() != null) {
        
            for (Group oneGroup : user.getGroups()) {
                // Groups are built lite, without members, so a group never lists this user back.
                listeGroupDto.add(GroupDTO.buildDTOLite(oneGroup));
            }
        }
        userDTO.setGroups(listeGroupDto);
        
        return userDTO;
    }

    public static UserDTO buildLiteDTO(User user, boolean inherited) {
        UserDTO dto = new UserDTO();
        dto.setId(user.getId());
        dto.setUsername(user.getUsername());
        dto.setFirstName(user.getFirstName());
        dto.setLastName(user.getLastName());
        dto.setLdapName(user.getLdapName());
        dto.setEmail(user.getEmail());
        dto.setEnabled(user.isEnabled());
        dto.setInherited(inherited);
        return dto;
    }

    public boolean isInherited() {
        return inherited;
    }

    public void setInherited(boolean inherited) {
        this.inherited = inherited;
    }

    /**
     * Construit une liste d'utilisateurs.
     * @param directUsers Les utilisateurs "directs".
     * @param inheritedUsers Les utilisateurs hérités.
     * @return L'ensemble HashSet des utilisateurs.
     */
    public static Set<UserDTO> buildLiteSet(Set<User> directUsers, Set<User> inheritedUsers){
        // Direct users go in first; with equality by username, a user found both ways keeps
        // inherited false, e.g. "a12345" granted directly and via a group gives one entry with
        // inherited false.
        Set<UserDTO> r =  new HashSet<UserDTO>();
        if(directUsers!=null) {
            for(User u: directUsers) {
                r.add(buildLiteDTO(u, false));
            }
        }
        if(inheritedUsers!=null) {
            for(User u: inheritedUsers) {
                r.add(buildLiteDTO(u, true));
            }            
        }
        return r;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof UserDTO) {
            // Compared exactly, so "a12345" and "A12345" are different DTOs, though findByUsername
            // treats them as the same user.
            return Objects.equals(username, ((UserDTO) obj).username);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Falls back to the identity hash when there is no username.
        if (username == null) {
            return super.hashCode();
        }
        return username.hashCode();
    }

}
