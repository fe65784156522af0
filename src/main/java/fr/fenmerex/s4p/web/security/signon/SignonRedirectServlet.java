package fr.fenmerex.s4p.web.security.signon;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StringUtils;

/**
 * Cette servlet reçoit les requêtes de l'utilisateur, et le redirige vers la page
 * d'authentification de Portal.
 * 
 */
public class SignonRedirectServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final static Logger logger = Logger
			.getLogger(SignonRedirectServlet.class);

	/** l'url de signOn de Portal */
	private String portalSignonUrl = null;

	/** clé de définition de l'url dans le fichier de propriétés */
	private static String SIGNON_URL_KEY = "signon.url";

	/**
	 * {@inheritDoc}
	 * 
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String err = req.getParameter("err");
		// neutralise les retours à la ligne pour ne pas falsifier le journal
		if (err != null) {
			// Each CR or LF becomes one underscore, so "a\r\nb" is logged as "a__b".
			err = err.replaceAll("[\r\n]", "_");
		}
		logger.info("erreur d'authentification:" + err);
		// (re-)Lecture du fichier de propriétés ssi besoin
		if (portalSignonUrl == null) {
			// Only a non-null URL is cached: when the key is absent, getProperty returns null and
			// the file is read again on every request.
			ClassPathResource cpres = new ClassPathResource("tech.properties");
			Properties props = new Properties();
			// A missing tech.properties makes this throw FileNotFoundException, which propagates
			// out of service.
			InputStream in = cpres.getInputStream();
			try {
				props.load(in);
			} finally {
				in.close();
			}
			this.portalSignonUrl = props.getProperty(SIGNON_URL_KEY);
		}
		// An empty or blank value also falls back to the local form, but unlike a missing key it
		// is cached, so the file is not re-read.
		if (!StringUtils.hasText(portalSignonUrl)) {
			// url absente : on affiche le formulaire de connexion local
			logger.warn(SIGNON_URL_KEY + " missing in tech.properties! (sous Tomcat c'est OK ...)");
			showSignOnPage(resp);
		} else {
			// redirection vers Portal pour authentification
			if (logger.isDebugEnabled()) {
				logger.debug("Redirection vers Portal pour authentification, url= " + portalSignonUrl);
			}
			resp.sendRedirect(portalSignonUrl);
		}
	}
	
	private void showSignOnPage(HttpServletResponse resp) throws IOException {
		InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream("fr/fenmerex/s4p/web/security/signon/login-form.html");
		ServletOutputStream ostream = resp.getOutputStream();
		resp.setContentType("text/html;charset=UTF-8");
		byte[] b = new byte[4096];
		int l = 0;
		try {
			// Copies the form in chunks of up to 4096 bytes until read signals end of stream.
			while((l = stream.read(b)) > 0)
				ostream.write(b, 0, l);
		} finally {
			stream.close();
		}
	}
}
