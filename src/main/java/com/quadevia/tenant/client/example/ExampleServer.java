/*
 * Runs a Jetty server on the loopback address whose one servlet, mapped to "/", turns each GET
 * into a page from RenderUtil. doGet reads the render mode and an optional application from query
 * parameters, wraps the request in an ExampleEnvironment and writes the returned HTML as UTF-8.
 * The environment reads credentials from system properties on each call and builds the user from
 * request parameters. Build details come from a version.properties resource that is loaded once
 * and shared by every instance.
 */
package com.quadevia.tenant.client.example;

import com.quadevia.tenant.client.util.ClientEnvironment;
import com.quadevia.tenant.client.util.Credentials;
import com.quadevia.tenant.client.util.JSONUserData;
import com.quadevia.tenant.client.util.RenderUtil;
import com.quadevia.tenant.client.util.RenderUtil.RenderMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example caller: serves RenderUtil's pages over HTTP on 127.0.0.1, playing the part of the portal
 * plug-in that hands RenderUtil its ClientEnvironment.
 */
public class ExampleServer extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts Jetty on 127.0.0.1 at the port of the system property "port", 8080 by default.
	 */
	public static void main(String[] args) throws Exception {

		// Integer.getInteger reads a system property, not an environment variable, and falls back
		// to 8080 when it is absent or not a number.
		Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.getInteger("port", 8080)));
		// The SESSIONS option gives requests a session manager, which getInitiatorId relies on
		// when it calls getSession.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(ExampleServer.class, "/");
		server.setHandler(context);
		server.start();
		// join blocks main until the server stops, so the process stays alive.
		server.join();
	}

	/**
	 * Renders in the mode named by the parameter "mode", for the application of the parameter "app"
	 * when one is given.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

		String modeName = request.getParameter("mode");
		// valueOf needs the exact, case-sensitive constant name, such as mode=ADMIN. An unknown
		// name throws IllegalArgumentException out of doGet.
		RenderMode mode = modeName == null ? RenderMode.FORM_DISPLAY : RenderMode.valueOf(modeName);
		String app = request.getParameter("app");
		ClientEnvironment env = new ExampleEnvironment(request);

		String html;

		if (app != null) {

			html = RenderUtil.render(env, request, response, app, mode);

		} else {

			html = RenderUtil.render(env, request, response, mode);
		}

		// The charset has to be set before getWriter is called, or the writer would not encode as
		// UTF-8.
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().write(html);
	}

	/**
	 * The environment of one request: credentials from system properties, the user from request
	 * parameters.
	 */
	static class ExampleEnvironment implements ClientEnvironment {

		/**
		 * Filled in the static block when the class initialises. The resource path is resolved
		 * against ExampleServer's package, and a failed read surfaces as an error during class
		 * initialisation.
		 */
		private static final Properties VERSION_DETAILS = new Properties();

		static {

			try (InputStream in = ExampleServer.class.getResourceAsStream("version.properties")) {
				VERSION_DETAILS.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		private final HttpServletRequest request;

		ExampleEnvironment(HttpServletRequest request) {
			this.request = request;
		}

		@Override
		public String getVirtualHostname() {
			return request.getServerName();
		}

		@Override
		public Credentials getSmartFormsCredentials(HttpServletRequest request) {

			// A fresh object on each call. Any unset property leaves its field null, so without
			// client.id the client id is null.
			Credentials credentials = new Credentials();
			credentials.setClientId(System.getProperty("client.id"));
			credentials.setSecret(System.getProperty("client.secret"));
			credentials.setRegion(System.getProperty("client.region"));
			credentials.setProvisioningKey(System.getProperty("client.provisioning-key"));
			return credentials;
		}

		@Override
		public String getInitiatorId() {
			// getSession creates a session when none exists, so later requests in the same session
			// get the same id.
			return request.getSession().getId();
		}

		@Override
		public JSONUserData getUser() {

			JSONUserData user = new JSONUserData();
			user.setId(request.getParameter("user"));
			user.setFirstName(request.getParameter("first"));
			user.setLastName(request.getParameter("last"));
			user.setEmail(request.getParameter("email"));
			String roles = request.getParameter("roles");
			// The split does not trim, so "a, b" yields "a" and " b".
			user.setRoles(roles == null ? Collections.emptyList() : Arrays.asList(roles.split(",")));
			// Only a request that has a user parameter counts as logged in.
			user.setLoggedIn(user.getId() != null);
			return user;
		}

		@Override
		public Map<String, String> getEnvironmentParams() {
			return Collections.emptyMap();
		}

		@Override
		public Map<String, String> getSessionParams() {
			return Collections.emptyMap();
		}

		@Override
		public Map<String, String> getRequestParams() {
			return Collections.emptyMap();
		}

		@Override
		public String getClientType() {
			return "example";
		}

		/**
		 * The build details that Maven writes into version.properties, read once.
		 */
		@Override
		public Properties getVersionDetails() {
			return VERSION_DETAILS;
		}

		@Override
		public String getBuildTimestamp() {
			return getVersionDetails().getProperty(MAVEN_BUILD_TIMESTAMP_PROPERTY);
		}

		@Override
		public String getBuildVersion() {
			return getVersionDetails().getProperty(MAVEN_BUILD_VERSION_PROPERTY);
		}
	}
}
