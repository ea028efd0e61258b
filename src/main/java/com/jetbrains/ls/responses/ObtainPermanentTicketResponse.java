/*
 * Adds no fields to AbstractFloatingResponse's lease and signature.
 */
package com.jetbrains.ls.responses;

public class ObtainPermanentTicketResponse extends AbstractFloatingResponse {
}
