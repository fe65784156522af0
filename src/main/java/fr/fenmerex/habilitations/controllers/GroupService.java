/*
 * Exposes REST endpoints under /group that list, create, update and delete groups arranged as a
 * parent/child tree, and attach users and authorities to them, working on JPA entities through the
 * injected EntityManager. Read endpoints turn entities into GroupDTO objects before returning
 * them. Write endpoints are transactional and limited to SECURITY_ADMIN. Create and update first
 * check the name with findGroupName, where NoResultException means the name is free. Update also
 * walks the ancestor chain with isAncestor so that it can refuse a parent that would form a cycle.
 * findAllChildGroups recurses down the tree to gather descendants for the authority lookup.
 */
package fr.fenmerex.habilitations.controllers;

import fr.fenmerex.habilitations.controllers.errors.Assert;
import fr.fenmerex.habilitations.controllers.errors.RestResponseExeption;
import fr.fenmerex.habilitations.persistence.Authority;
import fr.fenmerex.habilitations.persistence.Group;
import fr.fenmerex.habilitations.persistence.User;
import fr.fenmerex.habilitations.ui.GroupDTO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.validation.Valid;

import org.springframework.http.HttpStatus;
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
 * Controller Spring REST de gestion des groupes
 * 
 */

@Controller
@RequestMapping("/group")
public class GroupService extends AbstractRestController {

	/**
	 * Message keys passed to Assert and RestResponseExeption; each names the failure reported to
	 * the client.
	 */
	public static final String	BAD_GROUPNAME			= "Server.Processing.BadGroupName" ;
	public static final String	BAD_ID					= "Server.Processing.BadId" ;
	public static final String	BAD_DATA				= "Server.Processing.BadGroupData" ;
	public static final String	ID_NULL					= "Server.Processing.GroupIdNull" ;
	public static final String	PARENT_ID_NULL			= "Server.Processing.GroupParentIdNull" ;
	public static final String	PARENT_NOT_FOUND		= "Server.Processing.ParentNotFound" ;
	public static final String	NOT_FOUND				= "Server.Processing.GroupNotFound" ;
	public static final String	GROUP_CYCLE				= "Server.Processing.GroupCycle" ;
	public static final String	NAME_ALREADY_EXISTS		= "Server.Processing.GroupNameExistes" ;
	public static final String	MODIF_NAME_ALREADY_EXISTS	= "Server.Processing.ModifGroupNameExistes" ;
	public static final String	BAD_DATABASE			= "Server.Processing.BadDatabase" ;

	@PersistenceContext
	private EntityManager		entityManager ;

	/**
	 * Returns every group, each converted with GroupDTO.buildDTO; an empty table yields an empty
	 * list.
	 */
	@RequestMapping(method = RequestMethod.GET)
	@Transactional
	public @ResponseBody
	List<GroupDTO> findAllGroups() {
		TypedQuery<Group> qry = entityManager.createQuery("select g from fr.fenmerex.habilitations.persistence.Group g", Group.class) ;
		List<Group> groups = qry.getResultList() ;
		List<GroupDTO> gDetails = new ArrayList<GroupDTO>() ;
		for (Group g : groups) {
			gDetails.add(GroupDTO.buildDTO(g)) ;
		}
		return gDetails ;
	}

	/**
	 * The class mapping adds the /group prefix, so this answers /group/group/{groupId} and returns
	 * only the direct children of that group, not deeper descendants.
	 */
	@RequestMapping(value = "group/{groupId}", method = RequestMethod.GET)
	@Transactional
	public @ResponseBody
	List<GroupDTO> findGroupsInGroup(@PathVariable("groupId") Long groupId) {
		Assert.notNull(groupId, ID_NULL) ;

		// A group with no children and an id that matches no group both give an empty list rather
		// than an error.
		TypedQuery<Group> qry = entityManager.createQuery("select g from fr.fenmerex.habilitations.persistence.Group g where g.parent.id=:parentId",
				Group.class) ;
		qry.setParameter("parentId", groupId) ;
		List<Group> groups = qry.getResultList() ;

		return GroupDTO.buildDTOList(groups) ;
	}

