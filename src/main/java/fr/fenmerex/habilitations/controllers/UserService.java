/*
 * REST controller mounted at /user that reads, creates, updates and deletes user entities through
 * JPA and returns them as UserDTO objects, either full (with authorities and groups) or lite. Each
 * endpoint checks its input with Assert, which throws RestResponseExeption carrying one of the
 * message keys below. findByUsername is shared by the current-user, create and update paths to
 * find a name stored in either letter case. Writes change managed entities inside @Transactional
 * methods, so JPA writes them back when the transaction commits. Authority grants and LDAP import
 * also go through here, with LDAP lookups delegated to LdapHelper and group hierarchy lookups to
 * GroupService.
 */
package fr.fenmerex.habilitations.controllers;

import com.codahale.metrics.annotation.Timed;

import fr.fenmerex.habilitations.controllers.errors.Assert;
import fr.fenmerex.habilitations.controllers.errors.RestResponseExeption;
import fr.fenmerex.habilitations.persistence.Authority;
import fr.fenmerex.habilitations.persistence.Group;
import fr.fenmerex.habilitations.persistence.User;
import fr.fenmerex.habilitations.ui.CurrentUserUI;
import fr.fenmerex.habilitations.ui.UserDTO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Servie REST de la gestion des utilisateurs.
 *
 */
@Controller
@RequestMapping("/user")
public class UserService extends AbstractRestController {

    private static Logger TLOGGER = LoggerFactory.getLogger(UserService.class);
    /**
     * Message keys carried by the RestResponseExeption thrown on each failure, directly or through
     * Assert.
     */
    public static final String ALREADY_EXISTS = "Server.Processing.UserAlreadyExists";
    public static final String MODIF_ALREADY_EXISTS = "Server.Processing.ModifUserAlreadyExists";
    public static final String BAD_USERNAME = "Server.Processing.BadUsername";
    public static final String BAD_DATA = "Server.Processing.BadUserData";
    public static final String BAD_ID = "Server.Processing.BadUserId";
    public static final String ID_NULL = "Server.Processing.UserIdNull";
    public static final String NOT_FOUND = "Server.Processing.UserNotFound";
    public static final String BAD_DATABASE = "Server.Processing.BadDatabase";

    /**
     * Container-injected persistence context used for every query, find, persist and remove in
     * this controller.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Used only by importLDAPUser.
     */
    @Inject
    private LdapHelper ldapHelper;
    
    /**
     * Used only by findByAuthId to get the groups returned by findAllChildGroups for each group
     * holding the authority.
     */
    @Inject
    private GroupService groupService;
    
    /**
     * Retourne les informations de l'utilisateur courant : badge, nom et prénom.
     *
     * @param request
     * @return CurrentUser
     */
    @RequestMapping(value = "current", method = RequestMethod.GET)
    @ResponseBody
    @Timed(absolute = true, name = "user/current")
    public CurrentUserUI getCurrentUser(HttpServletRequest request) {
        // Name of the user authenticated by the servlet container; null when the request is
        // unauthenticated, in which case findByUsername throws a NullPointerException from
        // toLowerCase, caught below.
        String badge = request.getRemoteUser();
        CurrentUserUI cuser = new CurrentUserUI();
        try {

            User u = findByUsername(badge);

            // Set only after the lookup succeeds, so a failed lookup returns an object with every
            // field unset.
            cuser.setUsername(badge);

            cuser.setFirstName(u.getFirstName());
            cuser.setLastName(u.getLastName());
        } catch (Exception ex) {
            TLOGGER.error("getUserInfo ", ex);
        }

        return cuser;
    }

    /**
     * Liste les utilisateurs dans un groupe.
     *
     * @param groupId l'identifiant du groupe
     * @return la liste des utilisateurs du goupe
     */
    @RequestMapping(method = RequestMethod.GET, params = "groupId")
    @Transactional
    @Timed(absolute = true, name = "user?groupsId")
    @ResponseBody
    public List<UserDTO> findUsersInGroup(@RequestParam("groupId") Long groupId) {
        // A null id gives ID_NULL, an id with no group gives BAD_ID.
        Assert.notNull(groupId, ID_NULL);

        Group g = entityManager.find(Group.class, groupId);
        Assert.notNull(g, BAD_ID);
        Set<User> users = g.getUserMembers();
        List<UserDTO> userDTOs = new ArrayList<UserDTO>();
        for (User usr : users) {
            // Each member gets the full DTO with its authorities and groups, marked as not
            // inherited.
            userDTOs.add(UserDTO.buildDTO(usr, false));
        }
        return userDTOs;
    }

