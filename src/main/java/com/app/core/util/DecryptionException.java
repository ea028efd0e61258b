/*
 * A checked exception with no fields or constructors of its own.
 */
package com.app.core.util;

public class DecryptionException extends Exception
{

}
