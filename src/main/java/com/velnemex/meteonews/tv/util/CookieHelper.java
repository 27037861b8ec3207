package com.velnemex.meteonews.tv.util;

import org.apache.http.client.utils.DateUtils;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * A helper class to read the cookies that the server sets. Singleton.
 */
public class CookieHelper {

	private static CookieHelper uniqueInstance;

	/**
	 * Gives the unique instance {@link CookieHelper}.
	 * 
	 * @return the unique instance {@link CookieHelper}.
	 */
	public static synchronized CookieHelper getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new CookieHelper();
		}
		return uniqueInstance;
	}

	/**
	 * Parses the value of a Set-Cookie header, such as "id=42; Path=/; Domain=example.org", into its
	 * name, value, Path, Domain, Version and Expires. Other attributes are ignored.
	 * 
	 * @param rawCookie the header value
	 * @return the cookie
	 * @throws IllegalArgumentException when the value has no name=value pair first, or a bad Version
	 */
	public BasicClientCookie parseRawCookie(String rawCookie) {
		String[] parts = rawCookie.split(";");
		String[] nameValue = parts[0].split("=", 2);
		if (nameValue.length < 2 || nameValue[0].trim().isEmpty()) {
			throw new IllegalArgumentException("no cookie in " + rawCookie);
		}
		BasicClientCookie cookie = new BasicClientCookie(nameValue[0].trim(), nameValue[1].trim());

		for (int i = 1; i < parts.length; i++) {
			String[] attribute = parts[i].split("=", 2);
			String name = attribute[0].trim();
			String value = (attribute.length > 1) ? attribute[1].trim() : "";
			if (name.equalsIgnoreCase("Path")) {
				cookie.setPath(value);
			} else if (name.equalsIgnoreCase("Domain")) {
				cookie.setDomain(value);
			} else if (name.equalsIgnoreCase("Version")) {
				cookie.setVersion(Integer.parseInt(value));
			} else if (name.equalsIgnoreCase("Expires")) {
				// null when the date is not in one of the HTTP date formats
				cookie.setExpiryDate(DateUtils.parseDate(value));
			}
		}
		return cookie;
	}
}
