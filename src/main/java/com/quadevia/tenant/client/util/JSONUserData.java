package com.quadevia.tenant.client.util;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * The portal user, serialised to JSON and signed into the request to the form runtime.
 */
public class JSONUserData {

	private String id;
	private String firstName;
	private String lastName;
	private String email;
	private List<String> roles;
	/**
	 * Serialised as given and not derived from id here, so callers must set it.
	 */
	private boolean loggedIn;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Names of the user's roles.
	 */
	public List<String> getRoles() {
		return roles;
	}

	public void setRoles(List<String> roles) {
		this.roles = roles;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	/**
	 * True when the roles hold the SmartForms admin role; derived, so not serialised.
	 */
	@JsonIgnore
	public boolean isAdmin() {
		// Null roles give false rather than throwing. The match is exact and case-sensitive.
		return roles != null && roles.contains(ClientEnvironment.SMARTFORMS_ADMIN_ROLE);
	}
}
