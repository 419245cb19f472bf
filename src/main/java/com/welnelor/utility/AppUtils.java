/*
 * Static helpers for phone-number parsing and formatting through libphonenumber, contact lookups
 * through the contacts content provider, and country detection. They also cover bitmap building
 * and encoding, password checks, feature-trial status from stored preferences, and small string,
 * date and layout tasks. The class holds no fields, so every result comes from the arguments, the
 * Context and platform services at the moment of the call. Several helpers chain:
 * formatPhoneNumber and formatNationalNumber call detectCountry, which tries
 * getCountryFromLocation for GPS and then network before asking telephony. validatePassword hands
 * input that passes its checks to scorePassword, and getContactPhoneE164 falls back to
 * getContactPrimaryNumber. Most lookups return null, zero or the input unchanged when no row,
 * country or parse result is found.
 */
package com.welnelor.utility;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnelor.R;
import com.welnelor.account.AppPreferences;
import com.welnelor.account.ConnectorPreferences;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.ui.MainActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/*
Various application utilities

 */
@SuppressWarnings({"unused", "WeakerAccess", "ConstantConditions", "SameParameterValue"})
public class AppUtils
{

    /**
     * Tint a layer drawable.
     * @param dr Drawable
     * @param value Integer
     */
    public static void tintLayerDrawable(Drawable dr, int value)
    {
        // Only layer drawables are touched; any other drawable is left as it is. mutate() gives
        // this instance its own state, so the tint does not spread to other drawables loaded from
        // the same resource.
        if (dr instanceof LayerDrawable) {
            LayerDrawable id = (LayerDrawable) dr.mutate();
            final Drawable d = id.findDrawableByLayerId(R.id.stroke);
            // The body layer is tinted only when the stroke layer exists, so a drawable with a
            // body layer but no stroke layer stays untinted. Both layers get the same colour
            // value.
            if (d != null) {
                Drawable wrapped = DrawableCompat.wrap(d);
                DrawableCompat.setTint(wrapped, value);
                final Drawable dd = id.findDrawableByLayerId(R.id.body);
                if (dd != null) {
                    wrapped = DrawableCompat.wrap(dd);
                    DrawableCompat.setTint(wrapped, value);
                }
            }
        }
    }


    /**
     * Obtain the configuration from the asset config file
     *
     * @param context Context
     * @return JSONObject
     */
    public static JSONObject loadConfig(Context context)
    {
        // Returns null when the asset cannot be opened or read, or when its text is not a JSON
        // object, so callers must check the result for null.
        JSONObject obj = null;

        try {
            InputStream is = context.getAssets().open("config.json");
            int size = is.available();
            byte[] buffer=new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, StandardCharsets.UTF_8);
            obj = new JSONObject(json);
        }
        catch (IOException | JSONException ex){
            AppLogger.error("Failed reading config.json: " + ex.getMessage());
        }