    /**
     * Création d'un utilisateur à partir des données spécifiées.
     *
     * @param user les information de l'utilisateur à créer
     * @return les informations de l'utilisateurs créé.
     */
    @Secured("SECURITY_ADMIN")
    @RequestMapping(method = RequestMethod.POST, consumes = "application/json")
    @Transactional
    @Timed(absolute = true, name = "user/create")
    @ResponseBody
    public UserDTO createUser(@RequestBody @Valid UserDTO user) {
        Assert.notNull(user, BAD_DATA);
        Assert.hasText(user.getUsername(), BAD_USERNAME);

        try {
            // Reaching the next line means a user already holds this name in lower or upper case.
            findByUsername(user.getUsername());

            throw new RestResponseExeption(ALREADY_EXISTS);
        } catch (NoResultException ok) {
            // Ok pas de resultat.
            User u = user.createEntity();
            // createEntity copies any id sent by the client; clearing it makes persist insert a
            // new row instead of targeting an existing id.
            u.setId(null);

            entityManager.persist(u);
            // The id now held by the entity is copied back so the caller receives the stored
            // user's id.
            user.setId(u.getId());

            return user;
        } catch (NonUniqueResultException ex) {
            // Both the lowercase and uppercase forms of the name exist as separate rows, so no
            // single user can be chosen.
            throw new RestResponseExeption(BAD_DATABASE);
        }
    }

    /**
     * Supprime l'utilisateur.
     *
     */
    @RequestMapping(value = "{id}", method = RequestMethod.DELETE)
    @Transactional
    @Secured("SECURITY_ADMIN")
    @ResponseBody
    @Timed(absolute = true, name = "user/delete")
    public void deleteUser(@PathVariable("id") Long userId) {
        Assert.notNull(userId, ID_NULL);
        User user = entityManager.find(User.class, userId);

        // Deleting an id that does not exist is a silent no-op, so repeating a delete gives the
        // same result.
        if (user != null) {
            entityManager.remove(user);
        }
    }
    
    /**
     * Importation d'un utilisateur LDAP.
     *
     * @param username Le nom d'utilisateur dans l'annuaire LDAP
     * @return L'utilisateur
     */
    @RequestMapping(value = "ldap/{username}", method = RequestMethod.GET)
    @Secured("SECURITY_ADMIN")
    @Timed(absolute = true, name = "user/ldap")
    @ResponseBody
    public UserDTO importLDAPUser(@PathVariable("username") String username) {
        Assert.hasText(username, BAD_USERNAME);
        // No transaction and no persist here: the DTO returned by the helper is only sent back to
        // the client, which must POST it to create the user.
        return ldapHelper.lookUpUser(username);

    }

    /**
     * Mise a jour d'un utilisateur.
     *
     */
    @RequestMapping(value = "{id}", method = RequestMethod.POST, consumes = "application/json")
    @Transactional
    @Secured("SECURITY_ADMIN")
    @ResponseBody
    @Timed(absolute = true, name = "user/update")
    public void updateUser(@PathVariable("id") Long id, @RequestBody @Valid UserDTO userDTO) {
        Assert.notNull(userDTO, BAD_DATA);
        Assert.notNull(userDTO.getId(), ID_NULL);
        Assert.hasText(userDTO.getUsername(), BAD_USERNAME);
        User user = null;
        try {
            // A name already held by a user other than the one in the path is refused. No match
            // at all is accepted, which allows renaming.
            user = findByUsername(userDTO.getUsername());
            if (user == null || !user.getId().equals(id)) {
                throw new RestResponseExeption(MODIF_ALREADY_EXISTS);
            }
        } catch (NoResultException ok) {
            // ok
        } catch (NonUniqueResultException ex) {
            // Two rows match the name in different letter cases.
            throw new RestResponseExeption(BAD_DATABASE);
        }
        // The entity updated is the one named in the path, as in the name check above.
        user = entityManager.find(User.class, id);
        Assert.notNull(user, BAD_ID);
        // The entity is managed within this transaction, so the copied fields are written at
        // commit without a merge; id, authorities and groups are left unchanged.
        userDTO.updateEntity(user);

    }

