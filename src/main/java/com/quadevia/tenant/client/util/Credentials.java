package com.quadevia.tenant.client.util;

/**
 * The client's credentials for the remote form runtime, as the host environment supplies them.
 */
public class Credentials {

	private String clientId;
	/**
	 * One shorter than 32 bytes makes signing yield an empty string instead of a token.
	 */
	private String secret;
	/**
	 * Holds a base URL, not a region code. The runtime and release-server paths are appended to
	 * it.
	 */
	private String region;
	private String provisioningKey;

	/**
	 * Client id at the form runtime; null while the client is not provisioned.
	 */
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * HS256 key that signs the user data.
	 */
	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	/**
	 * URL of the cloud host serving the form runtime, e.g. https://eu.forms.example.
	 */
	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getProvisioningKey() {
		return provisioningKey;
	}

	public void setProvisioningKey(String provisioningKey) {
		this.provisioningKey = provisioningKey;
	}
}
