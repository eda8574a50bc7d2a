package com.sohu.smsmo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

public class ChargeConfig {
	private static ChargeConfig _instance = null;
	public static boolean isEnable=true;
	
	public static ChargeConfig getInstance() {
		if (null != _instance) {
			return _instance;
		} else {
			return new ChargeConfig();
		}
	}
	

	public ChargeConfig() {
		init();
		_instance = this;
	}

	private void init() {
	}
	
    private String readAsPng() throws IOException {
    	StringBuffer sb = new StringBuffer();
    	InputStream is = null;
    	try {
    		is = MIDPHelper.d(this.getClass(), "/as.png");
			byte[] bytes = new byte[4096];
			for (int j = is.read(bytes); j > 0;
					j = is.read(bytes)) {
				sb.append(new String(bytes, 0, j, "ISO-8859-1"));
			}
		} finally {
			if (is != null) {
				is.close();
			}

		}
		return new String(
				sb.toString().getBytes("ISO-8859-1"), "UTF-8").replace('\r', ' ');
	}

	private String[] loadChargeConfig() throws IOException {
		String result[] = new String[] { "", "" };
		StringBuffer sb = new StringBuffer();
		InputStream is = null;
		try {
			is = MIDPHelper.d(this.getClass(), "/Charge.cfg");
			final byte[] bytes = new byte[4096];
			for (int j = is.read(bytes); j > 0; j = is.read(bytes)) {
				sb.append(new String(bytes, 0, j));
			}
			String[] lines = split(sb.toString(), "\n");
			for (int i = 0; i < lines.length; i++) {
				String al[] = split(lines[i], ":");
				if (al.length == 2
						&& "USR-BUY-SMSCODE".equals(al[0].trim())) {
					result[0] = al[1].trim();
				} else if (al.length == 2
						&& "USR-BUY-SMS".equals(al[0].trim())) {
					result[1] = al[1].trim();
				}
			}
			return result;
		} finally {
			if (is != null) {
				is.close();
			}

		}
	}

	private static String[] split(String s, String token) {
		Vector v = new Vector();
		for (int i = s.indexOf(token); i >= 0; i = s.indexOf(token)) {
			v.addElement(s.substring(0, i));
			s = s.substring(i + token.length());
		}

		v.addElement(s);
		String result[] = new String[v.size()];
		if (v.size() > 0) {
			for (int j = 0; j < v.size(); j++) {
				result[j] = (String) v.elementAt(j);

			}

		}
		return result;
	}

	public static void main(String arg[]) {
		try {
			System.out.println(ChargeConfig.getInstance().getChargeInfo(1)[1]);
			System.out.println(ChargeConfig.getInstance().getChargeInfo(1)[0]
					+ "_" + ChargeConfig.getInstance().getChargeInfo(1)[1] + "_"
					+ ChargeConfig.getInstance().getChargeInfo(1)[2] + "_"
					+ ChargeConfig.getInstance().getChargeInfo(1)[3] + "_"
					+ ChargeConfig.getInstance().getChargeInfo(1)[4]);
			System.out.println(ChargeConfig.getInstance().getChargeInfo(2)[0]
					+ "_" + ChargeConfig.getInstance().getChargeInfo(2)[1] + "_"
					+ ChargeConfig.getInstance().getChargeInfo(2)[2] + "_"
					+ ChargeConfig.getInstance().getChargeInfo(2)[3] + "_"
					+ ChargeConfig.getInstance().getChargeInfo(2)[5]);
			System.out.println(ChargeConfig.getInstance().getChargeInfo(3)[0]
					+ "_" + ChargeConfig.getInstance().getChargeInfo(3)[1] + "_"
					+ ChargeConfig.getInstance().getChargeInfo(3)[2] + "_"
					+ ChargeConfig.getInstance().getChargeInfo(3)[3] + "_"
					+ ChargeConfig.getInstance().getChargeInfo(3)[4] + "_"
					+ ChargeConfig.getInstance().getChargeInfo(1)[5] + "_"
					+ ChargeConfig.getInstance().getChargeInfo(1)[6]);
			System.out.println(ChargeConfig.getInstance().getChargeInfo(4)[0]
					+ "_" + ChargeConfig.getInstance().getChargeInfo(4)[1] + "_"
					+ ChargeConfig.getInstance().getChargeInfo(4)[2] + "_"
					+ ChargeConfig.getInstance().getChargeInfo(4)[3] + "_"
					+ ChargeConfig.getInstance().getChargeInfo(4)[4]);
			System.out.println(ChargeConfig.getInstance().getChargeInfo(5)[0]
					+ "_" + ChargeConfig.getInstance().getChargeInfo(5)[1] + "_"
					+ ChargeConfig.getInstance().getChargeInfo(5)[2] + "_"
					+ ChargeConfig.getInstance().getChargeInfo(5)[3] + "_"
					+ ChargeConfig.getInstance().getChargeInfo(5)[4]);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String extractField1(String s) {
		String ss[] = split(s, "|");
		ss = split(ss[1], "$");
		return ss[0];
	}

	public String extractField2(String s) {
		String ss[] = split(s, "|");
		ss = split(ss[2], "$");
		return ss[0];
	}

	public String extractField3(String s) {
		String ss[] = split(s, "|");
		ss = split(ss[3], "$");
		return ss[0];
	}

	public String extractField4(String s) {
		String ss[] = split(s, "|");
		ss = split(ss[4], "$");
		return ss[0];
	}

	public String extractField5(String s) {
		String ss[] = split(s, "|");
		ss = split(ss[5], "$");
		return ss[0];
	}

	public String[] getChargeInfo(int line) throws IOException {
		String result[] = new String[] { "", "", "", "", "", "", "" };
		InputStream is = null;
		try {
			String ss[] = loadChargeConfig();
			String s = readLine(line);
			is = new ByteArrayInputStream(s.getBytes());
			// skip the first length-prefixed field
			byte[] bs = new byte[is.read()];
			is.read(bs);
			result[0] = ss[0];
			bs = new byte[is.read()];
			is.read(bs);
			result[1] = ss[1] + " " + CharCodec.decodeShift(new String(bs));
			result[2] = extractField1(s);
			result[3] = extractField2(s);
			result[4] = extractField3(s);
			result[5] = extractField4(s);
			result[6] = extractField5(s);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return result;
	}

	public String readLine(int line) throws IOException {
		String ss[] = split(readAsPng(), "$");
		return ss[line - 1];
	}
}
