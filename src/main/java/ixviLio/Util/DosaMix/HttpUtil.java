package ixviLio.Util.DosaMix;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Xml;
import android.webkit.URLUtil;

import ixviLio.Util.Others.Conversion;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidParameterException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class HttpUtil {
	protected final static int TIMEOUT_CONNECTION = 10*1000;	//milliseconds
	protected final static int TIMEOUT_READ = 10*1000;			//milliseconds
	/**
	 * Used only as the HttpClient socket timeout; the URLConnection paths use TIMEOUT_READ
	 * instead.
	 */
	protected final static int TIMEOUT_SOCKET = 15*1000;
	
	public static void disableConnectionReuseIfNecessary() {
		// Build.VERSION.SDK holds the API level as a string, hence the parse.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			// Disable connection pooling on API levels before Froyo.
			System.setProperty("http.keepAlive", "false");
		}
	}
	
	public static void enableHttpResponseCache(final Activity activity) {
		long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
		// Any failure, including a platform without HttpResponseCache, is swallowed and the app
		// runs without a response cache.
		try {
			File httpCacheDir = new File(activity.getCacheDir(), "http");
			// Installed by reflection, the class may not be available
			Class.forName("android.net.http.HttpResponseCache")
				.getMethod("install", File.class, long.class)
				.invoke(null, httpCacheDir, httpCacheSize);
		} catch (Exception httpResponseCacheNotAvailable) {
			
		}
	}
	
	/** build search query */
	public static final String buildUri(final String baseUri, final HashMap<String, String> para) throws IllegalArgumentException {
        StringBuilder sb = new StringBuilder();
        sb.append(baseUri);
        if(para != null && !para.isEmpty()) {
            int i = 0;
            for(String key: para.keySet()) {
                if(i ==0) {
                    sb.append("?");
                } else {
                    sb.append("&");
                }
                sb.append(key);
                sb.append("=");
                sb.append(para.get(key));
                i++;
            }
        }        
        return sb.toString();
    }
	
	/** Create an HttpGet object with predefined http headers */
	public static HttpGet makeHttpGetWithHeader(String url) throws IllegalArgumentException {
		// Both a null and an empty url raise NullPointerException.
		if (url==null || url.length()==0) 
			throw new NullPointerException("makeHttpGet: input: url==null");
		
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader(new BasicHeader("Content-type", "application/x-www-form-urlencoded"));
		httpGet.addHeader(new BasicHeader("User-Agent", "Java/1.5.0_06"));
		httpGet.addHeader(new BasicHeader("Accept", "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2"));
		httpGet.addHeader(new BasicHeader("Connection", "keep-alive"));
        return httpGet;
    }
	
	/** Send an Http GET query without http params */
	public static HttpResponse sendHttpGet(HttpGet httpGet) throws InvalidParameterException, ClientProtocolException, IOException {
		return sendHttpGet(httpGet, null);
	}
	
	/** Send an Http GET query with default timeout*/
	public static HttpResponse sendHttpGetWithDefaultTimeout(HttpGet httpGet) throws InvalidParameterException, ClientProtocolException, IOException {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SOCKET);
		return sendHttpGet(httpGet, httpParams);
	}
	
	/** Send an Http GET query.
	 *  Connection and Socket timeout should have been set in httpParams */
	public static HttpResponse sendHttpGet(HttpGet httpGet, HttpParams httpParams) 
			throws InvalidParameterException, ClientProtocolException, IOException {
		if (httpGet==null)
			throw new InvalidParameterException("sendHttpGet: httpGet==null");
		
		DefaultHttpClient client;
        //Create the default client with param
		if(httpParams==null) client = new DefaultHttpClient();
		else client = new DefaultHttpClient(httpParams);
		
        //Perform the request
        HttpResponse response = client.execute(httpGet);
        // The body is read into memory first, so it stays readable once the connection is shut down.
        if (response.getEntity() != null) response.setEntity(new BufferedHttpEntity(response.getEntity()));
        
        //Clean up
    	client.getConnectionManager().shutdown();
        
        return response;
	}
	
	/** convert http response to string */
	public static String httpResponseToString(HttpResponse response) throws IllegalStateException, IOException {
		// Needs a response that carries an entity.
		InputStream inStream = response.getEntity().getContent();
        return Conversion.streamToString(inStream);
	}
	
	/** Parse the xml content (response) and set contentHandler
	 *  @param option 1: Xml.parse
	 *  			  2: InputStream => String(response) => StringReader => ContentHandler
	 *  			  3: strResponse(response) => String => StringReader => ContentHandler
	 * */
	public static int handleResponse(HttpResponse response, ContentHandler handler, boolean cleanResString, int option) 
			throws InvalidParameterException, IOException, SAXException, ParserConfigurationException {
		if (response==null || handler==null)
			throw new InvalidParameterException("handleResponse: input: response == null || handler == null");
		
		int statusCode = response.getStatusLine().getStatusCode();
		// Any status other than 200 returns the code without reading the body or checking option,
		// so an unknown option throws only on a 200 response.
		if (statusCode == HttpStatus.SC_OK) {
			//200 OK. handle response content
			if (option == 1) {
				//Get the data in the entity
				InputStream inStream = response.getEntity().getContent();
				
				//Parse
				Xml.parse(inStream, Xml.Encoding.UTF_8, handler);
			} else if (option == 2) {
				// Options 2 and 3 hold the whole body in a String so cleanResponse can run before
				// parsing; option 1 streams it as UTF-8 and ignores cleanResString.
				String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
				if (cleanResString) strResponse = HttpUtil.cleanResponse(strResponse);
				
				InputSource is = new InputSource(new StringReader(strResponse));
				XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				// Do not resolve external entities
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        xr.setContentHandler(handler);
		        xr.parse(is);
			} else if (option == 3) {
				InputStream inStream = response.getEntity().getContent();
				// Unlike option 2, the charset here is whatever Conversion.streamToString uses,
				// not a fixed UTF-8.
				String strResponse = Conversion.streamToString(inStream);
				
				if (cleanResString) strResponse = HttpUtil.cleanResponse(strResponse);
				
				InputSource is = new InputSource(new StringReader(strResponse));
				XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				// Do not resolve external entities
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        xr.setContentHandler(handler);
		        xr.parse(is);
			} else {
				throw new InvalidParameterException("No such option");
			}
		}
		// The handler is left untouched on a non-200 reply, so callers must check this code before
		// using parsed results.
		return statusCode;
	}
	
	/** Read data from httpurl. 
	 *  @param enc - null for the default charset, else the charset name.
	 *  @return a String read from httpurl 
	 *  @throws IOException 
	 *  @throws UnsupportedEncodingException 
	 *  @throws MalformedURLException
	 */
	public static String getStringResponse(String httpurl, String enc) throws MalformedURLException, UnsupportedEncodingException, IOException {			
		//Check input
		if (!URLUtil.isNetworkUrl(httpurl)) 
			throw new MalformedURLException("Invalid url: " + httpurl);
		
		URL url = new URL(httpurl);
		return getStringResponse(url, enc);
	}
	
	public static String getStringResponse(URL url, String enc) throws UnsupportedEncodingException, IOException {
		
		HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
		urlc.setConnectTimeout(TIMEOUT_CONNECTION);
		urlc.setReadTimeout(TIMEOUT_READ);
		
		/* Read the data line by line, line breaks are dropped */
		InputStream is = new BufferedInputStream(urlc.getInputStream());
		BufferedReader br;
		// A null enc decodes with the platform default charset. Because readLine drops line
		// breaks, a body of a, newline, b comes back as "ab".
		if (enc==null) br = new BufferedReader(new InputStreamReader(is));
		else br = new BufferedReader(new InputStreamReader(is, enc));
		
		StringBuffer sb = new StringBuffer();		
		String tmp;
		try {
		while ((tmp=br.readLine()) != null) sb.append(tmp);
		} finally {
		br.close();
		is.close();
		urlc.disconnect();
		}
		return sb.toString();
	}
	
	/** Download file specified by the httpurl.
	 *  The filelocation of the downloaded file would be directory + filename
	 *  @param httpurl : a http url of the file to download
	 *  @param filename : Optional parameter. If null, the filename would be based on the last part of url. 
	 *  				  Since some filename on some webpage has encoded special characters, e.g. %20 $
	 *  				  This filename is used as it is, no special characters encoding/decoding would be performed.
	 *  @param directory : The directory that the file is going to save to 
	 *  @param option: The way to read data & stream from httpurl.
	 *  @throw InvalidParameterException if directory == null
	 *  @throw MalformedURLException
	 *  @throw SecurityException if the directory can't be created or written to, or 
	 *  						no filename can be made from the url.
	 *  @throw IOException if the download or the writing fails    	  		
	 * 	 */
	public static void DownloadFile(String httpurl, String filename, String directory, int option) 
			throws InvalidParameterException, MalformedURLException, SecurityException, IOException {
		//Check dir param (directory should be a path and directory != directory/)
		if (directory==null || directory.length() <= 0) throw new InvalidParameterException("Directory == null or directory length == 0");
		
		//Check url param
		if (!URLUtil.isNetworkUrl(httpurl)) throw new MalformedURLException("Invalid url: " + httpurl);
		URL url = new URL(httpurl);

		//Prepare filename and directory
		File filedir = new File(directory);
		if(!filedir.exists() && !filedir.mkdirs()) throw new SecurityException("Failed to make dir: " + filedir);
		// Write access is checked whether the directory was just made or already existed.
		if(!filedir.canWrite()) throw new SecurityException("Unable to write to dir: " + filedir);
		
		File file = null;
		try {
			if(filename == null) {
				// The name is the last segment of url.getFile(), which includes any query and is
				// not decoded. Example: /img/a.png?x=1 gives a.png?x=1.
				String[] splitFileName = url.getFile().split("/");
				filename = splitFileName[splitFileName.length-1];
			}
			file = new File(filedir, filename);
			// An existing file is deleted before the download starts, so a failed download leaves
			// no old copy.
			if (file.exists()) file.delete();
		} catch (NullPointerException e) {
			throw new SecurityException("Filename is null. Unable to create filename from url." + e.getMessage());	
		} catch (Exception e) {
			Log.e("", "DownloadFile: "+e.getMessage());
		}
		
		//Ready to download
		DownloadFileBase(url, file, option);
	}
	
	/** Download file specified by the httpurl.
	 *  @param httpurl : a http url of the image to download
	 *  @param filepath : The file that the image is going to save to.
	 *  @param option: The way to read data & stream from httpurl.
	 *  @throw InvalidParameterException if parameters == null
	 *  @throw MalformedURLException
	 *  @throw SecurityException if filepath is a directory, or the parent directory 
	 *  						can't be created or written to.
	 *  @throw IOException if the download or the writing fails    	  		
	 * 	 */
	public static void DownloadFile(String httpurl, String filepath, int option) 
			throws InvalidParameterException, MalformedURLException, SecurityException, IOException {
		//Check filepath param
		if (filepath==null || filepath.length() <= 0) throw new InvalidParameterException("filepath == null or filepath length == 0");
		
		//Check url param
		if (!URLUtil.isNetworkUrl(httpurl)) throw new MalformedURLException("Invalid url: " + httpurl);
		URL url = new URL(httpurl);

		//Prepare filename and directory
		File file = new File(filepath);
		// Only an existing directory is rejected; a missing file is fine and is created by
		// DownloadFileBase.
		if (file.isDirectory()) throw new SecurityException("Input param is not a file: " + filepath);
		File parent = file.getAbsoluteFile().getParentFile();
		if (!parent.exists()) {
			if(!parent.mkdirs()) throw new SecurityException("Failed to make dir");
			if(!parent.canWrite()) throw new SecurityException("Unable to write to dir: " + parent);
		}
		//Overwrite existing file
		if (file.exists()) file.delete();
		
		DownloadFileBase(url, file, option);
	}
	
	/**
	 * Download url into file.
	 * @param url
	 * @param file
	 * @param option the way to read the data, 0 to 5
	 * @throws IOException
	 */
	public static void DownloadFileBase(URL url, File file, int option) throws IOException {					
		// Opening the stream creates or truncates the file before any network access, so a failed
		// download leaves an empty or partial file.
		FileOutputStream fOut = new FileOutputStream(file, false);
		
		/* Get the data on the httpurl and write the data to file. */
        switch (option) {
        // Option 0 holds the whole body in memory, reading one byte per call through the buffer,
        // and writes only at the end.
        case 0:
        	//Read by byte, bufferedInputStream
            URLConnection connByByte = url.openConnection();
            connByByte.setConnectTimeout(TIMEOUT_CONNECTION);
            connByByte.setReadTimeout(TIMEOUT_READ);
            connByByte.connect();
            
           	InputStream isByByte = connByByte.getInputStream();
            
            //open a buffered reader
            BufferedInputStream bisByByte = new BufferedInputStream(isByByte);
            
            //buffer
            ByteArrayBuffer bufByByte = new ByteArrayBuffer(1024);            

            //Read the data by each byte.
            int oneByte;
            while((oneByte = bisByByte.read()) != -1){
           		bufByByte.append((byte)oneByte);
            }
            
            bisByByte.close();
            isByByte.close();
            fOut.write(bufByByte.toByteArray());
        	break;
        case 1:
        	URLConnection connFully = url.openConnection();
        	connFully.setConnectTimeout(TIMEOUT_CONNECTION);
        	connFully.setReadTimeout(TIMEOUT_READ);
        	// Needs a Content-Length from the server; without one getContentLength gives -1 and
        	// the array cannot be allocated.
        	int lengthFully = connFully.getContentLength();

        	//Reads exactly content length bytes into the array.
        	DataInputStream streamFully = new DataInputStream(url.openStream());
        	byte[] toWriteFully = new byte[lengthFully];
        	streamFully.readFully(toWriteFully);
        	streamFully.close();
        	fOut.write(toWriteFully);
        	
        	break;
        case 2:
        	//Reads some bytes from the contained input stream and stores them 
        	//into the buffer array b. The number of bytes actually read is 
        	//returned as an integer.
        	DataInputStream disBytes = new DataInputStream(url.openStream());
        	byte[] bufDis = new byte[1024];
        	int bytesReadDis;
        	// Copies in chunks of up to 1024 bytes without holding the whole body in memory.
        	while ((bytesReadDis = disBytes.read(bufDis)) != -1) {
        		fOut.write(bufDis, 0, bytesReadDis);
        	}
        	disBytes.close();
        	break;
        // Text only: bytes are decoded as UTF-8, line breaks are dropped and the result is written
        // with the platform default charset, so binary data does not survive.
        case 3:
        	//Read as UTF-8 lines, line breaks are dropped
        	HttpURLConnection httpConnL = (HttpURLConnection) url.openConnection();
        	httpConnL.setConnectTimeout(TIMEOUT_CONNECTION);
        	httpConnL.setReadTimeout(TIMEOUT_READ);
        	InputStream isHttpL = httpConnL.getInputStream();
        	        	
        	BufferedReader brHttpL = new BufferedReader(new InputStreamReader(isHttpL, "UTF-8"));
    		StringBuffer sb = new StringBuffer();
    		String strReadL;
    		while ((strReadL = brHttpL.readLine()) != null) sb.append(strReadL);
    		
    		brHttpL.close();
    		isHttpL.close();
    		httpConnL.disconnect();
    		fOut.write(sb.toString().getBytes());
        	break;
        case 4:
        	//read data, datainputstream
        	HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        	httpConn.setConnectTimeout(TIMEOUT_CONNECTION);
        	httpConn.setReadTimeout(TIMEOUT_READ);
        	httpConn.connect();
        	InputStream isHttp = httpConn.getInputStream();
        	
        	DataInputStream disHttp = new DataInputStream(isHttp);
        	byte[] bufHttp = new byte[1024];

        	int bytesReadHttp;
        	while ((bytesReadHttp = disHttp.read(bufHttp)) != -1) {
        		fOut.write(bufHttp, 0, bytesReadHttp);
        	}
        	disHttp.close();
        	isHttp.close();
        	break;
        case 5:
        	//open the inputstream - URLConnection to read in chunks
        	URLConnection connBytes = url.openConnection();
        	connBytes.setConnectTimeout(TIMEOUT_CONNECTION);
        	connBytes.setReadTimeout(TIMEOUT_READ);
        	connBytes.connect();
        	InputStream isBytes = connBytes.getInputStream();
        	
        	//buffer stream & byte array
        	BufferedInputStream bisBytes = new BufferedInputStream(isBytes);
        	byte[] bufBytes = new byte[1024];
            
            //Read the data in chunks of up to 1024 bytes.
            int bytesRead;
            while((bytesRead = bisBytes.read(bufBytes))!= -1){
            	fOut.write(bufBytes, 0, bytesRead);
            }
            bisBytes.close();
            isBytes.close();
        	break;
        // Any other option writes nothing, leaving an empty file.
        default:
        	break;
        }

        //clean up
        fOut.flush();
        fOut.close();
	}

	/** Strip off unsupported characters in http response.
	 *  Checked here: return trim-ed string.
	 *  	- new line
	 *  	- Any special character preceding the <?xml version="1.0" encoding="ISO-8859-1" ?> 
	 * @param response a string response
	 * @throws IOException with descriptive message if Invalid string response
	 * @return error-handled response
	 **/
	public static String cleanResponse(String response) throws IOException {
		// Null or empty input is returned unchanged and never reaches the header check, so it
		// cannot throw.
		if (response==null || response.length()==0) return response;
		
		//Check for new line
		response = U.replace("(\r\n|\r|\n|\n\r)", "", response).trim();
		
		//	Strip off any special character preceding the <?xml version
		String[] split = response.split("xml version=");
		// Keeps only the text after the first "xml version=" and restores the "<?xml version="
		// prefix, so anything before it is dropped. Example: junk<?xml version="1.0"?><a/> becomes
		// <?xml version="1.0"?><a/>. Text after a second occurrence would also be lost.
		if (split!=null && split.length>1) {
			response = "<?xml version=" + split[1];
		} else {
			int idx = response.lastIndexOf("<?xml version=\"1.0\" ?>");
			if (idx==-1) {
				// A response with no XML header ends here, so handleResponse with cleanResString
				// set reports it as an IOException.
				throw new IOException("No xml version 1.0 header found");
			} else {		
				response = response.substring(idx);
			}
		}
		
		return response;
	}

	/**
	 * Downloading file using asynctask.
	 */
	public class DownloadFile extends AsyncTask<String, Integer, String> {
			  /**
			   * Non-static inner class, so creating it needs an enclosing HttpUtil instance. It
			   * always returns null, and any exception ends the task without a report.
			   */
			  @Override
			  protected String doInBackground(String... url) {
			      int count;

			      try {
			          URL url_now = new URL(url[0]);
			          URLConnection connection = url_now.openConnection();
			          connection.connect();
			          // this will be useful so that you can show a tipical 0-100% progress bar
			          int lengthOfFile = connection.getContentLength();

			          // download the file
			          InputStream input = new BufferedInputStream(url_now.openStream());
			          FileOutputStream output = new FileOutputStream("/sdcard/somewhere/nameofthefile.ext");

			          byte data[] = new byte[1024];

			          long total = 0;

			          while ((count = input.read(data)) != -1) {
			              // total is a long so total*100 cannot overflow for large files. Example:
			              // 512 of 2048 bytes publishes 25.
			              total += count;
			              // publishing the progress....
			              publishProgress((int)(total*100/lengthOfFile));
			              output.write(data, 0, count);
			          }

			          output.flush();
			          output.close();
			          input.close();
			      } catch (Exception e) {}
			      return null;
			  }
	}
}