        return obj;
    }


    /**
     * Return the method name automatically up 3 levels.
     *
     * @return String Method name
     */
    public static String getCurrentMethodName()
    {
        // Reads the frame at fixed index 3 of the current thread's stack, so which method is
        // reported depends on how many frames lie between the caller and this method; calling it
        // through another helper shifts the answer.
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        return ste[3].getMethodName();
    }


    /**
     * Validate a phone number with our own internal validation using libphonenumber.
     *
     * @param number String
     * @return Boolean
     */
    public static boolean isValidPhoneNumber(String number)
    {
        boolean isNumberValid = false;
        final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        try
        {
            // With a null default region only numbers in international form with a leading '+' can
            // be parsed; anything else throws NumberParseException, which is logged and yields
            // false. A number that parses but fails isValidNumber also yields false.
            PhoneNumber numberProto = phoneNumberUtil.parse(number, null);
            if (phoneNumberUtil.isValidNumber(numberProto)) {
                isNumberValid = true;
            }
        }
        catch (NumberParseException e)
        {
            AppLogger.error("Exception thrown parsing phone number: " + e.getMessage());
        }

        return isNumberValid;
    }

    /**
     * Load a contact photo cropped to a circle in a square bitmap.
     *
     * @param context Context
     * @param photoId String
     * @return Bitmap
     */
    public static Bitmap loadCircularContactPhoto(Context context, String photoId)
    {
        Bitmap bitmap = null;

        // A null photoId skips the lookup and returns null. The id is appended as a path segment
        // to the contacts URI, so it must be a contact row id.
        if (photoId != null) {
            Uri photoUri = Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_URI, photoId
            );

            // The third argument asks the provider for the high-resolution photo when there is
            // one; a null stream means the contact has no photo and null is returned.
            InputStream photoIS = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(), photoUri, true
            );

            if (photoIS != null) {
                // If decoding fails the bitmap stays null, the circular crop below is skipped and
                // null is returned.
                bitmap = BitmapFactory.decodeStream(new BufferedInputStream(photoIS));
                try {
                    photoIS.close();
                }
                catch (IOException e) {
                    AppLogger.error("Failed closing photo stream: " + e.getMessage());
                }

                if (bitmap != null) {
                    // The output is always a 250 by 250 square whatever the source size; the
                    // source is drawn scaled into the whole square, so a non-square photo is
                    // stretched rather than cropped.
                    int radius = 250;

                    Bitmap output = Bitmap.createBitmap(
                            radius,
                            radius,
                            Bitmap.Config.ARGB_8888);

                    final int color = 0xffff0000;
                    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                    paint.setColor(color);

                    // The circle is drawn first onto a transparent canvas. Switching the paint to
                    // SRC_IN makes the next draw keep source pixels only where the circle already
                    // has alpha, so the photo shows inside the circle and the corners stay
                    // transparent. Only the circle's coverage reaches the result, not its colour.
                    Canvas canvas = new Canvas(output);
                    canvas.drawARGB(0, 0, 0, 0);
                    canvas.drawCircle(
                            radius / 2f,
                            radius / 2f,
                            radius / 2f,
                            paint
                    );

                    paint.setXfermode(
                            new PorterDuffXfermode(
                                    PorterDuff.Mode.SRC_IN
                            )
                    );

                    canvas.drawBitmap(
                            bitmap,
                            new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                            new Rect(0, 0, radius, radius),
                            paint
                    );

                    bitmap = output;
                }
            }
        }

        return bitmap;
    }


    /**
     * Score a given password.
     *
     * @param password String
     * @return JSONObject
     */
    private static JSONObject scorePassword(String password)
    {
        JSONObject response = new JSONObject();
        // The score is a sum of independent penalty bits: 1 when shorter than 8 characters, 2 when
        // every character is a letter, 4 when lower and upper case are not both present. For
        // example 'abc' scores 1+2+4 = 7, 'abcdefgh1' scores 4 and 'Abcdefg1' scores 0.
        int score = 0;

        if (password.length() < 8) {
            score = score + 1;
        }

        // matches() must cover the whole string, so the leading and trailing .* let the single
        // non-letter appear anywhere.
        if (!password.matches(".*[^a-zA-Z].*")) {
            score = score + 2;
        }

        // Both lookaheads scan from the start, requiring at least one lower-case and at least one
        // upper-case letter somewhere in the string.
        if (!password.matches("(?=.*[a-z])(?=.*[A-Z]).*")) {
            score = score + 4;
        }

        try {
            // The success key is written only for a score of 0; for any other score it is absent
            // rather than false. Score and message are written in every case, and a failed JSON
            // put makes the method return null.
            if (score == 0) {
                response.put("success", true);
            }

            response.put("score", score);
            response.put("message", "Scored");
        }
        catch (JSONException ex){
            ex.printStackTrace();
            response = null;
        }

        return response;
    }


    /**
     * Format a given phone number to E164 global recognised format
     *
     * @param context Context
     * @param number String
     * @return String
     */
    public static String formatPhoneNumber(final Context context,  final String number)
    {
        AppLogger.logStartDebug();
        // Country detection runs first, even when number is null, and may involve location and
        // geocoder lookups, so this call can block.
        String country = detectCountry(context);

        String formattedNumber = null;

        // A null country or number skips parsing, and the fallback below then returns the number
        // unchanged, so null stays null.
        if ((country != null) && (number != null)) {
            final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

            try
            {
                PhoneNumber systemNumberProto;

                // A leading '+' means the number carries its own country code, so no default
                // region is given. Otherwise the detected country supplies the region used to read
                // a national number, such as one starting with a trunk 0.
                if (number.startsWith("+")) {
                    AppLogger.debug("Number starts with a plus, assuming e164 already");
                    systemNumberProto = phoneNumberUtil.parse(number, null);
                }
                else {
                    AppLogger.debug("Number doesn't have a plus, passing in the country of the handset user");
                    systemNumberProto = phoneNumberUtil.parse(number, country);
                }

                formattedNumber = phoneNumberUtil.format(systemNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
            catch (NumberParseException e)
            {
                AppLogger.error("Could not format number: " + e.getMessage());
            }
        }
        else {
            AppLogger.error("Country code missing, we will use unformatted number instead.");
        }

        // Every failure path, whether no country, no number or a parse error, ends here and
        // returns the caller's original string.
        if (formattedNumber == null) {
            AppLogger.warn("Formatted number was null");
            formattedNumber = number;
        }

        AppLogger.debug("Returning formatted number=" + formattedNumber + " original number=" + number);
        AppLogger.logEnd();

        return formattedNumber;
    }


    /**
     * Is device connected to a network
     *
     * @param context Context
     * @return Boolean
     */
    public static boolean isNetworkConnected(Context context)
    {
        AppLogger.logStartDebug();
        boolean connected = false;

        // Reports only whether the active network says it is connected; it does not test that any
        // remote host is reachable. isOnline performs the same check without logging.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo nwi = cm.getActiveNetworkInfo();

            if ((nwi != null) && (nwi.isConnected())) {
                connected = true;
            }
        }

        AppLogger.debug("Check if network connction is connected: " + connected);
        AppLogger.logEnd();

        return connected;
    }


    /**
     * Get the last updated timestamp of a local contact.
     *
     * @param context Context
     * @param deviceId String
     * @return Long
     */
    @SuppressLint("Range")
    public static long getContactLastUpdated(Context context,  String deviceId)
    {
        // Returns 0 when the id is null or blank, the query gives no cursor, or no contact row has
        // that id; callers cannot tell these apart from a stored timestamp of zero.
        long lastUpdated = 0L;

        if ((deviceId != null) && !deviceId.trim().isEmpty()) {
            String selection = ContactsContract.Contacts._ID + " = ?";
            // The full row is requested through a null projection, and only the first matching row
            // is read; _ID is the contacts table key, so at most one row matches.
            Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, selection, new String[] {deviceId}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    lastUpdated = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP));
                }
                cursor.close();
            }
        }

        return lastUpdated;
    }


    /**
     * Get iso country name using location.
     *
     * @param context Context
     * @param provider String
     * @return String
     */
    private static String getCountryFromLocation(final Context context, String provider)
    {
        AppLogger.logStartDebug();
        String country = null;

        // detectCountry calls this once per provider. It returns null when the location service is
        // absent, the provider is disabled, either location permission is not granted, there is no
        // last-known fix, or the geocoder finds nothing or fails.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if ((lm != null) && (lm.isProviderEnabled(provider))) {
            AppLogger.debug("Getting location from Network");

            // Both fine and coarse permissions must be granted; holding only one of them makes
            // this return null without asking the provider.
            if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                // Only the cached last-known fix is used, so no new location request is made and
                // the result can be stale or absent.
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    AppLogger.debug("Getting location from '" + provider + "' successful");
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    List<Address> addresses;

                    Geocoder geocoder = new Geocoder(context);

                    try
                    {
                        // At most one address is requested. The loop leaves country as the last
                        // address's code, which with one result is that address's code; an empty
                        // list leaves it null.
                        addresses = geocoder.getFromLocation(lat, lng, 1);
                        for (Address adrs : addresses)
                        {
                            country = adrs.getCountryCode();
                            AppLogger.debug("Found country: " + country);
                        }
                    }
                    catch (IOException e)
                    {
                        AppLogger.error("Exception thrown getting location: " + e.getMessage());
                    }
                }
            }
        }

        AppLogger.logEnd();
        return country;
    }


    /**
     * Get the amount of days until expiration for a given feature.
     *
     * @param context Context
     * @param feature String
     * @return int
     */
    public static int getDaysUntilExpiration(Context context, String feature)
    {
        AppPreferences prefs = new AppPreferences(context);
        JSONObject features = prefs.getFeatures();

        AppLogger.debug(features.toString());

        // The feature must exist in the stored features object: optJSONObject returns null for an
        // absent key and the next step dereferences it.
        JSONObject armField = features.optJSONObject(feature);

        // Days are the feature's expire_date in milliseconds minus now, divided by 86,400,000
        // milliseconds per day. An expiry 36 hours ahead gives 1.5 and rounds to 2; one 12 hours
        // past gives -0.5, which Math.round turns into 0. An absent expire_date reads as 0 and
        // gives a large negative count.
        double diff = ((double) armField.optLong("expire_date") - System.currentTimeMillis()) / 86400000.0;

        int left = (int) Math.round(diff);

        AppLogger.debug(left + " days till expiration for feature: " + feature);

        return left;
    }

    /**
     * Get the trial status for a specific feature.
     *
     * @param context Context
     * @param feature String
     * @return int status code (0 - 6)
     */
    public static int getTrialStatus(Context context, String feature)
    {
        AppPreferences prefs = new AppPreferences(context);

        JSONObject features = prefs.getFeatures();

        boolean hasValue = features.has(feature);

        int status;

        // Status codes, checked in this order: 0 no entry for the feature, 1 trial running but not
        // enabled, 2 trial running and enabled, 3 trial expired, 4 paid but not enabled, 5 paid
        // and enabled. Anything else gives 6, including a paid entry whose expiry has passed.
        if (hasValue) {
            JSONObject activeFeature = features.optJSONObject(feature);

            ConnectorPreferences connectorPrefs = new ConnectorPreferences(context);

            boolean isTrial = activeFeature.optBoolean("is_trial");
            // The enabled flag comes from ConnectorPreferences, not from the feature entry, and
            // getEnabled takes no feature argument, so the same value applies to every feature
            // name passed in.
            boolean isEnabled = connectorPrefs.getEnabled();
            // An absent expire_date reads as 0, which is always in the past, so a trial entry
            // without it lands in status 3 and a paid entry in status 6.
            long expiry = activeFeature.optLong("expire_date");
            long now = System.currentTimeMillis();

            if (isTrial && !isEnabled && (expiry > now)) {
                AppLogger.debug("User has started trial, but has not enabled feature: " + feature);
                status = 1;
            }
            else if (isTrial && isEnabled && (expiry > now)) {
                AppLogger.debug("User has started trial and enabled feature: " + feature);
                status = 2;
            }
            else if (isTrial && (expiry < now)) {
                AppLogger.debug("Trial has expired for feature: " + feature);
                status = 3;
            }
            else if (!isTrial && !isEnabled && (expiry > now)) {
                AppLogger.debug("User has upgraded, but not enabled feature: " + feature);
                status = 4;
            }
            else if (!isTrial && (expiry > now)) {
                AppLogger.debug("User has upgraded and enable feature: " + feature);
                status = 5;
            }
            else {
                // An expiry exactly equal to now fails every strict comparison above and ends here
                // as well.
                AppLogger.debug("User has missed a payment for feature: " + feature);
                status = 6;
            }
        }
        else {
            AppLogger.debug("User has not started trial for feature: " + feature);
            status = 0;
        }

        return status;
    }


    /**
     * Return a content photo URI from contact ID.
     * Returns null when the contact has no photo data row.
     *
     * @param context Context
     * @param deviceId String
     * @return Uri
     */
    public static Uri getContactPhotoUri(final Context context, final String deviceId)
    {
        Uri photoUri = null;

        // A null or blank id returns null without querying.
        if ((deviceId != null) && !deviceId.trim().isEmpty()) {
            try
            {
                // The query only checks that the contact has at least one photo data row; the row
                // itself is not read. The MIME type is written into the selection as a literal,
                // while the contact id is bound as an argument.
                Cursor cursor = context.getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI,
                        null,
                        ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
                        new String[] {deviceId},
                        null
                );

                // If the provider returns no cursor the check is skipped and a URI is still built.
                // That URI is the contact's photo sub-directory; Long.parseLong throws for a
                // non-numeric id, and the catch below logs it and leaves the result null.
                if (cursor != null) {
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        return null;
                    }
                    cursor.close();
                }

                //noinspection RedundantTypeArguments
                photoUri = Uri.withAppendedPath(
                        ContentUris.<Long>withAppendedId(
                                ContactsContract.Contacts.CONTENT_URI,
                                Long.parseLong(deviceId)
                        ),
                        ContactsContract.Contacts.Photo.CONTENT_DIRECTORY
                );
            }
            catch (Exception e)
            {
                AppLogger.logException(e);
            }
        }

        return photoUri;
    }


    /**
     * Get initials for a given name.
     *
     * @param fullName String
     * @return String
     */
    public static String getInitials(String fullName)
    {
        String initials = "";

        if (fullName != null) {
            // Surrounding space is trimmed and runs of whitespace split the name, so ' mary  ann
            // smith ' gives 'MS': the first letter of the first and of the last part, upper-cased.
            // A single word gives one letter, and null or blank input gives an empty string.
            String[] nameParts = fullName.trim().split("\\s+");

            if (nameParts.length > 0) {
                if (nameParts[0].length() > 0) {
                    initials += nameParts[0].charAt(0);

                    if (nameParts.length > 1) {
                        initials += nameParts[nameParts.length - 1].charAt(0);
                    }
                }
            }
        }

        return initials.toUpperCase();
    }


    /**
     * Get primary contact number by device contact ID.
     *
     * @param context Context
     * @param deviceId String
     */
    public static String getContactPrimaryNumber(Context context,  String deviceId)
    {
        String phoneNumber = null;

        if (deviceId != null) {
            String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";

            Cursor cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    selection,
                    new String[] {
                            deviceId
                    },
                    null
            );

            if (cursor != null) {
                // Among the contact's phone rows the first row is taken and then replaced by any
                // later row flagged super-primary; if several are flagged, the last flagged row
                // wins. The NUMBER column is returned as stored. A null id, no cursor or no rows
                // give null.
                while (cursor.moveToNext()) {
                    if ((cursor.getPosition() == 0) || (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY)) != 0)) {
                        phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                }

                cursor.close();
            }
        }

        return phoneNumber;
    }


    /**
     * Format a given number in national format.
     *
     * @param context Context
     * @param number String
     * @return String
     */
    public static String formatNationalNumber(Context context, String number)
    {
        String country;

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        if (number != null) {
            try {
                // Length is judged on the text without '+' signs. More than four characters are
                // parsed and formatted nationally; four or fewer are returned with every '+'
                // removed, so '+123' becomes '123'.
                String digits = number.replace("+", "");

                if (digits.length() > 4) {
                    // International numbers are parsed from their own country code. Others use
                    // detectCountry as the region, which can be null and then makes parse throw.
                    if (number.startsWith("+")) {
                        PhoneNumber pnp = phoneUtil.parse(number, null);
                        number = phoneUtil.format(
                                pnp,
                                PhoneNumberUtil.PhoneNumberFormat.NATIONAL
                        );
                    }
                    else {
                        country = AppUtils.detectCountry(context);

                        PhoneNumber pnp = phoneUtil.parse(number, country);

                        number = phoneUtil.format(pnp, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                    }
                }
                else {
                    number = digits;
                }
            }
            catch (NumberParseException e) {
                // On a parse error the number is returned exactly as the caller passed it.
                AppLogger.warn("Exception thrown parsing phone number: " + e.getMessage());
            }
        }

        return number;
    }


    /**
     * Encode a Bitmap as Base64 string, scaled down to at most 1000 pixels per side.
     *
     * @param bm Bitmap - image
     * @return Base64 encoded PNG string
     */
    private static String encodeBitmapToBase64(Bitmap bm) {
        Bitmap bitmap;

        final double maxSize = 1000.0;
             double width = bm.getWidth(),
                    height = bm.getHeight(),
                    newWidth = width,
                    newHeight = height;

        // The longer side is scaled to 1000 and the other side kept in proportion. For 3000 by
        // 2000 the width becomes 1000 and the height 666.67, rounded to 667. For 2000 by 3000 the
        // height becomes 1000 and the width 666.67, cut to 666 by the int cast. Images with both
        // sides at most 1000 are encoded as they are.
        if ((width > maxSize) || (height > maxSize)) {
            if (height > width) {
                double a = (width / height) * maxSize;
                newWidth = a;
                newHeight = maxSize;
            }
            else {
                double b = (height / width) * maxSize;
                newWidth = maxSize;
                newHeight = Math.round(b);
            }

            bitmap = Bitmap.createScaledBitmap(bm, (int) newWidth, (int) newHeight, false);
        }
        else {
            bitmap = bm;
        }

        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();

        // PNG is lossless, so the quality value of 100 has no effect. The bytes are then
        // Base64-encoded with NO_WRAP, giving a single line with no line breaks.
        bitmap.compress(
                Bitmap.CompressFormat.PNG,
                100,
                byteArrayBitmapStream
        );

        byte[] b = byteArrayBitmapStream.toByteArray();
        System.gc ();

        return Base64.encodeToString(b, Base64.NO_WRAP);
    }


    /**
     * Get contact primary number in E164 format using Google's libPhoneNumber
     *
     * @param context Context
     * @param deviceId String
     * @return String or null
     */
    public static String getContactPhoneE164(Context context, String deviceId)
    {
        String primaryNumber = null;

        if (deviceId != null) {
            final String filter = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";

            Cursor cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    filter,
                    new String[]{
                            deviceId
                    },
                    null
            );

            if (cursor != null) {
                // Rows are picked as in getContactPrimaryNumber, the first row or any later
                // super-primary row, but the NORMALIZED_NUMBER column is read instead of the raw
                // number.
                while (cursor.moveToNext()) {
                    if ((cursor.getPosition() == 0) || (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY)) != 0)) {
                        primaryNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                    }
                }

                cursor.close();
            }
        }

        // Numbers already starting with '+' are returned as they are. Others are converted to
        // E.164 with the country from getCountryCode, upper-cased; if conversion gives null or
        // throws, the normalised number is returned unformatted.
        if ((primaryNumber != null) && (! primaryNumber.startsWith("+"))) {
            String countryCode = AppUtils.getCountryCode(context);

            // Lollipop and later use the platform formatter, and older releases parse and format
            // with libphonenumber instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppLogger.debug("Using android formatter.");
                String formatted = PhoneNumberUtils.formatNumberToE164(primaryNumber, countryCode != null ? countryCode.toUpperCase() : null);
                if (formatted != null) {
                    primaryNumber = formatted;
                }
            }
            else {
                AppLogger.debug("Using Google's libPhoneNumber formatter.");

                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                PhoneNumber phoneNumberProto;

                try {
                    phoneNumberProto = phoneUtil.parse(primaryNumber, countryCode != null ? countryCode.toUpperCase() : null);
                    String formatted = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                    if (formatted != null) {
                        primaryNumber = formatted;
                    }
                }
                catch (NumberParseException e) {
                    AppLogger.error("Could not format number: " + e.getMessage());
                }
            }
        }
        else if (primaryNumber == null) {
            // A null result, from no phone rows or an empty normalised column, falls back to the
            // raw stored number. That number is returned without E.164 conversion and may itself
            // be null.
            primaryNumber = AppUtils.getContactPrimaryNumber(context, deviceId);
        }

        return primaryNumber;
    }


    /**
     * Generate a letter avatar from a persons name
     *
     * @param name String
     * @param context Context
     * @return Bitmap
     */
    public static Bitmap createAvatarBitmap(String name, Context context)
    {
        // A null colour and a size of 0 make the full overload use the default colour resource and
        // the notification image dimension.
        return AppUtils.createAvatarBitmap(name, context, null, 0);
    }


    /**
     * Get a string label for the direction of the call
     *
     * @param context Context
     * @param direction String
     * @return String
     */
    public static String getCallDirectionLabel(Context context, String direction)
    {

        String msg;

        // The match ignores case, so 'IN' and 'in' both give the inbound label; any other value,
        // including an empty string, gives the unknown label. A null direction throws on
        // toLowerCase.
        switch (direction.toLowerCase()) {
            case "in":
                msg = context.getResources().getText(R.string.inbound).toString();
                break;
            case "out":
                msg = context.getResources().getText(R.string.outbound).toString();
                break;
            default:
                msg = context.getResources().getText(R.string.unknown).toString();
                break;
        }

        return msg;
    }


    /**
     * Generates an letter avatar with a given name string and context.
     *
     * @param name String
     * @param context Context
     * @param color Integer color value, or null for the default color
     * @param dimensions Integer
     * @return Bitmap
     */
    public static Bitmap createAvatarBitmap(String name, Context context, Integer color, int dimensions)
    {

        String initials = "";

        // Initials follow the same rule as getInitials, but a non-null name that is empty or only
        // whitespace returns null instead of a bitmap. A null name is allowed and yields a plain
        // circle with no text.
        if (name != null) {
            String[] parts = name.trim().split("\\s+");

            if (parts.length > 0) {
                if (parts[0].length() > 0) {
                    initials += parts[0].charAt(0);

                    if (parts.length > 1) {
                        initials += parts[parts.length - 1].charAt(0);
                    }
                }
                else {
                    return null;
                }
            }
            else {
                return null;
            }
        }

        // A size of 0 means the default dimension resource; the bitmap is always square.
        if (dimensions == 0) {
            dimensions = (int) context.getResources().getDimensionPixelSize(R.dimen.call_details_contact_notification_image);
        }

        initials = initials.toUpperCase();

        Bitmap bitmap = Bitmap.createBitmap(dimensions, dimensions, Bitmap.Config.ARGB_8888);

        // The boxed Integer lets null mean the default colour resource, while any int value,
        // including 0, is used as given.
        if (color == null) {
            color = ContextCompat.getColor(context, R.color.welnelor_picton_blue);
        }

        final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(color);

        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create("opensans", Typeface.NORMAL));
        // Text size is 55% of the side, e.g. 55 pixels on a 100-pixel avatar.
        textPaint.setTextSize(dimensions * 0.55f);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(dimensions / 2f, dimensions / 2f, dimensions / 2f, bg);

        Rect rect = new Rect();
        textPaint.getTextBounds(initials, 0, initials.length(), rect);

        float x = dimensions / 2f;
        // The baseline is placed so the measured text box is centred vertically: with a 100-pixel
        // side and 40-pixel text bounds, (100 - 40) / 2 + 40 = 70. The division is integer
        // division, so an odd remainder is rounded down. x is the centre because the paint is
        // centre-aligned.
        int y = (int) ((dimensions - rect.height()) / 2) + rect.height();

        canvas.drawText(initials, x, y, textPaint);

        return bitmap;
    }


    /**
     * Get the default ISO Country name.
     *
     * @param context Context
     * @return String
     */
    public static String detectCountry(Context context)
    {
        AppLogger.logStartDebug();
        String providerName = LocationManager.GPS_PROVIDER;

        // Sources are tried in order until one gives a country: GPS last-known location, network
        // last-known location, then the telephony service. Null is returned when all three fail.
        // The two location steps run the geocoder and can block.
        String country = AppUtils.getCountryFromLocation(context, providerName);

        if (country == null) {
            providerName = LocationManager.NETWORK_PROVIDER;
            country = AppUtils.getCountryFromLocation(context, providerName);

            if (country == null) {
                country = AppUtils.detectCountryFromTelephony(context);

                if (country == null) {
                    AppLogger.warn("Unable to determine country from any available method");
                }
            }
        }

        AppLogger.logEnd();
        return country;
    }


    /**
     * Get the correct currency symbol for the users location.
     *
     * @param context Application Context
     * @return String
     */
    public static String getCurrencySymbol(Context context)
    {
        String symbol;

        // Matches the exact country names from DeviceInfo.getCountry; any other name, spelling or
        // case falls to the dollar symbol. A null name throws, as switching on a null String does.
        switch (DeviceInfo.getCountry()) {
            case "Great Britain":
                symbol = context.getResources().getString(R.string.pound);
                break;
            case "Spain":
            case "Portugal":
            case "Ireland":
            case "Italy":
            case "Greece":
            case "Austria":
            case "Andorra":
            case "Belgium":
            case "Cyprus":
            case "Estonia":
            case "Finland":
            case "France":
            case "Germany":
            case "Kosovo":
            case "Latvia":
            case "Lithuania":
            case "Luxemborg":
            case "Luxembourg":
            case "Malta":
            case "The Netherlands":
            case "Slovakia":
            case "Slovenia":
                symbol = context.getResources().getString(R.string.euro);
                break;
            default:
                symbol = context.getResources().getString(R.string.dollar);
                break;
        }

        return symbol;
    }


    /**
     * Get the users country through the device telephony
     *
     * @param context App context
     * @return ISO country code
     */
    private static String detectCountryFromTelephony(Context context)
    {

        AppLogger.logStartDebug();
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String countryCode = null,
               networkCode;

        if (telephonyManager != null) {
            // The SIM country is read first, but for every phone type other than CDMA it is
            // replaced by the network country and only that is used; the SIM value decides only on
            // CDMA phones. getCountryCode below uses the opposite priority, SIM first.
            networkCode = telephonyManager.getSimCountryIso();

            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                networkCode = telephonyManager.getNetworkCountryIso();

                // Only a two-letter code is accepted; an empty or other-length value leaves the
                // result null.
                if (networkCode != null && networkCode.length() == 2) {
                    AppLogger.debug("Found country from network: " + networkCode);
                    countryCode = networkCode;
                }
            } else if (networkCode != null && networkCode.length() == 2) {
                AppLogger.debug("Found country from SIM: " + networkCode);
                countryCode = networkCode;
            }
            else {
                // This error is logged only for a CDMA phone whose SIM code is unusable; a
                // non-CDMA phone without a usable network code returns null without it.
                AppLogger.error("Could not find country_code anywhere.");
            }
        }

        AppLogger.logEnd();
        return countryCode;
    }


    /**
     * Is an network available.
     *
     * @param context Context
     * @return Boolean (true/false)
     */
    public static boolean isOnline(Context context)
    {
        // Same check as isNetworkConnected, without the debug logging.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean connected = false;

        if (cm != null) {
            NetworkInfo nwi = cm.getActiveNetworkInfo();

            if ((nwi != null) && (nwi.isConnected())) {
                connected = true;
            }
        }

        return connected;
    }


    /**
     * Percent-encodes the characters that would end or corrupt a mailto parameter: %, &, ? and #.
     */
    public static String encodeMailtoParameter(final String value)
    {
        // '%' is escaped first so the escapes added afterwards are not escaped again: 'a&b%'
        // becomes 'a%26b%25', whereas escaping '%' last would turn '%26' into '%2526'. A null
        // value throws.
        return value.replace("%", "%25").replace("&", "%26").replace("?", "%3F").replace("#", "%23");
    }

    /**
     * Add plus prefix if it does not exist already. Validate phone number to be sure nothing else is in there.
     *
     * @param number String
     * @return String or null
     */
    public static String addPlusPrefix(final String number)
    {
        String updatedNumber = number;

        if (updatedNumber != null) {
            // Only inputs longer than four characters are considered. The '+' is added only when
            // libphonenumber accepts the prefixed form as a valid number; otherwise the input is
            // kept.
            if (updatedNumber.length() > 4) {
                if (AppUtils.isValidPhoneNumber("+" + updatedNumber)) {
                    updatedNumber = "+" + updatedNumber;
                }
            }

            // Any run of two or more '+' signs collapses to one, so '++441234' becomes '+441234'.
            updatedNumber = updatedNumber.replaceAll("([+])\\1+", "+");
        }

        return updatedNumber;
    }


    /**
     * Whether the device runs a version below Android 10.
     *
     * @return boolean
     */
    public static boolean isBelowAndroid10()
    {
        // Q is API level 29, so this is true on API 28 and lower.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }


    /**
     * By providing a device contact ID, a contact name can be fetched through the default contacts content provider.
     *
     * @param context Context
     * @param deviceId String
     * @return Contact name
     */
    public static String getContactDisplayName(Context context, String deviceId)
    {
        String contactName = null;

        if (deviceId != null) {
            ContentResolver cr = context.getContentResolver();

            // Without READ_CONTACTS nothing is queried and null is returned. The name is read from
            // the contact's phone rows, so a contact with no phone number also gives null; with
            // several rows the last row's name is kept.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[] {deviceId},
                        null
                );

                if (cur != null) {
                    while (cur.moveToNext()) {
                        contactName = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    }

                    cur.close();
                }
            }
        }

        return contactName;
    }


    /**
     * Get the country code of the user.
     *
     * @return String
     */
    public static String getCountryCode(Context context)
    {
        String countryCode;

        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The telephony service is used without a null check. Priority is the SIM country first,
        // then the network country for non-CDMA phones, and each code must be exactly two
        // characters. The platform's case is passed through, and getContactPhoneE164 upper-cases
        // it before use.
        String networkCode = telephonyManager.getSimCountryIso();

        if (networkCode != null && networkCode.length() == 2) {
            AppLogger.debug("Found country_code from simcard: " + networkCode);
            countryCode = networkCode;
        }
        else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
            networkCode = telephonyManager.getNetworkCountryIso();

            if (networkCode != null && networkCode.length() == 2) {
                AppLogger.debug("Found country_code from network: " + networkCode);
                countryCode = networkCode;
            }
            else {
                countryCode = null;
            }
        }
        else {
            AppLogger.error("Could not find country_code anywhere.");
            countryCode = null;
        }

        return countryCode;
    }


    /**
     * Normalize a number that might contain spaces.
     *
     * @param input Number with spaces, dashes, etc.
     * @return String
     */
    public static String normalizePhoneNumber(String input)
    {
        AppLogger.logStartDebug();

        // Null gives an empty string, not null.
        if (input == null) {
            return "";
        }

        // First every character other than a digit or '+' is removed, then every '+' not at the
        // very start. Because spaces go first, ' +1 (555) 01+23' becomes '+155501+23' and then
        // '+15550123'.
        String number = input.replaceAll("([^+\\d])", "")
                .replaceAll("((?<!^)\\+)", "");

        AppLogger.debug("Normalised number: " + number);
        AppLogger.logEnd();

        return number;
    }


    /**
     * Get the default system language.
     *
     * @return String
     */
    public static String getDefaultLanguage()
    {
        // The default locale list is rendered as comma-separated language tags and only the first
        // is kept, so 'en-GB,fr-FR' gives 'en-GB'. An empty list gives an empty string.
        String currentLocale = android.support.v4.os.LocaleListCompat.getDefault().toLanguageTags().split(",")[0];

        AppLogger.debug("User has " + currentLocale + " set as default language");

        return currentLocale;
    }


    /**
     * Link recording files whose names contain a call client ID to their calls.
     *
     * @param path String
     * @param context Context
     */
    public static void importCallRecordings(String path, Context context)
    {
        AppLogger.logStartDebug();

        File file, files[];
        // Without READ_EXTERNAL_STORAGE the directory is not read and nothing is linked.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            file = new File(path);
            files = file.listFiles();
            // listFiles returns null when the path is not a readable directory, and that case is
            // treated as an empty directory.
            if (files == null) {
                files = new File[0];
            }

            for (File inFile : files)
            {
                // A name qualifies only when it has exactly one dot and its base has exactly one
                // underscore; the part after the underscore is the call client id. For
                // 'rec_abc123.m4a' the id is 'abc123', while 'rec_abc.123.m4a' and 'a_b_c.m4a' are
                // skipped.
                String[] fileName = inFile.getName().split("\\.");

                if (fileName.length == 2) {
                    final String deviceId = fileName[0];
                    String[] splitName = deviceId.split("_");
                    if (splitName.length == 2) {
                        AppLogger.debug("found a possible call_client_id=" + splitName[1].trim());
                        // A repository is created for each qualifying file. Only ids that resolve
                        // to a call id above 0 get the recording, and the stored value is the bare
                        // file name, not the full path.
                        final CallRepository callRepository = new CallRepository(context);
                        Long callId = callRepository.findCallId(splitName[1].trim());

                        if (callId > 0) {
                            AppLogger.debug("Found call_id: " + callId);
                            callRepository.setRecordingFile(splitName[1].trim(), inFile.getName());
                        }
                    }
                }
            }
        }

        AppLogger.logEnd();
    }


    // Public entry point to encodeBitmapToBase64, so callers get the same 1000-pixel cap and PNG
    // encoding.
    public static String toBase64(Bitmap bitmap) {
        return encodeBitmapToBase64(bitmap);
    }


    // Splits a second count into hours, minutes and seconds: 3725 gives 1, 2 and 5 and prints
    // '01:02:05'. 125 has no hours and prints ' 2:05', because %2d pads minutes with a space
    // rather than a zero. Hours of 100 or more print with more digits.
    @SuppressLint("DefaultLocale")
    public static String formatDuration(Integer elapsedTime)
    {
        Integer hours = (Integer) elapsedTime / 3600;
        Integer minutes = ((Integer) elapsedTime % 3600) / 60;
        Integer seconds = (Integer) elapsedTime % 60;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        else {
            return String.format("%2d:%02d", minutes, seconds);
        }
    }


    // Same formatting as the Integer overload for long second counts; a null argument throws on
    // unboxing.
    @SuppressLint("DefaultLocale")
    public static String formatDuration(Long elapsedTime)
    {
        Long hours = (Long) elapsedTime / 3600;
        Long minutes = ((Long) elapsedTime % 3600) / 60;
        Long seconds = (Long) elapsedTime % 60;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        else {
            return String.format("%2d:%02d", minutes, seconds);
        }
    }


    /**
     * Validate a password
     *
     * @param isPasswordRequired Boolean
     * @param newPassword String
     * @param compare Boolean
     * @param comparePassword String
     *
     * @return JSONObject
     */
    public static JSONObject validatePassword(Boolean isPasswordRequired, String newPassword, Boolean compare, String comparePassword)
    {
        JSONObject response = new JSONObject();

        // The checks run in order and the first failure returns at once with success false. An
        // empty new password gives score 7; then, only when a password is required and compare is
        // false, an empty confirmation or a mismatch gives score 0. Messages are string resource
        // ids stored as integers, not text. Input that passes goes to scorePassword.
        if (newPassword.equals("")) {
            try {
                response.put("success", false);
                response.put("score", 7);
                response.put("message", R.string.new_password_required);
                return response;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (isPasswordRequired && !compare) {
            if (!newPassword.equals("") && comparePassword.equals("")) {
                try {
                    response.put("success", false);
                    response.put("score", 0);
                    response.put("message", R.string.confirmation_password_required);
                    return response;
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if (!newPassword.equals(comparePassword)) {
                try {
                    response.put("success", false);
                    response.put("score", 0);
                    response.put("message", R.string.passwords_dont_match);
                    return response;
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return scorePassword(newPassword);
    }


    /**
     * Generate a client ID from the current time and a random number.
     *
     * @return String
     */
    public static String generateClientId() {
        long now = System.currentTimeMillis();
        // nextInt(9999) yields 0 to 9998, so random is 1 to 9999. It is appended to the
        // millisecond time, so two calls in the same millisecond give the same id only when they
        // draw the same number.
        int random = new Random().nextInt(9999) + 1;
        AppLogger.info("Generating client ID based on current time:" + now + " random number:" + random);

        try
        {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(String.valueOf(now).concat(String.valueOf(random)).getBytes());

            // Signum 1 makes the digest positive. toString(16) drops leading zeros, so the id can
            // be shorter than 32 hex characters.
            BigInteger bi = new BigInteger(1, m.digest());
            return bi.toString(16);
        }
        catch (NoSuchAlgorithmException e)
        {
            AppLogger.error(e.getMessage());
        }

        // Reached only when MD5 is unavailable, and callers then get an empty string.
        return "";
    }


    /**
     * Convert device pixels to pixel density
     *
     * @param dp Integer
     * @param context Context
     * @return Integer
     */
    public static Integer dpToPx(Context context, Integer dp) {
        if (context != null) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // Scales by the physical horizontal dpi over the 160-dpi baseline, not by the density
            // bucket: with xdpi 320, 10 dp gives 20 pixels. A null context gives 0.
            return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        }
        else {
            return 0;
        }
    }


    /**
     * Is given email address valid / formatted correctly
     *
     * @param target CharSequence
     * @return Boolean
     */
    public static boolean isValidEmail(CharSequence target)
    {
        // Null and empty input give false before the pattern is tried.
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }


    /**
     * Replace the @subject_date@ with formatted value
     *
     * @param subject String
     * @param date Long
     * @return String
     */
    public static String replaceSubjectDate(String subject, Long date)
    {
        // Every occurrence of the token is replaced by the date in medium style, ' - ', and the
        // time in short style, both in the default locale. date is milliseconds since the epoch
        // and must not be null.
        final Date callDate = new Date(date);

        DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

        subject = subject.replace("@subject_date@", dateFormatter.format(callDate) + " - " + timeFormatter.format(callDate));

        return subject;
    }


    /**
     * Log select_content action
     *
     * @param context Context
     * @param itemId Integer
     * @param itemName Integer
     * @param itemType Integer
     */
    public static void logSelectContent(Activity context, int itemId, int itemName, int itemType) {
        AppLogger.logStartDebug();

        Bundle bundle = new Bundle();
        // The three ints are string resource ids resolved to text here. The event is dropped
        // without error when the shared analytics instance on MainActivity is null.
        bundle.putString("item_id", context.getString(itemId));
        bundle.putString("item_name", context.getString(itemName));
        bundle.putString("content_type", context.getString(itemType));

        FirebaseAnalytics analytics = MainActivity.analytics;
        if (analytics != null) {
            analytics.logEvent("select_content", bundle);
        }

        AppLogger.logEnd();
    }


    /**
     * Set the current screen for Firebase analytics
     *
     * @param context Context
     * @param screenName Integer
     */
    public static void setCurrentScreen(Activity context, int screenName) {
        AppLogger.logStartDebug();

        try {
            // A null analytics instance or a failed string lookup throws inside the try, which
            // logs the error instead of crashing.
            MainActivity.analytics.setCurrentScreen(context, context.getString(screenName), null);
        }
        catch (Exception e) {
            AppLogger.error("Exception thrown setting the current screen: " + e.getMessage());
        }

        AppLogger.logEnd();
    }


    /**
     * Get the human friendly name for a review score
     *
     * @param score Integer
     * @param context Context
     * @return String
     */
    public static String getRatingLabel(Integer score, Context context) {
        // Scores 0 to 5 map to labels and any other value gives an empty string; a null score
        // throws on unboxing.
        switch (score) {
            case 0:
                return context.getResources().getText(R.string.unrated).toString();
            case 1:
                return context.getResources().getText(R.string.poor).toString();
            case 2:
                return context.getResources().getText(R.string.fair).toString();
            case 3:
                return context.getResources().getText(R.string.good).toString();
            case 4:
                return context.getResources().getText(R.string.very_good).toString();
            case 5:
                return context.getResources().getText(R.string.awesome).toString();

            default:
                return "";
        }
    }


    /**
     * Get recording directory path. If the directory does not exist, create it.
     *
     * @param context Context
     * @return String
     */
    public static String getRecordingDirectory(Context context) {
        // The directory sits directly under the external storage root, named by a string resource.
        String path = Environment.getExternalStorageDirectory().getPath() + "/" + context.getResources().getText(R.string.welnelor_ext_directory).toString();
        File directory = new File(path);

        // A plain file with the directory's name is deleted first so mkdir can succeed, and mkdir
        // creates only the last path level. The path is returned even when deletion or creation
        // fails, so callers cannot rely on the directory existing.
        if (! directory.isDirectory()) {
            if (directory.isFile()) {
                AppLogger.debug("Recording directory is actually a file");

                if (directory.delete()) {
                    AppLogger.debug("Deleted recording directory file");
                }
                else {
                    AppLogger.error("Failed to delete recording directory file");
                }
            }

            if (directory.mkdir()) {
                AppLogger.debug("Recording directory created");
            }
            else {
                AppLogger.error("Failed to create recording directory");
            }
        }

        return path;
    }


    /**
     * Truncate a string to the given length and add ellipsize
     *
     * @param string String
     * @param length Length of the new string
     * @return String
     */
    public static String truncate(String string, int length)
    {
        // The ellipsis comes on top of length, so the result has length + 3 characters: truncating
        // 'abcdef' to 3 gives 'abc...'. Strings no longer than length come back unchanged.
        if (string.length() > length) {
            return string.substring(0, length) + "...";
        }
        else {
            return string;
        }
    }


    /**
     * Return the best fitting bitmap size available to scale it down
     *
     * @param imageData byte[]
     * @param reqWidth Integer
     * @param reqHeight Integer
     * @return bitmap
     */
    public static Bitmap decodeSampledBitmap(byte[] imageData, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Two passes over the same bytes. The first, with inJustDecodeBounds, only fills outWidth
        // and outHeight without allocating pixels; the second decodes at the sample size computed
        // from them. The result is null if the data cannot be decoded.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
    }


    /**
     * Find the correct ratio to achieve a desired size to load the bitmap into memory
     *
     * @param options BitmapFactory.Options
     * @param reqWidth Integer
     * @param reqHeight Integer
     * @return Integer
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The sample size doubles while both halved dimensions divided by it still reach the
        // request, so the decoded image never falls below the requested size. For 4000 by 3000
        // with a request of 1000 by 750 the halves are 2000 and 1500. Sizes 1 and 2 pass, and at 4
        // the width gives 500 < 1000, so 4 is returned and the image decodes to 1000 by 750.
        // Images already within the request return 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * Lookup contact ID through Content Provider
     *
     * @param context Context
     * @param phoneNumber String
     * @return Contact ID | null
     */
    public static String getContactIdByPhone(Context context, String phoneNumber) {
        String contactId = null;

        // A null or empty number skips the lookup.
        if (phoneNumber != null && phoneNumber.length() > 0) {
            String[] projection = new String[] {ContactsContract.Data._ID};
            ContentResolver cr = context.getContentResolver();
            Uri baseUri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
            // The number is URI-encoded into the phone-lookup filter path, so the provider applies
            // its own number matching rather than an exact string compare.
            Uri uri = Uri.withAppendedPath(baseUri, Uri.encode(phoneNumber));

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                Cursor cur = cr.query(uri, projection, null, null, null);

                if (cur != null) {
                    // When several rows match, the _id of the last row returned is kept. Without
                    // READ_CONTACTS the result is null.
                    while (cur.moveToNext()) {
                        contactId = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Data._ID));
                    }

                    cur.close();
                }
            }
        }

        return contactId;
    }


    /**
     * Set listView height to fit content
     *
     * @param listView ListView object
     * @param restrict Restrict height to 10 items
     */
    public static void setListViewHeightToChildren(ListView listView, Boolean restrict)
    {
        // Both branches measure the same way. This one unwraps the CursorAdapter from a
        // header-wrapping adapter, so header and footer views are not counted in the height. Any
        // other adapter must itself be a CursorAdapter or the cast fails.
        if (listView.getAdapter() instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter listAdapter = (HeaderViewListAdapter) listView.getAdapter();
            CursorAdapter adapter = (CursorAdapter) listAdapter.getWrappedAdapter();

            if (adapter == null) {
                return;
            }

            int totalHeight = 0,
            desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED),
            count = adapter.getCount(),
            max;

            // With restrict true at most the first 10 rows are measured, which caps the height;
            // otherwise every row is measured.
            if (restrict) {
                max = (adapter.getCount() > 10) ? 10 : adapter.getCount();
            }
            else {
                max = count;
            }

            View view = null;
            for (int i = 0; i < max; i++) {
                // The previous row view is passed back as the convert view, so one view can be
                // reused for every measurement; layout params are set only on the first pass.
                view = adapter.getView(i, view, listView);
                if (i == 0) {
                    view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Dividers sit only between rows, so there are max - 1 of them: three 50-pixel rows
            // with 2-pixel dividers give 150 + 4 = 154. Math.max keeps the divider term at 0 for
            // an empty list.
            params.height = totalHeight + (listView.getDividerHeight() * Math.max(max - 1, 0));
            listView.setLayoutParams(params);
        }
        else {
            // Same measurement for a list without header views, with the adapter cast directly.
            CursorAdapter adapter = (CursorAdapter) listView.getAdapter();

            if (adapter == null) {
                return;
            }

            int totalHeight = 0,
            desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED),
            count = adapter.getCount(),
            max;

            if (restrict) {
                max = (adapter.getCount() > 10) ? 10 : adapter.getCount();
            }
            else {
                max = count;
            }

            View view = null;
            for (int i = 0; i < max; i++) {
                view = adapter.getView(i, view, listView);
                if (i == 0) {
                    view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * Math.max(max - 1, 0));
            listView.setLayoutParams(params);
        }
    }


    /**
     * Generate random series of character for a password string.
     *
     * @param len Final password length
     * @return strBuilder
     */
    public static String generateRandomString(int len)
    {
        // Each character is drawn uniformly and independently from this fixed set of digits,
        // letters and symbols using SecureRandom; a length of 0 gives an empty string.
        final String ALPHA_NUM = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ~!@#$%^&*()-=_+|[]{};:<,.>";
        Random rnd = new SecureRandom();
        StringBuilder strBuilder = new StringBuilder(len);

        for (int i = 0; i < len; i++) {
            strBuilder.append(ALPHA_NUM.charAt(
                    rnd.nextInt(ALPHA_NUM.length())
            ));
        }

        return strBuilder.toString();
    }


    /**
     * Strip as many leading characters from the number as the prefix is long.
     *
     * @param prefix String
     * @param number String
     * @return String
     */
    public static String removePrefix(String prefix, String number)
    {
        // Characters are dropped by count only, without checking that the number starts with the
        // prefix: removePrefix('00', '0044123') gives '44123'. A number exactly as long as the
        // prefix gives an empty string, and a shorter number is returned unchanged.
        return (number.length() >= prefix.length()) ? number.substring(prefix.length()) : number;
    }


    /**
     * Build a mailto intent URI with a given email address, subject and body content.
     *
     * @param email String
     * @param subject String
     * @param body String
     * @return String
     */
    public static String buildMailtoUri(final String email, final String subject, final String body)
    {
        // Subject and body pass through encodeMailtoParameter, so an '&' or '?' inside them cannot
        // start a new parameter; the address is inserted as given. A subject 'A&B' yields
        // '?subject=A%26B'.
        return "mailto:" + email + "?subject=" + encodeMailtoParameter(subject) + "&body=" + encodeMailtoParameter(body);
    }


    /**
     * Get the call status label for the CDR
     *
     * @param context Context
     * @param status String
     * @param direction String
     * @return String
     */
    public static String getCallStatusLabel(Context context, String status, String direction) {
        String msg;

        // Status strings are matched exactly and with case. A 'NO ANSWER' on an inbound call, with
        // direction exactly 'IN', reads as missed, and otherwise as not answered. An empty status
        // is caught as ongoing before the default branch, which would fail on charAt(0). Any other
        // status keeps only its first letter upper-case, so 'BUSY' becomes 'Busy'.
        switch (status) {
            case "ANSWERED":
                msg = context.getResources().getText(R.string.answered).toString();
                break;
            case "NO ANSWER":
                if (direction.equals("IN")) {
                    msg = context.getResources().getText(R.string.missed).toString();
                }
                else {
                    msg = context.getResources().getText(R.string.not_answered).toString();
                }
                break;
            case "":
            case "IN-PROGRESS":
                msg = context.getResources().getText(R.string.ongoing_call).toString();
                break;
            case "MISSED":
            case "HANGUP":
            case "REJECTED":
                msg = context.getResources().getText(R.string.missed).toString();
                break;
            default:
                msg = String.valueOf(status.charAt(0)).toUpperCase() + String.valueOf(status.subSequence(1, status.length())).toLowerCase();
                break;
        }

        return msg;
    }

    /**
     * Parse latitude,longitude string
     *
     * @param coords String
     * @return array|null
     */
    public static String[] parseCoordinates(String coords) {
        // Accepts exactly two decimal numbers, each with an optional minus sign, separated by a
        // comma with optional whitespace after it; no range is checked. Splitting on the comma
        // keeps that whitespace, so '51.5, -0.12' gives '51.5' and ' -0.12'. Anything else,
        // including null, gives null.
        final String coordinateRegex = "^(-?\\d+(\\.\\d+)?),\\s*(-?\\d+(\\.\\d+)?)$";

        if ((coords != null) && coords.matches(coordinateRegex)) {
            String[] elements = coords.split(",");
            AppLogger.verbose("Elements: " + elements.length);
            return elements;
        }

        return null;
    }

    /**
     * Check if the object has a non-empty value for the key that differs from the given value
     *
     * @param object org.json.JSONObject Object where the value would be
     * @param key String [ message, hello, etc. ]
     * @param value String Value we want to compare
     * @return Boolean
     */
    public static boolean hasDifferentValue(JSONObject object, String key, String value) {
        // The stored value is trimmed before both tests, and value is compared as given: a stored
        // ' hi ' against 'hi' is not different. A key that is absent or holds a blank value gives
        // false.
        return (object.has(key) && ! object.optString(key).trim().isEmpty() && ! object.optString(key).trim().equals(value));
    }

    /**
     * Check if column exists in table in SQLite
     *
     * @param database android.database.sqlite.SQLiteDatabase Android SQLite database instance
     * @param tableName String
     * @param columnName String
     * @return Boolean [true / false]
     */
    public static boolean columnExists(SQLiteDatabase database, String tableName, String columnName)
    {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT count(*) AS exist FROM pragma_table_info(?) WHERE name = ?;", new String[] {tableName, columnName});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getInt(0) > 0;
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Is an Android Service Running
     *
     * @param context Context
     * @param serviceClass Class<?>
     * @return boolean
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Compares fully qualified class names against the services the ActivityManager reports;
        // Integer.MAX_VALUE asks for the whole list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
