/*
 * Sends RPC requests through RpcUtil, using the verifying signature that JBAPublicKeys creates,
 * and turns a VerificationFailedException into a LicenseException. This leaves callers only
 * LicenseException and IOException to handle. The one-argument send reads the server URL from
 * AccountServiceConfig. fetchContent and obtainUserId also hand their work straight to RpcUtil.
 */
package com.jetbrains.account.util;

import com.jetbrains.licensing.client.LicenseException;
import com.jetbrains.ls.JBAPublicKeys;
import com.jetbrains.ls.requests.AbstractRequest;
import com.jetbrains.ls.responses.AbstractResponse;
import com.jetbrains.ls.responses.ObtainUserIdResponse;
import com.jetbrains.ls.util.Pair;
import com.jetbrains.ls.util.RpcUtil;
import com.jetbrains.ls.util.VerificationFailedException;

import java.io.IOException;
import java.net.URL;

/**
 * Calls a licence server, or the account service, through RpcUtil: the answer must be signed by the
 * account's key. The result holds the signed text and the answer.
 */
public class LicenseServerClient {
	public static <T extends AbstractResponse> Pair2<String, T> send(AbstractRequest<T> request) throws LicenseException, IOException {
		return send(AccountServiceConfig.getLicenseUrl(), request);
	}

	public static <T extends AbstractResponse> Pair2<String, T> send(String server, AbstractRequest<T> request) throws LicenseException, IOException {
		try {
			Pair<T, String> result = RpcUtil.executeRpc(server, request, JBAPublicKeys.createVerifyingSignature());
			// RpcUtil's Pair puts the response first and the text second; Pair2 swaps the order,
			// so first is the text and second the response.
			return new Pair2<>(result.snd, result.fst);
		}
		catch (VerificationFailedException e) {
			// The verification message and the original exception are kept as the cause.
			throw new LicenseException(e.getMessage(), e);
		}
	}

	public static String fetchContent(URL url) throws IOException {
		return RpcUtil.readFromUrl(url);
	}

	public static ObtainUserIdResponse obtainUserId(String username, String password) throws LicenseException, IOException {
		try {
			return RpcUtil.authenticateUser(username, password);
		}
		catch (VerificationFailedException e) {
			throw new LicenseException(e.getMessage(), e);
		}
	}
}
