/*
 * Loads the account service XML configuration from a URL, taken once from the
 * jb.service.configuration.url system property or a built-in default, and caches the endpoint
 * URLs, the OAuth settings and a licensed flag in static volatile fields. Each public getter first
 * calls refreshIfExpired, which clears the cached values once they are older than two minutes. If
 * its value is then null, the getter calls loadConfig and re-reads the field, throwing IOException
 * if the value is still missing. loadConfig parses into local variables and publishes the URL
 * values only after the whole document has been parsed.
 */
package com.jetbrains.account.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class AccountServiceConfig {
    /**
     * Read once when the class is initialised, so changing the system property afterwards does not
     * change the URL that is fetched.
     */
    private static final String configUrl = System.getProperty("jb.service.configuration.url", "https://www.jetbrains.com/config/JetBrainsAccount.xml");
    /**
     * 120 * 1000 = 120,000 ms, the age after which refreshIfExpired drops the cached values.
     */
    private static final long CACHE_TTL_MS = 120 * 1000L; // 2 minutes cache
    private static volatile String authUrl;
    private static volatile String licenseUrl;
    private static volatile String resetPasswordUrl;
    private static volatile String accountInfoUrl;
    private static volatile String aboutUrl;
    private static volatile String signUpUrl;
    /**
     * Stays null until the first successful load. clearCachedUrls does not reset it, so isLicensed
     * fetches at most until one load succeeds, and afterwards sees only values set by loads that
     * the getters trigger.
     */
    private static volatile Boolean licensed;
    /**
     * Starts at 0, so the first refreshIfExpired call always finds the cache expired and the first
     * getter call always loads.
     */
    private static volatile long lastLoadTime;
    private static volatile OAuthConfig oauthPreferences;
    private static volatile String oauthError;

    private static void loadConfig(String configUrl) throws IOException {
        String loadedAuthUrl = null;
        String loadedLicenseUrl = null;
        String loadedResetPasswordUrl = null;
        String loadedAccountInfoUrl = null;
        String loadedAboutUrl = null;
        String loadedSignUpUrl = null;
        Boolean loadedLicensed = null;
        try {
            // A malformed URL or a failed fetch surfaces as IOException from here, before any
            // cached field has been touched.
            String loadedContent = LicenseServerClient.fetchContent(new URL(configUrl));
            ByteArrayInputStream bais = new ByteArrayInputStream(loadedContent.getBytes("UTF-8"));
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // the configuration is fetched remotely, so external entities and DTDs are not resolved
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(bais);
            // Only the first config element and its direct children are examined; url or oauth
            // elements nested deeper are ignored.
            NodeList configElements = doc.getElementsByTagName("config");
            if (configElements.getLength() > 0) {
                NodeList urls = configElements.item(0).getChildNodes();
                for (int i = 0; i < urls.getLength(); ++i) {
                    Node item = urls.item(i);
                    if (item instanceof Element) {
                        Element elem = (Element) item;
                        if ("url".equals(elem.getTagName())) {
                            String type = elem.getAttribute("type");
                            String value = elem.getAttribute("value");
                            // A missing enabled attribute yields an empty string and so counts as
                            // disabled; "TRUE" and "true" both count as enabled.
                            boolean urlEnabled = "true".equalsIgnoreCase(elem.getAttribute("enabled"));
                            if ("auth".equalsIgnoreCase(type)) {
                                loadedAuthUrl = value;
                                // The licensed flag is the AND of the enabled attributes of every
                                // auth and license entry. For example, auth enabled="true"
                                // followed by license enabled="false" gives true, then true &&
                                // false = false.
                                loadedLicensed = loadedLicensed == null ? urlEnabled : loadedLicensed && urlEnabled;
                            } else if ("license".equalsIgnoreCase(type)) {
                                loadedLicenseUrl = value;
                                loadedLicensed = loadedLicensed == null ? urlEnabled : loadedLicensed && urlEnabled;
                            } else if ("reset_password".equalsIgnoreCase(type)) {
                                loadedResetPasswordUrl = value;
                            } else if ("account_info".equalsIgnoreCase(type)) {
                                loadedAccountInfoUrl = value;
                            } else if ("about".equalsIgnoreCase(type)) {
                                loadedAboutUrl = value;
                            } else if ("signup".equalsIgnoreCase(type)) {
                                loadedSignUpUrl = value;
                            }
                        } else if ("oauth".equalsIgnoreCase(elem.getTagName())) {
                            try {
                                // Unlike the URL values, this field is assigned as soon as it is
                                // parsed, and the tag match is case-insensitive, whereas "url" is
                                // matched exactly.
                                oauthPreferences = OAuthConfig.parse(elem.getChildNodes());
                            } catch (Exception e) {
                                oauthError = e.getMessage();
                            }
                        }
                    }
                }
            }
            // make sure, that we assign configuration values only after configuration is successfully parsed (no exceptions)
            authUrl = loadedAuthUrl;
            licenseUrl = loadedLicenseUrl;
            resetPasswordUrl = loadedResetPasswordUrl;
            accountInfoUrl = loadedAccountInfoUrl;
            aboutUrl = loadedAboutUrl;
            signUpUrl = loadedSignUpUrl;
            // If no auth or license entry was seen, loadedLicensed is still null and the flag
            // becomes false.
            licensed = loadedLicensed != null && loadedLicensed;
            // Set only after a successful parse, so after a failed load the old timestamp remains
            // and an expired cache is retried on the next getter call.
            lastLoadTime = System.currentTimeMillis();
        } catch (ParserConfigurationException e) {
            // Parser setup and XML syntax errors are rewrapped so that callers only have to handle
            // IOException.
            throw new IOException(e);
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

    /**
     * Loads only when no load has ever succeeded, and does not check the cache age. Any fetch or
     * parse failure is reported as false rather than thrown.
     */
    public static boolean isLicensed() {
        try {
            Boolean licensed = AccountServiceConfig.licensed;
            if (licensed == null) {
                loadConfig(configUrl);
                licensed = AccountServiceConfig.licensed;
            }
            return Boolean.TRUE.equals(licensed);
        } catch (IOException e) {
            return false;
        }
    }

    @NotNull
    public static String getAuthUrl() throws IOException {
        // Shared pattern of every getter: drop stale values, reload when null, then throw if the
        // document lacks the entry. A document without an auth url therefore causes a fetch on
        // every call.
        refreshIfExpired();
        String value = authUrl;
        if (value == null) {
            loadConfig(configUrl);
            value = authUrl;
            if (value == null) {
                throw new IOException("Authorization URL not specified");
            }
        }
        return value;
    }

    @NotNull
    public static String getLicenseUrl() throws IOException {
        refreshIfExpired();
        String value = licenseUrl;
        if (value == null) {
            loadConfig(configUrl);
            value = licenseUrl;
            if (value == null) {
                throw new IOException("License Service URL not specified");
            }
        }
        return value;
    }

    @NotNull
    public static String getResetPasswordUrl() throws IOException {
        refreshIfExpired();
        String value = resetPasswordUrl;
        if (value == null) {
            loadConfig(configUrl);
            value = resetPasswordUrl;
            if (value == null) {
                throw new IOException("Reset password URL not specified");
            }
        }
        return value;
    }

    @NotNull
    public static OAuthConfig getOAuthPreferences() throws IOException {
        refreshIfExpired();
        OAuthConfig value = oauthPreferences;
        if (value == null) {
            loadConfig(configUrl);
            value = oauthPreferences;
            if (value == null) {
                // When the last OAuthConfig.parse attempt threw, its message is reported instead
                // of the generic text.
                String message = oauthError;
                throw new IOException(message != null ? message : "OAuth preferences are not specified");
            }
        }
        return value;
    }

    @NotNull
    public static String getAccountInfoUrl() throws IOException {
        refreshIfExpired();
        String value = accountInfoUrl;
        if (value == null) {
            loadConfig(configUrl);
            value = accountInfoUrl;
            if (value == null) {
                throw new IOException("Account info URL not specified");
            }
        }
        return value;
    }

    @NotNull
    public static String getSignUpUrl() throws IOException {
        refreshIfExpired();
        String value = signUpUrl;
        if (value == null) {
            loadConfig(configUrl);
            value = signUpUrl;
            if (value == null) {
                throw new IOException("Sign up URL not specified");
            }
        }
        return value;
    }


    /**
     * Leaves licensed and lastLoadTime untouched. Each getter sees null afterwards and reloads on
     * its next call.
     */
    public static void clearCachedUrls() {
        authUrl = null;
        licenseUrl = null;
        resetPasswordUrl = null;
        oauthPreferences = null;
        accountInfoUrl = null;
        aboutUrl = null;
        signUpUrl = null;
    }

    private static void refreshIfExpired() {
        // For example, with a load at t=1,000,000 ms, a call at t=1,130,000 gives 130,000 >
        // 120,000 and clears the cache, while a call at t=1,100,000 keeps it.
        if (System.currentTimeMillis() - lastLoadTime > CACHE_TTL_MS) {
            clearCachedUrls();
        }
    }

}