	/**
	 * Remonte la hiérarchie depuis childId et indique si parentId en fait partie
	 */
	private boolean isAncestor(Long childId, Long parentId) {
		// Moves up one parent link per pass and compares only the ancestors, never childId itself,
		// so callers must check equality separately; with C under B under A, childId C and
		// parentId A compare B, then A, and return true.
		Long gid = childId ;
		do {
			Group g = entityManager.getReference(Group.class, gid) ;
			if (g.getParent() != null) {
				gid = g.getParent().getId() ;
				if (parentId.equals(gid)) {
					return true ;
				}
			} else {
				gid = null ;
			}
		} while (gid != null) ;
		return false ;
	}

	/**
	 * Creation d'un groupe
	 */
	@RequestMapping(method = RequestMethod.POST, consumes = "application/json")
	@Transactional
	@Secured("SECURITY_ADMIN")
	public @ResponseBody
	GroupDTO createGroup(@RequestBody @Valid GroupDTO groupDTO) {
		Assert.notNull(groupDTO, BAD_DATA) ;
		Assert.hasText(groupDTO.getName(), BAD_GROUPNAME) ;

		// getSingleResult throws NoResultException when the name is unused, which is the accepted
		// path; a match means the name is taken, and several matches are reported as BAD_DATABASE.
		try {
			Group group = findGroupName(groupDTO.getName()) ;
			if  (group != null) {
				throw new RestResponseExeption(NAME_ALREADY_EXISTS) ;
			}
		} catch (NoResultException ok) {
		} catch (NonUniqueResultException ex) {
			throw new RestResponseExeption(BAD_DATABASE) ;
		}

		Group parentGroup = null ;
		if (groupDTO.getParent() != null) {
			// A parent object without an id is rejected rather than treated as no parent.
			Assert.notNull(groupDTO.getParent().getId(), PARENT_ID_NULL) ;
			parentGroup = entityManager.find(Group.class, groupDTO.getParent().getId()) ;
			Assert.notNull(parentGroup, PARENT_NOT_FOUND) ;
		}

		Group group = groupDTO.createEntity() ;
		// Clearing the id keeps a client-supplied id from being used for the new row.
		group.setId(null) ;
		entityManager.persist(group) ;
		if (parentGroup != null) {
			// Setting the parent after persist still reaches the database, because the entity
			// remains managed until the transaction commits.
			group.setParent(parentGroup) ;
		}
		// The request DTO is sent back with the entity's id copied in; its other fields are echoed
		// as received.
		groupDTO.setId(group.getId()) ;
		return groupDTO ;
	}

	/**
	 * Exact-name lookup: getSingleResult throws NoResultException when nothing matches and
	 * NonUniqueResultException when several rows match, and callers turn these into responses.
	 */
	private Group findGroupName(String groupName) {
		TypedQuery<Group> qry = entityManager.createQuery("select g from fr.fenmerex.habilitations.persistence.Group g where g.name=:groupName",
				Group.class) ;
		qry.setParameter("groupName", groupName) ;
		return qry.getSingleResult() ;
	}

	/**
	 * Suppression d'un groupe.
	 * 
	 * @param groupId: id du groupe a supprimer
	 */
	@RequestMapping(value = "{groupId}", method = RequestMethod.DELETE)
	@Transactional
	@Secured("SECURITY_ADMIN")
	public @ResponseBody
	void deleteGroup(@PathVariable("groupId") Long groupId) {
		Assert.notNull(groupId, ID_NULL) ;
		Group g = entityManager.find(Group.class, groupId) ;

		// Deleting an unknown id does nothing, so repeating the call still succeeds.
		if (g != null) {
			entityManager.remove(g) ;
		}
	}

