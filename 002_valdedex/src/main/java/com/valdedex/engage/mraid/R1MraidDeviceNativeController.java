/*
 * Static helpers that classify URLs, check whether the device can handle phone, SMS, calendar,
 * picture-saving and inline-video features, and start the calendar or picture-download actions.
 * The availability checks resolve a sample Intent through PackageManager or read platform state
 * such as SDK level, storage and permissions. createAndLoadCalendar and downloadAndStorePicture
 * run the matching check first and throw R1MraidException when it fails, so callers get one
 * exception type for unsupported or failed actions.
 */
package com.valdedex.engage.mraid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.View;

import com.valdedex.engage.utils.R1EngageLogger;
import com.valdedex.engage.utils.R1ImageDownloader;
import com.valdedex.engage.utils.R1MraidCalendarUtil;

import java.util.List;
import java.util.Map;

public class R1MraidDeviceNativeController {

    private static final String GOOGLE_PLAY = "play.google.com";
    private static final String MARKET_ANDROID = "market.android.com";
    private static final String CALENDAR_TYPE = "vnd.android.cursor.item/event";

    public static boolean isAndroidMarketUrl(final String checkurl) {
        Uri uri = Uri.parse(checkurl);
        String scheme = uri.getScheme();
        String host = uri.getHost();

        if((GOOGLE_PLAY.equals(host) || MARKET_ANDROID.equals(host)) && !isHTTPUrl(checkurl)) { //Store host without an http or https scheme
            return true;
        }

        if (scheme != null && scheme.equals("market")) {
            return true;
        }
        return false;
    }

    public static boolean isHTTPUrl(final String checkurl) {
        String stringToCheck = checkurl; //Assign it to this so we can pass in a final parameter into this function
        if(stringToCheck != null && stringToCheck.startsWith("//"))
            stringToCheck = "http:" + stringToCheck;

        Uri uri = Uri.parse(stringToCheck);
        String scheme = uri.getScheme();
        if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
            return true;
        }
        return false;
    }

    /**
     * True when at least one activity that accepts the default category can handle the intent.
     */
    public static boolean isAvailable(final Context ctx, final Intent intent) {
        final PackageManager mgr = ctx.getPackageManager();
        final List<ResolveInfo> list =
                mgr.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static void downloadAndStorePicture(final Context context, final String downloadUrl) throws R1MraidException {
        // When the feature check fails, the error is logged and thrown; when it passes, any
        // failure while starting the download is logged and swallowed, so the caller cannot tell
        // the download did not start.
        if (isStorePictureSupported(context)) {
            try {
                // check if AsyncTask is defined, otherwise just catch error and ignore Api level lower than 3
                Class.forName("android.os.AsyncTask");
                R1ImageDownloader downloader = new R1ImageDownloader(context);
                // The download runs asynchronously; this method returns once it is started and
                // reports nothing about its outcome.
                downloader.execute(downloadUrl);
            } catch (Throwable ignore) {
                R1EngageLogger.error("", "Store picture is not supported");
            }
        } else {
            R1EngageLogger.error("Download", "Device does not this feature");
            throw new R1MraidException("Device does not this feature");
        }
    }

    public static boolean isTelephoneAvailable(final Context context) {
        final Intent telIntent = new Intent(Intent.ACTION_VIEW);
        // An empty tel: URI is enough to find whether any dialer-style activity exists.
        telIntent.setData(Uri.parse("tel:"));
        return isAvailable(context, telIntent);
    }

    public static void createAndLoadCalendar(final Context context, final Map<String, String> params) throws R1MraidException {
        if(isCalendarAvailable(context)) {
            try {
                // Values come straight from the params map, so missing keys put null extras on the
                // intent; start and end are parsed by R1MraidCalendarUtil into millisecond times.
                Intent calenderInsert = new Intent(Intent.ACTION_INSERT);
                calenderInsert.setType(CALENDAR_TYPE);
                calenderInsert.putExtra("_id", params.get("id"));
                calenderInsert.putExtra(Events.TITLE, params.get("description"));
                calenderInsert.putExtra(Events.EVENT_LOCATION, params.get("location"));
                calenderInsert.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, R1MraidCalendarUtil.parseDateFromExtras(params.get("start")).getTime());
                calenderInsert.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, R1MraidCalendarUtil.parseDateFromExtras(params.get("end")).getTime());
                calenderInsert.putExtra(Events.DESCRIPTION, params.get("summary"));
                calenderInsert.putExtra(Events.STATUS, params.get("status"));
                calenderInsert.putExtra(Events.RRULE, R1MraidCalendarUtil.parseCalendarRecurrenceRule(params));

                if(params.containsKey("transparency")) {
                    // Only the exact value "transparent" marks the event free; any other present
                    // value marks it busy.
                    calenderInsert.putExtra(Events.AVAILABILITY, (params.get("transparency").equals("transparent") ? Events.AVAILABILITY_FREE : Events.AVAILABILITY_BUSY));
                }

                // Needed because context may not be an Activity, and starting an activity from a
                // non-Activity context requires a new task.
                calenderInsert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(calenderInsert);
            } catch (ActivityNotFoundException a) {
                throw new R1MraidException("Calendar app not installed on this devices");
            } catch(Exception e) {
                throw new R1MraidException( "Unable to create Calendar event");
            }
        } else {
            throw new R1MraidException( "Action is not supported on this device");
        }
    }

    public static boolean isSMSAvailable(final Context context) {
        final Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setData(Uri.parse("sms:"));
        return isAvailable(context, smsIntent);
    }

    public static boolean isCalendarAvailable(final Context context) {
        final Intent calendarIntent = new Intent(Intent.ACTION_INSERT)
                .setType(CALENDAR_TYPE);
        // Requires an SDK level above ICE_CREAM_SANDWICH as well as an activity that can insert
        // calendar events.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH && isAvailable(context, calendarIntent);
    }

    public static boolean isStorePictureSupported(final Context context) {
        // Saving needs mounted external storage and the write permission granted to the caller or
        // this app; either missing makes it unsupported.
        boolean storageReady = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        return storageReady
                && context
                .checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean isInlineVideoAvailable(Activity activity, View view) {
        // Inline video needs a non-null activity and view, an SDK level of at least GINGERBREAD,
        // and a hardware-accelerated view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return false;
        }
        if (activity == null || view == null) {
            return false;
        }
        try {
            if (!view.isHardwareAccelerated()) {
                return false;
            }
        } catch (NoSuchMethodError er) {
            return false;
        }
        return true;
    }
}
