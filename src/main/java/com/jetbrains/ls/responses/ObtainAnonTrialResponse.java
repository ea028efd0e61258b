/*
 * Adds no fields; its simple class name is its XML tag.
 */
package com.jetbrains.ls.responses;

public class ObtainAnonTrialResponse extends AbstractResponse {
}
