/*
 * Builds an immutable OAuth client configuration from a list of DOM nodes. parse walks the element
 * children and matches tag names without regard to case. It reads the text of clientId, scope,
 * tokenEndpoint and authEndpoint, and hands a providers element to parseProviders. Each of the
 * four text settings is required and throws if absent, while the provider list may be empty.
 */
package com.jetbrains.account.util;

import com.jetbrains.licensing.client.OAuthProviderConfig;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OAuthConfig {
	private final String clientId;
	private final String scope;
	private final String tokenEndpoint;
	private final String authEndpoint;
	private final List<OAuthProviderConfig> providers;

	private OAuthConfig(String clientId, String scope, String tokenEndpoint, String authEndpoint,
						List<OAuthProviderConfig> providers) {
		this.clientId = clientId;
		this.scope = scope;
		this.tokenEndpoint = tokenEndpoint;
		this.authEndpoint = authEndpoint;
		// The list is wrapped in a read-only view, so getProviders callers cannot add or remove
		// entries.
		this.providers = Collections.unmodifiableList(providers);
	}


	/**
	 * Only elements named provider (in any case) are used. Text, comments and other tags are
	 * skipped.
	 */
	private static List<OAuthProviderConfig> parseProviders(NodeList childNodes) {
		List<OAuthProviderConfig> providers = new ArrayList<>();

		for (int i = 0; i < childNodes.getLength(); i++) {
			Node providerNode = childNodes.item(i);
			if (!(providerNode instanceof Element)) continue;
			Element e = (Element) providerNode;
			if (!"provider".equalsIgnoreCase(e.getTagName())) continue;

			String enabledStr = e.getAttribute("enabled");
			// An empty or missing enabled attribute counts as enabled. Any non-empty value other
			// than "true" (case-insensitive) disables the provider, so "yes" disables it too.
			if (enabledStr != null && !enabledStr.isEmpty() && !Boolean.parseBoolean(enabledStr)) {
				continue;
			}

			String name = e.getAttribute("name");
			String logo = e.getAttribute("logo");
			String logoDark = e.getAttribute("logoDark");
			String viaProvider = e.getAttribute("viaProvider");
			if (name != null && (viaProvider != null)) {
				providers.add(new OAuthProviderConfig(name, logo, logoDark, viaProvider));
			}
		}

		return providers;
	}


	/**
	 * When a tag appears more than once, the later value wins. A second providers element replaces
	 * the first list rather than adding to it.
	 */
	public static OAuthConfig parse(NodeList nodes) throws Exception {
		String clientId = null;
		String scope = null;
		String tokenEndpoint = null;
		String authEndpoint = null;
		List<OAuthProviderConfig> providers = new ArrayList<>();

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (!(node instanceof Element)) continue;
			Element e = (Element) node;
			String tagName = e.getTagName();
			if ("clientId".equalsIgnoreCase(tagName)) {
				clientId = readText(e);
			} else if ("scope".equalsIgnoreCase(tagName)) {
				scope = readText(e);
			} else if ("tokenEndpoint".equalsIgnoreCase(tagName)) {
				tokenEndpoint = readText(e);
			} else if ("authEndpoint".equalsIgnoreCase(tagName)) {
				authEndpoint = readText(e);
			} else if ("providers".equalsIgnoreCase(tagName)) {
				providers = parseProviders(e.getChildNodes());
			}
		}

		// The checks run in this order, so a config missing several settings reports only the
		// first of them.
		if (clientId == null) {
			throw new Exception("oauth.clientId is not specified");
		}

		if (scope == null) {
			throw new Exception("oauth.scope is not specified");
		}

		if (tokenEndpoint == null) {
			throw new Exception("oauth.tokensEndpoint is not specified");
		}

		if (authEndpoint == null) {
			throw new Exception("oauth.authEndpoint is not specified");
		}


		return new OAuthConfig(clientId, scope, tokenEndpoint, authEndpoint, providers);
	}

	/**
	 * Reads only the first child node, trimmed. An empty element, or one that begins with a child
	 * element, gives null, and parse then treats that setting as not specified.
	 */
	private static String readText(Element node) {
		Node first = node.getFirstChild();
		String value = first != null ? first.getNodeValue() : null;
		return value != null ? value.trim() : null;
	}

	public String getClientId() {
		return clientId;
	}

	public String getScope() {
		return scope;
	}

	public String getTokenEndpoint() {
		return tokenEndpoint;
	}

	public String getAuthEndpoint() {
		return authEndpoint;
	}

	public List<OAuthProviderConfig> getProviders() {
		return providers;
	}
}
