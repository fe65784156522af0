/*
 * Unit-tests inheritance on plain entity objects, with no database or Spring. It builds the chain
 * A > B > C, puts a user in C, and checks what each lookup collects. It also checks that merging a
 * direct and an inherited DTO of the same item keeps the direct one.
 */
package fr.fenmerex.habilitations.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.fenmerex.habilitations.ui.AuthorityDTO;
import fr.fenmerex.habilitations.ui.GroupDTO;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Héritage dans l'arbre des groupes : A au-dessus de B au-dessus de C, l'utilisateur dans C.
 */
public class InheritanceTest {

    /**
     * Static counter shared by both tests, so every entity gets a distinct id; AuthorityDTO
     * equality relies on the id.
     */
    private static long ids = 1;

    private static Authority auth(String name) {
        Authority a = new Authority();
        a.setId(ids++);
        a.setAuthority(name);
        return a;
    }

    private static Group group(Group parent, Authority auth) {
        Group g = new Group();
        g.setId(ids++);
        g.setParent(parent);
        g.getAuthorities().add(auth);
        return g;
    }

    @Test
    public void inheritanceRunsDownTheTree() {
        Authority ra = auth("RA"), rb = auth("RB"), rc = auth("RC"), ru = auth("RU");
        Group a = group(null, ra), b = group(a, rb), c = group(b, rc);
        User u = new User();
        u.getGroups().add(c);
        u.getAuthorities().add(ru);

        // C inherits from B and A but not its own RC.
        assertEquals(new HashSet<>(Arrays.asList(ra, rb)), c.findInheritedAuthorities());
        assertTrue(a.findInheritedAuthorities().isEmpty());
        assertEquals(new HashSet<>(Arrays.asList(a, b)), u.findInheritedGroups());
        // RU is the user's own authority, so the group-based lookup leaves it out.
        assertEquals(new HashSet<>(Arrays.asList(ra, rb, rc)), u.findInheritedAuthorities());
    }

    @Test
    public void directCopyStaysWhenMergedWithInherited() {
        Authority ra = auth("RA");
        Set<AuthorityDTO> auths = new HashSet<>();
        auths.add(AuthorityDTO.buildDTO(ra, false));
        // Same id, so the set already holds an equal element; HashSet.add keeps the first one, the
        // direct copy.
        auths.add(AuthorityDTO.buildDTO(ra, true));
        assertEquals(1, auths.size());
        assertFalse(auths.iterator().next().isInherited());

        Group a = group(null, ra);
        // The same group passed as both arguments must yield a single entry, not marked as
        // inherited.
        Set<GroupDTO> groups = GroupDTO.buildLiteSet(Collections.singleton(a), Collections.singleton(a));
        assertEquals(1, groups.size());
        assertFalse(groups.iterator().next().getInherited());
    }
}
