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
			
			String requestURL = url + params;
			requestURL = requestURL.replaceAll(" ", "%20");
			httpURL = new URL(requestURL);
			connection = (HttpURLConnection) httpURL.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String aaadads = MiApiOfConnect.getcookie("miapicook", "offmiapicook");
			if(aaadads != null)
			{
				connection.setRequestProperty("Cookie", aaadads);
			}
			connection.getResponseMessage();		
			connection.connect();
			rd = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			sb = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				sb.append(line + '\n');
			}
			httpResponse = sb.toString();
			
			String key = null;
			String cookieVal = null;
			StringBuilder builder = new StringBuilder();
			
			for (int i = 1; (key = connection.getHeaderFieldKey(i)) != null; i++) 
			{	
				if (key.equalsIgnoreCase("set-cookie")) 
				{
					cookieVal = connection.getHeaderField(i);
					cookieVal = cookieVal.split(";")[0];
					if(cookieVal!=null)
					{
						builder.append(cookieVal).toString();
						builder.append(";");
					}
				}
			}
			if(builder.toString().length() != 0)
			{			
				String aaaa = judgestr(aaadads,builder.toString());
				MiApiOfConnect.savecookie("miapicook", "offmiapicook", aaaa);
			}
				
			builder = null;
			rd.close();
			connection.disconnect();
		} catch (Exception e) {
			Log.e("miapi连接", "exception: 连不上服务器or木有网络");
		}
		return httpResponse;
	}
	
	private String judgestr(String cookie,String cookiefromconnection){
		StringBuffer methodthreestrtoreturn = new StringBuffer();
		StringBuffer tmpstr = new StringBuffer();
		if(cookie == null)return cookiefromconnection;
		String strori[] = cookie.split(";");
		String strnew[] = cookiefromconnection.split(";");
		
		String arraytoreturn[] = new String[strori.length+strnew.length];
		
		StringBuffer methodthreestrtoreturn1 = new StringBuffer();
		
		for(int i=0;i<strori.length;i++){
			String str1[] =strori[i].toString().split("=");
			boolean myflg = false;
			for(int j=0;j<strnew.length;j++){
				String str2[] =strnew[j].toString().split("=");
				if(str1[0].equalsIgnoreCase(str2[0])){
					myflg=true;
					break;
				}
			}
			if(!myflg){
				methodthreestrtoreturn1.append(strori[i].toString());
				methodthreestrtoreturn1.append(";");
			}
		}
		for(int j=0;j<strnew.length;j++){
			String str2[] =strnew[j].toString().split("=", -1);
			if(str2[1].equalsIgnoreCase("deleted")){
				//do nothing;
			}else{
				methodthreestrtoreturn1.append(strnew[j].toString());
				methodthreestrtoreturn1.append(";");
			}

		}
		
		return methodthreestrtoreturn1.toString();
	}
	

}
