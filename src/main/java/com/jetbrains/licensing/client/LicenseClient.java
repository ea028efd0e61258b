/*
 * Static entry points that build one request per licence-server operation. Each fills the request
 * with the caller's arguments and with the machine id, host name and user name from the inherited
 * helpers, sets the build number, and passes it to LicenseTransport.sendRequest. Every method
 * except obtainUserId stamps its request with System.currentTimeMillis() and casts the transport's
 * response field to the matching response type, so a reply of any other type raises
 * ClassCastException. The request constructors take several String parameters in a row, so a
 * swapped argument still compiles; the argument order in each call must match its request class.
 */
package com.jetbrains.licensing.client;

import com.jetbrains.ls.requests.ExchangeKeyRequest;
import com.jetbrains.ls.requests.GenericDataRequest;
import com.jetbrains.ls.requests.ObtainAgreementRequest;
import com.jetbrains.ls.requests.ObtainAnonTrialRequest;
import com.jetbrains.ls.requests.ObtainLicenseRequest;
import com.jetbrains.ls.requests.ObtainTrialRequest;
import com.jetbrains.ls.requests.PingRequest;
import com.jetbrains.ls.requests.ValidateKeyRequest;
import com.jetbrains.ls.requests.ValidateLicenseRequest;
import com.jetbrains.ls.responses.ExchangeKeyResponse;
import com.jetbrains.ls.responses.GenericDataResponse;
import com.jetbrains.ls.responses.ObtainAgreementResponse;
import com.jetbrains.ls.responses.ObtainAnonTrialResponse;
import com.jetbrains.ls.responses.ObtainLicenseResponse;
import com.jetbrains.ls.responses.ObtainTrialResponse;
import com.jetbrains.ls.responses.ObtainUserIdResponse;
import com.jetbrains.ls.responses.PingResponse;
import com.jetbrains.ls.responses.ValidateKeyResponse;
import com.jetbrains.ls.responses.ValidateLicenseResponse;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class LicenseClient extends LicenseClientBase {
  /**
   * Unlike the others, ping fills its fields through setters; the current time goes into the salt
   * field, which makes the request vary from call to call.
   */
  public static PingResponse ping(String productCode) throws LicenseException, IOException {
    PingRequest pingRequest = new PingRequest();
    pingRequest.setMachineId(getMachineId());
    pingRequest.setUserName(getUserName());
    pingRequest.setHostName(getHostName());
    pingRequest.setProductCode(productCode);
    pingRequest.setBuildNumber(getBuildNumber());
    pingRequest.setSalt(System.currentTimeMillis());
    return (PingResponse) LicenseTransport.sendRequest(pingRequest).response;
  }

  public static GenericDataResponse getGenericData(
      String productCode,
      @Nullable String serviceCode,
      @Nullable String serviceParams,
      int crlVersion,
      int blVersion) throws IOException, LicenseException {
    // The current time comes first, then productCode and the machine details, then the optional
    // service fields, which may be null.
    GenericDataRequest genericDataRequest = new GenericDataRequest(
        System.currentTimeMillis(),
        productCode,
        getMachineId(),
        getHostName(),
        getUserName(),
        serviceCode,
        serviceParams
    );
    // Both versions are sent as decimal strings; for example, crlVersion 3 becomes "3".
    genericDataRequest.setCrlVersion(String.valueOf(crlVersion));
    genericDataRequest.setBlVersion(String.valueOf(blVersion));
    genericDataRequest.setBuildNumber(getBuildNumber());
    return (GenericDataResponse) LicenseTransport.sendRequest(genericDataRequest).response;
  }

  public static ObtainAgreementResponse obtainAgreement(
     String productCode,
     String customerName,
     String customerEmail,
     @Nullable String organizationName,
     @Nullable String countryCode,
     @Nullable String region,
     long timestamp,
     boolean acceptEnglishOnly
  ) throws IOException, LicenseException {
    // Two times are sent: the current time leads, and the caller's timestamp goes near the end,
    // after the customer, organization and region fields.
    ObtainAgreementRequest obtainAgreementRequest = new ObtainAgreementRequest(
        System.currentTimeMillis(),
        productCode,
        getMachineId(),
        getHostName(),
        getUserName(),
        customerName,
        customerEmail,
        organizationName,
        countryCode,
        region,
        timestamp,
        acceptEnglishOnly
    );
    obtainAgreementRequest.setBuildNumber(getBuildNumber());
    return (ObtainAgreementResponse) LicenseTransport.sendRequest(obtainAgreementRequest).response;
  }

  /**
   * Hands off to LicenseTransport entirely; no machine details, timestamp or build number are
   * added here.
   */
  public static ObtainUserIdResponse obtainUserId(@NotNull String login, @NotNull String password)
      throws IOException, LicenseException {
    return LicenseTransport.obtainUserId(login, password);
  }

  public static ObtainLicenseResponse obtainLicense(
      String productCode,
      String userId,
      int numberOfSeats,
      String tokenId,
      long timestamp
  ) throws IOException, LicenseException {
    // userId goes before the machine details and productCode after them, whereas ping, generic
    // data and agreement requests put productCode first.
    ObtainLicenseRequest obtainLicenseRequest = new ObtainLicenseRequest(
        System.currentTimeMillis(),
        userId,
        getMachineId(),
        getHostName(),
        getUserName(),
        productCode,
        tokenId,
        numberOfSeats,
        timestamp
    );
    obtainLicenseRequest.setBuildNumber(getBuildNumber());
    return (ObtainLicenseResponse) LicenseTransport.sendRequest(obtainLicenseRequest).response;
  }

  public static ValidateLicenseResponse validateLicense(
      String productCode,
      String userId,
      String tokenId,
      String licenseId,
      int numberOfSeats,
      String signature,
      long timestamp
  ) throws IOException, LicenseException {
    // Here userId, licenseId and tokenId come before the machine details. Keep this order when
    // editing.
    ValidateLicenseRequest validateLicenseRequest = new ValidateLicenseRequest(
        System.currentTimeMillis(),
        userId,
        licenseId,
        tokenId,
        getMachineId(),
        getHostName(),
        getUserName(),
        productCode,
        signature,
        numberOfSeats,
        timestamp
    );
    validateLicenseRequest.setBuildNumber(getBuildNumber());
    return (ValidateLicenseResponse) LicenseTransport.sendRequest(validateLicenseRequest).response;
  }

  public static ValidateKeyResponse validateKey(
      String productCode,
      String key,
      String email,
      int numberOfSeats,
      String signature,
      long timestamp
  ) throws IOException, LicenseException {
    // This is the only request that sends the machine id without the host name or user name; key,
    // email and signature follow it.
    ValidateKeyRequest validateKeyRequest = new ValidateKeyRequest(
        System.currentTimeMillis(),
        productCode,
        getMachineId(),
        key,
        email,
        signature,
        numberOfSeats,
        timestamp);
    validateKeyRequest.setBuildNumber(getBuildNumber());
    return (ValidateKeyResponse) LicenseTransport.sendRequest(validateKeyRequest).response;
  }

  public static ExchangeKeyResponse exchangeKey(
      String productCode,
      String newEmail,
      String oldKey,
      String oldEmail,
      String oldSignature
  ) throws IOException, LicenseException {
    // The new email comes first, then the old key, email and signature, all after the machine
    // details.
    ExchangeKeyRequest exchangeKeyRequest = new ExchangeKeyRequest(
        System.currentTimeMillis(),
        productCode,
        getMachineId(),
        getHostName(),
        getUserName(),
        newEmail,
        oldKey,
        oldEmail,
        oldSignature);
    exchangeKeyRequest.setBuildNumber(getBuildNumber());
    return (ExchangeKeyResponse) LicenseTransport.sendRequest(exchangeKeyRequest).response;
  }

  public static ObtainTrialResponse obtainTrial(
      String productCode,
      String email,
      int numberOfSeats,
      String fingerprint,
      long timestamp,
      List<String> trialSet
  ) throws IOException, LicenseException {
    // email takes the place that userId has in the licence request, and trialSet is passed as
    // given in the last position.
    ObtainTrialRequest obtainTrialRequest = new ObtainTrialRequest(
        System.currentTimeMillis(),
        email,
        getMachineId(),
        getHostName(),
        getUserName(),
        productCode,
        fingerprint,
        numberOfSeats,
        timestamp,
        trialSet
    );
    obtainTrialRequest.setBuildNumber(getBuildNumber());
    return (ObtainTrialResponse) LicenseTransport.sendRequest(obtainTrialRequest).response;
  }

  public static ObtainAnonTrialResponse obtainAnonTrial(
      String productCode,
      int numberOfSeats,
      String fingerprint,
      long timestamp
  ) throws IOException, LicenseException {
    // productCode follows the machine details here, as in the licence and trial requests.
    ObtainAnonTrialRequest obtainAnonTrialRequest = new ObtainAnonTrialRequest(
        System.currentTimeMillis(),
        getMachineId(),
        getHostName(),
        getUserName(),
        productCode,
        fingerprint,
        numberOfSeats,
        timestamp);
    obtainAnonTrialRequest.setBuildNumber(getBuildNumber());
    return (ObtainAnonTrialResponse) LicenseTransport.sendRequest(obtainAnonTrialRequest).response;
  }
}
