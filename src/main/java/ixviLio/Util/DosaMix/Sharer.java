package ixviLio.Util.DosaMix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class Sharer
{
  public static void shareFile (Context context, File f, String type, String title)
  {
    Uri uri = Uri.fromFile (f);
    Intent sendIntent = new Intent ();
    sendIntent.setAction (android.content.Intent.ACTION_SEND);
    sendIntent.putExtra (android.content.Intent.EXTRA_STREAM, uri);
    sendIntent.setType (type);
    context.startActivity (Intent.createChooser (sendIntent, title));
  }

  public static void shareFiles (Context context, ArrayList<File> files, String type, String title)
  {
    ArrayList<Uri> uris = new ArrayList<Uri> ();
    // A file whose Uri cannot be built is dumped and skipped, and the rest are still shared.
    for (File f : files)
    {
      try
      {
        Uri uri = Uri.fromFile (f);
        uris.add (uri);
      }
      catch (Exception e)
      {
        U.dumpException (context, e);
      }
    }
    Intent sendIntent = new Intent ();
    sendIntent.setAction (android.content.Intent.ACTION_SEND_MULTIPLE);
    sendIntent.putParcelableArrayListExtra (android.content.Intent.EXTRA_STREAM, uris);
    sendIntent.setType (type);
    context.startActivity (Intent.createChooser (sendIntent, title));
  }

}
