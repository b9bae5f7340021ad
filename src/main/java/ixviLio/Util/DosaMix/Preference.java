package ixviLio.Util.DosaMix;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference
{
  public static void saveSharedPreferences (String activityId, Context context, String key, long value)
  {
    // activityId names the preferences file; mode 0 keeps it private to the app. commit writes
    // synchronously, and its success result is ignored.
    SharedPreferences sharedPreferences = context.getSharedPreferences (activityId, 0);
    SharedPreferences.Editor localEditor = sharedPreferences.edit ();
    localEditor.putLong (key, value);
    localEditor.commit ();
  }

  public static void saveSharedPreferences (String activityId, Context context, String key, String value)
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences (activityId, 0);
    SharedPreferences.Editor localEditor = sharedPreferences.edit ();
    localEditor.putString (key, value);
    localEditor.commit ();
  }

  public static void saveSharedPreferences (String activityId, Context context, String key, int value)
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences (activityId, 0);
    SharedPreferences.Editor localEditor = sharedPreferences.edit ();
    localEditor.putInt (key, value);
    localEditor.commit ();
  }

  public static void saveSharedPreferences (String activtyId, Context context, String key, boolean value)
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences (activtyId, 0);
    SharedPreferences.Editor localEditor = sharedPreferences.edit ();
    // Booleans are stored as int 1 or 0, so read these keys only through the boolean getter;
    // getBoolean on them would throw ClassCastException.
    if (value)
      localEditor.putInt (key, 1);
    else
      localEditor.putInt (key, 0);
    localEditor.commit ();
  }

  public static long getSharedPreferences (String activtyId, Context context, String key, long defaultValue)
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences (activtyId, 0);
    return sharedPreferences.getLong (key, defaultValue);
  }

  public static String getSharedPreferences (String activityId, Context context, String key, String defaultValue)
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences (activityId, 0);
    return sharedPreferences.getString (key, defaultValue);
  }

  public static int getSharedPreferences (String activtyId, Context context, String key, int defaultValue)
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences (activtyId, 0);
    return sharedPreferences.getInt (key, defaultValue);
  }

  /**
   * Any stored value other than 1, e.g. 2, reads as false; a missing key returns defaultValue.
   */
  public static boolean getSharedPreferences (String activtyId, Context context, String key, boolean defaultValue)
  {
    boolean res = false;
    SharedPreferences sharedPreferences = context.getSharedPreferences (activtyId, 0);
    if (defaultValue)
    {
      if (sharedPreferences.getInt (key, 1) == 1)
        res = true;
    }
    else
    {
      if (sharedPreferences.getInt (key, 0) == 1)
        res = true;
    }
    return res;
  }

}
