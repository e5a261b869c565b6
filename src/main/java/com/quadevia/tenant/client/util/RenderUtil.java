/*
 * Builds the HTML that embeds the remote form runtime in a portal page. The static initializer
 * reads three templates from the classpath once. render first checks the credentials; if there is
 * no client id it returns the configure page or a localized 401 page. Otherwise it maps the
 * RenderMode to a numeric portlet mode and builds a JSONClientData with origin, view options and
 * user data signed as a short-lived HS256 JWT. That JSON and fresh random element names are then
 * substituted into the form template. The initiator id is also left on the request as attribute
 * "initiatorId".
 */
package com.quadevia.tenant.client.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Date;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RenderUtil {

	/**
	 * The configure page fills these tokens with replaceAll, so they must not contain regex
	 * metacharacters, and each must not occur as a substring of another token's text in the
	 * templates.
	 */
	public static final String REPLACEMENT_FORM_ID = "this-is-the-form";
	
	public static final String REPLACEMENT_REALM = "this-is-the-realm";
	public static final String REPLACEMENT_IS_ADMIN = "this-is-admin";
	public static final String REPLACEMENT_ERROR_MESSAGE = "this-is-the-error-msg";
	public static final String REPLACEMENT_FORM_ACTION = "this-is-the-action";
	public static final String REPLACEMENT_FORM_DATA = "this-is-the-data";
	public static final String REPLACEMENT_FORM_IFRAME = "this-is-the-iframe";
	public static final String REPLACEMENT_INITIATOR_ID = "this-is-the-initiator-id";
	public static final String REPLACEMENT_RUN_UPDATE_CHECK = "run-update-check";
	public static final String REPLACEMENT_BUILD_TIMESTAMP = "build-timestamp";
	public static final String REPLACEMENT_BUILD_VERSION = "build-version";
	
	public static final String REPLACEMENT_CLIENT_TYPE = "client-type";

	public static final String REPLACEMENT_NOT_LOADED_MESSAGE = "not-loaded-message";
	public static final String REPLACEMENT_UPDATE_AVAILABLE_TITLE = "update-is-available-title";
	public static final String REPLACEMENT_UPDATE_AVAILABLE_MESSAGE = "update-is-available-message";
	public static final String REPLACEMENT_UPDATE_RELEASE_NOTES = "update-release-notes";
	public static final String REPLACEMENT_UPDATE_DOWNLOADS = "update-downloads";
	public static final String REPLACEMENT_UPDATE_SOFTWARE_TYPE = "update-software-type";
	public static final String REPLACEMENT_UPDATE_SOFTWARE_VERSION_CURRENT = "update-version-current";
	public static final String REPLACEMENT_UPDATE_SOFTWARE_VERSION_LATEST = "update-version-latest";
	public static final String REPLACEMENT_RELEASE_SERVER_URL = "release-info-server-url";

	public static final String FORM_HTML = "form.html";
	public static final String PAGE_401_HTML = "401.html";
	public static final String CONFIGURE_HTML = "configure.html";
	
	/**
	 * getFormHtml appends this to the region host, and prints a warning if it contains
	 * "localhost".
	 */
	public static final String RELEASE_SERVER_URL = "/smartform-runtime-portlet/tunnel?url=https://extras.repo.provider.example";
	
	/**
	 * Each template is read once and only read afterwards; toString gives each request its own
	 * String to substitute into.
	 */
	private static StringBuffer page401Html = null;
	private static StringBuffer baseFormHtml = null;
	private static StringBuffer configureAccountHtml = null;

	/**
	 * Random names draw from these 34 symbols.
	 */
	private static final String NAME_ALPHABET = "A1BC2DE3FG4HJ5KL6MN7OPQ8RST9UVWXYZ";
	private static final int NAME_LENGTH = 12;
	private static SecureRandom rnd = new SecureRandom();	

	static {

		page401Html = null;
		// Each byte read becomes one char, so the templates are not decoded with a charset. Only
		// IOException is caught, and on such an error the buffer keeps whatever was read before
		// it.
		try (InputStream in = RenderUtil.class.getResourceAsStream(PAGE_401_HTML)) {
			page401Html = new StringBuffer();

			int c;

			while ((c = in.read()) != -1) {
				page401Html.append((char) c);
			}


		} catch (IOException e) {
			e.printStackTrace();
		}

		baseFormHtml = null;
		try (InputStream in = RenderUtil.class.getResourceAsStream(FORM_HTML)) {
			baseFormHtml = new StringBuffer();

			int c;

			while ((c = in.read()) != -1) {
				baseFormHtml.append((char) c);
			}


		} catch (IOException e) {
			e.printStackTrace();
		}

		configureAccountHtml = null;
		try (InputStream in = RenderUtil.class.getResourceAsStream(CONFIGURE_HTML)) {
			configureAccountHtml = new StringBuffer();

			int c;

			while ((c = in.read()) != -1) {
				configureAccountHtml.append((char) c);
			}


		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * render maps each constant to the numeric portlet mode string the runtime expects.
	 */
	public enum RenderMode { FORM_DISPLAY, LIST_DISPLAY, RECORD_DISPLAY, LIVE_SUPPORT, ADMIN, FORM_TEST_DISPLAY, LEGACY_ADMIN };

	/**
	 * No application code is passed, so the view options carry none.
	 */
	public static String render(ClientEnvironment env, HttpServletRequest request, HttpServletResponse response, RenderMode mode) {

		return render(env, request, response, null, mode);

	}
	
	/**
	 * Looks up the Language bundle in this package for the request's locale.
	 */
	public static String getResourceMessage(HttpServletRequest request, String key) {
		
		try {
			return ResourceBundle.getBundle("com.quadevia.tenant.client.util.Language", request.getLocale(), RenderUtil.class.getClassLoader()).getString(key);
		} catch (Throwable t) {
			// On any failure fall back to the key itself
			return key;
		}
	}

	public static String render(ClientEnvironment env, HttpServletRequest request, HttpServletResponse response, String applicationCode, RenderMode mode) {

		JSONUserData user = env.getUser();
		Credentials credentials = env.getSmartFormsCredentials(request);

		boolean needsProvisioning = false;

		// Taken together, these branches need provisioning exactly when credentials are null or
		// have no client id; a provisioning key alone is not enough.
		if (credentials == null) {

			needsProvisioning = true;

		} else if (credentials.getProvisioningKey() == null && credentials.getClientId() == null) {

			needsProvisioning = true;
			
		} else if (credentials.getClientId() == null) {
			
			needsProvisioning = true;
		}

		// The downgrade runs before the provisioning check, so a non-admin asking for ADMIN can
		// never reach the configure page.
		if (mode == RenderMode.ADMIN) {

			if (!user.isAdmin()) {

				mode = RenderMode.FORM_DISPLAY;
			}
		}

		// An admin in ADMIN mode gets the configure page, any other admin gets the admin 401
		// message, and everyone else gets the public one.
		if (needsProvisioning) {

			if (user.isAdmin() && mode == RenderMode.ADMIN) {

				return getConfigureHtml(request, env);
			}


			if (user.isAdmin()) {

				return get401Html(getResourceMessage(request, "error.not.configured.admin"));
			}

			return get401Html(getResourceMessage(request, "error.not.configured.public"));

		}

		String portletMode = null;
		
		// All seven constants have a case, so portletMode is never null after the switch; the
		// later equals("8") relies on this.
		switch (mode) {
		
			case FORM_DISPLAY:
				portletMode = "0";
				break;
				
			case FORM_TEST_DISPLAY:
				portletMode = "7";
				break;
				
			case LIST_DISPLAY:
				portletMode = "1";
				break;
				
			case RECORD_DISPLAY:
				portletMode = "2";
				break;
		
			case ADMIN:
				portletMode = "8";
				break;
				
			case LEGACY_ADMIN:
				portletMode = "4";
				break;
				
			case LIVE_SUPPORT:
				portletMode = "5";
				break;
		}

		return render(credentials, env, request, response, applicationCode, portletMode);
	}

	private static String render(Credentials credentials, ClientEnvironment env, HttpServletRequest request, HttpServletResponse response, String applicationCode, String portletMode) {

		StringBuilder result = new StringBuilder();
		JSONClientData clientRequest = new JSONClientData();
		clientRequest.setClientId(credentials.getClientId());
		// This origin is always overwritten below, either by the request origin or by "" on
		// failure.
		clientRequest.setOrigin(credentials.getRegion());
		
		JSONViewOptions viewOptions = new JSONViewOptions();

		// Pass along the host origin so it
		// gets stored on the object
		try {
			
			URL url = new URL(request.getRequestURL().toString());
			String protocol = url.getProtocol();
			
			if (protocol.equalsIgnoreCase("http")) {
				
				String forwardHeader = request.getHeader("x-forwarded-proto");
				
				if (forwardHeader != null && forwardHeader.equalsIgnoreCase("https")) {
					
					protocol = "https";
				}
			}
			
			String origin = protocol + "://" + url.getAuthority();
			
			clientRequest.setOrigin(origin);
			
		} catch (Exception e) {
			
			clientRequest.setOrigin("");
			
			e.printStackTrace();

		}

		viewOptions.setPortletMode(portletMode);
		if (applicationCode != null) {

			viewOptions.setApplicationCode(applicationCode);

		}

		// Adding the calculated initiatorId to the viewOptions
		viewOptions.setInitiatorIdViaHash(env.getInitiatorId());


		clientRequest.setViewOptions(viewOptions);

		ObjectMapper om = new ObjectMapper();

		try {

			// Any failure while serializing or signing leaves userData unset, and rendering
			// carries on.
			JSONUserData data = env.getUser();
			if (data != null) {

				String userDataJSONString = om.writeValueAsString(data);
				String signedUserData = signUserDataRequest(credentials.getSecret(), userDataJSONString);
				clientRequest.setUserData(signedUserData);	
			}				

		} catch (Exception e) {

			e.printStackTrace();
		}

		try {

			// If serialization fails, result stays empty and the template receives empty form
			// data.
			String clientString = om.writeValueAsString(clientRequest);
			result.append(clientString);

		} catch (JsonProcessingException e) {

			e.printStackTrace();
		}

		boolean isAdmin = false;

		// "8" is the code given to ADMIN, so only admin views can run the update check.
		if (portletMode.equals("8")) {

			isAdmin = true;
		}

		// The credential region serves as both the realm and the base of the form action URL.
		String html = getFormHtml(request, env, result.toString(), viewOptions.getInitiatorId(), credentials.getRegion(), isAdmin);

		request.setAttribute("initiatorId", viewOptions.getInitiatorId());
		
		return html;
	}

	/**
	 * Returns the compact JWT, or "" when the secret is rejected (MACSigner requires at least 256
	 * bits for HS256) or signing fails.
	 */
	public static String signUserDataRequest(String secret, String userDataJSONString) {

		JWSSigner signer;
		try {
			signer = new MACSigner(secret);


			// If issued at time t, the token is valid from t-60s to t+60s, which tolerates small
			// clock differences in either direction. The payload claim holds the user JSON as a
			// string.
			JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
					.issuer("smartforms")
					.expirationTime(new Date(new Date().getTime() + 60 * 1000))
					.issueTime(new Date())
					.notBeforeTime(new Date(new Date().getTime() - 60 * 1000))
					.claim("payload", userDataJSONString)
					.build();

			SignedJWT signedJWT = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claimsSet);


			signedJWT.sign(signer);

			return signedJWT.serialize();


		} catch (KeyLengthException e) {

		} catch (JOSEException e) {

			e.printStackTrace();
		}

		return "";

	}

	private static String get401Html(String error) {

		// Every occurrence of the error placeholder is replaced.
		String result = page401Html.toString();
		result = result.replace(REPLACEMENT_ERROR_MESSAGE, error);
		return result;		
	}

	private static String getFormHtml(HttpServletRequest request, ClientEnvironment env, String formData, String initiatorId, String cloudHost, boolean isAdmin) {

		String actionUrl = cloudHost + "/smartform-runtime-portlet/index";
		// New names on each call keep the iframe and form ids distinct when several forms share a
		// page.
		String iFrameName = generateRandomName();
		String formId = generateRandomName();

		String runUpdateCheckFlag = "false";
		String buildTimestamp = "";
		String buildVersion = "";

		// The update check runs only for admin views whose environment reports a build timestamp.
		if (isAdmin && env.getBuildTimestamp() != null) {

			runUpdateCheckFlag = "true";
			buildTimestamp = env.getBuildTimestamp();
			buildVersion = env.getBuildVersion();
		}
		
		if (RELEASE_SERVER_URL.contains("localhost")) {
			
			System.out.println("=== RELEASE SERVER URL is NOT SET !!! (com.quadevia.tenant.client.util.RenderUtil) ===");
		}

		// Plain literal replacement of every occurrence, so form data or names that happen to
		// contain a later token would be rewritten by that later step.
		String result = baseFormHtml.toString()
				.replace(REPLACEMENT_FORM_ID, formId)
				.replace(REPLACEMENT_IS_ADMIN, String.valueOf(isAdmin))
				.replace(REPLACEMENT_REALM, cloudHost)
				.replace(REPLACEMENT_FORM_DATA, formData)
				.replace(REPLACEMENT_INITIATOR_ID, initiatorId)
				.replace(REPLACEMENT_FORM_IFRAME, iFrameName)
				.replace(REPLACEMENT_FORM_ACTION, actionUrl)
				.replace(REPLACEMENT_RUN_UPDATE_CHECK, runUpdateCheckFlag)
				.replace(REPLACEMENT_BUILD_TIMESTAMP, buildTimestamp)
				.replace(REPLACEMENT_BUILD_VERSION, buildVersion)
				.replace(REPLACEMENT_RELEASE_SERVER_URL, cloudHost + RELEASE_SERVER_URL)
				.replace(REPLACEMENT_CLIENT_TYPE, env.getClientType());


		return result;

	}

	private static String getAccountsHostname() {
		
		String ACCOUNTS_HOSTNAME = "https://account.provider.example";
		String STAGING_ACCOUNTS_HOSTNAME = "https://staging.account.provider.example";
		
		String stagingVariable = System.getenv(ClientEnvironment.STAGING_ENVIRONMENT_VARIABLE_NAME);
		String stagingProperty = System.getProperty(ClientEnvironment.STAGING_ENVIRONMENT_CL_NAME);
		
		// Only the exact, case-sensitive value "true" in the environment variable or the system
		// property selects staging.
		if ( (stagingVariable != null && stagingVariable.equals("true")) || (stagingProperty != null && stagingProperty.equals("true")) ) {
			
			return STAGING_ACCOUNTS_HOSTNAME;
		}
		
		return ACCOUNTS_HOSTNAME;
	}
	
	private static String getConfigureHtml(HttpServletRequest request, ClientEnvironment env) {
		
		String actionUrl = getAccountsHostname() + "/in-client-signup/?existingCredentials=true";
		String iFrameName = generateRandomName();
		String formId = generateRandomName();
		// The configure page gets a random initiator id rather than the one from the environment.
		String initiatorId = generateRandomName();

		// replaceAll also treats $ and \ in the replacement as special; the generated names and
		// the action URL contain neither.
		String result = configureAccountHtml.toString()
				.replaceAll(REPLACEMENT_FORM_ID, formId)
				.replaceAll(REPLACEMENT_INITIATOR_ID, initiatorId)
				.replaceAll(REPLACEMENT_FORM_IFRAME, iFrameName)
				.replaceAll(REPLACEMENT_FORM_ACTION, actionUrl);

		return result;
	}

	/**
	 * Twelve SecureRandom draws from 34 symbols give 34^12, about 2.4e18, possible names.
	 */
	private static String generateRandomName() {

		StringBuilder sb = new StringBuilder(NAME_LENGTH);
		for (int i = 0; i < NAME_LENGTH; i++)
			sb.append(NAME_ALPHABET.charAt(rnd.nextInt(NAME_ALPHABET.length())));
		return sb.toString();

	}
}
