/*
 * Describes a trial request that adds a user id, product version, edition, build date and a list
 * of checked option names to the salt, product code and machine data held by AbstractRequest. The
 * option list is stored as a list but exposed through its getter and setter as one comma-separated
 * string.
 */
package com.jetbrains.ls.requests;

import com.jetbrains.account.util.lang.base.text.Strings;
import com.jetbrains.ls.responses.ObtainTrialResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObtainTrialRequest extends AbstractRequest<ObtainTrialResponse> {
  public static final String ACTION_NAME = "obtainTrial.action";
  public static final String TIPS_OPTION = "ide.tips";
  public static final String PRODUCT_NEWS_OPTION = "ide.news";

  private String userId;
  /**
   * Stays 0 after the no-arg constructor; unlike in the ticket requests, the build date here is a
   * long.
   */
  private long buildDate = 0;

  private int version;
  private String edition;

  /**
   * Starts as an empty list, so getCheckedOptions yields "" rather than failing before any options
   * are set.
   */
  private List<String> checkedOptions = Collections.emptyList();

  public ObtainTrialRequest() {
  }

  public ObtainTrialRequest(long salt,
                            @NotNull String userId,
                            @NotNull String machineId,
                            @NotNull String hostName,
                            @NotNull String userName,
                            @NotNull String productCode,
                            @Nullable String edition,
                            int version,
                            long buildDate,
                            @NotNull List<String> checkedOptions) {
    super(salt, productCode, machineId, hostName, userName);
    this.userId = userId;
    this.buildDate = buildDate;
    this.version = version;
    this.edition = edition;
    // The caller's list is stored as given, so later changes to that list show up in
    // getCheckedOptions.
    this.checkedOptions = checkedOptions;
  }

  @Override
  public String getActionName() {
    return ACTION_NAME;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public long getBuildDate() {
    return buildDate;
  }

  public void setBuildDate(long buildDate) {
    this.buildDate = buildDate;
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public String getEdition() {
    return edition;
  }

  public void setEdition(String edition) {
    this.edition = edition;
  }

  public String getCheckedOptions() {
    // Joins with commas and no spaces; for example, ["a","b"] gives "a,b" and an empty list gives
    // "".
    return String.join(",", checkedOptions);
  }

  public void setCheckedOptions(String checkedOptions) {
    // Null falls back to an empty list. Otherwise the text is split on commas by Strings.split and
    // wrapped with Arrays.asList, which gives a fixed-size list.
    this.checkedOptions = checkedOptions != null ? Arrays.asList(Strings.split(checkedOptions, ',')) : Collections.<String>emptyList();
  }
}
