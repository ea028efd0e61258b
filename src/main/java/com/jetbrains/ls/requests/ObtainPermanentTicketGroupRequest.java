/*
 * Describes a request for a permanent ticket that covers several product selectors at once, along
 * with the email and activation code. The constructor joins each selector's family id with commas
 * and passes that string to the shared ticket-request base, together with zeroed version and
 * build-date values. The selectors themselves are kept for the string property.
 * getProductSelectors and setProductSelectors turn the collection into, and back from, a
 * comma-separated list of "{id|version|buildDate|edition}" items, and ProductSelector.fromString
 * parses one such item.
 */
package com.jetbrains.ls.requests;

import com.jetbrains.ls.responses.ObtainPermanentTicketGroupResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;

public class ObtainPermanentTicketGroupRequest extends AbstractObtainTicketRequest<ObtainPermanentTicketGroupResponse> {
  public static final String ACTION_NAME = "obtainPermanentTicketGroup.action";

  private String email;
  private String activationCode;
  /**
   * Null after the no-arg constructor, or when the setter finds no parsable selector;
   * getAllProductSelectors presents that case as an empty list.
   */
  private Collection<ProductSelector> productSelectors;

  public ObtainPermanentTicketGroupRequest() { }

  public ObtainPermanentTicketGroupRequest(long salt, Collection<ProductSelector> productSelectors, String machineId, String hostName,
                                           String userName, String email, String activationCode) {
    // buildProductFamilyIds runs before the fields are set and needs a non-null collection. The
    // version and build-date slots get 0 and the flag gets false, unlike the single-product
    // request, where the caller chooses them.
    super(salt, buildProductFamilyIds(productSelectors), machineId, hostName, userName, 0, 0, false);
    this.email = email;
    this.activationCode = activationCode;
    this.productSelectors = productSelectors;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getActivationCode() {
    return activationCode;
  }

  public void setActivationCode(String activationCode) {
    this.activationCode = activationCode;
  }

  /**
   * Returns null, not an empty string, when the field is null, while an empty collection passed to
   * the constructor yields "".
   */
  public String getProductSelectors() {
    if (productSelectors == null) return null;
    StringBuilder sb = new StringBuilder();
    for (ProductSelector ps : productSelectors) {
      if (sb.length() > 0) sb.append(",");
      sb.append(ps.toString());
    }
    return sb.toString();
  }

  /**
   * Tokens that fail to parse are dropped silently; for example, "{a|1|2|x}, junk" keeps one
   * selector. A null input, or one with no parsable token, leaves the field null rather than
   * holding an empty list.
   */
  public void setProductSelectors(String selectors) {
    List<ProductSelector> ps = new ArrayList<ProductSelector>();
    if (selectors != null) {
      StringTokenizer st = new StringTokenizer(selectors, ",", false);
      while (st.hasMoreTokens()) {
        // Each token is trimmed and then parsed from index 0, so spaces after a comma don't stop
        // parsing.
        ProductSelector p = ProductSelector.fromString(st.nextToken().trim(), 0);
        if (p != null) ps.add(p);
      }
    }
    productSelectors = ps.isEmpty() ? null : ps;
  }

  @NotNull
  public Collection<ProductSelector> getAllProductSelectors() {
    if (productSelectors == null) return Collections.emptyList();
    return productSelectors;
  }

  @Override
  public String getActionName() {
    return ACTION_NAME;
  }

  private static String buildProductFamilyIds(Collection<ProductSelector> productSelectors) {
    // An empty collection gives null rather than "", so the base receives no product code string.
    if (productSelectors.isEmpty()) return null;

    StringBuilder sb = new StringBuilder();
    for (ProductSelector ps : productSelectors) {
      if (sb.length() > 0) sb.append(",");
      sb.append(ps.getProductFamilyId());
    }
    return sb.toString();
  }

  public static final class ProductSelector {
    public final String productFamilyId;
    public final int version;
    public final int buildDate;
    public final String edition;

    public ProductSelector(String productFamilyId, int version, int buildDate, String edition) {
      this.productFamilyId = productFamilyId;
      this.version = version;
      this.buildDate = buildDate;
      // Empty text and the literal "null" in any case both become null. This lets toString output
      // such as "{abc|3|42|null}" read back as a selector with no edition.
      this.edition = edition == null || edition.length() == 0 || "null".equalsIgnoreCase(edition) ? null : edition;
    }

    public String getProductFamilyId() {
      return productFamilyId;
    }

    public int getVersion() {
      return version;
    }

    public int getBuildDate() {
      return buildDate;
    }

    public String getEdition() {
      return edition;
    }

    @Override
    public String toString() {
      return "{" + productFamilyId + "|" + version + "|" + buildDate + "|" + edition + "}";
    }

    /**
     * Reads one "{id|version|buildDate|edition}" item starting at index i and ignores anything
     * after the first closing brace that follows the third '|'. Each field is trimmed, so "{abc| 3
     * |42|}" gives id "abc", version 3, buildDate 42 and a null edition. A missing '{', '|' or
     * '}', or a non-integer version or build date, returns null instead of throwing.
     */
    public static ProductSelector fromString(String v, final int i) {
      if (i >= v.length()) return null; //failed to parse
      if (v.charAt(i) != '{') return null; //failed to parse
      int start = i + 1;
      int sep = v.indexOf('|', start);
      if (sep < 0) return null; //failed to parse
      String productFamilyId = v.substring(start, sep).trim();
      start = sep + 1;

      sep = v.indexOf('|', start);
      if (sep < 0) return null; //failed to parse
      String version = v.substring(start, sep).trim();
      start = sep + 1;

      sep = v.indexOf('|', start);
      if (sep < 0) return null; //failed to parse
      String buildDate = v.substring(start, sep).trim();
      start = sep + 1;

      sep = v.indexOf('}', start);
      if (sep < 0) return null; //failed to parse
      String edition = v.substring(start, sep).trim();

      try {
        return new ProductSelector(productFamilyId, Integer.parseInt(version), Integer.parseInt(buildDate), edition);
      } catch (NumberFormatException e) {
        return null; //failed to parse
      }
    }
  }
}
