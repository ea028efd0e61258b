/*
 * Sends account-level license requests (ping, agreements, generic data, user id, license purchase,
 * validation, key exchange and trials) through LicenseServerClient's default-server send. Each
 * builder method stamps the current time and the inherited machine id, sends blank host and user
 * names, and sets the alternate id as the build number. The typed response is taken from the
 * second element of the returned pair and handed back without further checks. Convenience
 * overloads fill in fixed defaults and delegate to their fuller forms.
 */
package com.jetbrains.account.util;

import com.jetbrains.licensing.client.LicenseException;
import com.jetbrains.ls.requests.AbstractRequest;
import com.jetbrains.ls.requests.ExchangeKeyRequest;
import com.jetbrains.ls.requests.GenericDataRequest;
import com.jetbrains.ls.requests.ObtainAgreementRequest;
import com.jetbrains.ls.requests.ObtainLicenseRequest;
import com.jetbrains.ls.requests.ObtainTrialRequest;
import com.jetbrains.ls.requests.PingRequest;
import com.jetbrains.ls.requests.ValidateKeyRequest;
import com.jetbrains.ls.requests.ValidateLicenseRequest;
import com.jetbrains.ls.responses.ExchangeKeyResponse;
import com.jetbrains.ls.responses.GenericDataResponse;
import com.jetbrains.ls.responses.ObtainAgreementResponse;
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

public class LicenseApi extends ClientInfo {
	/**
	 * Unlike the floating ping, this one clears the user and host names, so only the machine id
	 * identifies the client.
	 */
	public static PingResponse ping(String productCode) throws LicenseException, IOException {
		PingRequest request = new PingRequest();
		request.setMachineId(getMachineId());
		request.setUserName("");
		request.setHostName("");
		request.setProductCode(productCode);
		request.setBuildNumber(getAlternateId());
		request.setSalt(System.currentTimeMillis());
		return LicenseServerClient.send(request).second;
	}


	/**
	 * The agreement name comes from ObtainAgreementRequest for the given product. Everything else
	 * goes through unchanged to obtainAgreement.
	 */
	public static ObtainAgreementResponse getEvaluationAgreement(String productCode, String existingAgreement,
																 @Nullable String strictPolicy,
																 @Nullable String firstName, @Nullable String lastName,
																 long stamp, boolean promotions)
		throws IOException, LicenseException {
		return obtainAgreement(productCode, ObtainAgreementRequest.getEvaluationAgreementName(productCode),
			existingAgreement, strictPolicy, firstName, lastName, stamp, promotions);
	}

	public static ObtainAgreementResponse getPrivacyAgreement(String productCode, String existingAgreement,
															  @Nullable String strictPolicy,
															  @Nullable String firstName, @Nullable String lastName,
															  long stamp, boolean promotions)
		throws IOException, LicenseException {
		// The privacy agreement uses the fixed name "privacy", whatever the product.
		return obtainAgreement(productCode, "privacy", existingAgreement, strictPolicy, firstName, lastName,
			stamp, promotions);
	}


	/**
	 * The two empty strings are the blank host and user names. The CRL and BL version numbers go
	 * out as decimal strings, for example 7 becomes "7".
	 */
	public static GenericDataResponse getGenericData(String productCode, @Nullable String firstName,
													 @Nullable String lastName, int crlVersion, int blVersion)
		throws IOException, LicenseException {
		GenericDataRequest request = new GenericDataRequest(System.currentTimeMillis(), productCode, getMachineId(),
			"", "", firstName, lastName);
		request.setCrlVersion(String.valueOf(crlVersion));
		request.setBlVersion(String.valueOf(blVersion));
		request.setBuildNumber(getAlternateId());
		return LicenseServerClient.send(request).second;
	}


