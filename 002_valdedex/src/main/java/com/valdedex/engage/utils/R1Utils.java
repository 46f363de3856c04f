package com.valdedex.engage.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.valdedex.engage.publisher.R1Defines;

public class R1Utils {

	public static int asIntPixels(float dp, Context context) {
		final float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	public static int convertPixelsToDp(float px, Context context) {
		final float density = context.getResources().getDisplayMetrics().density;
		return (int) (px / density);
	}

	public static String formatUrl(String url) {
		// protocol-relative urls ("//host/path") get the protocol the ad pages are served with
		if (url != null && url.startsWith("//")) {
			return R1Defines.HTTP_PROTOCOL + url;
		}
		return url;
	}

	public static boolean checkPermission(Context context, String permission) {
		return com.valdedex.engage.publisher.R1Utils.checkPermission(context, permission);
	}

	public static Drawable createButtonDrawable(Context context, String base64Png) {
		byte[] png = Base64.decode(base64Png, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
