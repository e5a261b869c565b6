package com.quadevia.tenant.client.util;

/**
 * The client request handed to the form runtime as JSON.
 */
public class JSONClientData {

	private String clientId;
	private String origin;
	private JSONViewOptions viewOptions;
	/**
	 * A compact JWS string whose "payload" claim carries the user JSON as text.
	 */
	private String userData;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * Scheme and authority of the page that embeds the form.
	 */
	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public JSONViewOptions getViewOptions() {
		return viewOptions;
	}

	public void setViewOptions(JSONViewOptions viewOptions) {
		this.viewOptions = viewOptions;
	}

	/**
	 * The user JSON as a signed token.
	 */
	public String getUserData() {
		return userData;
	}

	public void setUserData(String userData) {
		this.userData = userData;
	}
}
