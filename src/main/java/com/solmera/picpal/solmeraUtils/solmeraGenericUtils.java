/*
 * Gathers static helpers used across the app: country and dialing-code lookups from string-array
 * resources and the telephony service, SHA-1 and hex encoding, conversions between dp, px and sp,
 * short relative-time labels built from epoch seconds, byte writes into app-private storage,
 * installed-package checks, camera and preference flags, and invite-link generation through the
 * Branch SDK. Many methods take a Context and read resources, shared preferences or system
 * services on each call instead of caching them. Two preference files are used: one holds the
 * contact-verification and restoration flags, the other the saved camera index. Failures are
 * mostly reported through return values such as null, an empty string or false, plus logged stack
 * traces, not through thrown exceptions.
 */
package com.solmera.picpal.solmeraUtils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraProfile;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class solmeraGenericUtils
{
    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "Utils";
    /**
     * Label returned by both time formatters for zero, missing, past or within-a-minute values.
     */
    public static final String NOW = "Now";
    /**
     * Unit suffixes appended to a count by getTimeDifference, e.g. 5 plus the minute suffix gives
     * "5m"; the singular and plural forms are chosen separately even though their values match.
     */
    public static final String MIN_AGO = "m";
    public static final String HOUR_AGO = "h";
    public static final String DAY_AGO = "d";
    public static final String WEEK_AGO = "w";
    public static final String MINS_AGO = "m";
    public static final String HOURS_AGO = "h";
    public static final String DAYS_AGO = "d";
    public static final String WEEKS_AGO = "w";
    public static final String UNAVAILABLE = "Unavailable";
    public static final String DEFAULT_COUNTRY_CODE = "IN";

    /**
     * Both the upper bound of the hour bucket and the divisor of the day bucket in
     * getTimeDifference (86340 seconds), and the day divisor in getTimeLeft.
     */
    private static final int DAY_IN_SEC = 86400 - 60;
    private static final int HOUR_IN_SEC = 3600;
    /**
     * Upper bound of the day bucket and divisor of the week bucket in both time formatters.
     */
    private static final int WEEKS_IN_SEC = 604380;
    /**
     * Preference file shared by the contact-verification flag and the restoration flag.
     */
    private static final String UTIL_SHARED_PREF = "util_shared_pref";
    private static final String VERIFICATION_CONTACTS_FLAG = "contact_verif_flag";
    private static MediaPlayer iMediaPlayer;

    /**
     * Copies the countries string-array resource into a mutable list in resource order, so callers
     * such as sortCountriesList can reorder it.
     */
    public static ArrayList<String> getSupportedCountriesList(Context context)
    {
        String[] countries = context.getResources().getStringArray(R.array.countries);
        ArrayList<String> list = new ArrayList<String>();
        for(String name: countries)
        {
            list.add(name);
        }
        return list;
    }

    /**
     * Maps the SIM's country ISO to a dialing code using the CountryCodes resource, where each
     * entry is split on commas into code first and ISO second; returns an empty string when no
     * entry matches.
     */
    public static String getCountryCode(Context context )
    {
        String countryZipCode = "";
        TelephonyManager telMang = (TelephonyManager)context.getSystemService(Context
                                                               .TELEPHONY_SERVICE);
        // The SIM ISO is upper-cased before the compare, so resource entries must hold upper-case
        // ISO values to match.
        String countryID = telMang.getSimCountryIso().toUpperCase();

        String[] list = context.getResources().getStringArray(R.array.CountryCodes);
        for(int i = 0; i < list.length; i++)
        {
            String[] item = list[i].split(",");
            // Both sides are trimmed, so spaces after the comma in a resource entry do not stop a
            // match; the first matching entry wins.
            if (item[1].trim().equals(countryID.trim()))
            {
                countryZipCode = item[0];
                break;
            }
        }
        return countryZipCode;
    }

    /**
     * Builds a code-to-ISO map from the same CountryCodes entries; if two entries share a code,
     * the later one overwrites the earlier.
     */
    public static HashMap<String, String> getCountryCodeToIsoList(Context context)
    {
        HashMap<String, String> countryZipCode = new HashMap<>();

        String[] list = context.getResources().getStringArray(R.array.CountryCodes);
        for(int i = 0; i < list.length; i++)
        {
            String[] item = list[i].split(",");
            countryZipCode.put(item[0], item[1]);
        }
        return countryZipCode;
    }

    /**
     * Returns the upper-case hex SHA-1 of the string's UTF-8 bytes, or null when the input is null
     * or the digest or charset cannot be obtained.
     */
    public static String sha1Hash(String aString)
    {
        String lHash = null;
        if (aString != null)
        {
            try
            {
                MessageDigest lMd = MessageDigest.getInstance("SHA-1");
                byte[] lBytes = aString.getBytes("UTF-8");
                lMd.update(lBytes, 0, lBytes.length);
                lHash = bytesToHex(lMd.digest());
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        return lHash;
    }

    /**
     * Byte-array variant: hashes the raw bytes and returns upper-case hex, or null for null input
     * or a missing algorithm.
     */
    public static String sha1Hash(byte[] aByte)
    {
        String lHash = null;
        if (aByte != null)
        {
            try
            {
                MessageDigest lMd = MessageDigest.getInstance("SHA-1");
                lMd.update(aByte, 0, aByte.length);
                byte[] lBytes = lMd.digest();
                lHash = bytesToHex(lBytes);
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
        }
        return lHash;
    }

    /**
     * Turns each byte into two upper-case hex digits, so the output length is twice the input
     * length.
     */
    public static String bytesToHex(byte[] bytes)
    {
        final char[] lHexArray = "0123456789ABCDEF".toCharArray();
        char[] lHexChars = new char[bytes.length * 2];
        for(int lCount = 0; lCount < bytes.length; lCount++ )
        {
            // Masking with 0xFF undoes sign extension: byte 0xAB is -85 as a Java byte, becomes
            // 171, and 171 >>> 4 = 10 gives 'A' while 171 & 0x0F = 11 gives 'B'.
            int l16bits = bytes[lCount] & 0xFF;
            lHexChars[lCount * 2] = lHexArray[l16bits >>> 4];
            lHexChars[lCount * 2 + 1] = lHexArray[l16bits & 0x0F];
        }
        return new String(lHexChars);
    }


    /**
     * Delegates to the profile model's own lookup of the current profile.
     */
    public static solmeraProfile getUserProfile(Context context)
    {
        return solmeraProfile.getCurrentProfile(context);
    }

    /**
     * Writes synchronously with commit(), so the flag is on disk before the method returns.
     */
    public static void storeContactsVerificationStatusFlag(Context context, boolean aFlag)
    {
        SharedPreferences profileFile = context.getSharedPreferences(UTIL_SHARED_PREF,
                                                                     Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = profileFile.edit();
        editor.putBoolean(VERIFICATION_CONTACTS_FLAG, aFlag);
        editor.commit();
    }

    /**
     * Picks the SIM country first, then the network country, then DEFAULT_COUNTRY_CODE; a null
     * context goes straight to the default.
     */
    public static String getCurrentCountryIso(Context context)
    {
        String countryIso;
        if(context == null)
        {
            countryIso = DEFAULT_COUNTRY_CODE;
        }
        else
        {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context
                                                                                           .TELEPHONY_SERVICE);
            if (manager.getSimCountryIso() != null && !manager.getSimCountryIso().isEmpty())
            {
                // Returned as the telephony service reports it, without the upper-casing that
                // getCountryCode applies.
                countryIso = manager.getSimCountryIso();
            }
            else if (manager.getNetworkCountryIso() != null && !manager.getNetworkCountryIso().isEmpty())
            {
                countryIso = manager.getNetworkCountryIso();
            }
            else
            {
                countryIso = DEFAULT_COUNTRY_CODE;
            }
        }
        return countryIso;
    }


    /**
     * Scales by densityDpi over the 160 dpi baseline; at 480 dpi, 10 dp gives 10 * 3 = 30 px.
     */
    public static float convertDpToPixel(float dp, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * The name is the current time in milliseconds, so two calls within the same millisecond
     * produce the same file; the file itself is not created here.
     */
    public static File getInternalCacheFileWithCurrentTimeStamp(Context context)
    {
        String fileName = "" + System.currentTimeMillis();
        File file = new File(context.getCacheDir(), fileName);
        return file;
    }

    /**
     * Stored in the shared utility preference file under its own key and committed synchronously.
     */
    public static void setRestorationFlag(boolean aFlag, Context context)
    {
        SharedPreferences profileFile = context.getSharedPreferences(UTIL_SHARED_PREF, Context
                .MODE_PRIVATE);
        SharedPreferences.Editor editor = profileFile.edit();
        editor.putBoolean("isRestorationDone", aFlag);
        editor.commit();
    }

    /**
     * Returns true when the flag was never written, so a fresh install reads as restoration done.
     */
    public static boolean getRestorationFlag(Context context)
    {
        boolean val = context.getSharedPreferences(UTIL_SHARED_PREF,Context.MODE_PRIVATE)
                             .getBoolean("isRestorationDone", true);
        return val;
    }

    /**
     * Formats how long ago an epoch-seconds timestamp was as a count plus suffix, picking the
     * bucket by the elapsed seconds; zero input and future times return NOW.
     */
    public static String getTimeDifference(long aDateReceived)
    {
        String time = NOW;
        if (aDateReceived == 0)
        {
            Logger.d(TAG, "timeoutEpoch is 0");
        }
        else
        {
            long currentTime = System.currentTimeMillis() / 1000;
            Logger.d(TAG, "System time is " + currentTime + " received epoch time is "
                                + aDateReceived);
            // Elapsed seconds are cast to int before bucketing; e.g. 200000 seconds falls in the
            // day bucket and 200000 / 86340 = 2 gives "2d".
            int timeDifference = (int) (currentTime - aDateReceived);
            Logger.d(TAG, "Time difference is " + timeDifference);
            if (timeDifference < 0)
            {
                //Time in the future: keep NOW
            }
            else if (timeDifference >= 0 && timeDifference <= 60)
            {
                Logger.d(TAG, NOW);
                time = NOW;
            }
            else if (timeDifference > 60 && timeDifference <= HOUR_IN_SEC)
            {
                // Integer division truncates, so 119 seconds gives 1 minute and 3599 seconds gives
                // 59.
                int minuteDifference = timeDifference / 60;
                if (minuteDifference == 1)
                {
                    time = minuteDifference + MIN_AGO;
                }
                else
                {
                    time = minuteDifference + MINS_AGO;
                }
            }
            else if (timeDifference > HOUR_IN_SEC && timeDifference <= DAY_IN_SEC)
            {
                int hourDifference = timeDifference / HOUR_IN_SEC;
                if (hourDifference == 1)
                {
                    time = hourDifference + HOUR_AGO;
                }
                else
                {
                    time = hourDifference + HOURS_AGO;
                }
            }
            else if (timeDifference > DAY_IN_SEC && timeDifference <= WEEKS_IN_SEC)
            {
                // The divisor is the shortened DAY_IN_SEC, not 86400, so counts can round up
                // slightly earlier than calendar days.
                int daysDifference = timeDifference / (DAY_IN_SEC );
                if (daysDifference == 1)
                {
                    time = daysDifference + DAY_AGO;
                }
                else
                {
                    time = daysDifference + DAYS_AGO;
                }
            }
            else
            //Time difference greater than one week
            {
                // Anything past WEEKS_IN_SEC lands here; 1300000 seconds gives 1300000 / 604380 =
                // 2, so "2w".
                int weeksDifference = timeDifference / (WEEKS_IN_SEC );
                if (weeksDifference == 1)
                {
                    time = weeksDifference + WEEK_AGO;
                }
                else
                {
                    time = weeksDifference + WEEKS_AGO;
                }
            }
        }
        return time;
    }

    /**
     * Formats the time remaining until a future epoch-seconds value; zero input and times already
     * passed return NOW, and the suffixes differ from getTimeDifference.
     */
    public static String getTimeLeft(long aToTimeEpocInSec)
    {
        String time = NOW;
        if (aToTimeEpocInSec == 0)
        {
            Logger.d(TAG, "timeoutEpoch is 0");
        }
        else
        {
            long currentTime = System.currentTimeMillis() / 1000;
            Logger.d(TAG, "System time is " + currentTime + " received epoch time is "
                                + aToTimeEpocInSec);
            // Remaining seconds are target minus now, the reverse of getTimeDifference.
            int timeDifference = (int) (aToTimeEpocInSec - currentTime);
            Logger.d(TAG, "Time difference is " + timeDifference);
            if (timeDifference < 0)
            {
                //Time already passed: keep NOW
            }
            else if (timeDifference >= 0 && timeDifference <= 60)
            {
                Logger.d(TAG, NOW);
                time = NOW;
            }
            else if (timeDifference > 60 && timeDifference <= HOUR_IN_SEC)
            {
                // Example: 600 seconds left gives 600 / 60 = 10 and the label "10mins".
                int minuteDifference = timeDifference / 60;
                if (minuteDifference == 1)
                {
                    time = minuteDifference + "min";
                }
                else
                {
                    time = minuteDifference + "mins";
                }
            }
            else if (timeDifference > HOUR_IN_SEC && timeDifference <= 144000)
            {
                int hourDifference = timeDifference / HOUR_IN_SEC;
                if (hourDifference == 1)
                {
                    time = hourDifference + "hr to go";
                }
                else
                {
                    time = hourDifference + "hrs to go";
                }
            }
            else if (timeDifference > 144000 && timeDifference <= 1008000)
            {
                // Divides by DAY_IN_SEC; 200000 seconds gives 200000 / 86340 = 2, so "2days to
                // go".
                int daysDifference = timeDifference / DAY_IN_SEC;
                if (daysDifference == 1)
                {
                    time = daysDifference + "day to go";
                }
                else
                {
                    time = daysDifference + "days to go";
                }
            }
            else
            //Remaining time shown in weeks
            {
                // Values just above 1008000 divided by WEEKS_IN_SEC give 1, so the week label
                // starts at "1week".
                int weeksDifference = timeDifference / WEEKS_IN_SEC;
                if (weeksDifference == 1)
                {
                    time = weeksDifference + "week";
                }
                else
                {
                    time = weeksDifference + "weeks";
                }
            }
        }
        return time;
    }

    /**
     * Decodes with Base64.DEFAULT; malformed input makes the platform decoder throw
     * IllegalArgumentException, which is not caught here.
     */
    public static byte[] decodeBase64String(String aData)
    {
        return Base64.decode(aData, Base64.DEFAULT);
    }

    /**
     * getDir creates the named private app directory when it does not yet exist and returns it;
     * the absolute path is returned.
     */
    public static String getDefaultFilePath(Context aContext, String aDirectory)
    {
        ContextWrapper cw = new ContextWrapper(aContext);
        String path = aDirectory;
        File directory = cw.getDir(path, Context.MODE_PRIVATE);
        return directory.getAbsolutePath();
    }

    /**
     * Writes the bytes into the private Profiles or Media directory chosen by isProfile and
     * returns the absolute path, or an empty string if opening or writing fails.
     */
    public static String saveToDisk(String aFileName, byte[] aData, Context aContext, boolean
            isProfile)
    {
        String directory=null ;
        String savedPath = "";
        if(isProfile)
        {
             directory = getDefaultFilePath(aContext,"Profiles");
        }
        else
        {
             directory = getDefaultFilePath(aContext,"Media");
        }
        File lFile = new File(directory, aFileName);
        String lFilePath = lFile.getAbsolutePath();
        // Interning makes equal paths share one lock object, so concurrent saves of the same file
        // within the process run one after another instead of interleaving writes.
        synchronized (lFilePath.intern())
        {
            FileOutputStream fOut = null;
            try
            {
                fOut = new FileOutputStream(lFile);
                fOut.write(aData);
                fOut.flush();
                savedPath = lFile.getAbsolutePath();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The stream is closed in finally so a failed write does not leave the file handle
                // open.
                if (fOut != null)
                {
                    try
                    {
                        fOut.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return savedPath;

    }
    /**
     * Writes the bytes to an exact path and returns that path, or null when the path is null or
     * empty, the data is null, or the write fails.
     */
    public static String saveToDisk(String aFilePath, byte[] aData, Context aContext)
    {
        Logger.d(TAG, "saveToDisk()++");
        String savedPath;
        if (aFilePath == null || aFilePath.isEmpty() || aData == null)
        {
            Logger.e(TAG, "Either aFilepath is null or empty or aData is null");
            savedPath = null;
        }
        else
        {
            Logger.d(TAG, "Saving byte array at path " + aFilePath);
            File lFile = new File(aFilePath);
            FileOutputStream fOut = null;
            try
            {
                fOut = new FileOutputStream(lFile);
                fOut.write(aData);
                fOut.flush();
                // Closed here on success; closeQuietly in finally covers the case where open or
                // write throws first, and a second close on an already closed stream does nothing.
                fOut.close();
                savedPath = aFilePath;

            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                savedPath = null;
                return savedPath;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                savedPath = null;
                return savedPath;
            }
            finally
            {
                closeQuietly(fOut);
            }
            Logger.d(TAG, "saveToDisk()++");
        }
        return savedPath;
    }

    /**
     * Deletes each file in order and ignores the boolean result, so files that could not be
     * removed are skipped silently; the array itself must not be null.
     */
    public static void DeleteFiles(File[] aFilesList)
    {
        for (File audioFile : aFilesList)
        {
            try
            {
                audioFile.delete();
            }
            catch (Exception e)
            {
                Logger.e(TAG, "Exception while deleting file");
                e.printStackTrace();
            }
        }
    }


    /**
     * Uses the android.hardware.Camera API to scan camera indexes and stops at the first
     * front-facing one.
     */
    public static boolean checkForFrontCamera()
    {
        boolean result = false;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        int count = Camera.getNumberOfCameras();

        for (int n = 0; n < count; ++n)
        {
            // getCameraInfo fills the same CameraInfo object on every pass, so only the current
            // index's data is checked.
            Camera.getCameraInfo(n, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                result = true;
                break;
            }
        }
        return result;
    }
    /**
     * This function checks whether facebook application is installed or not
     *
     * @param context application context
     * @return true if FB app is installed
     * false if the FB app is not installed
     */
    public static boolean isFabookappInstalled(Context context)
    {
        boolean appFound = false;
        final PackageManager packageManager = context.getPackageManager();
        try
        {
            packageManager.getPackageInfo("com.facebook.katana",
                                          PackageManager.GET_META_DATA);
            Logger.i(TAG, "Facebook application found");
            appFound = true;
        }
        catch (NameNotFoundException e)
        {
            Logger.e(TAG, "Facebook application not found");
            appFound = false;
        }
        return appFound;
    }

    /**
     * This function checks whether Twitter application is installed or not
     *
     * @param context application context
     * @return true if Twitter app is installed
     * false if the Twitter app is not installed
     */
    public static boolean isTwitterAppInstalled(Context context)
    {
        boolean appFound = false;
        final PackageManager packageManager = context.getPackageManager();
        try
        {
            packageManager.getPackageInfo("com.twitter.android",
                                          PackageManager.GET_META_DATA);
            Logger.i(TAG, "Twitter application found");
            appFound = true;
        }
        catch (NameNotFoundException e)
        {
            Logger.e(TAG, "Twitter application not found");
            appFound = false;
        }
        return appFound;
    }

    /**
     * This function checks whether instagram application is installed or not
     *
     * @param context application context
     * @return true if instagram app is installed
     * false if the instagram app is not installed
     */
    public static boolean isInstagramAppInstalled(Context context)
    {
        boolean appFound = false;
        final PackageManager packageManager = context.getPackageManager();
        try
        {
            packageManager.getPackageInfo("com.instagram.android",
                                          PackageManager.GET_META_DATA);
            Logger.i(TAG, "Instagram application found");
            appFound = true;
        }
        catch (NameNotFoundException e)
        {
            Logger.e(TAG, "Instagram application not found");
            appFound = false;
        }
        return appFound;
    }

    /**
     * This function checks whether Whatsapp application is installed or not
     *
     * @param context application context
     * @return true if whatsapp app is installed
     * false if the whatsapp app is not installed
     */
    public static boolean isWhatsAppInstalled(Context context)
    {
        boolean appFound = false;
        final PackageManager packageManager = context.getPackageManager();
        try
        {
            packageManager.getPackageInfo("com.whatsapp",
                                          PackageManager.GET_META_DATA);
            Logger.i(TAG, "Whatsapp application found");
            appFound = true;
        }
        catch (NameNotFoundException e)
        {
            Logger.e(TAG, "Whatsapp application not found");
            appFound = false;
        }
        return appFound;
    }

    /**
     * Splits on single spaces and reports true when that yields at least two parts; "Ann Lee" and
     * " Ann" give true, while "Ann " gives false because trailing empty parts are dropped.
     */
    public static boolean isLastNamePresent(String name)
    {
        boolean isLastNamePresent = false;
        int lResultCode;
        if(name == null || name.isEmpty())
        {
            Logger.e(TAG, "either name is empty or null");
            lResultCode = 0;
        }
        else
        {
            try
            {
                String[] NamesArray = name.split(" ");
                if(NamesArray.length >= 2)
                {
                    isLastNamePresent =true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                isLastNamePresent = false;
            }
            // The boolean is routed through an int code so that the null-or-empty branch and the
            // split branch share one return.
            lResultCode = (isLastNamePresent) ? 1 : 0;
        }
        return (lResultCode != 0);
    }

    /**
     * Divides by the density ratio, truncating toward zero; at 480 dpi, 100 px gives 33. A null
     * context returns the input unchanged.
     */
    public static int convertPixelsToDp(int aDp, Context context)
    {
        int px = aDp;
        if(context != null)
        {
            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            px = (int) (aDp * 160f / metrics.densityDpi);
        }
        return px;
    }

    /**
     * Sorts the given list in place, ignoring case, and returns the same list; null and empty
     * lists come back untouched.
     */
    public static ArrayList<String> sortCountriesList(ArrayList<String> aCountriesList)
    {
        if( (aCountriesList == null) || (aCountriesList.size() == 0))
        {
            Logger.e(TAG, "aCountriesList is either null or empty. Returning");
        }
        else
        {
            Collections.sort(aCountriesList, new Comparator<String>() {
                @Override
                public int compare(final String object1, final String object2) {
                    return object1.compareToIgnoreCase(object2);
                }
            });
            Logger.d(TAG, "Sorted users list is \n");
            for(String country : aCountriesList)
            {
                Logger.d(TAG, country);
            }
        }
        return aCountriesList;
    }

    /**
     * Seconds from now until the epoch; negative once that moment has passed.
     */
    public static int getLockRemainingTime(long aRoomLockEpoch)
    {
        long currentTime = System.currentTimeMillis() / 1000;
        Logger.d(TAG, "System time is " + currentTime + " received epoch time is "
                            + aRoomLockEpoch);
        return (int) (aRoomLockEpoch - currentTime);
    }

    /**
     * Divides by scaledDensity, which includes the user's font scale, so the result changes with
     * system text size.
     */
    public static float pixelsToSp(Context context, float px)
    {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    /**
     * Posts the callback to the handler's thread, so it always runs later, not inside this call,
     * even when the caller is already on that thread.
     */
    public static void scheduleOn(Handler aHandler, final OnScheduleCallback aCallback)
    {
        aHandler.post(new Runnable() {
            @Override
            public void run()
            {
                aCallback.scheduleCallback();
            }
        });
    }

    /**
     * Single-method callback run by scheduleOn on the handler's thread.
     */
    public interface OnScheduleCallback
    {
        void scheduleCallback();

    }

    /**
     * Receives the outcome of playInvitationSound; the argument carries an error text or whatever
     * the media player passes on.
     */
    public interface OnSoundPlayComplete {
        void onSoundPlayComplete(String aError);
    }

    /**
     * Remaining time above 40 picks the invitation sound, otherwise the reminder sound; playback
     * is handed to the media utility singleton and its completion is forwarded to the listener
     * when one is given.
     */
    public static void playInvitationSound(final Context aContext, long aRemainingTime,
                                           final OnSoundPlayComplete aListener)
    {
        Logger.d(TAG, "playInvitationSound called");
        try
        {
            Logger.d(TAG, "Playing sound");
            int lResouceID;
            if (aRemainingTime > 40) {
                lResouceID = R.raw.invite_notification;
            } else {
                lResouceID = R.raw.reminder_sound;
            }
            solmeraMediaUtils lMediaUtils = solmeraMediaUtils.getInstance();
            lMediaUtils.playAudio(aContext, lResouceID, new solmeraMediaUtils.onSoundPlayListener() {
                @Override
                public void onSoundPlayComplete(String aError) {
                    if (aListener != null) {
                        aListener.onSoundPlayComplete(aError);
                    }
                }
            });
        }
        catch (Exception e)
        {
            Logger.d(TAG, "Error while playing invitation sound");
            e.printStackTrace();
            // Exceptions thrown while starting playback are reported synchronously through the
            // same listener, using the exception's text as the error.
            if (aListener != null) {
                aListener.onSoundPlayComplete(e.toString());
            }
        }
    }

    /**
     * Converts with TypedValue.applyDimension in SP units and truncates to int; zero is only
     * logged and still converted, which yields 0.
     */
    public static int convertSPToPixels(Context aContext, float aTextSizeInSP)
    {
        Logger.d(TAG, "convertSPToPixels ++");
        //Convert textSize from SP to PX.
        int lTextSizeInPX = 0;
        if(aTextSizeInSP == 0)
        {
            Logger.e(TAG, "aTextSize is 0. Return");
        }
        lTextSizeInPX = (int) TypedValue
            .applyDimension(TypedValue.COMPLEX_UNIT_SP, aTextSizeInSP, (aContext
                                                .getResources().getDisplayMetrics()));
        Logger.d(TAG, "convertSPToPixes --");
        return lTextSizeInPX;
    }

    /**
     * The copy goes to this app's own folder on external storage, which other apps cannot read.
     */
    public static void copyDBToSDCard(Context aContext) {
        // Streams the app's database file byte by byte into the app's external files directory,
        // logging and swallowing any failure.
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            myInput = new FileInputStream(
                    "/data/data/com.solmera.picpal/databases/picpaldatabase.db");
            // getExternalFilesDir can return null when external storage is unavailable; the
            // resulting exception is caught by the outer catch.
            File file = new File(aContext.getExternalFilesDir(null)
                    .getPath() + "/picpaldatabase.db");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException i) {
                    Logger.i("FO", "File creation failed for " + file);
                }
            }

            myOutput = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read reports no more data.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            myOutput.close();
            myInput.close();
            Logger.i("FO", "copied");

        } catch (Exception e) {
            Logger.i("FO", "exception=" + e);
        } finally {
            // Closing again in finally releases both streams when an exception skipped the closes
            // above.
            closeQuietly(myOutput);
            closeQuietly(myInput);
        }
    }

    /**
     * Closes the given stream if present and only prints an IOException, so callers can use it in
     * finally blocks without extra try blocks.
     */
    public static void closeQuietly(Closeable aCloseable)
    {
        if (aCloseable != null)
        {
            try
            {
                aCloseable.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Linear search for a contact whose user ID equals aUserID; contacts with null IDs are
     * skipped, and null or empty arguments return false.
     */
    public static boolean doesUserIDExists(String aUserID,
                                              List<solmeraFacebookContact> aContactsList)
    {
        boolean lIDFound = false;
        Logger.d(TAG, "doesUserIDExists() ++");
        if(aUserID == null || aUserID.isEmpty() || aContactsList == null || aContactsList.isEmpty
                ())
        {
            Logger.d(TAG, "Error in arguments");
        }
        else
        {
            Logger.d(TAG, "ID: " + aUserID + " checking in list");
            String lUserID;
            for(solmeraFacebookContact lContact : aContactsList)
            {
                lUserID = lContact.getUserID();
                if(lUserID != null)
                {
                    if(lUserID.equals(aUserID))
                    {
                        Logger.d(TAG, "User found");
                        // Returns at the first match, so duplicate IDs in the list do not matter.
                        return true;
                    }
                }
            }
            Logger.d(TAG, "doesUserIDExists() --");
            lIDFound = false;
        }
        return lIDFound;
    }
    /**
     * The uri argument is used as a package name; a lookup failure means the package is not
     * installed.
     */
    public static boolean appInstalledOrNot(Context aContext, String uri) {
        PackageManager  packageManager  = aContext.getPackageManager();
        boolean app_installed = false;

        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Returns the package's versionName, not a numeric code, or null when the package is missing
     * or the lookup throws.
     */
    public static String getVersionCode(Context aContext, String uri)
    {
        String versionCode = null;
        Logger.d(TAG, "getVersionCode()++");
        if (appInstalledOrNot(aContext, uri))
        {
            PackageManager packageManager = aContext.getPackageManager();
            try {
                PackageInfo info = packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
                versionCode = info.versionName;
                return versionCode;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        Logger.d(TAG, "getVersionCode()--");
        return versionCode;
    }

    public static int getOSVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Parses a bracketed, comma-separated list text: the first and last characters are dropped,
     * the rest split on commas, and every space and double quote removed from each item.
     */
    public static ArrayList<String> getArrayListFromString(String aListString)
    {
        Logger.d(TAG, "getArrayListFromString()++");
        ArrayList<String> lUsersList = new ArrayList<>();
        if( (aListString == null) || (aListString.isEmpty()))
        {
            Logger.d(TAG, "aListString is either empty or null");
            Logger.d(TAG, "getArrayListFromString()--");
        }
        else
        {
            // Assumes the outer characters are brackets; "[\"a\", \"b\"]" becomes "\"a\", \"b\""
            // and then the items a and b, while "[]" yields a list holding one empty string.
            aListString = aListString.substring(1, aListString.length()-1);
            Logger.d(TAG, "aListString: " + aListString);
            lUsersList.addAll(Arrays.asList(aListString.split(",")));

            ArrayList<String> lNewUsersList = new ArrayList<>();
            String lNewUser;
            for(String user : lUsersList)
            {
                lNewUser = user.replace(" ", "").replace("\"", "");
                lNewUsersList.add(lNewUser);
            }
            lUsersList = lNewUsersList;

            Logger.d(TAG, "lUsersList: " + lUsersList);
            Logger.d(TAG, "getArrayListFromString()--");
        }
        return lUsersList;
    }

    /**
     * Seconds elapsed since the epoch argument, negative for future values; zero is returned as
     * zero instead of the full time since 1970.
     */
    public static long getTimeDifferenceFromEpoch(long aEpoch)
    {
        long lTimeDifference;
        Logger.d(TAG, "getTimeDifferenceFromEpoch()++");
        if( aEpoch == 0)
        {
            Logger.e(TAG, "aEpoch is 0");
            lTimeDifference = aEpoch;
            Logger.d(TAG, "getTimeDifferenceFromEpoch()--");
        }
        else
        {
            long lCurrentEpoch = System.currentTimeMillis()/1000;
            Logger.d(TAG, "Current epoch : " + lCurrentEpoch + " aEpoch: " + aEpoch);
            lTimeDifference = lCurrentEpoch - aEpoch;
            Logger.d(TAG, "lTimeDifference: " + lTimeDifference);
            Logger.d(TAG, "getTimeDifferenceFromEpoch()--");
        }

        return  lTimeDifference;
    }

    /**
     * Lower-case counterpart of bytesToHex; byte 0xAB becomes "ab".
     */
    public static String byteArrayToHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for(byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * Left-pads the decimal form with zeros to exactly 32 characters; 42 becomes 30 zeros followed
     * by "42", and -5 becomes 30 zeros followed by "-5".
     */
    public static String intTo32ByteString(int aValue)
    {
        String lString = String.valueOf(aValue);

        String lString1 = new String("00000000000000000000000000000000");

        String lString2 = lString1.substring(0, 32 - lString.length()) + lString;

        return lString2;
    }

    /**
     * Packs two ints into a Point without any change; callers use it for either a size or a
     * position.
     */
    public static Point generateSizeOrPosition(int aXOrWidth, int aYOrHeight)
    {
        Logger.d(TAG, "generateImageSizeAndPosition()++");

        Logger.d(TAG, "aXOrWidth: " + aXOrWidth + " aYOrHeight: " + aYOrHeight);

        Point lGeneratedPoint = new Point();

        lGeneratedPoint.x = aXOrWidth;
        lGeneratedPoint.y = aYOrHeight;

        Logger.d(TAG, "generateImageSizeAndPosition()--");

        return lGeneratedPoint;
    }

    /**
     * Builds an array with one element that is the JSON text of the map, not a nested object;
     * {"a":"1"} becomes ["{\"a\":\"1\"}"]. A null map yields an empty array.
     */
    public static JSONArray generateJSONArrayFromHashmap(HashMap<String, String> aHashmap)
    {
        Logger.d(TAG, "generateJSONArrayFromHashmap()++");
        JSONArray lNewJSONArray = new JSONArray();
        if(aHashmap == null)
        {
            Logger.e(TAG, "aHashmap is null. Return");
            Logger.d(TAG, "generateJSONArrayFromHashmap()--");
        }
        else
        {
            Logger.d(TAG, "Generating JSONArray from hashmap");
            JSONObject lJSONObject = new JSONObject(aHashmap);
            lNewJSONArray.put(lJSONObject.toString());
            Logger.d(TAG, "generateJSONArrayFromHashmap()--" + ": lNewJSONArray: " + lNewJSONArray.toString());
        }
        return lNewJSONArray;
    }

    /**
     * Reads the saved camera index from the HuddleConfig preference file (mode 0 is private); when
     * none is saved it defaults to 1 if a front camera exists, otherwise 0.
     */
    public static int getSavedCameraPosition(Context aContext)
    {
        Logger.d(TAG, "getSavedCameraPosition()++");
        SharedPreferences lCameraPreference = aContext.getSharedPreferences("HuddleConfig", 0);
        int lCameraNumber;
        if(checkForFrontCamera()) {
            lCameraNumber = lCameraPreference.getInt("SavedCameraNumber", 1);
        }
        else
        {
            lCameraNumber = lCameraPreference.getInt("SavedCameraNumber", 0);
        }
        Logger.d(TAG, "lCameraNumber: " + lCameraNumber);
        Logger.d(TAG, "getSavedCameraPosition()--");
        return lCameraNumber;
    }

    /**
     * Saves only indexes 0 and 1 to the same preference file and key read by
     * getSavedCameraPosition; any other value is logged and ignored.
     */
    public static void setCameraPosition(Context aContext, int aCameraNumber)
    {
        Logger.d(TAG, "setCameraPosition()++");
        Logger.d(TAG, "aPosition: " + aCameraNumber);
        if( (aCameraNumber != 0) && (aCameraNumber != 1))
        {
            Logger.e(TAG, "Wrong camera number. Not saving");
        }
        else
        {
            SharedPreferences lCameraPreference = aContext.getSharedPreferences("HuddleConfig", 0);
            lCameraPreference.edit().putInt("SavedCameraNumber", aCameraNumber).commit();
            Logger.d(TAG, "getSavedCameraPosition()--");
        }
    }

    /**
     * Vibrates for the duration in the vibrate_duration integer resource, in milliseconds.
     */
    public static void vibrate(Context aContext)
    {
        Vibrator v = (Vibrator) aContext.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(aContext.getResources().getInteger(R.integer.vibrate_duration));
    }

    /**
     * Returns the first whitespace-separated token, or an empty string for null, empty or
     * all-whitespace input.
     */
    public static String getFirstWord(String aStringToTokenise)
    {
        aStringToTokenise = (aStringToTokenise == null) ? "" : aStringToTokenise;

        StringTokenizer lTokenizer = new StringTokenizer(aStringToTokenise);

        String lResultString = (lTokenizer.countTokens() > 0) ? lTokenizer.nextToken() : "";

        return lResultString;
    }

    /**
     * Starts async creation of a short Branch invite link carrying the current user's ID and name;
     * the finished message is delivered only through the listener, and the method itself returns
     * the local message variable, which stays null.
     */
    public static String generateInviteMessage(final Context aContext, boolean aIsOfAdjustType,
                                               String aChannel,
                                               final solmeraPicpalEngineCallbacks
                                                   .OnFriendInviteMessageListener aListener)
    {
        String lMessage = null;
        Logger.d(TAG, "generateInviteMessage()++");

        Logger.d(TAG, "aChannel: " + aChannel);

        // A null or empty channel falls back to "Picpal" so the link always has a channel.
        aChannel = (aChannel == null || aChannel.isEmpty()) ? "Picpal" : aChannel;

        // Requires the engine to hold a logged-in profile user; both the ID and the name are read
        // from it.
        String lUserID = solmeraPicpalEngine.getInstance(aContext).getProfileUser().getmUserID();
        String lUserName = solmeraPicpalEngine.getInstance(aContext).getProfileUser().getName();
        BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
            .setCanonicalIdentifier("invite")
            .setTitle("Join me on Picpal so we can chat in a live photo collage!\n")
            .setContentDescription("")
            .setContentImageUrl("http://www.app.example/images/apple-touch-icon-114x114.png")
            .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
            .addContentMetadata("userid", lUserID)
            .addContentMetadata("username", lUserName);

        LinkProperties linkProperties = new LinkProperties()
            .setChannel(aChannel)
            .setFeature("invite");

        // The listener runs later, when the link service answers, not before this method returns.
        branchUniversalObject.generateShortUrl(aContext, linkProperties, new Branch.BranchLinkCreateListener() {

            @Override
            public void onLinkCreate(String url, BranchError error)
            {
                Logger.d(TAG, "onLinkCreate: " + "url: " + url + " error: " + error);
                if (aListener != null)
                {

                    // The invite text is the invite_msg resource, a newline, then the link; a
                    // failed request still builds this text with whatever url was passed.
                    String lContent = aContext.getResources().getString(R.string.invite_msg) +
                                            "\n" + url;
                    // The error argument is null on success and the error's text otherwise, so
                    // listeners should check it before using the message.
                    aListener.onFriendInviteComplete(error == null ?
                                                         null : error.toString(), lContent);
                }
            }
        });
        Logger.d(TAG, "generateInviteMessage: " + "lMessage AFTER encoding: " + lMessage);
        Logger.d(TAG, "generateInviteMessage()--");
        return lMessage;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID, the platform-provided device identifier, and returns it as
     * given.
     */
    public static String getDeviceID(Context aContext)
    {
        Logger.d(TAG, "getDeviceID()++");
        String lAndroidID = Settings.Secure.getString(aContext.getContentResolver(),
                                                      Settings.Secure.ANDROID_ID);
        Logger.d(TAG, "getDeviceID: lAndroidID: " + lAndroidID);
        Logger.d(TAG, "getDeviceID()--");
        return lAndroidID;
    }
}
