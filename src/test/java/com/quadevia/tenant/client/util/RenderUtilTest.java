/*
 * Tests RenderUtil with Mockito mocks for the request and the environment, and reads results from
 * the returned HTML with regexes. The helpers build a user, credentials that share one secret and
 * region, a request behind an https proxy, and an environment with a fixed initiator id and fixed
 * build data. The tests check the client JSON and the signed user token on the form page, the
 * update-check fields on the admin page, the fallback pages for clients without credentials or a
 * client id, and two standalone RenderUtil helpers.
 */
package com.quadevia.tenant.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.SignedJWT;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import com.quadevia.tenant.client.util.RenderUtil.RenderMode;

class RenderUtilTest {

	/**
	 * Its 32 ASCII characters give 256 bits, enough for HS256, and the same value verifies the
	 * token in the first test.
	 */
	private static final String SECRET = "0123456789abcdef0123456789abcdef";
	private static final String REGION = "https://eu.forms.example";
	private static final ObjectMapper OM = new ObjectMapper();

	/**
	 * With no arguments the roles are an empty list, not null, so isAdmin is false.
	 */
	private static JSONUserData user(String... roles) {

		JSONUserData user = new JSONUserData();
		user.setId("42");
		user.setEmail("ann@example.org");
		user.setRoles(List.of(roles));
		user.setLoggedIn(true);
		return user;
	}

	/**
	 * Passing null models a client that has credentials but is not yet provisioned.
	 */
	private static Credentials credentials(String clientId) {

		Credentials credentials = new Credentials();
		credentials.setClientId(clientId);
		credentials.setSecret(SECRET);
		credentials.setRegion(REGION);
		return credentials;
	}

