/*
 * Performs HTTP GET requests with HttpURLConnection and keeps one cookie string persisted between
 * calls. connectToURL attaches the stored cookie and reads the body line by line. It then merges
 * any Set-Cookie values into the stored string with mergeCookies and saves the result. Any
 * exception is logged and yields null.
 */
package com.bralaria.qm;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 提供常用的HTTP请求处理功能
 * 
 */
public class HttpConnector {
	private static final String URL_CONNECTION_TAG = "MiApiURLConnection";

	/**
	 * 根据给定的url处理HTTP GET请求
	 */
	public String connectToURL(String url) {
		return connectToURL(url, "");
	}

	/**
	 * 根据给定的url处理HTTP GET请求，并将请求参数附着在URL后
	 */
	public String connectToURL(String url, String params) 
	{
		String httpResponse = null;
		BufferedReader rd = null;
		StringBuilder sb = null;
		String line = null;
		try 
		{
			URL httpURL;
			HttpURLConnection connection;
			
			// Params are appended as given, so callers supply their own "?" or "&" separators;
			// only spaces are escaped, as %20.
			String requestURL = url + params;
			requestURL = requestURL.replaceAll(" ", "%20");
			httpURL = new URL(requestURL);
			connection = (HttpURLConnection) httpURL.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String storedCookies = MiApiOfConnect.getcookie("miapicook", "offmiapicook");
			if(storedCookies != null)
			{
				connection.setRequestProperty("Cookie", storedCookies);
			}
			// The request is sent here, by getResponseMessage, before the body stream is opened.
			connection.getResponseMessage();		
			connection.connect();
			rd = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			sb = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				// Each line gets a trailing newline, so a non-empty body always ends with "\n".
				sb.append(line + '\n');
			}
			httpResponse = sb.toString();
			
			String key = null;
			String cookieVal = null;
			StringBuilder builder = new StringBuilder();
			
			// Header index 0 is the status line, which has no key, so the scan starts at 1 and
			// stops at the first index without a key.
			for (int i = 1; (key = connection.getHeaderFieldKey(i)) != null; i++) 
			{	
				if (key.equalsIgnoreCase("set-cookie")) 
				{
					cookieVal = connection.getHeaderField(i);
					// Keeps only name=value and drops attributes, e.g. "sid=ab; Path=/" becomes
					// "sid=ab" and is stored as "sid=ab;".
					cookieVal = cookieVal.split(";")[0];
					if(cookieVal!=null)
					{
						builder.append(cookieVal);
						builder.append(";");
					}
				}
			}
			if(builder.toString().length() != 0)
			{			
				String mergedCookies = mergeCookies(storedCookies,builder.toString());
				MiApiOfConnect.savecookie("miapicook", "offmiapicook", mergedCookies);
			}
				
			rd.close();
			connection.disconnect();
		} catch (Exception e) {
			Log.e("miapi连接", "exception: 连不上服务器or木有网络");
		}
		return httpResponse;
	}
	
	/**
	 * Builds a "name=value;" list. Old entries whose names match a new entry (ignoring case) are
	 * dropped, then each new entry is appended unless its value is "deleted". E.g. old "a=1;b=2;"
	 * and new "b=3;c=deleted;" give "a=1;b=3;".
	 */
	private String mergeCookies(String cookie,String cookiefromconnection){
		if(cookie == null)return cookiefromconnection;
		String[] oldEntries = cookie.split(";");
		String[] newEntries = cookiefromconnection.split(";");
		
		StringBuffer merged = new StringBuffer();
		
		for(int i=0;i<oldEntries.length;i++){
			String[] oldEntry =oldEntries[i].split("=");
			boolean replaced = false;
			for(int j=0;j<newEntries.length;j++){
				String[] newEntry =newEntries[j].split("=");
				if(oldEntry[0].equalsIgnoreCase(newEntry[0])){
					replaced=true;
					break;
				}
			}
			if(!replaced){
				merged.append(oldEntries[i]);
				merged.append(";");
			}
		}
		for(int j=0;j<newEntries.length;j++){
			String[] newEntry =newEntries[j].split("=", -1);
			if(newEntry[1].equalsIgnoreCase("deleted")){
				//do nothing;
			}else{
				merged.append(newEntries[j]);
				merged.append(";");
			}

		}
		
		return merged.toString();
	}
	

}
