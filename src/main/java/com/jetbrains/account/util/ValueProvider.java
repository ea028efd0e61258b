/*
 * Service-loaded plug-in point that can supply a machine id value and, optionally, an alternate
 * value.
 */
package com.jetbrains.account.util;

import java.util.ServiceLoader;

public abstract class ValueProvider {
	public abstract String getValue();

	public String getAlternateValue() {
		return null;
	}

	/**
	 * Each call loads fresh provider instances and returns the first non-null value. An empty
	 * string counts as found and stops the search.
	 */
	public static String lookupValue() {
		for (ValueProvider provider : ServiceLoader.load(ValueProvider.class)) {
			String id = provider.getValue();
			if (id != null) return id;
		}

		return null;
	}

	public static String lookupAlternateValue() {
		for (ValueProvider provider : ServiceLoader.load(ValueProvider.class)) {
			String id = provider.getAlternateValue();
			if (id != null) return id;
		}

		return null;
	}
}
