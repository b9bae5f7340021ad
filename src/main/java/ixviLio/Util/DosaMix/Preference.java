/*
 * Reads and writes single values in a named, app-private SharedPreferences file, one overload per
 * value type. Writes use commit and so finish before returning. Booleans are stored as int 1 or 0,
 * so a boolean key must be read back with the boolean getter, and reading any key with a getter of
 * a different type makes SharedPreferences throw ClassCastException.
 */
package ixviLio.Util.DosaMix;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference
{
  public static void saveSharedPreferences (String prefsFile, Context context, String key, long value)
  {
    // prefsFile names the preferences file, private to the app. commit writes
    // synchronously, and its success result is ignored.
    SharedPreferences sharedPreferences = context.getSharedPreferences (prefsFile, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit ();
    editor.putLong (key, value);
    editor.commit ();
  }

  public static void saveSharedPreferences (String prefsFile, Context context, String key, String value)
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences (prefsFile, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit ();
    editor.putString (key, value);
    editor.commit ();
  }

  public static void saveSharedPreferences (String prefsFile, Context context, String key, int value)
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences (prefsFile, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit ();
    editor.putInt (key, value);
    editor.commit ();
  }

  public static void saveSharedPreferences (String prefsFile, Context context, String key, boolean value)
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences (prefsFile, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit ();
    // True is written as 1 and false as 0, the encoding the boolean getter expects.
    if (value)
      editor.putInt (key, 1);
    else
      editor.putInt (key, 0);
    editor.commit ();
  }

  public static long getSharedPreferences (String prefsFile, Context context, String key, long defaultValue)
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences (prefsFile, Context.MODE_PRIVATE);
    return sharedPreferences.getLong (key, defaultValue);
  }

  public static String getSharedPreferences (String prefsFile, Context context, String key, String defaultValue)
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences (prefsFile, Context.MODE_PRIVATE);
    return sharedPreferences.getString (key, defaultValue);
  }

  public static int getSharedPreferences (String prefsFile, Context context, String key, int defaultValue)
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences (prefsFile, Context.MODE_PRIVATE);
    return sharedPreferences.getInt (key, defaultValue);
  }

  /**
   * Only a stored 1 counts as true. The default is turned into 1 or 0 so a missing key returns
   * defaultValue: for an absent key with defaultValue true, getInt returns 1 and the result is
   * true. Any other stored int, such as 2, reads as false.
   */
  public static boolean getSharedPreferences (String prefsFile, Context context, String key, boolean defaultValue)
  {
    boolean res = false;
    SharedPreferences sharedPreferences = context.getSharedPreferences (prefsFile, Context.MODE_PRIVATE);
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
