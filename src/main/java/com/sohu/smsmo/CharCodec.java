package com.sohu.smsmo;

import java.io.DataInputStream;
import java.io.IOException;

public class CharCodec {

	static char subKeys[] = new char[] {};

	static char shiftKeys[] = new char[] {};

	public static String readLine(DataInputStream dis) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c = dis.read();
		if (c == '\r') {
			return "";
		}
		int result = 0;
		while ((c != '\r') && (c != -1)) {
			sb.append((char) c);
			c = dis.read();
			result++;
		}
		String s = sb.toString();
		if (result > 0) {
			sb.delete(0, sb.length());
		}
		if (result == 0) {
			s = null;
		}
		return s;
	}

	public static String decodeSubtract(String str) {
		char[] charArray = str.toCharArray();
		int len = charArray.length;
		char[] result = new char[len];
		for (int i = 0; i < len; i++) {
			result[i] = (char) (charArray[i] - subKeys[i]);
		}
		return new String(result);
	}

	public static String decodeShift(String str) {
		char[] charArray = str.toCharArray();
		int len = charArray.length;
		char[] result = new char[len];
		for (int i = 0; i < len; i++) {
			if (charArray[i] + shiftKeys[i] != '|') {
				result[i] = (char) (charArray[i] - shiftKeys[i]);
			} else {
				result[i] = charArray[i];
			}
		}
		return new String(result);
	}


	public static String getHost(String url) {
		String result = url.substring(url.indexOf("/") + 2);
		result = result.substring(0, result.indexOf("/"));
		return result;
	}

	public static String rewriteUrl(String url) {
		String result = url.substring(url.indexOf("/") + 2);
		result = result.substring(result.indexOf("/") + 1);
		return (new StringBuffer()).append("http://10.0.0.172:80/")
				.append(result).toString();
	}

}
