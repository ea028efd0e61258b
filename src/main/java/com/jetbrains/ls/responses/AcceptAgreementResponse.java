/*
 * Adds no fields; ResponseMarshaller uses this simple class name as the XML tag.
 */
package com.jetbrains.ls.responses;

public class AcceptAgreementResponse extends AbstractResponse {
}
