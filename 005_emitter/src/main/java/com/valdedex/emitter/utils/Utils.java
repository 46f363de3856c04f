/*
 * Static helpers: hex digests of strings, a cached lookup of R1PushDBParameter rows, marking
 * stored rows as changed, a Google Play services check, and normalisers for phone numbers and free
 * text. Both getParameter overloads check the caller's map, then the database, then make a new
 * parameter, and store the result in the map so later calls for that key skip the database. The
 * digest helpers return "" on null input or failure instead of throwing.
 */
package com.valdedex.emitter.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.Map;

public class Utils {

    /**
     * Encodes the string as UTF-8, digests it, and writes each byte as two lowercase hex digits,
     * giving a 32-character result. It is static synchronized, so it shares the class lock with
     * sha1.
     */
    public static synchronized String md5(String str) {
        if (str == null) {
            return "";
        }

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] data = null;
            try {
                data = str.getBytes( "UTF-8" );
            } catch (UnsupportedEncodingException e) {
                // fall back on platform default encoding
                data = str.getBytes();
            }

            if (data == null) {
                return "";
            }

            if (md == null) {
                return "";
            }

            md.reset();
            md.update(data, 0, data.length);

            byte[] digest = md.digest();

            StringBuffer stringBuffer = new StringBuffer();
            for (byte b: digest) {
                // Masking with 0xFF maps negative bytes to 0..255, so -1 becomes "ff" and not
                // "ffffffff"; the loop then pads 10 ("a") to "0a".
                String bx = Integer.toHexString(0xFF & b);
                while (bx.length() < 2) {
                    bx = "0" + bx;
                }
                stringBuffer.append(bx);
            }

            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }

        return "";
    }
    
    /**
     * The default is used only when the entry is not already in the map and the loaded or new
     * parameter has an empty value; a map entry is returned unchanged. With a null map every call
     * queries the database.
     */
    public static R1PushDBParameter getParameter(R1PushDBHelper dbHelper, Map<String, R1PushDBParameter> parametersMap, String key, String defaultValue) {
		R1PushDBParameter parameter = null;
		if (parametersMap != null) {
			parameter = parametersMap.get(key);
		}
		if (parameter == null) {
			// Looks the row up by its parameter_name column, passing the key as the selection
			// argument.
			parameter = R1PushDBParameter.getMobileConnectDBParameter(dbHelper, "parameter_name=?", new String[] { key }, 0);
			if (parameter == null) {
				// A key with no row is created in memory only, marked changed and named after the
				// key; nothing is inserted here.
				parameter = new R1PushDBParameter();
				parameter.setChanged(true);
				parameter.setParameterName(key);
			}
			if (TextUtils.isEmpty(parameter.getParameterValue())) {
				parameter.setParameterValue(defaultValue);
			}
			if (parametersMap != null) {
				parametersMap.put(key, parameter);
			}
	    }
		
		return parameter;
	}

	/**
	 * Same lookup as the overload above without a default, so the returned value can be empty.
	 */
	public static R1PushDBParameter getParameter(R1PushDBHelper dbHelper, Map<String, R1PushDBParameter> parametersMap, String key) {
		R1PushDBParameter parameter = null;
		if (parametersMap != null) {
			parameter = parametersMap.get(key);
		}
		if (parameter == null) {
			parameter = R1PushDBParameter.getMobileConnectDBParameter(dbHelper, "parameter_name=?", new String[] { key }, 0);
			if (parameter == null) {
				parameter = new R1PushDBParameter();
				parameter.setChanged(true);
				parameter.setParameterName(key);
			}
			if (parametersMap != null) {
				parametersMap.put(key, parameter);
			}
	    }
		
		return parameter;
	}

	/**
	 * Returns null when no row exists for the key.
	 */
	private static R1PushDBParameter getAvailableParameter(R1PushDBHelper dbHelper, String key) {
		return R1PushDBParameter.getMobileConnectDBParameter(dbHelper, "parameter_name=?", new String[] { key }, 0);
	}

	/**
	 * Marks the known parameters stored in the database as changed.
	 */
	public static void setAllChanged(Context context) {
		// Only keys that already have a row are updated; keys without a row are skipped rather
		// than created.
		String keys[] = new String[] {
				"ptype",
                "os",
                "model",
                "advertiser_id",
                "app_id",
                "bunble_id",
                "client_key",
                "country",
                "user_id",
                "timezone",
                "tags",
                "sdk_ver",
                "push_id",
				"ptype",
				"os_ver",
                "model",
                "location",
                "language",
        };
		
		R1PushDBHelper dbHelper = R1PushDBHelper.getDBHelper(context);
		for (String key : keys) {
			R1PushDBParameter parameter = null;
			parameter = getAvailableParameter(dbHelper, key);
			if (parameter != null) {
				parameter.setChanged(true);
				// Each found row is written back with its changed flag set.
				parameter.insertOrUpdate(dbHelper);
			}
		}
	}

	/**
	 * Checks if the google play services is available
	 * @param context the context to use
	 * @return true if available, false otherwise
	 */
	public static boolean checkPlayServices(Context context) {

		// Catching Throwable also turns a missing Play services library at runtime, such as a
		// NoClassDefFoundError, into false instead of a crash.
		try {
			int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			if (errorCode != ConnectionResult.SUCCESS) {
				return false;
			}

		} catch (Throwable e) {
			return false;
		}

		return true;
	}

	/**
	 * Writes each digest byte with "%02x", giving 40 lowercase hex characters; any exception,
	 * including an encoding failure, yields "".
	 */
	public static synchronized String sha1(String str) {
	    if (str == null) {
	        return "";
	    }
	    try {
	        MessageDigest md = MessageDigest.getInstance("SHA-1");
	        md.reset();
	        byte[] buffer = str.getBytes("UTF-8");
	        md.update(buffer);
	        byte[] digest = md.digest();
	
	        Formatter formatter = new Formatter();
	        for (byte b: digest) {
	        	formatter.format("%02x", b);
	        }
	        String sha1 = formatter.toString();
	        
	        formatter.close();
	
	        return sha1;        
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return "";
	}

	@SuppressWarnings("unused")
	private static int intval(byte b) {
	    int x=b;
	    if (x<0) x+=256;
	    return x;
	}

	/**
	 * Keeps a leading '+' and all digits, then turns a leading "00" into '+'. For example " 0044
	 * (20) 123" becomes "004420123" and then "+4420123", and "+1 (555) 010" becomes "+1555010".
	 */
	public static String convertToTrimmedPhone(String phone) {
		
		if (phone == null) {
			return "";
		}
		
		boolean firstIsPlus = false;
		
		String convertedPhone = phone.trim();
		
		if (convertedPhone.startsWith("+")) {
			firstIsPlus = true;
		}
		
		convertedPhone = (firstIsPlus ? "+" : "") + convertedPhone.replaceAll("\\D", "");
		
		// Numbers that began with '+' start with '+' here, so only numbers without a plus have
		// their "00" prefix replaced.
		if (convertedPhone.startsWith("00")) {
			convertedPhone = convertedPhone.replaceFirst("00", "+");
		}
		 
		return convertedPhone;
	}

	public static String convertToTrimmed(String email) {


		if (email == null) {
			return "";
		}

		email = email.toLowerCase();
		StringBuilder sb = new StringBuilder();

		int i = 0, len = email.length();
		while (i < len) {
			// Steps through code points rather than chars, so a character stored as a surrogate
			// pair is tested and copied as one unit.
			final int codePoint = email.codePointAt(i);
			if (Character.isLetterOrDigit(codePoint)) {
				sb.append(Character.toChars(codePoint));
			} else {
				sb.append(" ");
			}
			i += Character.charCount(codePoint);
		}

		return sb.toString().replaceAll("\\s+", " ").trim();
	}
}
