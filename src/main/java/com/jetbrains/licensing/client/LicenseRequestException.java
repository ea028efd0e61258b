/*
 * A LicenseException subtype with only the implicit no-argument constructor, so it carries no
 * message.
 */
package com.jetbrains.licensing.client;

public class LicenseRequestException extends LicenseException {
}