	/**
	 * existing names the agreement the client already has. strict, firstName and lastName may be
	 * null and go to the request as given.
	 */
	public static ObtainAgreementResponse obtainAgreement(String productCode, String agreement,
														  String existing, @Nullable String strict,
														  @Nullable String firstName, @Nullable String lastName,
														  long stamp, boolean promotions)
		throws IOException, LicenseException {
		ObtainAgreementRequest request = new ObtainAgreementRequest(System.currentTimeMillis(), productCode,
			getMachineId(), "", "", agreement, existing, strict, firstName, lastName, stamp, promotions);
		request.setBuildNumber(getAlternateId());
		return LicenseServerClient.send(request).second;
	}


	/**
	 * Delegates straight to LicenseServerClient. No request is built here, so neither the machine
	 * id nor the build number is attached.
	 */
	public static ObtainUserIdResponse getUserId(@NotNull String username, @NotNull String password)
		throws IOException, LicenseException {
		return LicenseServerClient.obtainUserId(username, password);
	}

	/**
	 * The constructor takes quoteId before the machine id, and the product code after the blank
	 * host and user names.
	 */
	public static ObtainLicenseResponse obtainLicense(String productCode, String quoteId, int seats,
													  String agreementName, long stamp)
		throws IOException, LicenseException {
		ObtainLicenseRequest request = new ObtainLicenseRequest(System.currentTimeMillis(), quoteId,
			getMachineId(), "", "", productCode, agreementName, seats, stamp);
		request.setBuildNumber(getAlternateId());
		return LicenseServerClient.send(request).second;
	}


	/**
	 * Same as validateLicenseExtended with an empty key.
	 */
	public static ValidateLicenseResponse validateLicense(String productCode, String licenseKey, String version,
														  int platform, String signature, long date)
		throws IOException, LicenseException {
		return validateLicenseExtended(productCode, licenseKey, "", version, platform, signature, date);
	}


	public static ValidateLicenseResponse validateLicenseExtended(String productCode, String licenseKey,
																  String key, String version, int platform,
																  String signature, long date)
		throws IOException, LicenseException {
		// The constructor order is version, licenseKey and key, then the identity, productCode,
		// signature, platform and date. It differs from this method's parameter order.
		ValidateLicenseRequest request = new ValidateLicenseRequest(System.currentTimeMillis(), version, licenseKey,
			key, getMachineId(), "", "", productCode, signature, platform, date);
		request.setBuildNumber(getAlternateId());
		return LicenseServerClient.send(request).second;
	}


	/**
	 * Sends the code with an empty version and signature, platform 0 and date 0.
	 */
	public static ValidateKeyResponse validateKey(String productCode, String code)
		throws IOException, LicenseException {
		return validateKeyDetailed(productCode, code, "", 0, "", 0L);
	}


	public static ValidateKeyResponse validateKeyDetailed(String productCode, String code, String version,
														  int platform, String signature, long date)
		throws IOException, LicenseException {
		ValidateKeyRequest request = new ValidateKeyRequest(System.currentTimeMillis(), productCode, getMachineId(),
			code, version, signature, platform, date);
		request.setBuildNumber(getAlternateId());
		return LicenseServerClient.send(request).second;
	}


	public static ExchangeKeyResponse exchangeKey(String productCode, String licenseKey, String firstName,
												  String lastName, String email)
		throws IOException, LicenseException {
		ExchangeKeyRequest request = new ExchangeKeyRequest(System.currentTimeMillis(), productCode, getMachineId(),
			"", "", licenseKey, firstName, lastName, email);
		request.setBuildNumber(getAlternateId());
		return LicenseServerClient.send(request).second;
	}


	/**
	 * trialKind goes in the slot after the timestamp, and productCode comes only after the blank
	 * host and user names. The company name list is passed through as given.
	 */
	public static ObtainTrialResponse obtainTrial(String productCode, String trialKind, int userId,
												  String requestTimeStamp, long responseTimeStamp,
												  List<String> fullQualifiedCompanyName)
		throws IOException, LicenseException {
		ObtainTrialRequest request = new ObtainTrialRequest(System.currentTimeMillis(), trialKind, getMachineId(),
			"", "", productCode, requestTimeStamp, userId, responseTimeStamp, fullQualifiedCompanyName);
		request.setBuildNumber(getAlternateId());
		return LicenseServerClient.send(request).second;
	}
}
