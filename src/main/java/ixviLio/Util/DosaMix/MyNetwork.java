/*
 * Wraps WifiManager, ConnectivityManager and NetworkInterface for the app's wifi handling. It
 * looks up or adds saved wifi configurations by SSID, reports the current SSID and connection
 * state, switches wifi on or off, and reads MAC and IP addresses. Callers pass SSIDs and keys
 * unquoted; each method adds or strips the double quotes that WifiConfiguration and WifiInfo use.
 * Some calls change device state (addNetwork, setWifiEnabled, enableNetwork), so their order
 * matters: for example, findWifiConfig must run after addNetwork to see the new entry.
 */
package ixviLio.Util.DosaMix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import ixviLio.Const;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class MyNetwork
{
  /**
   * Security types accepted by createConfigIfNotAvailable. SSID_WEP stores the key exactly as
   * given, while SSID_WEP_WITHQUOTE wraps it in quotes.
   */
  public static int SSID_OPEN = 0;
  public static int SSID_WEP = 1;
  public static int SSID_WPA = 2;
  public static int SSID_WEP_WITHQUOTE = 3;

  /**
   * Returns true when a config with this SSID already exists, whatever its security settings, or
   * when addNetwork accepts the new one. It returns false only when addNetwork returns -1.
   */
  public static boolean createConfigIfNotAvailable (Context context, int type, String networkSSID, String networkPass)
  {
    boolean result = true;
    WifiManager wifiManager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
    WifiConfiguration conf = findWifiConfig (context, networkSSID);
    if (conf == null)
    {
      WifiConfiguration newConf = new WifiConfiguration ();
      // The SSID is stored quoted, the same form findWifiConfig compares against, so a later
      // lookup finds this entry.
      newConf.SSID = U.concatenate ("\"", networkSSID, "\"");
      // An unknown type value leaves every security field unset, the same as an open network
      // without the NONE key management bit.
      if (type == SSID_OPEN)
        newConf.allowedKeyManagement.set (WifiConfiguration.KeyMgmt.NONE);
      else if (type == SSID_WEP)
      {
        newConf.wepKeys[0] = networkPass;
        newConf.wepTxKeyIndex = 0;
        newConf.allowedKeyManagement.set (WifiConfiguration.KeyMgmt.NONE);
        newConf.allowedGroupCiphers.set (WifiConfiguration.GroupCipher.WEP40);
      }
      else if (type == SSID_WEP_WITHQUOTE)
      {
        newConf.wepKeys[0] = U.concatenate ("\"", networkPass, "\"");
        newConf.wepTxKeyIndex = 0;
        newConf.allowedKeyManagement.set (WifiConfiguration.KeyMgmt.NONE);
        newConf.allowedGroupCiphers.set (WifiConfiguration.GroupCipher.WEP40);
      }
      else if (type == SSID_WPA)
      {
        newConf.preSharedKey = U.concatenate ("\"", networkPass, "\"");
      }
      result = (wifiManager.addNetwork (newConf) != -1);
    }
    return result;
  }

  /**
   * Uses its own type numbering: 1 open, 2 WEP key as given, 3 WEP key quoted, 4 WPA. Any other
   * value adds a config with no security fields set.
   */
  public static WifiConfiguration getOrCreateWifiConfig (Context context, int type, String networkSSID,
          String networkPass)
  {
    WifiConfiguration conf = findWifiConfig (context, networkSSID);
    if (conf == null)
    {
      conf = new WifiConfiguration ();
      conf.SSID = U.concatenate ("\"", networkSSID, "\"");
      if (type == 1)
        conf.allowedKeyManagement.set (WifiConfiguration.KeyMgmt.NONE);
      else if (type == 2)
      {
        conf.wepKeys[0] = networkPass;
        conf.wepTxKeyIndex = 0;
        conf.allowedKeyManagement.set (WifiConfiguration.KeyMgmt.NONE);
        conf.allowedGroupCiphers.set (WifiConfiguration.GroupCipher.WEP40);
      }
      else if (type == 3)
      {
        conf.wepKeys[0] = U.concatenate ("\"", networkPass, "\"");
        conf.wepTxKeyIndex = 0;
        conf.allowedKeyManagement.set (WifiConfiguration.KeyMgmt.NONE);
        conf.allowedGroupCiphers.set (WifiConfiguration.GroupCipher.WEP40);
      }
      else if (type == 4)
      {
        conf.preSharedKey = U.concatenate ("\"", networkPass, "\"");
      }
      WifiManager wifiManager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
      wifiManager.addNetwork (conf);
      // Re-reads the list so the returned object carries the networkId the system assigned. The
      // result is null if addNetwork failed or the list cannot be read.
      conf = findWifiConfig (context, networkSSID);
    }
    return conf;
  }

  public static WifiConfiguration findWifiConfig (Context context, String ssid)
  {
    WifiManager wifiManager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
    WifiConfiguration conf = null;
    // Each configured SSID is compared with the quoted form of ssid, so the caller passes it
    // without quotes.
    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks ();
    // The first config whose quoted SSID matches wins. With wifi off the list is null: none found.
    if (list != null)
    for (WifiConfiguration config : list)
    {
      if (config.SSID != null && config.SSID.equals (U.concatenate ("\"", ssid, "\"")))
      {
        conf = config;
        break;
      }
    }
    return conf;
  }

  /**
   * Removes one pair of surrounding quotes, so "\"abc\"" becomes abc. An SSID without both quotes
   * is returned unchanged.
   */
  public static String getCurrentWifiSsid (Context context)
  {
    WifiManager wifiManager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
    String currSSID = wifiManager.getConnectionInfo ().getSSID ();
    if (currSSID != null && currSSID.startsWith ("\"") && currSSID.endsWith ("\""))
    {
      currSSID = currSSID.substring (1, currSSID.length () - 1);
    }
    return currSSID;
  }

  public static boolean isConnectedToSSID (Context context, String ssid)
  {
    boolean res = false;
    String currSSID = getCurrentWifiSsid (context);
    // Requires both an exact, case-sensitive SSID match and a wifi state of CONNECTED. Merely
    // associated or connecting returns false.
    if (currSSID != null && currSSID.contentEquals (ssid))
    {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
      NetworkInfo.State wifi = connectivityManager.getNetworkInfo (ConnectivityManager.TYPE_WIFI).getState ();
      if (wifi == NetworkInfo.State.CONNECTED)
        res = true;
    }
    return res;
  }

  /** Enables every configured wifi network */
  public static void enableAllWifi (Context context)
  {
    try
    {
      try
      {
        // Does nothing when Const.isAndroidOS3 () returns true.
        if (!Const.isAndroidOS3 ())
        {
          WifiManager wifiManager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
          List<WifiConfiguration> list = wifiManager.getConfiguredNetworks ();
          for (WifiConfiguration config : list)
          {
            wifiManager.enableNetwork (config.networkId, false);
          }
        }
      }
      catch (NullPointerException e)
      {
        // no configured networks
      }
    }
    catch (Exception e)
    {
      U.dumpException (e);
    }
  }

  public static boolean turnOnOffWifi (Context context, boolean turnWifiOn)
  {
    WifiManager wifiManager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
    // Starts true when wifi is already in the requested state, so no switch is made.
    boolean result = (turnWifiOn == wifiManager.isWifiEnabled ());
    if (!result)
    {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
      NetworkInfo.State wifi = connectivityManager.getNetworkInfo (ConnectivityManager.TYPE_WIFI).getState ();
      if (turnWifiOn)
      {
        // While wifi is already connected or connecting, no switch is made and false is returned.
        if (wifi != NetworkInfo.State.CONNECTED
                &&
                wifi != NetworkInfo.State.CONNECTING)
        {
          result = wifiManager.setWifiEnabled (true);
        }
      }
      else
      {
        // Wifi that is on but joined to no network is DISCONNECTED, and still to be turned off.
        if (wifi != NetworkInfo.State.DISCONNECTING)
        {
          result = wifiManager.setWifiEnabled (false);
        }
      }
    }
    return result;
  }

  public static boolean turnOnOffWifiLite (Context context, boolean turnWifiOn)
  {
    WifiManager wifiManager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
    // Switches without checking the current state and returns setWifiEnabled's own result.
    return wifiManager.setWifiEnabled (turnWifiOn);
  }

  public static boolean isWifiEnabled (Context context)
  {
    boolean res = false;
    WifiManager wifi = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
    // Only WIFI_STATE_ENABLED counts. The enabling, disabling and unknown states all return false.
    switch (wifi.getWifiState ())
    {
    case WifiManager.WIFI_STATE_ENABLED:
      res = true;
      break;
    }
    return res;
  }

  public static boolean isNetworkAvailable (Context context)
  {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
    NetworkInfo[] all = connectivityManager.getAllNetworkInfo ();
    // True whenever the system lists any network, connected or not.
    return all != null && all.length != 0;
  }

  public static boolean isNetworkConnected (Context context)
  {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = connectivityManager.getActiveNetworkInfo ();
    // Also true for an active network that is only available and not yet connected.
    return info != null && (info.isAvailable () || info.isConnected () || info.isRoaming ());
  }

  // Tries to determine if data is really transferable.
  private static boolean isInternetTrulyConnected (Context context)
  {
    boolean result = false;
    try
    {
      // Opens a real HTTP request, so this must not run on the main thread, where Android raises
      // NetworkOnMainThreadException. Only a 200 response within the 1500 ms connect timeout gives
      // true.
      HttpURLConnection urlc = (HttpURLConnection) (new URL ("http://www.google.com").openConnection ());
      urlc.setRequestProperty ("User-Agent", "Test");
      urlc.setRequestProperty ("Connection", "close");
      urlc.setConnectTimeout (1500);
      urlc.connect ();
      result = (urlc.getResponseCode () == 200);
      urlc.disconnect ();
    }
    catch (IOException e)
    {
      // result is originally false
    }
    return result;
  }

  /** Can open/close WIFI if mac address is unavailable */
  public static String getWifiMac_opensWifiIfNeeded (Context context)
  {
    String mac = null;
    try
    {
      WifiManager wifiManager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
      mac = wifiManager.getConnectionInfo ().getMacAddress ();
      // A null MAC triggers a brief wifi power cycle. Wifi is turned on, read after 100 ms, then
      // switched off again whether or not it was off before.
      if (mac == null)
      {
        turnOnOffWifiLite (context, true);
        SystemClock.sleep (100);
        mac = wifiManager.getConnectionInfo ().getMacAddress ();
        turnOnOffWifiLite (context, false);
      }
      if (mac != null)
      {
        mac = mac.trim ();
        // Strip colons, line breaks and spaces
        mac = U.replace ("(:|\r\n|\r|\n|\n\r| )", "", mac);
      }
    }
    catch (Exception e)
    {
      U.dumpException (context, e);
    }
    return mac;
  }

  public static String getWifiMac (Context context)
  {
    WifiManager wifiManager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
    String mac = wifiManager.getConnectionInfo ().getMacAddress ();
    if (mac != null)
    {
      mac = mac.trim ();
      // Strip colons, line breaks and spaces
      mac = U.replace ("(:|\r\n|\r|\n|\n\r| )", "", mac);
    }
    return mac;
  }

  public static String getWifiIP_NIU (Context context)
  {
    WifiManager wifiManager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo ();
    int ipAddress = wifiInfo.getIpAddress ();
    return intToIp (ipAddress);
  }

  private static String intToIp (int i)
  {
    return U.concatenate (
            (i & 0xFF), ".",
            (i >> 8 & 0xFF), ".",
            (i >> 16 & 0xFF), ".",
            (i >> 24 & 0xFF));
  }

  public static String getFirstNetworkInterfaceIp_NIU () throws SocketException
  {
    String result = null;
    // Returns the first non-loopback address in enumeration order, which may be IPv6. It returns
    // null when every address is loopback.
    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces (); en.hasMoreElements (); )
    {
      NetworkInterface intf = en.nextElement ();
      for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses (); enumIpAddr.hasMoreElements (); )
      {
        InetAddress inetAddress = enumIpAddr.nextElement ();
        if (!inetAddress.isLoopbackAddress ())
        {
          result = inetAddress.getHostAddress ();
          break;
        }
      }
      if (result != null)
        break;
    }
    return result;
  }

  public static String getNetworkInterfaceMac_NIU (String interfaceName) throws SocketException, UnknownHostException
  {
    String mac = null;
    List<NetworkInterface> interfaces = Collections.list (NetworkInterface.getNetworkInterfaces ());
    for (NetworkInterface intf : interfaces)
    {
      // The loop does not stop at a match, so the last matching interface wins. A null name
      // matches every interface, giving the MAC of the last one listed.
      if (interfaceName == null || intf.getName ().equalsIgnoreCase (interfaceName))
      {
        byte[] bytes = intf.getHardwareAddress ();
        mac = byteToMAC (bytes);
      }
    }
    return mac;
  }

  public static String getNetworkInterfaceMac_NIU () throws UnknownHostException, SocketException
  {
    InetAddress inet = InetAddress.getLocalHost ();
    NetworkInterface ni = NetworkInterface.getByInetAddress (inet);
    byte[] mac = ni.getHardwareAddress ();
    return MyNetwork.byteToMAC (mac);
  }

  /**
   * Each byte becomes two upper-case hex digits followed by a colon. A null array gives null and
   * an empty array gives an empty string.
   */
  private static String byteToMAC (byte[] mac) throws UnknownHostException, SocketException
  {
    StringBuilder buf;
    String result = null;
    if (mac != null)
    {
      buf = new StringBuilder ();
      for (byte element : mac)
      {
        buf.append (String.format ("%02X:", element));
      }
      // The colon after the last byte is removed: six bytes give AA:BB:CC:DD:EE:FF.
      if (buf.length () > 0)
        buf.deleteCharAt (buf.length () - 1);
      result = buf.toString ();
    }
    return result;
  }

}
