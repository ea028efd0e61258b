/*
 * Adds no fields to AbstractFloatingResponse's lease and signature.
 */
package com.jetbrains.ls.responses;

public class GetPermanentActivationResponse extends AbstractFloatingResponse {
}