	/**
	 * Unstubbed calls on the mock return null, so only these three answers are defined.
	 */
	private static HttpServletRequest request() {

		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getLocale()).thenReturn(Locale.ENGLISH);
		when(request.getRequestURL()).thenReturn(new StringBuffer("http://host:8080/page"));
		when(request.getHeader("x-forwarded-proto")).thenReturn("https");
		return request;
	}

	private static ClientEnvironment env(Credentials credentials, JSONUserData user) {

		ClientEnvironment env = mock(ClientEnvironment.class);
		when(env.getSmartFormsCredentials(any())).thenReturn(credentials);
		when(env.getUser()).thenReturn(user);
		// A fixed id makes the hashed initiator id predictable.
		when(env.getInitiatorId()).thenReturn("session-1");
		when(env.getClientType()).thenReturn("test");
		when(env.getBuildTimestamp()).thenReturn("2026-12-01T10:00:00Z");
		when(env.getBuildVersion()).thenReturn("1.2.3");
		return env;
	}

	private static String field(String html, String name) {

		// Accepts a double- or single-quoted value: either a run with no quotes, or a
		// brace-delimited JSON object that carries its own double quotes.
		Matcher m = Pattern.compile("name=\"" + name + "\" value=[\"']([^\"']*|\\{.*\\})[\"']>").matcher(html);
		assertTrue(m.find(), name + " missing in " + html);
		return m.group(1);
	}

	private static String action(String html) {

		Matcher m = Pattern.compile("action=\"([^\"]*)\"").matcher(html);
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	void formPageCarriesClientJsonAndSignedUser() throws Exception {

		HttpServletRequest request = request();
		// The response is passed as null, so the render paths tested here must not touch it.
		String html = RenderUtil.render(env(credentials("client-1"), user()), request, null, "APP1", RenderMode.FORM_DISPLAY);

		JsonNode client = OM.readTree(field(html, "clientData"));
		assertEquals("client-1", client.get("clientId").asText());
		// The scheme comes from the x-forwarded-proto header, while host and port come from the
		// request URL.
		assertEquals("https://host:8080", client.get("origin").asText());
		assertEquals("0", client.get("viewOptions").get("portletMode").asText());
		assertEquals("APP1", client.get("viewOptions").get("applicationCode").asText());
		// SHA-256 of "session-1"
		String initiatorId = "84097828fc31a8c8d29210df48901a85de7fd013f686b17be77d1be29cb7a98b";
		assertEquals(initiatorId, client.get("viewOptions").get("initiatorId").asText());
		assertEquals(initiatorId, field(html, "initiatorId"));
		assertEquals(REGION + "/smartform-runtime-portlet/index", action(html));
		assertEquals(REGION, field(html, "realm"));
		assertEquals("false", field(html, "isAdmin"));
		assertEquals("false", field(html, "runUpdateCheck"));
		// The environment returns "1.2.3", yet the form page carries an empty build version; only
		// the admin page fills it.
		assertEquals("", field(html, "buildVersion"));
		assertEquals("test", field(html, "clientType"));
		verify(request).setAttribute("initiatorId", initiatorId);

		// userData is a compact JWS, and its "payload" claim holds the user JSON as a string,
		// hence the second readTree.
		SignedJWT token = SignedJWT.parse(client.get("userData").asText());
		assertTrue(token.verify(new MACVerifier(SECRET)));
		JsonNode payload = OM.readTree(token.getJWTClaimsSet().getStringClaim("payload"));
		assertEquals("42", payload.get("id").asText());
		assertEquals("ann@example.org", payload.get("email").asText());
		assertTrue(payload.get("loggedIn").asBoolean());
	}

	@Test
	void adminPageRunsUpdateCheckOnlyForAdmins() throws Exception {

		String html = RenderUtil.render(env(credentials("client-1"), user(ClientEnvironment.SMARTFORMS_ADMIN_ROLE)), request(), null, RenderMode.ADMIN);

		// For an admin user, ADMIN mode sends mode code "8".
		assertEquals("8", OM.readTree(field(html, "clientData")).get("viewOptions").get("portletMode").asText());
		assertEquals("true", field(html, "isAdmin"));
		assertEquals("true", field(html, "runUpdateCheck"));
		assertEquals("2026-12-01T10:00:00Z", field(html, "buildTimestamp"));
		assertEquals("1.2.3", field(html, "buildVersion"));
		assertEquals(REGION + RenderUtil.RELEASE_SERVER_URL, field(html, "releaseServerUrl"));

		html = RenderUtil.render(env(credentials("client-1"), user("User")), request(), null, RenderMode.ADMIN);

		// For a user without the admin role, the same ADMIN request falls back to code "0" and
		// skips the update check.
		assertEquals("0", OM.readTree(field(html, "clientData")).get("viewOptions").get("portletMode").asText());
		assertEquals("false", field(html, "runUpdateCheck"));
	}

	@Test
	void unprovisionedClientGets401OrConfigurePage() {

		String admin = ClientEnvironment.SMARTFORMS_ADMIN_ROLE;

		// With no credentials at all, a non-admin sees the not-available text.
		String html = RenderUtil.render(env(null, user()), request(), null, RenderMode.FORM_DISPLAY);
		assertTrue(html.contains("<p>This form is not available yet."), html);

		// With credentials but no client id, an admin sees the not-configured text.
		html = RenderUtil.render(env(credentials(null), user(admin)), request(), null, RenderMode.FORM_DISPLAY);
		assertTrue(html.contains("<p>This form is not configured yet."), html);

		html = RenderUtil.render(env(credentials(null), user(admin)), request(), null, RenderMode.ADMIN);
		assertEquals("https://account.provider.example/in-client-signup/?existingCredentials=true", action(html));

		// System properties are global, so the finally block clears this one to keep it from
		// leaking into other tests.
		System.setProperty(ClientEnvironment.STAGING_ENVIRONMENT_CL_NAME, "true");
		try {
			html = RenderUtil.render(env(null, user(admin)), request(), null, RenderMode.ADMIN);
			assertEquals("https://staging.account.provider.example/in-client-signup/?existingCredentials=true", action(html));
		} finally {
			System.clearProperty(ClientEnvironment.STAGING_ENVIRONMENT_CL_NAME);
		}
	}

	@Test
	void shortSecretSignsNothing() {

		// A 9-character secret is expected to produce an empty string instead of a token.
		assertEquals("", RenderUtil.signUserDataRequest("too-short", "{}"));
	}

	@Test
	void unknownMessageKeyComesBackAsItself() {

		// A missing bundle key is expected to come back unchanged.
		assertEquals("no.such.key", RenderUtil.getResourceMessage(request(), "no.such.key"));
	}
}
