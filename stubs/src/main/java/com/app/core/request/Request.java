// Stand-in for the string-hiding obfuscator's runtime (not available): a task request.
package com.app.core.request;

public interface Request {
}
