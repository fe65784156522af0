/*
 * REST endpoints under /authority that create, read, rename and delete Authority entities and link
 * them to groups and users through the JPA EntityManager. Each handler is @Transactional, so
 * additions to or removals from the collections of managed entities are written at commit without
 * any explicit save. Inputs are checked with Assert against the message keys declared here, and
 * errors are mapped to HTTP responses by the inherited AbstractRestController handlers. The
 * endpoints that change data require SECURITY_ADMIN, while the find* lookups carry no @Secured.
 */
package fr.fenmerex.habilitations.controllers;

import fr.fenmerex.habilitations.controllers.errors.Assert;
import fr.fenmerex.habilitations.controllers.errors.RestResponseExeption;
import fr.fenmerex.habilitations.persistence.Authority;
import fr.fenmerex.habilitations.persistence.Group;
import fr.fenmerex.habilitations.persistence.User;
import fr.fenmerex.habilitations.ui.AuthorityDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.validation.Valid;

import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/authority")
public class AuthoritiesService extends AbstractRestController {
    /**
     * Message keys sent to the client on failure; AUTH_ID_NULL and ID_NULL hold the same key.
     */
    public static final String AUTH_LIST_NULL = "Server.Processing.AuthListNull";
    public static final String AUTH_ID_NULL = "Server.Processing.AuthIdNull";
    public static final String DATA_NULL = "Server.Processing.AuthDataNull";
    public static final String BAD_AUTH_NAME = "Server.Processing.BadAuthName";
    public static final String USER_ID_NULL = "Server.Processing.UserIdNull";
    public static final String ID_NULL = "Server.Processing.AuthIdNull";
    public static final String MODIF_NAME_EXISTS = "Server.Processing.ModifNameExists";
    public static final String BAD_ID = "Server.Processing.BadAuthId";
    public static final String BAD_DATABASE = "Server.Processing.DatabaseCorrupted";

    @PersistenceContext private EntityManager entityManager;

    @Secured("SECURITY_ADMIN")
    @RequestMapping(value = "{authId}/group", method = { RequestMethod.PUT, RequestMethod.POST }, consumes = "application/json")
    @Transactional
    @ResponseBody
    public void addGroupAuthorities(@RequestBody @Valid final Long[] groupIds, @PathVariable("authId") final Long authId) {
        Assert.notNull(groupIds, "Server.Processing.GroupIdNull");
        Assert.notNull(authId, AUTH_ID_NULL);

        for (final Long gid : groupIds) {
            final Group grp = entityManager.find(Group.class, gid);
            Assert.notNull(grp, "Server.Processing.BadId");
            final Set<Authority> auths = grp.getAuthorities();
            // getReference yields a proxy for the authority without loading it from the database.
            final Authority a = entityManager.getReference(Authority.class, authId);
            auths.add(a);
        }
    }

    @Secured("SECURITY_ADMIN")
    @RequestMapping(value = "{authId}/user", method = { RequestMethod.PUT, RequestMethod.POST }, consumes = "application/json")
    @Transactional
    @ResponseBody
    public void addUserAuthorities(@RequestBody @Valid final Long[] userIds, @PathVariable("authId") final Long authId) {
        Assert.notNull(userIds, "Server.Processing.BadUserId");
        Assert.notNull(authId, AUTH_ID_NULL);

        for (final Long uid : userIds) {
            final User user = entityManager.find(User.class, uid);
            Assert.notNull(user, "Server.Processing.BadUserId");
            final Set<Authority> auths = user.getAuthorities();
            final Authority a = entityManager.getReference(Authority.class, authId);
            auths.add(a);
        }
    }

    @Secured("SECURITY_ADMIN")
    @RequestMapping(method = RequestMethod.POST, consumes = "application/json")
    @Transactional
    @ResponseBody
    public AuthorityDTO createAuthority(@RequestBody @Valid final AuthorityDTO authority) {

        Assert.notNull(authority, DATA_NULL);
        Assert.hasText(authority.getAuthority(), BAD_AUTH_NAME);

        // createEntity builds the entity from the DTO, and the response DTO is built from the
        // persisted entity, not from the request.
        final Authority a = authority.createEntity();

        entityManager.persist(a);
        return AuthorityDTO.buildDTO(a);
    }

