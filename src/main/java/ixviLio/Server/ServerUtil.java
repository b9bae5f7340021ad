package ixviLio.Server;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Xml;

import ixviLio.Const;
import ixviLio.Util.DosaMix.HttpUtil;
import ixviLio.Util.DosaMix.MyNetwork;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.ServerResponseException;
import ixviLio.Util.Others.EnDecode;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ServerUtil {
	
	/* Server api */
	public static final String svr_http = "http://";
	public static final String svr_file_fixed = "museum";
	public static final String svr_api_fixed = "api";
	private static final String svr_get_dbtitle = "get_file_all_list_name_db.php";
	public static final String svr_send_mail = "send_mail.php";
	public static final String svr_set_mrtg = "set_mrtg.php";
	private static final String svr_get_apk_version = "get_apk_version.php";
	private static final String svr_get_domain_path = "get_domain_path.php";
	private static final String svr_get_file_list = "get_file_list.php";
	private static final String svr_get_operation = "get_operation.php";
	private static final String svr_get_db = "get_db.php";
	public static final String svr_get_db_version = "get_db_version.php";
	private static final String svr_get_apk = "get_apk.php";

	/* Server parameter */
	public static final String svr_para_mac = "?mac=";
	private static final String svr_para_contentId = "&ContentId=";
	private static final String svr_para_ver = "&ver=";
	public static final String svr_para_museumId = "&MuseumId=";
	private static final String svr_val_ver = "2.0";
	
	/* Timer */
	public static final int TIMEOUT_READ = 10000;
	/**
	 * Timeouts are in milliseconds, so 10000 is 10 s; getFilelistFromSvr applies both of these to
	 * its connection.
	 */
	public static final int TIMEOUT_CONNECTION = 10000;
	public static final int TIMEOUT_SOCKET = 15000;

	/* Result */
	private static final int RETRY_DOWNLOAD = 2;
	private static final int RETRY_ENABLE_WIFI = 10;
	private static final int T_WAIT_FOR_ENABLE_WIFI = 500;
	private static final int RETRY_CONNECT_SSID = 12;
	private static final int T_WAIT_FOR_CONNECT_SSID = 500;
	
	/* Operation */
	private static final int ACT_SYNC_APK = 6;
	
	/**
	 * Returns "domain/path"; for example, domain "a" and path "b" give "a/b". A reply that parses
	 * but lacks either element returns null without an exception.
	 */
	public static String getSvrDomainPath(String ip, String root, String musId, String mac,
			Thread dlTh) throws MalformedURLException, UnsupportedEncodingException, InterruptedException, ServerResponseException {
		
		String ret = null;
		boolean normalExit = false;
		
		/* Prepare URL */
		
		String concat = U.concatenate(
				svr_http, 
				ip, 
				"/", 
				root, 
				"/", 
				svr_api_fixed, 
				"/", 
				svr_get_domain_path, 
				svr_para_mac, 
				EnDecode.b64urlEncode(mac), 
				svr_para_museumId, 
				EnDecode.b64urlEncode(musId));
		
		URL url = new URL(concat);
		
		/* Receive */

		Exception be = null;
		for(int i=0; i<RETRY_DOWNLOAD; i++) {
			
			// The flag is only checked between attempts, so a running request is not cut short.
			if( dlTh != null && dlTh.isInterrupted() ) 
				throw new InterruptedException();

			try {
				String strResponse = HttpUtil.getStringResponse(url, "UTF-8");
				
				// An empty or null reply is not a success: the loop goes on, and if every attempt
				// is empty, be may still be null when the exception is built.
				if( strResponse != null  && strResponse.length()>0 ) {
					
					/* Parse */
					InputSource is = new InputSource(new StringReader(strResponse));
					// A fresh parser and handler per attempt, so no values carry over from a
					// failed parse.
					XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
					ServerHandler sHandler = new ServerHandler();
					xmlReader.setContentHandler(sHandler);
					xmlReader.parse(is);
					
					/* Result */
					String domain = sHandler.getSvrDomain();
					String path = sHandler.getSvrPath();
					if( domain != null && path != null )
						ret = U.concatenate(domain, "/", path);
					
					normalExit = true;
					break;
				}
			}
			catch( Exception e ) {
				// A parse or network error is logged and the next attempt is made.
				be = e;
				U.dumpException(e);
			}
		}
		
		if( !normalExit ) throw new ServerResponseException(be);
		return ret;
	}

	/**
	 * Same flow as getSvrDomainPath, with an extra ver parameter holding the encoded "2.0". The
	 * two update flags are false when their elements are missing or not "Y".
	 */
	public static SvrOperation getOpAvailabilityFromSvr(String ip, String root, String musId, String mac,
			Thread dlTh) throws MalformedURLException, UnsupportedEncodingException, InterruptedException, ServerResponseException {
		
		/* Prepare URL */

		String concat = U.concatenate(
				svr_http, 
				ip, 
				"/", 
				root, 
				"/", 
				svr_api_fixed, 
				"/", 
				svr_get_operation, 
				svr_para_mac, 
				EnDecode.b64urlEncode(mac), 
				svr_para_museumId, 
				EnDecode.b64urlEncode(musId), 
				svr_para_ver, 
				EnDecode.b64urlEncode(svr_val_ver));
		
		URL url = new URL(concat);
		
		/* Receive */
		
		boolean normalExit = false;
		SvrOperation ret = null;
		Exception be = null;
		
		if( url != null ) { 
			
			for(int i=0; i<RETRY_DOWNLOAD; i++) {
				
				if( dlTh != null && dlTh.isInterrupted() ) 
					throw new InterruptedException();

				try {
					String strResponse = HttpUtil.getStringResponse(url, "UTF-8");
					
					if( strResponse != null  && strResponse.length()>0 ) {
	
						/* Parse */
						
						InputSource is = new InputSource(new StringReader(strResponse));
						XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
						ServerHandler sHandler = new ServerHandler();
						xmlReader.setContentHandler(sHandler);
						xmlReader.parse(is);

						/* Result */
						
						ret = new SvrOperation( musId, sHandler.getContentUpdate(), sHandler.getProgramUpdate() );
						
						normalExit = true;
						break;
					}
				}
				catch( Exception e ) {
					be = e;
					U.dumpException(e);
				}
			}
		}
		
		if( !normalExit ) throw new ServerResponseException(be);
		return ret;
	}
	
	/**
	 * Returns the text of the reply's version element for the APK query, or null when the element
	 * is absent.
	 */
	public static String getApkVersionFromSvr(String ip, String root, String musId, String mac,
			Thread dlTh) throws MalformedURLException, UnsupportedEncodingException, InterruptedException, ServerResponseException {
		
		String ret = null;
		boolean normalExit = false;
		
		/* Prepare URL */

		String concat = U.concatenate(
				svr_http, 
				ip, 
				"/", 
				root, 
				"/", 
				svr_api_fixed, 
				"/", 
				svr_get_apk_version, 
				svr_para_mac, 
				EnDecode.b64urlEncode(mac), 
				svr_para_museumId, 
				EnDecode.b64urlEncode(musId));
		
		URL url = new URL(concat);
		
		/* Receive */

		Exception be = null;
		for(int i=0; i<RETRY_DOWNLOAD; i++) {
			
			if( dlTh != null && dlTh.isInterrupted() ) 
				throw new InterruptedException();

			try {
				String strResponse = HttpUtil.getStringResponse(url, "UTF-8");
				
				if( strResponse != null  && strResponse.length()>0 ) {
				
					/* Parse */
					
					InputSource is = new InputSource(new StringReader(strResponse));
					XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
					ServerHandler sHandler = new ServerHandler();
					xmlReader.setContentHandler(sHandler);
					xmlReader.parse(is);

					/* Result */
					
					ret = sHandler.getVersion();
					
					normalExit = true;
					break;
				}
			}
			catch( Exception e ) {
				be = e;
				U.dumpException(e);
			}
		}
		
		if( !normalExit ) throw new ServerResponseException(be);
		return ret;
	}
	
	/**
	 * Run in thread
	 */
	public static String getDbVersionFromSvr(String ip, String root, String musId, String mac,
			Thread dlTh) throws MalformedURLException, UnsupportedEncodingException, InterruptedException, ServerResponseException {

		String ret = null;
		boolean normalExit = false;
		
		/* Prepare URL */

		String concat = U.concatenate(
				svr_http, 
				ip, 
				"/", 
				root, 
				"/", 
				svr_api_fixed, 
				"/", 
				svr_get_db_version, 
				svr_para_mac, 
				EnDecode.b64urlEncode(mac), 
				svr_para_museumId, 
				EnDecode.b64urlEncode(musId));

		URL url = new URL(concat);
		
		/* Receive */

		Exception be = null;
		for(int i=0; i<RETRY_DOWNLOAD; i++) {
			
			if( dlTh != null && dlTh.isInterrupted() ) 
				throw new InterruptedException();

			try {
				String strResponse = HttpUtil.getStringResponse(url, "UTF-8");
				
				if( strResponse != null  && strResponse.length()>0 ) {

					/* Parse */
					
					InputSource is = new InputSource(new StringReader(strResponse));
					XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
					ServerHandler sHandler = new ServerHandler();
					xmlReader.setContentHandler(sHandler);
					xmlReader.parse(is);

					/* Result */
					
					ret = sHandler.getVersion();
					
					normalExit = true;
					break;
				}
			}
			catch( Exception e ) {
				be = e;
				U.dumpException(e);
			}
		}
		
		if( !normalExit ) throw new ServerResponseException(be);
		return ret;
	}
	
	public static ArrayList<FilelistData> getFilelistFromSvr(String ip, String root, String musId, 
			String objId, String mac, Thread dlTh) 
					throws MalformedURLException, UnsupportedEncodingException, InterruptedException, ServerResponseException {
		
		/* Prepare URL */
		
		URL url = null;
		// A URL that cannot be built is logged here rather than thrown. url then stays null, no
		// attempt runs, and the method throws ServerResponseException with no cause.
		try {
			String concat = U.concatenate(
					svr_http, 
					ip, 
					"/", 
					root, 
					"/", 
					svr_api_fixed, 
					"/", 
					svr_get_file_list, 
					svr_para_mac, 
					EnDecode.b64urlEncode(mac), 
					svr_para_museumId, 
					EnDecode.b64urlEncode(musId), 
					svr_para_contentId, 
					EnDecode.b64urlEncode(objId));
			url = new URL(concat);
		}
		catch (UnsupportedEncodingException e) {
			U.dumpException(e);
		}
		catch(MalformedURLException e) {
			U.dumpException(e);
		}

		/* Receive */
		
		boolean normalExit = false;
		ArrayList<FilelistData> ret = null;
		Exception be = null;
		if( url != null ) { 
			for(int i=0; i<RETRY_DOWNLOAD; i++) {
				if( dlTh != null && dlTh.isInterrupted() ) 
					throw new InterruptedException();
				try {
					
					/* Parse */
					
					FilelistHandler handler = new FilelistHandler();  
					// Uses its own HttpURLConnection with the timeouts above and streams the body
					// straight into Android's Xml parser.
					HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
					urlConnection.setConnectTimeout(TIMEOUT_CONNECTION);
					urlConnection.setReadTimeout(TIMEOUT_READ);
					InputStream is = new BufferedInputStream(urlConnection.getInputStream());  
					// The finally block closes the stream and disconnects even when parsing fails.
					try {
					Xml.parse(is, Xml.Encoding.UTF_8, handler);  
					} finally {
						is.close();
						urlConnection.disconnect();
					}
	
					/* Result */
					
					ret = handler.getList();
					
					normalExit = true;
					break;
				}
				catch( FileNotFoundException e ) {
					be = e;
					normalExit = true;
					break;
				}
				catch( SecurityException e ) {
					be = e;
					U.dumpException(e);
					break;
				}
				catch( Exception e ) {
					be = e;
					U.dumpException(e);
				}
			}
		}
		
		if( !normalExit ) throw new ServerResponseException(be);
		return ret;
	}
	
	/**
	 * Passes null as the download thread, so the query has no interrupt check.
	 */
	public static class CheckDbVerTask extends AsyncTask<Void, Void, Boolean> {
		
		private final Activity activity;
		
		public CheckDbVerTask(Activity act) {
			activity = act;
		}
		
		@Override
		protected Boolean doInBackground(Void... noneUse) {
			
			boolean res = false;
			
			try {
				
				String svrIp = Const.getSvrIp(activity);
				String svrRoot = Const.getSvrRoot(activity);
				String musId = Const.getMusId(activity);
				String mac = MyNetwork.getWifiMac_opensWifiIfNeeded(activity);
				
				// With no MAC available, a fixed string is sent so the request still goes out.
				if( mac == null ) mac = "123412341234";
				
				String verNew = getDbVersionFromSvr(svrIp, svrRoot, musId, mac, null);
				
				// A null version leaves the stored value unchanged.
				if( verNew != null ) {
					Const.setDbVer(activity, svrIp, svrRoot, verNew);
				}
			}
			catch( Exception e ) {
				U.dumpException(e);
			}
			
			return res;
		}

	}
}
