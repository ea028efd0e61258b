/*
 * Describes a request that checks a license key and its hash against one product version, build
 * date and edition. Only the machine id is supplied to identify the machine; the host and user
 * names go to AbstractRequest as empty strings. The key is the one property whose string form is
 * altered before use.
 */
package com.jetbrains.ls.requests;

import com.jetbrains.ls.responses.ValidateKeyResponse;

public class ValidateKeyRequest extends AbstractRequest<ValidateKeyResponse> {
    public static final String ACTION_NAME = "validateKey.action";

    private String licenseKey;
    private String licenseHash;
    private String edition;

    private int version;
    /**
     * Stays 0 after the no-arg constructor, as does version; the string fields stay null until
     * set.
     */
    private long buildDate = 0;

    public ValidateKeyRequest() {
    }

    public ValidateKeyRequest(long salt, String productCode, String machineId, String licenseKey, String licenseHash, String edition, int version, long buildDate) {
        // Host name and user name are fixed to empty strings, since this constructor takes no
        // value for either.
        super(salt, productCode, machineId, "", "");
        this.licenseKey = licenseKey;
        this.licenseHash = licenseHash;
        this.edition = edition;
        this.version = version;
        this.buildDate = buildDate;
    }

    @Override
    public String getActionName() {
        return ACTION_NAME;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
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

    @Override
    public String getPropertyValueString(String propertyName, Object fieldValueObject) {
        String propertyValueString = super.getPropertyValueString(propertyName, fieldValueObject);
        if (propertyName.equals("licenseKey")) {
            return propertyValueString.replace('\n', '_');
        }
        return propertyValueString;
    }
}
