/*
 * Runs the service end to end through MockMvc. Each request passes the Spring Security filter
 * chain before reaching the controllers, and logins are checked against an in-memory LDAP
 * directory loaded from an LDIF file. The directory starts once for the class, while each test
 * builds a fresh MockMvc and logs in the admin, whose session most calls reuse. The helpers build
 * on each other: call attaches that session, send adds a JSON body, json asserts 200 and parses
 * the body, and create returns the new id. Assertions compare sorted, comma-joined names, with a
 * star marking inherited entries.
 */
package fr.fenmerex.habilitations.controllers;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.Filter;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Les jobs de ../shared/jobs.md, par la configuration de web.xml (contexte Spring et chaîne de
 * filtres Spring Security), sur H2 en mémoire et l'annuaire du stub (stubs/people.ldif) servi en
 * mémoire. A00001 est l'administrateur des données de départ, A12345 une personne de l'annuaire
 * sans autorisation.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration({ "classpath:spring/habilitations-context.xml", "classpath:spring/security-context.xml" })
public class JobsTest {

    // Static because the JUnit class hooks that start and stop it are static; one server serves
    // every test in the class.
    private static InMemoryDirectoryServer ldap;

    @Autowired
    private WebApplicationContext wac;

    private MockMvc mvc;
    private MockHttpSession admin;

    @BeforeClass
    public static void startDirectory() throws Exception {
        // Base DN of the directory, which also ends the ldapName checked in the users test.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=fenmerex,dc=fr");
        // Plain LDAP listener on the loopback address, port 10390, with no TLS.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 10390, null));
        ldap = new InMemoryDirectoryServer(config);
        // The true flag clears any existing entries before importing; the path is a file path, not
        // a classpath resource.
        ldap.importFromLDIF(true, "stubs/people.ldif");
        ldap.startListening();
    }

    @AfterClass
    public static void stopDirectory() {
        // Closes open client connections as well as the listener.
        ldap.shutDown(true);
    }

    @Before
    public void setUp() throws Exception {
        // The security filter chain must be added by hand, because MockMvc built from the context
        // alone would bypass login and access checks.
        mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(wac.getBean("springSecurityFilterChain", Filter.class)).build();
        // Logs in afresh before every test, so no test depends on a session left by another.
        admin = login("A00001", "admin");
    }

    // A successful form login redirects to /user/current, so a wrong password fails the
    // expectation here rather than later. The returned session carries the authenticated security
    // context for later requests.
    private MockHttpSession login(String badge, String password) throws Exception {
        return (MockHttpSession) mvc.perform(post("/login").param("username", badge).param("password", password))
                .andExpect(redirectedUrl("/user/current")).andReturn().getRequest().getSession(false);
    }

