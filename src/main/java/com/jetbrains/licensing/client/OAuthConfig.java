/*
 * Builds an immutable OAuth client configuration from the child nodes of a DOM element. parse
 * scans only the direct children and matches tag names case-insensitively. It reads the text of
 * the client id, scope and two endpoint elements, and hands the providers element to
 * parseProviders. It then rejects the configuration if any of those four values is missing.
 */
package com.jetbrains.licensing.client;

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

  private OAuthConfig(String clientId, String scope, String tokenEndpoint, String authEndpoint, List<OAuthProviderConfig> providers) {
    this.clientId = clientId;
    this.scope = scope;
    this.tokenEndpoint = tokenEndpoint;
    this.authEndpoint = authEndpoint;
    // The list is wrapped rather than copied; parse creates it fresh and keeps no other reference
    // to it.
    this.providers = Collections.unmodifiableList(providers);
  }

  private static List<OAuthProviderConfig> parseProviders(NodeList childNodes) {
    List<OAuthProviderConfig> result = new ArrayList<>();
    for (int i = 0; i < childNodes.getLength(); i++) {
      Node node = childNodes.item(i);
      if (!(node instanceof Element)) continue;
      Element element = (Element) node;
      // Only provider elements count; text, comments and other tags are skipped.
      if (!"provider".equalsIgnoreCase(element.getTagName())) continue;
      String enabledAttribute = element.getAttribute("enabled");
      // An absent or empty enabled attribute means the provider is enabled; otherwise
      // Boolean.parseBoolean decides, so "TRUE" enables it but "yes" or "1" disables it.
      if ((enabledAttribute == null || enabledAttribute.isEmpty()) || Boolean.parseBoolean(enabledAttribute)) {
        String name = element.getAttribute("name");
        String viaProvider = element.getAttribute("viaProvider");
        if (name != null && viaProvider != null) {
          // logo and logoDark are taken as read, so a missing one arrives as the empty string that
          // DOM returns for an absent attribute.
          result.add(new OAuthProviderConfig(name, element.getAttribute("logo"), element.getAttribute("logoDark"), viaProvider));
        }
      }
    }
    return result;
  }

  public static OAuthConfig parse(NodeList childNodes) throws Exception {
    String clientId = null, scope = null, tokenEndpoint = null, authEndpoint = null;
    List<OAuthProviderConfig> providers = new ArrayList<>();
    for (int i = 0; i < childNodes.getLength(); i++) {
      Node node = childNodes.item(i);
      if (!(node instanceof Element)) continue;
      Element element = (Element) node;
      String tagName = element.getTagName();
      // A repeated tag overwrites the earlier one, so the last occurrence wins; unknown tags are
      // ignored.
      if ("clientId".equalsIgnoreCase(tagName)) {
        clientId = readElementText(element);
      } else if ("scope".equalsIgnoreCase(tagName)) {
        scope = readElementText(element);
      } else if ("tokenEndpoint".equalsIgnoreCase(tagName)) {
        tokenEndpoint = readElementText(element);
      } else if ("authEndpoint".equalsIgnoreCase(tagName)) {
        authEndpoint = readElementText(element);
      } else if ("providers".equalsIgnoreCase(tagName)) {
        providers = parseProviders(element.getChildNodes());
      }
    }
    // The checks run in a fixed order, so only the first missing value is reported. An empty
    // element gives null text and fails here, but whitespace-only text trims to an empty string
    // and passes.
    if (clientId == null) {
      throw new Exception("oauth.clientId is not specified");
    } else if (scope == null) {
      throw new Exception("oauth.scope is not specified");
    } else if (tokenEndpoint == null) {
      throw new Exception("oauth.tokensEndpoint is not specified");
    } else if (authEndpoint == null) {
      throw new Exception("oauth.authEndpoint is not specified");
    }
    return new OAuthConfig(clientId, scope, tokenEndpoint, authEndpoint, providers);
  }

  /**
   * Only the first child's value is read: text split by a comment returns just its first piece,
   * and an element whose first child is another element yields null.
   */
  private static String readElementText(Element element) {
    Node child = element.getFirstChild();
    String value = child != null ? child.getNodeValue(): null;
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

  /**
   * Returns the unmodifiable view, so callers cannot add or remove providers.
   */
  public List<OAuthProviderConfig> getProviders() {
    return providers;
  }
}
