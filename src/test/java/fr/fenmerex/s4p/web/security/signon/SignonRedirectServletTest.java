/*
 * Tests the sign-on servlet in two modes. Without a configured URL it shows the login form and
 * logs the err parameter on one line, with line breaks replaced. With a tech.properties file that
 * sets signon.url, visible through the thread's context class loader, it redirects there.
 */
package fr.fenmerex.s4p.web.security.signon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SignonRedirectServletTest {

    @Test
    public void showsFormAndLogsErrOnOneLine() throws Exception {
        StringWriter log = new StringWriter();
        // Captures the servlet's log output in memory so the message text can be checked.
        Logger.getLogger(SignonRedirectServlet.class).addAppender(new WriterAppender(new SimpleLayout(), log));
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/signon");
        // Carriage return and line feed in the parameter; the assertion below expects each
        // replaced by an underscore.
        req.setParameter("err", "bad\r\nforged");
        MockHttpServletResponse resp = new MockHttpServletResponse();

        new SignonRedirectServlet().service(req, resp);

        assertTrue(resp.getContentAsString().contains("name=\"password\""));
        assertTrue(log.toString().contains("erreur d'authentification:bad__forged"));
    }

    @Test
    public void redirectsToSignonUrlWhenSet() throws Exception {
        File dir = Files.createTempDirectory("signon").toFile();
        Files.write(new File(dir, "tech.properties").toPath(), "signon.url=http://portal.test/signon".getBytes());
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // A null parent means lookups through this loader see only the temp directory, so only
        // this tech.properties file can be found.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.toURI().toURL() }, null));
        try {
            MockHttpServletResponse resp = new MockHttpServletResponse();
            new SignonRedirectServlet().service(new MockHttpServletRequest("GET", "/signon"), resp);
            assertEquals("http://portal.test/signon", resp.getRedirectedUrl());
        } finally {
            // Restores the previous loader so later tests on this thread are unaffected.
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
