/*
 * Finds an HTTP proxy for a URL or URI by asking registered proxy-selector providers in turn. The
 * provider list is filled from ServiceLoader when the class loads and can be extended later with
 * register. Lookups walk providers in registration order and return the first HTTP proxy any
 * selector offers, or null.
 */
package com.jetbrains.account.util;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProxySelectorProvider {
	/**
	 * A copy-on-write list, so register can run while a lookup is iterating without disturbing it.
	 */
	private static final List<ProxySelectorProvider> providers = new CopyOnWriteArrayList<>();

	static {
		for (ProxySelectorProvider provider : ServiceLoader.load(ProxySelectorProvider.class)) {
			providers.add(provider);
		}
	}

	public static void register(@NotNull ProxySelectorProvider provider) {
		providers.add(provider);
	}

	@Nullable
	public static Proxy getProxy(URL url) throws IOException {
		try {
			return getProxy(url.toURI());
		} catch (URISyntaxException ex) {
			throw new IOException(ex);
		}
	}

	@Nullable
	public static Proxy getProxy(URI uri) {
		for (ProxySelectorProvider provider : providers) {
			ProxySelector selector = provider.getProxySelector();
			if (selector == null) continue;

			for (Proxy p : selector.select(uri)) {
				// DIRECT and SOCKS entries are passed over. Only an HTTP-type proxy counts as a
				// match.
				if (p.type() == Proxy.Type.HTTP) {
					return p;
				}
			}
		}

		return null;
	}

	@Nullable
	public abstract ProxySelector getProxySelector();
}
