/*
 * Activity that shows one feedback form and posts the user's answers to the server. onCreate loads
 * a Feedback from IxviLioDb using the mail, museum and object ids and the title passed as extras.
 * It then shows a label and text box for each of the four fields whose label is non-empty,
 * pre-filled with its value. The send button checks that every shown box is filled, then starts
 * PostFeedbackTask, which posts the encoded values to send_mail.php in up to three attempts and
 * reads the XML reply through ServerHandler. On success the page closes; otherwise a failure toast
 * appears and the form stays open.
 */
package ixviLio.Misc;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ixviLio.BaseActivity;
import ixviLio.Const;
import ixviLio.Data.IxviLioDb;
import ixviLio.Server.ServerHandler;
import ixviLio.Util.DosaMix.HttpUtil;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.ServerResponseException;
import ixviLio.Util.Others.EnDecode;
import ixviLio.jenwen.kidcards.free.R;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class FeedbackPage extends BaseActivity {
	public static final String KEY_MUS_ID = "MusId";
	public static final String KEY_OBJ_ID = "ObjId";
	public static final String KEY_OBJ_TITLE = "ObjTitle";
	public static final String KEY_MAIL_ID = "MailId";
	
	private Feedback data;
	private EditText et1;
	private EditText et2;
	private EditText et3;
	private EditText et4;
	private String objTitle;
	private String objId;
	private String emailId;
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
		try {
			super.onCreate(savedInstanceState);			
			final Bundle bundle = this.getIntent().getExtras();
			if(bundle != null){
				// Extras replace the inherited musId. Missing keys leave null values, which are
				// passed as they are to IxviLioDb.getFeedback.
				emailId = bundle.getString(KEY_MAIL_ID);
				musId 	= bundle.getString(KEY_MUS_ID);
				objId 	= bundle.getString(KEY_OBJ_ID);
				objTitle= bundle.getString(KEY_OBJ_TITLE);
			}
			// The layout must be set before the findViewById calls that follow.
			setContentView(R.layout.feedback_single_main);
			
			et1 	= (EditText)findViewById(R.id.mail_v1);
			et2 	= (EditText)findViewById(R.id.mail_v2);
			et3 	= (EditText)findViewById(R.id.mail_v3);
			et4 	= (EditText)findViewById(R.id.mail_v4);
			
			initTopLogo();
			
			Button btn = (Button)findViewById(R.id.mail_cancel);
			btn.setOnClickListener(onExitClick);
			btn.setText( Msg.load(this, R.array.msg_cancel, lang));
			
			btn = (Button)findViewById(R.id.mail_send);
			btn.setOnClickListener(onSendClick);
			btn.setText( Msg.load(this, R.array.msg_musOp_Send, lang));
			
			// lang indexes Const.LangCode, and the resulting code is passed to the lookup together
			// with the ids and the title.
			data = IxviLioDb.getFeedback(this, emailId, musId, objId, Const.LangCode[lang],objTitle);
			// Without data, the form keeps the layout's defaults: no title, description or labels
			// are set, all four boxes stay visible, and onSendClick does nothing.
			if(data != null){
				setTopLogoTitle( data.getName() );
				((TextView)findViewById(R.id.mail_desc)).setText( data.getDesc() );
				
				TextView tv1 = (TextView)findViewById(R.id.mail_f1);
				TextView tv2 = (TextView)findViewById(R.id.mail_f2);
				TextView tv3 = (TextView)findViewById(R.id.mail_f3);
				TextView tv4 = (TextView)findViewById(R.id.mail_f4);
				
				// ******** Initialize EditText ********
				
				String field = null;
				String value = null;
				
				// ---- first EditText ----
				field = data.getF1();
				value = data.getV1();
				// A non-empty label both shows the pair and makes the box required at send time.
				// The value may be null, which leaves the box empty. An empty or null label hides
				// both views with GONE, so they take no space.
				if(field != null && field.length()>0){
					tv1.setText(field);
					et1.setText(value);
				}else{
					tv1.setVisibility(View.GONE);
					et1.setVisibility(View.GONE);
				}
				
				// ---- second EditText ----
				field = data.getF2();
				value = data.getV2();
				if(field != null && field.length()>0){
					tv2.setText(field);
					et2.setText(value);
				}else{
					tv2.setVisibility(View.GONE);
					et2.setVisibility(View.GONE);
				}
				
				// ---- third EditText ----
				field = data.getF3();
				value = data.getV3();
				if(field != null && field.length()>0){
					tv3.setText(field);
					et3.setText(value);
				}else{
					tv3.setVisibility(View.GONE);
					et3.setVisibility(View.GONE);
				}
				
				// ---- fourth EditText ----
				field = data.getF4();
				value = data.getV4();
				if(field != null && field.length()>0){
					tv4.setText(field);
					et4.setText(value);
				}else{
					tv4.setVisibility(View.GONE);
					et4.setVisibility(View.GONE);
				}
			}
		}catch(Throwable e){
			U.dumpException(this, e);
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		U.startEasyTracker(this, true);
	}
	@Override
	protected void onStop() {
		super.onStop();
		U.startEasyTracker(this, false);
	}
	
	private final View.OnClickListener onSendClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				if(data != null){
					//Load the data that the user input
					String v1 = null;
					String v2 = null;
					String v3 = null;
					String v4 = null;
					// Only labelled fields are read and required; an unlabelled field stays null
					// and is still posted. The first empty box, checked in order from f1 to f4,
					// shows the incomplete toast and stops before anything is sent.
					if(data.getF1()!=null&&data.getF1().length()>0){
						v1 = et1.getText().toString(); 
						if(v1 == null || v1.length()==0){
							Msg.toast( mThis, R.array.msg_musOp_Incomplete, lang);
							return;
						}
					}
					if(data.getF2()!=null&&data.getF2().length()>0){
						v2 = et2.getText().toString();
						if(v2 == null || v2.length()==0){
							Msg.toast( mThis, R.array.msg_musOp_Incomplete, lang);
							return;
						}
					}
					if(data.getF3()!=null&&data.getF3().length()>0){
						v3 = et3.getText().toString();
						if(v3 == null || v3.length()==0){
							Msg.toast( mThis, R.array.msg_musOp_Incomplete, lang);
							return;
						}
					}
					if(data.getF4()!=null&&data.getF4().length()>0){
						v4 = et4.getText().toString();
						if(v4 == null || v4.length()==0){
							Msg.toast( mThis, R.array.msg_musOp_Incomplete, lang);
							return;
						}
					}
					// Send the feedback
					PostFeedbackTask task = new PostFeedbackTask(
							data.getId(), data.getMusId(), data.getObjId(), data.getLang(), v1,v2,v3,v4);
					task.execute();
				}
			}catch(Exception e){
				U.dumpException(mThis, e);
			}
		}
	};
	
	/** Post feedback*/
	private class PostFeedbackTask extends AsyncTask<Void, Void, Boolean>{		
		/**
		 * This is the total number of attempts, not the retries after the first, so at most three
		 * posts are made.
		 */
		private final int max_retry = 3;
		
		private final String mailId;
		private final String mailMusId;
		private final String mailObjId;
		private final String mailLangId;
		
		private final String mailV1;
		private final String mailV2;
		private final String mailV3;
		private final String mailV4;
		
		public PostFeedbackTask(String mailId, String mailMusId, String mailObjId, String mailLangId, String mailV1, String mailV2, String mailV3, String mailV4){
			this.mailId = mailId;
			this.mailMusId = mailMusId;
			this.mailObjId = mailObjId;
			this.mailLangId = mailLangId;
			
			this.mailV1 = mailV1;
			this.mailV2 = mailV2;
			this.mailV3 = mailV3;
			this.mailV4 = mailV4;
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the toast appears as soon as send is
			// tapped.
			Msg.toast( mThis, R.array.msg_musOp_Sending, lang);
		}
		@Override
		protected Boolean doInBackground(Void... none) {
			boolean res = false;
			try{
				// Any exception, including the ServerResponseException thrown after every attempt
				// fails, becomes false here, so the UI sees only success or failure.
				res = sendFeedbackToSvr();
			}catch(Exception e){
				U.dumpException(e);
			}
			return res;
		}
		@Override
		protected void onPostExecute(Boolean res) {
			if(res){
				Msg.toast( mThis, R.array.msg_musOp_SendSuccess, lang);
				// The page closes only on success, so after a failure the user's input stays in
				// place for another try.
				FeedbackPage.this.finish();
			}else
				Msg.toast( mThis, R.array.msg_musOp_SendFail, lang);
		}
		
		/**
		 * Called once per attempt, so the pairs are rebuilt for each post. An
		 * UnsupportedEncodingException thrown here ends only the current attempt, because the
		 * retry loop catches it.
		 */
		private List<NameValuePair> makeNameValuePairs() throws UnsupportedEncodingException{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("MuseumId",  EnDecode.b64urlEncode(mailMusId)) );
			nameValuePairs.add(new BasicNameValuePair("EmailId",   EnDecode.b64urlEncode(mailId)) );
			nameValuePairs.add(new BasicNameValuePair("LangId",    EnDecode.b64urlEncode(mailLangId)) );
			nameValuePairs.add(new BasicNameValuePair("ContentId", EnDecode.b64urlEncode(mailObjId)) );
			nameValuePairs.add(new BasicNameValuePair("value1",    EnDecode.b64urlEncode(mailV1)) );
			nameValuePairs.add(new BasicNameValuePair("value2",    EnDecode.b64urlEncode(mailV2)) );
			nameValuePairs.add(new BasicNameValuePair("value3",    EnDecode.b64urlEncode(mailV3)) );
			nameValuePairs.add(new BasicNameValuePair("value4",    EnDecode.b64urlEncode(mailV4)) );
			return nameValuePairs;
		}
		
		private boolean sendFeedbackToSvr() throws InterruptedException, ServerResponseException {
			String urlStr = U.concatenate("http://", Const.getSvrIp(mThis), "/", Const.getSvrRoot(mThis), "/", 
					"api", "/", "send_mail.php");
			boolean res = false;
			// success records that a reply was received and parsed, while res holds the state
			// ServerHandler read from that reply. A parsed reply with a false state still ends the
			// loop without another attempt.
			boolean success = false;
			Exception lastException = null;
			if(urlStr != null){
				//Retry several times to make sure it's success
				for(int iRetry=0; iRetry < max_retry; iRetry++){
					try {
						DefaultHttpClient httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost(urlStr);
						httppost.setEntity(new UrlEncodedFormEntity(makeNameValuePairs()));
						HttpResponse response = httpclient.execute(httppost);
						String strResponse = HttpUtil.httpResponseToString(response);
						
						//Parse XML
						if( strResponse != null && strResponse.length() > 0){
							InputSource is = new InputSource(new StringReader(strResponse));
							XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
							try {
								// Turns off external general and parameter entities so the reply
								// is parsed without loading outside content. If a parser rejects
								// the first feature, the second call is skipped and parsing goes
								// on with the parser's defaults.
								xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
								xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							} catch (Exception ignored) {
								// Parser does not support these features
							}
							
							ServerHandler sHandler = new ServerHandler();						
							xmlReader.setContentHandler(sHandler);
							xmlReader.parse(is);
							
							res = sHandler.getState();
							success = true;
							// The first parsed reply ends the loop, whatever its state.
							break;
						}
					} catch (Exception e) {
						U.dumpException(e);
						// Only the latest failure is kept, and it becomes the cause of the
						// exception below.
						lastException = e;
					}
				}
			}
			// Thrown when no attempt produced a parsed reply, including when the address was null
			// and no attempt ran; the cause can then be null.
			if(!success)
				throw new ServerResponseException(lastException);
			return res;
		}
	}
}
