/*
 * Resolves localized text from string-array resources and delivers it either as a short toast or
 * as a Handler message. load and loadFormatted pick one array entry by language and feed the toast
 * overloads. The Handler variants go through sendMessage, so a worker thread can hand text or a
 * Throwable to the handler's thread. Failures go to U.dumpException and end in a null string or no
 * toast, not a thrown exception.
 */
package ixviLio.Util.DosaMix;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import ixviLio.Const;
import ixviLio.Server.Syncer;

public class Msg
{
  /**
   * Picks the entry at Const.LangStrIdx[lang]. If either index is out of range it falls back to
   * entry 1. If the resource is missing, or the array has fewer than two entries, the error is
   * dumped and null is returned.
   */
  public static String load (Context context, int stringsId, int lang)
  {
    String[] strings;
    String toShow = null;
    try
    {
      strings = context.getResources ().getStringArray (stringsId);
      try
      {
        toShow = strings[Const.LangStrIdx[lang]];
      }
      catch (IndexOutOfBoundsException indexOut)
      {
        toShow = strings[1];
      }
    }
    catch (Exception e)
    {
      U.dumpException (context, e);
    }
    return toShow;
  }

  public static String loadFormatted (Context context, int stringsId, int lang, Object ... args)
  {
    String[] strings;
    String toShow = null;
    try
    {
      strings = context.getResources ().getStringArray (stringsId);
      try
      {
        toShow = strings[Const.LangStrIdx[lang]];
      }
      catch (IndexOutOfBoundsException indexOut)
      {
        toShow = strings[1];
      }
      // If the pattern does not fit args, the format error is caught below and the raw,
      // unformatted pattern is returned.
      toShow = String.format (toShow, args);

    }
    catch (Exception e)
    {
      U.dumpException (context, e);
    }
    return toShow;
  }

  public static void toast (Context context, String toastString)
  {
    try
    {
      // Null or empty text shows nothing, so a failed load never produces an empty toast.
      if (context != null && toastString != null)
      {
        if (toastString.length () > 0)
        {
          Toast.makeText (context, toastString, Toast.LENGTH_SHORT).show ();
        }
      }
    }
    catch (Exception e)
    {
      U.dumpException (context, e);
    }
  }

  public static void toast (Activity context, int stringsId, int lang)
  {
    toast (context, load (context, stringsId, lang));
  }

  /** Not UI safe */
  public static void toast (Activity context, int stringsId, Object ... args)
  {
    toast (context, loadFormatted (context, stringsId, Const.getPrefLang (context), args));
  }

  /** Not UI safe */
  public static void toast (Activity context, int stringsId, int lang, Object ... args)
  {
    toast (context, loadFormatted (context, stringsId, lang, args));
  }

  /** Use when toast from non-UI thread */
  public static void toastOnUiThread (final Activity context, final String text)
  {
    // The toast is built inside the posted Runnable, on the activity's main thread.
    context.runOnUiThread (new Runnable ()
    {
      public void run ()
      {
        Msg.toast (context, text);
      }
    });
  }

  /** UI safe */
  public static void toast (Activity context, Handler handler, int action, int stringsId, Object ... args)
  {
    // Shows nothing itself: the formatted text goes to the handler as obj, with what set to
    // action.
    sendMessage (handler, action, loadFormatted (context, stringsId, Const.getPrefLang (context), args));
  }

  /** UI safe */
  public static void sendThrowable (Handler handler, Throwable e)
  {
    if (handler != null)
    {
      // The Throwable travels as obj under Syncer.msg_Exception, so the handler tells it apart
      // from text messages by what.
      Message message = handler.obtainMessage (Syncer.msg_Exception, e);
      handler.sendMessage (message);
    }
  }

  public static void sendMessage (Handler handler, int action, Object object)
  {
    // A null handler drops the message silently.
    if (handler != null)
    {
      Message message = handler.obtainMessage (action, object);
      handler.sendMessage (message);
    }
  }

  public static void sendMessage (Handler handler, int action, Object object, int arg1, int arg2)
  {
    if (handler != null)
    {
      Message message = handler.obtainMessage (action, arg1, arg2, object);
      handler.sendMessage (message);
    }
  }
}
