/*
 * Sends stat requests and returns the response body, or null on any exception. When
 * MiApiConnect.myappkey is non-empty, or failing that LegacyApiRequester.dvid, the parameters are
 * encrypted with CryptoHelper.authcodeEncode, URI-encoded and sent as a single "data=" parameter;
 * otherwise they are appended as plain text. The stored cookie and an "imei" header go with each
 * request. The body is read line by line, with '\n' appended after each line. Set-Cookie values
 * from the response are merged into the stored cookie and saved.
 */
package com.bralaria.qm;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class StatConnector {
	private static final String MiApi_URL_CONNECTION = "MiApiURLConnection";

	/**
	 * Sends no parameters; with a key present, the empty string is still encrypted and sent as
	 * "data=".
	 */
	public String connectToURL(String urlParam) {
		return connectToURL(urlParam, "");
	}

	public static String connectToURL(String urlParam, String copyOfURLParams) {
		String aServerResponse = null;
		URL requestURL;
		BufferedReader rd = null;
		StringBuilder output = null;
		String line = null;
		try {
			String urlPara = urlParam + copyOfURLParams;
			// Spaces are encoded before encryption, so the encrypted payload carries "%20" rather
			// than spaces.
			copyOfURLParams = copyOfURLParams.replaceAll(" ", "%20");
			String key = MiApiConnect.myappkey;
			// myappkey must be non-null; a NullPointerException here is caught below and yields
			// null.
			if (key.length() != 0) {
				String encryptData = CryptoHelper.authcodeEncode(
						copyOfURLParams, key);
				encryptData = Uri.encode(encryptData);
				urlPara = urlParam + "data=" + encryptData;
			} else if (LegacyApiRequester.dvid != null && LegacyApiRequester.dvid.length() != 0) {
				String encryptData = CryptoHelper.authcodeEncode(
						copyOfURLParams, LegacyApiRequester.dvid);
				encryptData = Uri.encode(encryptData);
				urlPara = urlParam + "data=" + encryptData;
			}

			urlPara = urlPara.replaceAll(" ", "%20");
			requestURL = new URL(urlPara);
			HttpURLConnection connection = (HttpURLConnection) requestURL
					.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String cookiebuff = MiApiConnect.getcookie("miapicook",
					"banmiapicook");
			if (cookiebuff != null) {
				connection.setRequestProperty("Cookie", cookiebuff);

			}
			connection.setRequestProperty("imei", LegacyApiRequester.dvid);
			connection.getResponseMessage();
			connection.connect();
			rd = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			output = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				output.append(line + '\n');
			}
			aServerResponse = output.toString();
			StringBuilder newCookies = new StringBuilder();
			String headerkey = null;
			// Starts at index 1 because index 0 holds the status line, whose key is null, and the
			// loop stops at the first null key.
			for (int i = 1; (headerkey = connection.getHeaderFieldKey(i)) != null; i++) {
				if (headerkey.equalsIgnoreCase("set-cookie")) {
					String cookie = connection.getHeaderField(i);
					// Keeps only "name=value", dropping attributes such as Path and Expires.
					cookie = cookie.split(";")[0];
					if (cookie != null) {
						newCookies.append(cookie);
						newCookies.append(";");
					}
				}
			}

			if (newCookies.toString().length() != 0) {
				cookiebuff = mergeCookies(cookiebuff, newCookies.toString());
				MiApiConnect.savecookie("miapicook", "banmiapicook", cookiebuff);
			}

			rd.close();
			connection.disconnect();

		} catch (Exception ex) {
			Log.i("miapi", "1004");
			// Returns null unless the body had already been read when the failure happened, for
			// example during the cookie merge, in which case the body is returned.
			return aServerResponse;
		}

		return aServerResponse;
	}

	// merges new cookies into the stored ones, dropping replaced and deleted entries
	private static String mergeCookies(String oldstr, String newstr) {
		if (oldstr == null)
			return newstr;
		String[] oldEntries = oldstr.split(";");
		String[] newEntries = newstr.split(";");
		StringBuffer merged = new StringBuffer();
		boolean replaced = false;
		String[] oldEntry;
		String[] newEntry;
		int i = 0;
		for (i = 0; i < oldEntries.length; i++) {
			oldEntry = oldEntries[i].split("=");
			replaced = false;
			int j = 0;
			for (j = 0; j < newEntries.length; j++) {
				newEntry = newEntries[j].split("=");
				if (oldEntry[0].equalsIgnoreCase(newEntry[0])) {
					replaced = true;
				}

			}
			if (!replaced) {
				merged.append(oldEntries[i]);
				merged.append(";");
			}
		}

		for (i = 0; i < newEntries.length; i++) {
			// A limit of -1 keeps the empty value, so "x=" splits into "x" and "".
			newEntry = newEntries[i].split("=", -1);
			if (!newEntry[1].equalsIgnoreCase("deleted")) {
				merged.append(newEntries[i]);
				merged.append(";");
			}
		}

		return merged.toString();
	}
}