	/**
	 * Modification d'un groupe
	 */
	@RequestMapping(value = "{id}", method = RequestMethod.POST, consumes = "application/json")
	@Transactional
	@Secured("SECURITY_ADMIN")
	public @ResponseBody
	void updateGroup(@PathVariable("id") Long id, @RequestBody @Valid GroupDTO groupDTO) {
		Assert.notNull(groupDTO, BAD_DATA) ;
		Assert.notNull(groupDTO.getId(), ID_NULL) ;
		Assert.hasText(groupDTO.getName(), BAD_GROUPNAME) ;

		Group group = null ;
		try {
			group = findGroupName(groupDTO.getName()) ;
			// A match on the group's own id is allowed, so saving without renaming passes; only
			// another group holding the same name is rejected.
			if  (group != null && !group.getId().equals(groupDTO.getId())) {
				throw new RestResponseExeption(MODIF_NAME_ALREADY_EXISTS) ;
			}
		} catch (NoResultException ok) {
		} catch (NonUniqueResultException ex) {
			throw new RestResponseExeption(BAD_DATABASE) ;
		}

		group = entityManager.find(Group.class, groupDTO.getId()) ;
		Assert.notNull(group, BAD_ID) ;
		// When the body carries no parent, this branch leaves the parent link untouched.
		if (groupDTO.getParent() != null) {
			Assert.notNull(groupDTO.getParent().getId(), PARENT_ID_NULL) ;
			Group parentGroup = entityManager.find(Group.class, groupDTO.getParent().getId()) ;
			Assert.notNull(parentGroup, PARENT_NOT_FOUND) ;
			// Rejects a new parent that is this group or lies below it. With C under B under A,
			// making C (or A itself) the parent of A would close a loop.
			if (groupDTO.getId().equals(groupDTO.getParent().getId()) || isAncestor(groupDTO.getParent().getId(), groupDTO.getId())) {
				throw new RestResponseExeption(GROUP_CYCLE) ;
			}
			group.setParent(parentGroup) ;
		}

		// The remaining DTO fields are copied onto the managed entity and written at commit.
		groupDTO.updateEntity(group) ;
	}

	/**
	 * Affectation d'utilisateurs à un groupe
	 */
	@RequestMapping(value = "{groupId}/user", method = RequestMethod.POST, consumes = "application/json")
	@Transactional
	@Secured("SECURITY_ADMIN")
	public @ResponseBody
	void addUsersToGroup(@RequestBody @Valid Long[] userIds, @PathVariable("groupId") Long groupId) {
		Assert.notNull(userIds, BAD_DATA) ;
		Assert.notNull(groupId, ID_NULL) ;

		Group g = entityManager.find(Group.class, groupId) ;
		Assert.notNull(g, BAD_ID) ;

		// chargement de la collection des membres
		g.getUserMembers() ;
		// The group is added to each user's own group set; the first unknown user id stops the
		// loop through Assert.
		for (Long uid : userIds) {
			User user = entityManager.find(User.class, uid) ;
			Assert.notNull(user, "Server.Processing.BadUserId") ;
			user.getGroups().add(g) ;
		}
	}

	/**
	 * Affectation d'autorisations à un groupe
	 */
	@RequestMapping(value = "{groupId}/auth", method = RequestMethod.POST, consumes = "application/json")
	@Transactional
	@Secured("SECURITY_ADMIN")
	public @ResponseBody
	void addAuthToGroup(@RequestBody @Valid Long[] authIds, @PathVariable("groupId") Long groupId) {
		Assert.notNull(authIds, BAD_DATA) ;
		Assert.notNull(groupId, ID_NULL) ;

		Group g = entityManager.find(Group.class, groupId) ;
		Assert.notNull(g, BAD_ID) ;

		// chargement de la collection des autorisations
		g.getAuthorities() ;
		// The group is added to each authority's group set; the first unknown authority id stops
		// the loop through Assert.
		for (Long authId : authIds) {
			Authority auth = entityManager.find(Authority.class, authId) ;
			Assert.notNull(auth, "Server.Processing.BadAuthId") ;
			auth.getGroups().add(g) ;
		}
	}

