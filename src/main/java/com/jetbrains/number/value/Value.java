/*
 * Contract for numbers that can be read as an int or as a BigInteger.
 */
package com.jetbrains.number.value;

import java.math.BigInteger;

public interface Value {
	int toInt();

	BigInteger toBigInteger();
}
