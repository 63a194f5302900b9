package com.bralaria.qm;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class StatConnector {
	private static final String MiApi_URL_CONNECTION = "MiApiURLConnection";

	public String connectToURL(String urlParam) {
		String aServerResponse = "";
		aServerResponse = connectToURL(urlParam, "");

		return aServerResponse;
	}

	public static String connectToURL(String urlParam, String copyOfURLParams) {
		String aServerResponse = null;
		URL requestURL;
		BufferedReader rd = null;
		StringBuilder output = null;
		String line = null;
		try {
			String urlPara = urlParam + copyOfURLParams;
			copyOfURLParams = copyOfURLParams.replaceAll(" ", "%20");
			String key = MiApiConnect.myappkey;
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
			StringBuilder cookinfo = new StringBuilder();
			String headerkey = null;
			for (int i = 1; (headerkey = connection.getHeaderFieldKey(i)) != null; i++) {
				if (headerkey.equalsIgnoreCase("set-cookie")) {
					String mapcontent = null;
					mapcontent = connection.getHeaderField(i);
					mapcontent = mapcontent.split(";")[0];
					if (mapcontent != null) {
						cookinfo.append(mapcontent).toString();
						cookinfo.append(";");
					}
				}
			}

			if (cookinfo.toString().length() != 0) {
				cookiebuff = judgestr(cookiebuff, cookinfo.toString());
				MiApiConnect.savecookie("miapicook", "banmiapicook", cookiebuff);
			}
			cookinfo = null;

			rd.close();
			connection.disconnect();

		} catch (Exception ex) {
			Log.i("miapi", "1004");
			return aServerResponse;
		}

		return aServerResponse;
	}

	// merges new cookies into the stored ones, dropping replaced and deleted entries
	private static String judgestr(String oldstr, String newstr) {
		StringBuffer returns = new StringBuffer();
		StringBuffer tempsb = new StringBuffer();
		if (oldstr == null)
			return newstr;
		String[] leftarr = oldstr.split(";");
		String[] righarr = newstr.split(";");
		String[] bothstrarr = new String[leftarr.length + righarr.length];
		StringBuffer wrtingbos = new StringBuffer();
		boolean myflg = false;
		String[] thiskey;
		String[] underkey;
		int i = 0;
		for (i = 0; i < leftarr.length; i++) {
			thiskey = leftarr[i].toString().split("=");
			myflg = false;
			int j = 0;
			for (j = 0; j < righarr.length; j++) {
				underkey = righarr[j].toString().split("=");
				if (thiskey[0].equalsIgnoreCase(underkey[0])) {
					myflg = true;
				}

			}
			if (!myflg) {
				wrtingbos.append(leftarr[i].toString());
				wrtingbos.append(";");
			}
		}

		for (i = 0; i < righarr.length; i++) {
			underkey = righarr[i].toString().split("=", -1);
			if (!underkey[1].equalsIgnoreCase("deleted")) {
				wrtingbos.append(righarr[i].toString());
				wrtingbos.append(";");
			}
		}

		return wrtingbos.toString();
	}
}
