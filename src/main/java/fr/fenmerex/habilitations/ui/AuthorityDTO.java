package fr.fenmerex.habilitations.ui;

import fr.fenmerex.habilitations.persistence.Authority;

import java.util.Objects;

/**
 * UI information for an authority.
 */
public class AuthorityDTO {

    private Long id;
    private String authority;
    private boolean inherited;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public boolean isInherited() {
        return inherited;
    }

    public void setInherited(boolean inherited) {
        this.inherited = inherited;
    }

    /**
     * Identity is the id alone, so a direct copy and an inherited copy of the same authority are
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AuthorityDTO) {
            return Objects.equals(((AuthorityDTO) obj).id, this.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (id == null) {
            return super.hashCode();
        }
        return id.intValue();
    }

    public static AuthorityDTO buildDTO(Authority authority) {
        return buildDTO(authority, false);
    }

    public static AuthorityDTO buildDTO(Authority authority, boolean inherited) {
        AuthorityDTO dto = new AuthorityDTO();
        dto.setId(authority.getId());
        dto.setAuthority(authority.getAuthority());
        dto.setInherited(inherited);
        return dto;
    }

    /**
     * Copies the name only. The entity's id, users and groups are left as they are.
     */
    public Authority updateEntity(Authority auth) {
        auth.setAuthority(getAuthority());
        return auth;
    }

    /**
     * The id is not copied, so the new entity has none.
     */
    public Authority createEntity() {
        return updateEntity(new Authority());
    }
}
