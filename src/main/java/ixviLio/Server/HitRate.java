/*
 * Records content-view hits as lines "musId/objId/typeId/time" appended to a local file, reads
 * them back and uploads them. postHitrate drives the flow: load parses each line into a HitRate,
 * hitRateToJsonArray maps them to JSON objects, and sendHitrateToSvr form-posts the array and
 * reads a success flag from the server's XML reply through ServerHandler. Only a reported success
 * deletes the file, so unsent hits stay for the next attempt.
 */
package ixviLio.Server;

import android.app.Activity;
import android.content.Context;

import ixviLio.Const;
import ixviLio.Util.DosaMix.TimeUtil;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.NoSdcardException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.security.InvalidParameterException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class HitRate {
	private String typeId;
	private String musId;
	private String objId;
	private String timeStr;		// toTimeString format.
	
	/**
	 * Joins the four fields when writing and splits them when reading, so a value containing "/"
	 * yields extra parts and the line is rejected.
	 */
	public final static String separator = "/";
	
	
	public HitRate(String hitrateStr) throws InvalidParameterException{
		setHitRate(hitrateStr);
	}
	
	public void setHitRate(String hitrateStr) throws InvalidParameterException{
		if(hitrateStr == null || hitrateStr.length() == 0){
			throw new InvalidParameterException();
		}
		String[] data = hitrateStr.split(separator);
		// split drops trailing empty strings, so "7/42/1/" gives three parts and is rejected;
		// exactly four are required.
		if(data.length != 4){
			throw new InvalidParameterException();
		}
		// File order is musId/objId/typeId/time, so index 2 is the type id; "7/42/1/t" gives musId
		// 7, objId 42, typeId 1.
		setHitRate(data[2], data[0], data[1], data[3]);
	}
	
	/**
	 * Only the three ids are checked; the time string is stored even when null or empty.
	 */
	public void setHitRate(String typeId, String musId, String objId, String timeStr){
		if(typeId == null || typeId.length() == 0){
			throw new InvalidParameterException();
		}
		if(musId == null || musId.length() == 0){
			throw new InvalidParameterException();
		}
		if(objId == null || objId.length() == 0){
			throw new InvalidParameterException();
		}
		this.typeId = typeId;
		this.musId = musId;
		this.objId = objId;
		this.timeStr = timeStr;
	}
	
	/**
	 * Arguments come in museum, object, type order, unlike the setter's type, museum, object
	 * order.
	 */
	public static String toHitRateStr(String musId, String objId, String typeId, long time) throws InvalidParameterException{
		if(typeId == null || typeId.length() == 0 ||
				musId == null || musId.length() == 0 ||
				objId == null || objId.length() == 0){
			throw new InvalidParameterException();
		}
		// For musId "7", objId "42", typeId "1" this gives "7/42/1/" followed by the formatted
		// time.
		return U.concatenate(musId, separator, objId, separator, typeId, separator, TimeUtil.toTimeString(time));
	}
	
	@Override
	public String toString(){
		// Rebuilds the line in file order, the inverse of setHitRate(String).
		return U.concatenate(musId, separator, objId, separator, typeId, separator, timeStr);
	}
	
	public String getTypeId(){
		return typeId;
	}
	
	public String getMusId(){
		return musId;
	}
	
	public String getObjId(){
		return objId;
	}
	
	public String getTimeStr(){
		return timeStr;
	}

	/**
	 * NOTE: If there is no file, it returns NULL.
	 */
	public static ArrayList<HitRate> load(Context context) throws NoSdcardException, IOException {
		// Stays null when the file cannot be opened, so null means no file and an empty list means
		// a file with no valid lines.
		ArrayList<HitRate> list = null;
		try{
			File file = Const.getHitRateFile(context);
			BufferedReader buf = new BufferedReader(new FileReader(file));
			list = new ArrayList<HitRate>();
			for(String str; (str = buf.readLine()) != null;){
				if(str.length() > 0){
					try{
						// A malformed line is skipped alone instead of discarding the entries
						// already read.
						list.add(new HitRate(str));
					}catch(InvalidParameterException ignored){ }
				}
			}
			buf.close();
		}catch(FileNotFoundException e){
			// We could not find the hit-rate file, but this is okay, return null.
		}
		return list;
	}
	
	public static boolean add(Context context, String typeId, String musId, String objId)
			throws NoSdcardException, SecurityException, FileNotFoundException, IOException{
		File file = Const.getHitRateFile(context);
		// Make sure the parent folder exists.
		File parent = new File(file.getParent());
		// Parent folders must exist before the FileWriter opens the file, otherwise opening throws
		// FileNotFoundException.
		if(!parent.exists()){
			parent.mkdirs();
		}
		
		Writer w = new FileWriter(file, true);
		// Opening in append mode does not truncate, so the length still shows existing content; a
		// newline goes before every entry but the first, leaving no blank line.
		if(file.length() == 0){
			w.append(toHitRateStr(musId, objId, typeId, System.currentTimeMillis()));
		}else{
			w.append("\n");
			w.append(toHitRateStr(musId, objId, typeId, System.currentTimeMillis()));
		}
		w.close();
		// True whenever no exception was thrown.
		return true;
	}
	
	public static boolean clear(Context context) throws NoSdcardException{
		File file = Const.getHitRateFile(context);
		// A missing file counts as cleared; otherwise the result is whether the delete succeeded.
		return (file.exists() ? file.delete() : true);
	}

	/**
	 * Note: Returns <b>NULL</b> if <b>list</b> is null.
	 */
	private static JSONArray hitRateToJsonArray(ArrayList<HitRate> list) throws NoSdcardException, IOException{
		JSONArray jsonArray = null;
		if(list != null){
			jsonArray = new JSONArray();
			for(HitRate hitrate : list){
				try{
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("MuseumId", hitrate.getMusId());
					jsonObj.put("ContentId", hitrate.getObjId());
					// The stored time text is sent unchanged, in the toTimeString format it was
					// written in.
					jsonObj.put("MrtgDate", hitrate.getTimeStr());
					jsonObj.put("Mrtgtype", hitrate.getTypeId());
					jsonArray.put(jsonObj);
				}catch(JSONException e){
					// A failed entry is logged and left out while the remaining entries are still
					// converted.
					U.dumpException(e);
				}
			}
		}
		return jsonArray;
	}
	
	/**
	 * POST hitrate to the server.
	 * @return whether the posting succeed or not.
	 */
	private static boolean sendHitrateToSvr(Activity activity, JSONArray jsonArray)
			throws IOException, SAXException, ParserConfigurationException{
		boolean success = false;
		
		// A null or empty array sends no request and returns false.
		if(jsonArray != null && jsonArray.length() != 0){
			String urlStr = U.concatenate(
					"http://", Const.getSvrIp(activity), "/", Const.getSvrRoot(activity), "/", "api", "/", "set_mrtg.php");
			if(urlStr != null){
				String jsonStr = jsonArray.toString();
				
				// Add your data to httpPost entity.
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// The whole array goes as JSON text in a single URL-encoded form field named mrtg.
				nameValuePairs.add(new BasicNameValuePair("mrtg", jsonStr));
				HttpPost httpPost = new HttpPost(urlStr);
				HttpEntity entitySend = new UrlEncodedFormEntity(nameValuePairs);
				httpPost.setEntity(entitySend);
				// Connecting to the Web service...
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
				HttpResponse response = httpClient.execute(httpPost);
				//获取HTTP响应消息的实体内容 
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					InputSource is = new InputSource(instream);
					//XMLReader来解析XML文件 
					XMLReader xmlReader = SAXParserFactory.newInstance()
							.newSAXParser().getXMLReader();
					// Do not resolve external entities in the server response.
					try{
						xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					}catch(SAXException ignored){	// the parser does not support these features.
					}
					//创建Handler对象
					ServerHandler sHandler = new ServerHandler();
					//设置Handler给XMLReader 
					xmlReader.setContentHandler(sHandler);
					//可以开始解析文档了
					xmlReader.parse(is);
					// The result is whatever ServerHandler reports after parsing; a response
					// without an entity leaves it false.
					success = sHandler.getState();
				}
				} finally {
					httpClient.getConnectionManager().shutdown(); // closes the response stream too
				}
			}
		}
		
		return success;
	}
	
	/**
	 * POST hitrate to the server.
	 * NOTE: If an exception occurred, just ignore it and return false,
	 * the next time if hitrate still exist then it will be posted then.
	 * 
	 * @return whether the posting succeed or not.
	 */
	public static boolean postHitrate(Activity activity){
		boolean res = false;
		try{
			// Without a file this is null, hitRateToJsonArray then returns null, and the check
			// below skips posting.
			ArrayList<HitRate> list = HitRate.load(activity);
			
			JSONArray jsonArray = HitRate.hitRateToJsonArray(list);
			
			if(jsonArray != null && jsonArray.length() > 0){
				res = HitRate.sendHitrateToSvr(activity, jsonArray);
				if(res){
					// The file is deleted only after the server reports success, so failed posts
					// keep every hit for the next call.
					HitRate.clear(activity);
				}
			}
		}catch(NoSdcardException ignored){	// no SD-card, just ignore posting hitrate.
		}catch(Exception e){
			// Errors from loading, converting or sending are logged; they occur before res is set,
			// so the result is false.
			U.dumpException(e);
		}
		return res;
	}
}