    private ResultActions call(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request.session(admin));
    }

    private ResultActions send(MockHttpServletRequestBuilder request, String json) throws Exception {
        return call(request.contentType(MediaType.APPLICATION_JSON).content(json));
    }

    // Checks for 200 before parsing, so an error response fails with its status rather than with a
    // JSON parse error.
    private JsonNode json(ResultActions result) throws Exception {
        return new ObjectMapper().readTree(result.andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    // Expects the created resource back as JSON with its generated id.
    private long create(String url, String json) throws Exception {
        return json(send(post(url), json)).get("id").asLong();
    }

    // Example: group("Mid", 5) posts {"name":"Mid","parent":{"id":5}}; a null parent omits the
    // parent key, which makes a root.
    private long group(String name, Long parent) throws Exception {
        return create("/group", "{\"name\":\"" + name + "\"" + (parent == null ? "" : ",\"parent\":{\"id\":" + parent + "}") + "}");
    }

    /** Les valeurs du champ field d'une liste JSON, triées, suivies de * quand elles sont héritées. */
    private static String names(JsonNode list, String field) {
        // path returns a missing node when "inherited" is absent, and that reads as false, so
        // entries without the field get no star. get(field) returns null if the field itself is
        // missing.
        List<String> names = new ArrayList<>();
        for (JsonNode n : list) {
            names.add(n.get(field).asText() + (n.path("inherited").asBoolean() ? "*" : ""));
        }
        // Sorting makes the string independent of the order in which the server lists entries.
        // Example: Mid inherited and Low direct give "Low,Mid*".
        Collections.sort(names);
        return String.join(",", names);
    }

    // jobs 2 et 3
    @Test
    public void signOn() throws Exception {
        // No session, so the filter chain sends the request to the sign-on page instead of the
        // handler.
        mvc.perform(get("/user")).andExpect(redirectedUrlPattern("**/signon"));
        // A refused login redirects with the reason in the err parameter.
        mvc.perform(post("/login").param("username", "A00001").param("password", "wrong"))
                .andExpect(redirectedUrl("/signon?err=badCredentials"));
        // The admin's details come from the session set up in setUp.
        JsonNode current = json(call(get("/user/current")));
        assertEquals("A00001 Alain Admin", current.get("username").asText() + " " + current.get("firstName").asText() + " " + current.get("lastName").asText());
    }

    // 403 avec un message pour un utilisateur sans SECURITY_ADMIN ; l'autorisation héritée d'un groupe suffit
    @Test
    public void adminCallsNeedSecurityAdmin() throws Exception {
        // A12345 exists in the directory, so the login succeeds, but no database row gives it
        // authorities, so the admin call is refused.
        MockHttpSession user = login("A12345", "secret");
        mvc.perform(post("/authority").session(user).contentType(MediaType.APPLICATION_JSON).content("{\"authority\":\"NOPE\"}"))
                .andExpect(status().isForbidden()).andExpect(content().string("Access Denied"));

        // Takes the id of the first authority the admin listing returns as the one to grant.
        long adminAuth = json(call(get("/authority"))).get(0).get("id").asLong();
        long top = group("Admins", null), sub = group("AdminsSub", top);
        long marie = create("/user", "{\"username\":\"A54321\"}");
        // Grants it to the top group only; the new user joins the subgroup, so the right reaches
        // the user only through inheritance.
        send(post("/authority/" + adminAuth + "/group"), "[" + top + "]").andExpect(status().isOk());
        send(post("/group/" + sub + "/user"), "[" + marie + "]").andExpect(status().isOk());
        // The login happens after the links are made, because authorities are collected when the
        // user logs in.
        mvc.perform(get("/user/ldap/A12345").session(login("A54321", "secret"))).andExpect(status().isOk());
    }

    // jobs 4 à 8
    @Test
    public void users() throws Exception {
        long id = create("/user", "{\"username\":\"A20001\",\"firstName\":\"Paul\"}");
        // Shows that the duplicate check ignores case.
        send(post("/user"), "{\"username\":\"a20001\"}").andExpect(status().isBadRequest())
                .andExpect(content().string(UserService.ALREADY_EXISTS));
        send(post("/user"), "{\"username\":\"B20001\"}").andExpect(status().isBadRequest())
                .andExpect(content().string(containsString("Format de badge invalide")));
        assertTrue(names(json(call(get("/user"))), "username").contains("A20001"));

        long other = create("/user", "{\"username\":\"A20002\"}");
        // Renaming one user to another's badge is refused.
        send(post("/user/" + other), "{\"id\":" + other + ",\"username\":\"A20001\"}").andExpect(status().isBadRequest())
                .andExpect(content().string(UserService.MODIF_ALREADY_EXISTS));
        // The URL names one user while the body carries the other's id and badge; the same key
        // comes back.
        send(post("/user/" + id), "{\"id\":" + other + ",\"username\":\"A20002\"}").andExpect(status().isBadRequest())
                .andExpect(content().string(UserService.MODIF_ALREADY_EXISTS));
        send(post("/user/" + id), "{\"id\":" + id + ",\"username\":\"A20003\",\"lastName\":\"Durand\"}").andExpect(status().isOk());
        assertEquals("Durand", json(call(get("/user/" + id))).get("lastName").asText());

        call(delete("/user/" + id)).andExpect(status().isOk());
        // A deleted user answers 400 with the bad-id key, not 404.
        call(get("/user/" + id)).andExpect(status().isBadRequest()).andExpect(content().string(UserService.BAD_ID));

        // Read from the directory, not the database, so no user row is needed for A12345.
        JsonNode person = json(call(get("/user/ldap/A12345")));
        assertEquals("Jean Dupont jean.dupont@fenmerex.fr uid=A12345,ou=people,dc=fenmerex,dc=fr", person.get("firstName").asText() + " "
                + person.get("lastName").asText() + " " + person.get("email").asText() + " " + person.get("ldapName").asText());
    }

    // jobs 9, 10, 11, 16 à 19, 24 à 26 : liens directs et hérités dans un arbre de trois niveaux
    @Test
    public void linksAndInheritance() throws Exception {
        // Three-level tree Top > Mid > Low; member sits in Low, and direct holds TOP itself.
        long top = group("Top", null), mid = group("Mid", top), low = group("Low", mid);
        long direct = create("/user", "{\"username\":\"A30001\"}"), member = create("/user", "{\"username\":\"A30002\"}");
        long topAuth = create("/authority", "{\"authority\":\"TOP\"}"), midAuth = create("/authority", "{\"authority\":\"MID\"}");
        long userAuth = create("/authority", "{\"authority\":\"OWN\"}");

        // Links are made from both ends, group and authority, with POST and PUT, to exercise every
        // link endpoint.
        send(post("/group/" + low + "/user"), "[" + member + "]").andExpect(status().isOk());
        send(post("/group/" + top + "/auth"), "[" + topAuth + "]").andExpect(status().isOk());
        send(put("/authority/" + midAuth + "/group"), "[" + mid + "]").andExpect(status().isOk());
        send(post("/user/" + direct + "/auth"), "[" + topAuth + "]").andExpect(status().isOk());
        send(put("/authority/" + userAuth + "/user"), "[" + member + "]").andExpect(status().isOk());

        // Only direct members of Low are listed.
        assertEquals("A30002", names(json(call(get("/user?groupId=" + low))), "username"));
        // direct holds TOP itself, while member reaches it through Low, Mid and Top, hence the
        // star.
        assertEquals("A30001,A30002*", names(json(call(get("/user?authId=" + topAuth))), "username"));
        // A user's groups include the ancestors of the groups they are in, marked as inherited.
        assertEquals("Low,Mid*,Top*", names(json(call(get("/group?userId=" + member))), "name"));
        // Inheritance runs downward: Low gets MID from Mid, but Top, above Mid, is not listed.
        assertEquals("Low*,Mid", names(json(call(get("/group?authId=" + midAuth))), "name"));
        assertEquals("MID*,TOP*", names(json(call(get("/authority?groupId=" + low))), "authority"));
        // recursive=false drops inherited entries, and Low has no authority of its own.
        assertEquals("", names(json(call(get("/authority?groupId=" + low + "&recursive=false"))), "authority"));
        // OWN is member's own grant; MID and TOP come through the tree.
        assertEquals("MID*,OWN,TOP*", names(json(call(get("/authority?userId=" + member))), "authority"));

        // un lien retiré de l'autre côté disparaît de la base
        call(delete("/group/" + low + "/user/" + member)).andExpect(status().isOk());
        // Removal from the authority side must also clear the user's link, since both sides map
        // one join table.
        call(delete("/authority/" + userAuth + "/user/" + member)).andExpect(status().isOk());
        call(delete("/authority/" + midAuth + "/group/" + mid)).andExpect(status().isOk());
        // Nothing remains: OWN was removed and member is no longer in Low.
        assertEquals("", names(json(call(get("/authority?userId=" + member))), "authority"));
        assertEquals("", names(json(call(get("/user?groupId=" + low))), "username"));
        assertEquals("TOP", names(json(call(get("/authority?groupId=" + top))), "authority"));
        // The user detail carries its authorities under grantedAuthorities; direct's TOP was
        // granted to the user itself, so it has no star.
        assertEquals("TOP", names(json(call(get("/user/" + direct))).get("grantedAuthorities"), "authority"));
    }

    // jobs 12 à 15
    @Test
    public void groups() throws Exception {
        // Chain GrpA > GrpB > GrpC, used for duplicate, child and cycle checks.
        long a = group("GrpA", null), b = group("GrpB", a), c = group("GrpC", b);
        send(post("/group"), "{\"name\":\"GrpA\"}").andExpect(status().isBadRequest())
                .andExpect(content().string(GroupService.NAME_ALREADY_EXISTS));
        // A name starting with a digit fails validation.
        send(post("/group"), "{\"name\":\"2Grp\"}").andExpect(status().isBadRequest())
                .andExpect(content().string(containsString("Nom de groupe invalide")));
        assertTrue(names(json(call(get("/group"))), "name").contains("GrpA,GrpB,GrpC"));
        assertEquals("GrpA", json(call(get("/group/" + b))).get("parent").get("name").asText());
        // Lists only direct children: GrpC, a grandchild of GrpA, is absent.
        assertEquals("GrpB", names(json(call(get("/group/group/" + a))), "name"));
        // An unknown group answers 404, unlike unknown users and authorities, which answer 400.
        call(get("/group/999999")).andExpect(status().isNotFound()).andExpect(content().string(GroupService.NOT_FOUND));

        // Making GrpA a child of its own descendant GrpC would close a loop, so it is refused.
        send(post("/group/" + a), "{\"id\":" + a + ",\"name\":\"GrpA\",\"parent\":{\"id\":" + c + "}}")
                .andExpect(status().isBadRequest()).andExpect(content().string(GroupService.GROUP_CYCLE));
        // A group as its own parent is refused the same way.
        send(post("/group/" + a), "{\"id\":" + a + ",\"name\":\"GrpA\",\"parent\":{\"id\":" + a + "}}")
                .andExpect(status().isBadRequest()).andExpect(content().string(GroupService.GROUP_CYCLE));
        // Moves GrpC up under GrpA and renames it in the same update.
        send(post("/group/" + c), "{\"id\":" + c + ",\"name\":\"GrpD\",\"parent\":{\"id\":" + a + "}}").andExpect(status().isOk());
        assertEquals("GrpB,GrpD", names(json(call(get("/group/group/" + a))), "name"));

        call(delete("/group/" + c)).andExpect(status().isOk());
        call(get("/group/" + c)).andExpect(status().isNotFound());
    }

    // jobs 20 à 23
    @Test
    public void authorities() throws Exception {
        long id = create("/authority", "{\"authority\":\"READ\"}");
        create("/authority", "{\"authority\":\"WRITE\"}");
        assertTrue(names(json(call(get("/authority"))), "authority").contains("READ"));

        // Renaming to a name another authority already has is refused.
        send(post("/authority/" + id), "{\"id\":" + id + ",\"authority\":\"WRITE\"}").andExpect(status().isBadRequest())
                .andExpect(content().string(AuthoritiesService.MODIF_NAME_EXISTS));
        send(post("/authority/" + id), "{\"id\":" + id + ",\"authority\":\"READER\"}").andExpect(status().isOk());
        // PUT on the collection URL, with the id only in the body, also updates.
        send(put("/authority"), "{\"id\":" + id + ",\"authority\":\"READERS\"}").andExpect(status().isOk());
        assertEquals("READERS", json(call(get("/authority/" + id))).get("authority").asText());

        call(delete("/authority/" + id)).andExpect(status().isOk());
        // An unknown authority answers 400 with the bad-id key.
        call(get("/authority/" + id)).andExpect(status().isBadRequest()).andExpect(content().string(AuthoritiesService.BAD_ID));
    }

    // job 27
    @Test
    public void handlersUpdateTheirTimers() throws Exception {
        MetricRegistry registry = wac.getBean(MetricRegistry.class);
        // The count is read before the call, so calls made by other tests do not affect the check.
        long before = registry.timer("user/current").getCount();
        call(get("/user/current")).andExpect(status().isOk());
        // Each handled request adds exactly one to the timer named after its path.
        assertEquals(before + 1, registry.timer("user/current").getCount());
        assertFalse(registry.getTimers().isEmpty());
    }
}
