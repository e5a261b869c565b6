package com.quadevia.tenant.client.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * How the form runtime shows the form: the mode code, the application and the initiator.
 */
public class JSONViewOptions {

	/**
	 * Codes seen on the page are "0" for form display and "8" for the admin view of an admin.
	 */
	private String portletMode;
	private String applicationCode;
	/**
	 * There is no plain setter, so this only ever holds a hash from setInitiatorIdViaHash: 64
	 * lowercase hex characters.
	 */
	private String initiatorId;

	/**
	 * Mode code understood by the remote runtime.
	 */
	public String getPortletMode() {
		return portletMode;
	}

	public void setPortletMode(String portletMode) {
		this.portletMode = portletMode;
	}

	public String getApplicationCode() {
		return applicationCode;
	}

	public void setApplicationCode(String applicationCode) {
		this.applicationCode = applicationCode;
	}

	/**
	 * The hashed initiator id.
	 */
	public String getInitiatorId() {
		return initiatorId;
	}

	/**
	 * Stores the lowercase hex SHA-256 of the id's UTF-8 bytes as the initiator id.
	 */
	public void setInitiatorIdViaHash(String id) {

		try {
			// A null id throws NullPointerException. Equal ids always give equal hashes.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
			this.initiatorId = HexFormat.of().formatHex(hash);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform provides SHA-256
			throw new IllegalStateException(e);
		}
	}
}