	/**
	 * Supprime un user d'un groupe 
	 */
	@RequestMapping(value = "{groupId}/user/{userId}", method = RequestMethod.DELETE)
	@Transactional
	@Secured("SECURITY_ADMIN")
	public @ResponseBody
	void removeUserFromGroup(@PathVariable("userId") Long userId, @PathVariable("groupId") Long groupId) {
		Assert.notNull(userId, BAD_DATA) ;
		Assert.notNull(groupId, ID_NULL) ;

		Group g = entityManager.find(Group.class, groupId) ;
		Assert.notNull(g, BAD_ID) ;
		// An unknown user id, or a user who is not a member, leaves the member set unchanged.
		Set<User> users = g.getUserMembers() ;
		User u = entityManager.find(User.class, userId) ;
		if (u != null) {
			users.remove(u) ;
		}
	}

	/**
	 * Renvoie un groupe a partir de son id 
	 */
	@RequestMapping(value = "{groupId}", method = RequestMethod.GET)
	@Transactional
	public @ResponseBody
	GroupDTO findGroupById(@PathVariable("groupId") Long groupId) {
		Assert.notNull(groupId, BAD_ID) ;
		Group group = entityManager.find(Group.class, groupId) ;
		// An unknown id answers HTTP 404 carrying NOT_FOUND instead of a DTO.
		if (group != null) {
			return GroupDTO.buildDTO(group) ;
		} else {
			throw new RestResponseExeption(GroupService.NOT_FOUND, HttpStatus.NOT_FOUND) ;
		}
	}

	/**
	 * Selected instead of findAllGroups when the request has a userId parameter; merges the user's
	 * direct groups with those from findInheritedGroups through GroupDTO.buildLiteSet.
	 */
	@RequestMapping(method = RequestMethod.GET, params = "userId")
	@Transactional
	public @ResponseBody
	Set<GroupDTO> findAllGroupsForUser(@RequestParam("userId") Long userId) {
		Assert.notNull(userId, "Server.Processing.UserIdNull") ;
		User u = entityManager.find(User.class, userId) ;
		Assert.notNull(u, "Server.Processing.BadUserId") ;

		Set<Group> directGroups = u.getGroups() ;
		Set<Group> inheritedGroups = u.findInheritedGroups() ;
		
		return GroupDTO.buildLiteSet(directGroups, inheritedGroups) ;
	}

	/**
	 * Collects every descendant of groupId depth first, running one query per group visited, and
	 * leaves out the start group itself; for A with child B and grandchild C, calling it on A
	 * gives {B, C}. The set keeps a group that is reached twice from appearing twice.
	 */
	protected Set<Group> findAllChildGroups(Long groupId) {
		Set<Group> groups = new HashSet<Group>() ;

		TypedQuery<Group> qry = entityManager.createQuery("select g from fr.fenmerex.habilitations.persistence.Group g where g.parent.id=:parentId",
				Group.class) ;
		qry.setParameter("parentId", groupId) ;
		List<Group> children = qry.getResultList() ;

		groups.addAll(children) ;
		for (Group g : children) {
			groups.addAll(findAllChildGroups(g.getId())) ;
		}
		return groups ;
	}

	/**
	 * Selected when the request has an authId parameter; returns the groups that hold the
	 * authority directly, plus all of their descendants, through buildLiteList.
	 */
	@RequestMapping(method = RequestMethod.GET, params = "authId")
	@Transactional
	public @ResponseBody
	List<GroupDTO> findAllGroupsByAuthId(@RequestParam("authId") Long authId) {
		Assert.notNull(authId, "Server.Processing.UserIdNull") ;
		Authority auth = entityManager.find(Authority.class, authId) ;
		Assert.notNull(auth, "Server.Processing.BadUserId") ;

		Set<Group> groups = auth.getGroups() ;
		Set<Group> inhGroups = new HashSet<Group>() ;
		for (Group grp : groups) {
			inhGroups.addAll(findAllChildGroups(grp.getId())) ;
		}
		return GroupDTO.buildLiteList(groups,inhGroups) ;
	}

}
