/*
 * Works out once, when the class loads, who and where this client runs, and serves those values
 * through static getters that subclasses put into every license request. The machine id comes from
 * a pluggable provider, then user preferences, and is otherwise a freshly generated UUID that is
 * saved for later runs. The class also has date helpers that use the shared license date format.
 */
package com.jetbrains.account.util;

import com.jetbrains.ls.DateFormats;
import com.jetbrains.ls.requests.AbstractRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.jetbrains.annotations.NotNull;

public class ClientInfo {
	private static final String USER_ID_PREF_KEY = "user_id_on_machine";
	/**
	 * Built once in the static block below. Its machine, host and user values do not change for
	 * the rest of the process.
	 */
	private static final AbstractRequest.UserIdentification identity;
	private static final String alternateId;

	static {
		String hostName = HostNameProvider.getHostName();
		// If the JVM has no user.name property, the placeholder "<unknown>" is sent instead.
		String userName = System.getProperty("user.name", "<unknown>");
		String machineId = loadOrCreateUserId();
		identity = new AbstractRequest.UserIdentification(machineId, hostName, userName);
		// May be null when no provider supplies an alternate value. Callers then send null as the
		// build number.
		alternateId = ValueProvider.lookupAlternateValue();
	}

	public static String getMachineId() {
		return identity.getMachineId();
	}

	public static String getHostName() {
		return identity.getHostName();
	}

	public static String getUserName() {
		return identity.getUserName();
	}

	public static String getAlternateId() {
		return alternateId;
	}

	public static Date parseDate(@NotNull String value) throws ParseException {
		return DateFormats.getFormat().parse(value);
	}


	public static String formatDate(@NotNull Date date) {
		return DateFormats.getFormat().format(date);
	}

	/**
	 * An eight-digit year-month-day number is read as that calendar day. If parsing throws, the
	 * same number is taken as epoch milliseconds. Either way the result goes out in the shared
	 * license format.
	 */
	public static String formatCompactDate(long date) {
		Date dateObj;
		try {
			dateObj = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(String.valueOf(date));
		} catch (ParseException e) {
			dateObj = new Date(date);
		}
		return formatDate(dateObj);
	}


	/**
	 * Looks in three places in order: the first service-loaded provider value, then the stored
	 * preference, then a new random UUID. A null or empty value at either of the first two steps
	 * falls through to the next. The UUID is written back, so later runs reuse it.
	 */
	private static String loadOrCreateUserId() {
		String id = ValueProvider.lookupValue();
		if (id != null && !id.isEmpty()) {
			return id;
		}

		Preferences prefs = Preferences.userRoot().node("jetbrains");

		id = prefs.get(USER_ID_PREF_KEY, null);
		if (id != null && !id.isEmpty()) {
			return id;
		}

		id = UUID.randomUUID().toString();
		prefs.put(USER_ID_PREF_KEY, id);
		return id;
	}
}
