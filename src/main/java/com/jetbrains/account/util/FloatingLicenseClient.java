/*
 * Sends floating-license requests to a license server that the caller names, and checks each
 * response before returning it. Every operation comes in two forms. The plain form passes a null
 * token to its WithAuth twin. The twin builds the request from the current time, the inherited
 * machine, host and user identity, and the alternate id as the build number, and adds the auth
 * token only when one is given. Every request then goes through send. For a response marked OK,
 * send requires a signed server lease, verifies its signature, and rejects it once the expiry time
 * at the start of the lease has passed.
 */
package com.jetbrains.account.util;

import com.jetbrains.licensing.client.LicenseException;
import com.jetbrains.ls.requests.AbstractRequest;
import com.jetbrains.ls.requests.GetPermanentActivationRequest;
import com.jetbrains.ls.requests.ObtainPermanentTicketRequest;
import com.jetbrains.ls.requests.ObtainTicketRequest;
import com.jetbrains.ls.requests.PingRequest;
import com.jetbrains.ls.requests.ProlongTicketRequest;
import com.jetbrains.ls.requests.ReleaseTicketRequest;
import com.jetbrains.ls.responses.AbstractFloatingResponse;
import com.jetbrains.ls.responses.GetPermanentActivationResponse;
import com.jetbrains.ls.responses.ObtainPermanentTicketResponse;
import com.jetbrains.ls.responses.ObtainTicketResponse;
import com.jetbrains.ls.responses.PingResponse;
import com.jetbrains.ls.responses.ProlongTicketResponse;
import com.jetbrains.ls.responses.ReleaseTicketResponse;
import com.jetbrains.ls.responses.ResponseCode;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class FloatingLicenseClient extends ClientInfo {
	public static PingResponse ping(String server, String productCode) throws LicenseException, IOException {
		return pingWithAuth(server, productCode, null);
	}

	/**
	 * Ping stamps the request with the current time as its salt, so no two pings carry the same
	 * body.
	 */
	public static PingResponse pingWithAuth(String server, String productCode, String token) throws
		LicenseException, IOException {
		PingRequest request = new PingRequest();
		request.setMachineId(getMachineId());
		request.setUserName(getUserName());
		request.setHostName(getHostName());
		request.setProductCode(productCode);
		request.setBuildNumber(getAlternateId());
		request.setSalt(System.currentTimeMillis());
		if (token != null) request.setAuthToken(token);
		return send(server, request);
	}

	public static ObtainTicketResponse obtainTicket(String server, String productCode, int count, int interval,
													boolean checkurl) throws LicenseException, IOException {
		return obtainTicketWithAuth(server, productCode, count, interval, checkurl, null);
	}

	public static ObtainTicketResponse obtainTicketWithAuth(String server, String productCode, int count, int interval,
															boolean checkurl, String token)
		throws LicenseException, IOException {
		// The constructor takes the current time first, then the product, the ticket count, the
		// interval and the url flag, and then the three identity values.
		ObtainTicketRequest request = new ObtainTicketRequest(System.currentTimeMillis(), productCode, count, interval, checkurl, ClientInfo.getMachineId(),
			ClientInfo.getHostName(), ClientInfo.getUserName());
		request.setBuildNumber(getAlternateId());
		if (token != null) request.setAuthToken(token);
		return send(server, request);
	}

	public static ProlongTicketResponse prolongTicket(String server, String ticketId,
													  String productCode) throws LicenseException, IOException {
		return prolongTicketWithAuth(server, ticketId, productCode, null);
	}

	public static ProlongTicketResponse prolongTicketWithAuth(String server, String ticketId,
															  String productCode, String token)
		throws LicenseException, IOException {
		// The constructor puts ticketId before productCode. The release and activation requests
		// below take them the other way round, so keep each call's order as written.
		ProlongTicketRequest request = new ProlongTicketRequest(System.currentTimeMillis(), ticketId, productCode,
			ClientInfo.getMachineId(), ClientInfo.getHostName(), ClientInfo.getUserName());
		request.setBuildNumber(getAlternateId());
		if (token != null) request.setAuthToken(token);
		return send(server, request);
	}

	public static ReleaseTicketResponse releaseTicket(String server, String ticketId,
													  String productCode) throws LicenseException, IOException {
		return releaseTicketWithAuth(server, ticketId, productCode, null);
	}

	public static ReleaseTicketResponse releaseTicketWithAuth(String server, String ticketId,
															  String productCode, String token)
		throws LicenseException, IOException {
		// productCode comes before ticketId here, unlike ProlongTicketRequest.
		ReleaseTicketRequest request = new ReleaseTicketRequest(System.currentTimeMillis(), productCode, ticketId,
			ClientInfo.getMachineId(), ClientInfo.getHostName(), ClientInfo.getUserName());
		request.setBuildNumber(getAlternateId());
		if (token != null) request.setAuthToken(token);
		return send(server, request);
	}

	public static GetPermanentActivationResponse getPermanentActivation(String server, String productCode,
																		String ticketId)
		throws LicenseException, IOException {
		return getPermanentActivationWithAuth(server, productCode, ticketId, null);
	}

	public static GetPermanentActivationResponse getPermanentActivationWithAuth(String server, String productCode,
																				String ticketId, String token)
		throws LicenseException, IOException {
		GetPermanentActivationRequest request = new GetPermanentActivationRequest(System.currentTimeMillis(), productCode, ticketId,
			ClientInfo.getMachineId(), ClientInfo.getHostName(), ClientInfo.getUserName());
		request.setBuildNumber(getAlternateId());
		if (token != null) request.setAuthToken(token);
		return send(server, request);
	}

	public static ObtainPermanentTicketResponse obtainPermanentTicket(String server, String productCode, int count,
																	  int interval, boolean checkurl, String userName,
																	  String secret) throws LicenseException, IOException {
		return obtainPermanentTicketWithAuth(server, productCode, count, interval, checkurl, userName, secret, null);
	}

	/**
	 * userName and secret are the caller's credentials and go to the request after the machine
	 * identity. getUserName(), before them, is the OS account.
	 */
	public static ObtainPermanentTicketResponse obtainPermanentTicketWithAuth(String server, String productCode,
																			  int count, int interval, boolean checkurl,
																			  String userName, String secret,
																			  String token) throws LicenseException, IOException {
		ObtainPermanentTicketRequest request = new ObtainPermanentTicketRequest(System.currentTimeMillis(),
			productCode,
			count,
			interval,
			checkurl,
			ClientInfo.getMachineId(),
			ClientInfo.getHostName(),
			ClientInfo.getUserName(),
			userName,
			secret);
		request.setBuildNumber(getAlternateId());
		if (token != null) request.setAuthToken(token);
		return send(server, request);
	}

	/**
	 * Throws LicenseException when an OK response has no lease, when the lease signature fails
	 * under both the DEFAULT and FALLBACK schemes, or when the lease has expired. Any response
	 * code other than OK is returned unchecked, so callers must look at the code themselves.
	 */
	@NotNull
	public static <Response extends AbstractFloatingResponse>
	Response send(String server, AbstractRequest<Response> request) throws LicenseException, IOException {
		// LicenseServerClient.send returns a pair, and only its second element, the typed
		// response, is used.
		Response response = LicenseServerClient.send(server, request).second;
		if (response.getResponseCode() == ResponseCode.OK) {
			String serverLease = response.getServerLease();
			if (serverLease == null) {
				throw new LicenseException("License server lease is empty. Please contact your system administrator.");
			}
			// Verification runs before the expiry is parsed, so the expiry time is only trusted
			// once the signature has passed.
			SignatureUtil.verify(serverLease, response.getLeaseSignature(), SignatureScheme.DEFAULT,
				SignatureScheme.FALLBACK);
			// the lease starts with its expiry time in milliseconds, followed by ':'
			long exp = Long.parseLong(serverLease.substring(0, serverLease.indexOf(':')));
			// For example, a lease that begins "1000:" expires 1000 ms after the epoch and is
			// rejected at any current time.
			if (exp < System.currentTimeMillis()) {
				throw new LicenseException("License server lease has expired. Please contact your system administrator.");
			}
		}
		return response;
	}
}