    /**
     * Retrieve and return all user details
     *
     * @return list of {@link UserDTO}
     */
    @RequestMapping(method = RequestMethod.GET)
    @Transactional
    @Timed(absolute = true, name = "user/all")
    @ResponseBody
    public List<UserDTO> findAllUsers() {

        // Every user is returned, each converted with the full DTO, so the transaction keeps the
        // persistence context open while buildDTO reads each user's authority and group
        // collections.
        TypedQuery<User> qry = entityManager.createQuery("select u from fr.fenmerex.habilitations.persistence.User u", User.class);
        List<User> users = qry.getResultList();
        List<UserDTO> userDetails = new ArrayList<UserDTO>();
        for (User usr : users) {
            userDetails.add(UserDTO.buildDTO(usr, false));
        }

        return userDetails;
    }

    /**
     * Retourne l'utilisateur dont on connaît l'identifiant.
     *
     * @param id
     * @return un UserDTO
     */
    @RequestMapping(value = "{id}", method = RequestMethod.GET)
    @Transactional
    @ResponseBody
    @Timed(absolute = true, name = "user/id")
    public UserDTO findById(@PathVariable("id") Long id) {
        // Unlike the other endpoints, a null id reports BAD_ID rather than ID_NULL.
        Assert.notNull(id, BAD_ID);
        User user = entityManager.find(User.class, id);
        Assert.notNull(user, BAD_ID);
        return UserDTO.buildDTO(user, false);
    }

    
    /**
     * Matches the name as all lowercase or all uppercase; for "a12345" it looks for "a12345" or
     * "A12345". getSingleResult throws NoResultException when neither exists and
     * NonUniqueResultException when both do, and callers branch on those exceptions.
     */
    private User findByUsername(String username) {
        TypedQuery<User> qry = entityManager.createQuery("select u from fr.fenmerex.habilitations.persistence.User u where u.username=:lusername or u.username=:husername", User.class);
        qry.setParameter("lusername", username.toLowerCase());
        qry.setParameter("husername", username.toUpperCase());
        return qry.getSingleResult();
    }
    
    /**
     * Retrouve les utilisateurs associés à un droit donné
     * - en tant que bénéficiaire direct (onglet Bénéficiaires),
     * - en tant que bénéficiaire indirect (onglet Bénéficiaire via groupe), y compris via des sous-groupes.
     *
     * @param authId l'identifiant du droit
     * @return l'ensemble des utilisateurs associés au droit
     */
    
    @RequestMapping(method = RequestMethod.GET, params = "authId")
    @Transactional
    @Timed(absolute = true, name = "user/?authId")
    @ResponseBody
    public Set<UserDTO> findByAuthId(@RequestParam("authId") Long authId) {
        Assert.notNull(authId, ID_NULL);

        Authority auth = entityManager.find(Authority.class, authId);
        Assert.notNull(auth, BAD_ID);
        // Users granted the authority directly.
        Set<User> users = auth.getUsers();        
        
        Set<User> inhUsers = new HashSet<User>();            
        Set<Group> groups = auth.getGroups();
        for(Group grp: groups) {
            // Members of the group itself and of each group returned for it are collected as
            // inherited users.
            Set<Group> chGroups = groupService.findAllChildGroups(grp.getId());
            inhUsers.addAll(grp.getUserMembers());            
            for( Group chg: chGroups) {
                inhUsers.addAll(chg.getUserMembers());
            }
        }
        // Direct users are added first and UserDTO equality is by username, so a user who is both
        // direct and inherited stays flagged as not inherited.
        return UserDTO.buildLiteSet(users, inhUsers);
    }      
    
    /**
     * Ajoute des autorisations à un utilisateur.
     *
     */
    @RequestMapping(value = "{id}/auth", method = RequestMethod.POST, consumes = "application/json")
    @Transactional
    @Secured("SECURITY_ADMIN")
    @ResponseBody
    @Timed(absolute = true, name = "user/auth/POST")
    public void addAuthToUser(@RequestBody @Valid Long[] authIds, @PathVariable("id") Long userId) {
        // A missing body gives BAD_DATA, a missing path id ID_NULL, an unknown user BAD_ID.
        Assert.notNull(authIds, BAD_DATA);
        Assert.notNull(userId, ID_NULL);
        User u = entityManager.find(User.class, userId);
        Assert.notNull(u, BAD_ID);
        u.getAuthorities();

        // Each id must resolve to an authority; an unknown id throws an unchecked exception, so
        // the transaction rolls back and grants added earlier in the loop are undone.
        for (Long authId : authIds) {
            Authority auth = entityManager.find(Authority.class, authId);
            Assert.notNull(auth, "Server.Processing.BadAuthId");
            // The link is added from the authority side; getUsers is a Set, so a duplicate id or
            // an existing grant adds nothing.
            auth.getUsers().add(u);
        }
    }
}