    @Secured("SECURITY_ADMIN")
    @RequestMapping(value = "{authorityId}", method = RequestMethod.DELETE)
    @Transactional
    @ResponseBody
    public void deleteAuthority(@PathVariable("authorityId") final Long id) {
        // Deleting an id that does not exist does nothing and returns normally, so repeating the
        // call is harmless.
        Assert.notNull(id, AUTH_ID_NULL);
        final Authority auth = entityManager.find(Authority.class, id);
        if (auth != null) {
            entityManager.remove(auth);
        }
    }

    @Secured("SECURITY_ADMIN")
    @RequestMapping(value = "{authorityId}", method = RequestMethod.GET)
    @Transactional
    @ResponseBody
    public AuthorityDTO getAuthority(@PathVariable("authorityId") final Long id) {
        Assert.notNull(id, AUTH_ID_NULL);
        final Authority auth = entityManager.find(Authority.class, id);

        // A missing id is reported with BAD_ID instead of returning an empty body.
        Assert.notNull(auth, BAD_ID);
        return AuthorityDTO.buildDTO(auth);
    }

    @RequestMapping(params = "groupId", method = RequestMethod.GET)
    @Transactional
    @ResponseBody
    public Collection<AuthorityDTO> findGroupAuthorities(@RequestParam("groupId") final Long groupId,
            @RequestParam(value = "recursive", required = false, defaultValue = "true") final boolean recursive) {
        Assert.notNull(groupId, "Server.Processing.GroupIdNull");

        final Group grp = entityManager.find(Group.class, groupId);
        Assert.notNull(grp, "Server.Processing.BadId");
        if (recursive) {
            final Set<AuthorityDTO> auths = new HashSet<>();
            auths.addAll(entitiesToDTOs(grp.getAuthorities(), false));
            auths.addAll(entitiesToDTOs(grp.findInheritedAuthorities(), true));
            return auths;
        } else {
            return entitiesToDTOs(grp.getAuthorities(), false);
        }
    }

    @RequestMapping(params = "userId", method = RequestMethod.GET)
    @Transactional
    @ResponseBody
    public Collection<AuthorityDTO> findUserAuthorities(@RequestParam("userId") final Long userId) {
        Assert.notNull(userId, USER_ID_NULL);

        final User user = entityManager.find(User.class, userId);
        Assert.notNull(user, "Server.Processing.BadUserId");
        final Set<AuthorityDTO> auths = new HashSet<>();
        auths.addAll(entitiesToDTOs(user.getAuthorities(), false));
        auths.addAll(entitiesToDTOs(user.findInheritedAuthorities(), true));
        return auths;
    }

    @RequestMapping(method = RequestMethod.GET)
    @Transactional
    @ResponseBody
    public List<AuthorityDTO> findAllAuthorities() {
        // Loads every authority; all of them are flagged not inherited, since no owner is
        // involved.
        final TypedQuery<Authority> qry = entityManager.createQuery("select auth from fr.fenmerex.habilitations.persistence.Authority auth", Authority.class);

        final List<Authority> auths = qry.getResultList();
        return entitiesToDTOs(auths, false);
    }

    @Secured("SECURITY_ADMIN")
    @RequestMapping(method = RequestMethod.PUT, consumes = "application/json")
    @Transactional
    @ResponseBody
    public void updateAuthority(@RequestBody @Valid final AuthorityDTO authority) {
        Assert.notNull(authority, DATA_NULL);
        Assert.notNull(authority.getId(), ID_NULL);
        // The PUT form takes the id from the body and delegates to the path-id variant, which
        // repeats the checks.
        updateAuthority(authority.getId(), authority);
    }

