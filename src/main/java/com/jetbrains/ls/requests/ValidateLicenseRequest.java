/*
 * Describes a request to check a license held by a user, named by user id, asset id and license
 * hash, for one product version, build date and optional edition. The salt, product code and
 * machine data go to AbstractRequest. Each of the other fields has a plain getter and setter with
 * no check or conversion.
 */
package com.jetbrains.ls.requests;

import com.jetbrains.ls.responses.ValidateLicenseResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValidateLicenseRequest extends AbstractRequest<ValidateLicenseResponse> {
    public static final String ACTION_NAME = "validateLicense.action";

    private String userId;
    private String assetId;
    /**
     * Stays 0 after the no-arg constructor, as does version; the string fields stay null until
     * set.
     */
    private long buildDate = 0;
    private int version;
    private String edition;
    private String licenseHash;

    /**
     * Leaves all fields at their defaults so they can be filled one by one through the setters.
     */
    public ValidateLicenseRequest() {
    }

    /**
     * The annotations mark edition as the only argument that may be null, but nothing here checks
     * them, so a null passed for any other argument is still stored.
     */
    public ValidateLicenseRequest(long salt,
                                  @NotNull String userId,
                                  @NotNull String assetId,
                                  @NotNull String licenseHash,
                                  @NotNull String machineId,
                                  @NotNull String hostName,
                                  @NotNull String userName,
                                  @NotNull String productCode,
                                  @Nullable String edition,
                                  int version,
                                  long buildDate) {
        // Salt, product code and machine data go to the base in its own order, with the product
        // code moved ahead of the machine id.
        super(salt, productCode, machineId, hostName, userName);
        this.userId = userId;
        this.assetId = assetId;
        this.licenseHash = licenseHash;
        this.edition = edition;
        this.version = version;
        this.buildDate = buildDate;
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

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getLicenseHash() {
        return licenseHash;
    }

    public void setLicenseHash(String licenseHash) {
        this.licenseHash = licenseHash;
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
}
