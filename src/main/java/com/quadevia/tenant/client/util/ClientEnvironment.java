/*
 * Declares what RenderUtil needs from the hosting portal (SmartForms credentials for a request,
 * the current user, an initiator id, a client type and build details), along with shared setting
 * names. RenderUtil reads only the two staging names here: a value of exactly "true" in either one
 * selects the staging accounts host.
 */
package com.quadevia.tenant.client.util;

import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public interface ClientEnvironment {

	static final String MULTITENANT_ENVIRONMENT_VARIABLE_NAME = "SMARTFORM_MULTITENANT";
	static final String MULTITENANT_ENVIRONMENT_CL_NAME = "smartform.multitenant";
	static final String STAGING_ENVIRONMENT_VARIABLE_NAME = "SMARTFORM_STAGING";
	static final String STAGING_ENVIRONMENT_CL_NAME = "smartform.staging";
	
	static final String SESSION_ATTR_NAME_PREFIX = "SMARTFORMS_";
	static final String PARAM_CLIENT_ENV_TYPE = "client.environment.type";
	static final String PARAM_USER_ID = "portal.user.id";
	static final String PARAM_USER_FIRST_NAME = "portal.user.first-name";
	static final String PARAM_USER_LAST_NAME = "portal.user.last-name";
	static final String PARAM_USER_EMAIL = "portal.user.email";
	static final String PARAM_USER_ROLES = "portal.user.roles";
	static final String PARAM_USER_IS_LOGGED = "portal.user.logged-in";
	static final String PARAM_PORTAL_URL = "portal.url";
	static final String PARAM_PAGE_URL = "portal.page.url";
	static final String SMARTFORMS_ADMIN_ROLE = "SmartFormsAdmin";
	static final String MAVEN_BUILD_TIMESTAMP_PROPERTY = "current.build.date";
	static final String MAVEN_BUILD_VERSION_PROPERTY = "version";

	public String getVirtualHostname();
	
	/**
	 * RenderUtil treats a null result, or credentials without a client id, as not provisioned and
	 * shows the configure page or a 401 page instead of the form.
	 */
	public Credentials getSmartFormsCredentials(HttpServletRequest request);
	
	public String getInitiatorId();
	
	/**
	 * RenderUtil.render calls isAdmin on this result without a null check.
	 */
	public JSONUserData getUser();
	
	/**
	 * Key/value pairs describing the environment of the client.
	 */
	public Map<String,String> getEnvironmentParams();
	
	public Map<String,String> getSessionParams();
	
	public Map<String,String> getRequestParams();

	/**
	 * Substituted into the form page with String.replace, which throws on a null replacement.
	 */
	public String getClientType();
	
	public Properties getVersionDetails();
	
	/**
	 * A non-null value turns on the update check for admin views, and getBuildVersion is then
	 * substituted too, so it must not be null.
	 */
	public String getBuildTimestamp();
	
	public String getBuildVersion();
}