    @Secured("SECURITY_ADMIN")
    @RequestMapping(value = "{authorityId}", method = RequestMethod.POST, consumes = "application/json")
    @Transactional
    @ResponseBody
    public void updateAuthority(@PathVariable("authorityId") final Long id, @RequestBody @Valid final AuthorityDTO authority) {
        Assert.notNull(authority, DATA_NULL);
        Assert.notNull(authority.getId(), ID_NULL);
        Assert.hasText(authority.getAuthority(), BAD_AUTH_NAME);
        final Authority auth = entityManager.find(Authority.class, id);

        Assert.notNull(auth, BAD_ID);
        // Looks up the new name to keep names unique. Example: renaming authority 4 to "B" while
        // authority 9 is already "B" throws MODIF_NAME_EXISTS. Keeping 4's own current name
        // matches itself and goes ahead.
        final Authority authHomonyme = findByAuthorisation(authority.getAuthority());
        if (authHomonyme != null) {
            // Le cas honnête : on modifie l'autorisation en base
            if (auth.getId().equals(authHomonyme.getId())) {
                // updateEntity copies the DTO onto the managed entity, and the change is written
                // at commit.
                authority.updateEntity(auth);
            } else {
                throw new RestResponseExeption(MODIF_NAME_EXISTS);
            }
        } else {
            // Aucune autorisation de ce nom : on renomme l'autorisation en base
            authority.updateEntity(auth);
        }
    }

    /**
     * Returns the single authority with exactly this name, or null if there is none. A null name
     * throws DATA_NULL, and more than one match throws BAD_DATABASE.
     */
    public Authority findByAuthorisation(final String authority) {
        if (authority == null) {
            throw new RestResponseExeption(DATA_NULL);
        }
        final TypedQuery<Authority> qry = entityManager.createQuery("select a from fr.fenmerex.habilitations.persistence.Authority a where a.authority=:auth",
                Authority.class);
        qry.setParameter("auth", authority);
        try {
            return qry.getSingleResult();
        } catch (final NoResultException ex) {
            // Pas de résultat, legal
            // on renvoie null
            return null;
        } catch (final NonUniqueResultException ex) {
            // corruption de base (anomalie grave !)
            throw new RestResponseExeption(BAD_DATABASE);
        }
    }

    /**
     * Keeps the input's iteration order and tags every DTO with the same inherited flag.
     */
    private List<AuthorityDTO> entitiesToDTOs(final Collection<Authority> auths, final boolean inherited) {
        final List<AuthorityDTO> authorities = new ArrayList<>();
        for (final Authority a : auths) {
            authorities.add(AuthorityDTO.buildDTO(a, inherited));
        }
        return authorities;
    }

    @RequestMapping(value = "{authId}/user/{userId}", method = RequestMethod.DELETE)
    @Transactional
    @Secured("SECURITY_ADMIN")
    @ResponseBody
    public void removeUserAuthority(@PathVariable("userId") final Long userId, @PathVariable("authId") final Long authId) {
        Assert.notNull(userId, USER_ID_NULL);
        Assert.notNull(authId, ID_NULL);
        final Authority auth = entityManager.find(Authority.class, authId);
        Assert.notNull(auth, BAD_ID);
        final Set<User> users = auth.getUsers();
        final User u = entityManager.find(User.class, userId);
        if (u != null) {
            users.remove(u);
        }
    }

    @RequestMapping(value = "{authId}/group/{groupId}", method = RequestMethod.DELETE)
    @Transactional
    @Secured("SECURITY_ADMIN")
    @ResponseBody
    public void removeGroupAuthority(@PathVariable("groupId") final Long groupId,
            @PathVariable("authId") final Long authId) {
        // A null group id is reported with the USER_ID_NULL key.
        Assert.notNull(groupId, USER_ID_NULL);
        Assert.notNull(authId, ID_NULL);
        final Authority auth = entityManager.find(Authority.class, authId);
        Assert.notNull(auth, BAD_ID);
        // Mirrors removeUserAuthority for the authority's group set: an unknown group leaves the
        // set unchanged.
        final Set<Group> groups = auth.getGroups();
        final Group g = entityManager.find(Group.class, groupId);
        if (g != null) {
            groups.remove(g);
        }
    }
}
