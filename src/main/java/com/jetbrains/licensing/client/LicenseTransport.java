/*
 * Static entry points that pass requests to LicenseServerClient and return what it answers.
 * sendRequest wraps the answer in a Result whose only field holds the response.
 */
package com.jetbrains.licensing.client;

import com.jetbrains.account.util.LicenseServerClient;
import com.jetbrains.ls.requests.AbstractRequest;
import com.jetbrains.ls.responses.AbstractResponse;
import com.jetbrains.ls.responses.ObtainUserIdResponse;

import java.io.IOException;

/**
 * Sends the client's requests to the account service.
 */
public class LicenseTransport {
  public static class Result {
    public final AbstractResponse response;

    Result(AbstractResponse response) {
      this.response = response;
    }
  }

  public static <T extends AbstractResponse> Result sendRequest(AbstractRequest<T> request) throws LicenseException, IOException {
    // Of the pair that send returns, only the second part is kept.
    return new Result(LicenseServerClient.send(request).second);
  }

  public static ObtainUserIdResponse obtainUserId(String login, String password) throws LicenseException, IOException {
    // Passes the login and password straight through and returns the response unchanged.
    return LicenseServerClient.obtainUserId(login, password);
  }
}
