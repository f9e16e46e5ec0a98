/*
 * Fetches a seven-line text file, from the network or, in demo mode, from a raw resource, and
 * fills its fields from it, one "key: value" per line in fixed order. versionInfoLoaded turns true
 * only after every line is parsed, so code in the package should check it before using the fields.
 * updateUserMessageStatus then records an info message's title and text in default shared
 * preferences.
 */
package nl.brisabex.android.datamodel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import be.syvirex.m.R;

import java.io.IOException;
import java.io.InputStream;

import nl.brisabex.android.MpApplication;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MpVersionInfo 
{
	/**
	 * Allowed message type strings; a parsed type that matches neither leaves messageType
	 * unchanged.
	 */
	public enum MessageTypeValues 
	{
	    INFO("info"), //$NON-NLS
	    ERROR("error"); //$NON-NLS
	    
	    private String value = "";
	    
	    private MessageTypeValues(String value)
	    {
	    	this.value = value;
	    }
	    
	    public String getValue()
	    {
	    	return this.value;
	    }
	}
	
	
	private String versionName;
	private String messageType;
	private String messageTitle;
	private String message;
	private String buttonCancelText;
	private String buttonOkText;
	private String buttonOkLink;

	/**
	 * False while loading and after any failure; set true as the last step of a full parse.
	 */
	boolean versionInfoLoaded;
	
	
	public MpVersionInfo(String versionName, String messageType, String messageTitle, String message,
			String buttonCancelText, String buttonOkText, String buttonOkLink) 
	{
		super();
		this.versionName = versionName;
		this.messageType = messageType;
		this.messageTitle = messageTitle;
		this.message = message;
		this.buttonCancelText = buttonCancelText;
		this.buttonOkText = buttonOkText;
		this.buttonOkLink = buttonOkLink;
	}
	
	public MpVersionInfo() 
	{
		super();
	}

	public String getVersionName() 
	{
		return versionName;
	}

	public void setVersionName(String versionName) 
	{
		this.versionName = versionName;
	}

	public String getMessageType() 
	{
		return messageType;
	}

	public void setMessageType(String messageType) 
	{
		this.messageType = messageType;
	}

	public String getMessageTitle() 
	{
		return messageTitle;
	}

	public void setMessageTitle(String messageTitle) 
	{
		this.messageTitle = messageTitle;
	}

	public String getMessage() 
	{
		return message;
	}

	public void setMessage(String message) 
	{
		this.message = message;
	}

	public String getButtonCancelText() 
	{
		return buttonCancelText;
	}

	public void setButtonCancelText(String buttonCancelText) 
	{
		this.buttonCancelText = buttonCancelText;
	}

	public String getButtonOkText() 
	{
		return buttonOkText;
	}

	public void setButtonOkText(String buttonOkText) 
	{
		this.buttonOkText = buttonOkText;
	}

	public String getButtonOkLink() 
	{
		return buttonOkLink;
	}

	public void setButtonOkLink(String buttonOkLink) 
	{
		this.buttonOkLink = buttonOkLink;
	}

	/**
	 * Requires messageType to be set, since equals is called on it. For "info" it stores title
	 * plus message joined without a separator, e.g. "Update" and "New version" give "UpdateNew
	 * version". commit writes synchronously even when nothing was put.
	 */
	public void updateUserMessageStatus(Context context) 
	{
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		editor = settings.edit();
		
		if(this.getMessageType().equals(MessageTypeValues.INFO.getValue()))
		{
			// combine title text and body text
			String msgTitleMsgTextAlreadyShown = this.getMessageTitle() + this.getMessage();
			
			editor.putString("versionInfoMessageContents", msgTitleMsgTextAlreadyShown);
		}
		
		
		
		editor.commit();
	}

	public void loadVersionInfo(Context context) 
	{
		// Reset first so a previous success does not hide a failure in this call.
		versionInfoLoaded = false;
		
		// Create a new HttpClient with timeouts
		
		int timeoutSocket = 3000; // milliseconds

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocket);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		
		HttpGet httpget = new HttpGet("https://static.example/html/mobile/version_android.html");
		
		try 
		{
			// Execute HTTP Get Request
			
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String onlineContents = "";
			
			if (MpApplication.USER_MESSAGES_FILE_DEMO_MODE_ON)
			{
				// Each byte read becomes one char, so only single-byte text comes through
				// unchanged.
				InputStream is = context.getResources().openRawResource(R.raw.example_version_android);
				int ch = is.read();
				 while(ch != -1){
					 onlineContents += (char) ch;
					 ch = is.read();
				 }

				is.close();
			}
			else
			{
				// BasicResponseHandler throws an IOException subclass for status 300 and above,
				// which lands in the catch below.
				onlineContents = httpClient.execute(httpget, responseHandler);
			}
			
			// determine version info from file contents
			String buf[] = onlineContents.split("\n");
			// Fewer than seven lines leaves every field untouched and versionInfoLoaded false.
			if (buf.length < 7) return;
			
			// The value is everything after the first colon, trimmed: "version: 2.1" gives "2.1";
			// a line with no colon is kept whole because indexOf returns -1.
			String versionName = buf[0].substring(buf[0].indexOf(":") + 1, buf[0].length()).trim();
			this.setVersionName(versionName);

			String messageType = buf[1].substring(buf[1].indexOf(":") + 1, buf[1].length()).trim();
			
			// Only an exact, case-sensitive match is stored, so "Info" is ignored.
			for (MessageTypeValues iterMessageType : MessageTypeValues.values()) {
			    String messageTypeStr = iterMessageType.getValue();
			    
			    if(messageTypeStr.equals(messageType))
			    {
			    	this.setMessageType(messageTypeStr);
			    }
			}

			String messageTitle = buf[2].substring(buf[2].indexOf(":") + 1, buf[2].length()).trim();
			this.setMessageTitle(messageTitle);

			String message = buf[3].substring(buf[3].indexOf(":") + 1, buf[3].length()).trim();
			this.setMessage(message);
			
			String buttonCancelText = buf[4].substring(buf[4].indexOf(":") + 1, buf[4].length()).trim();
			this.setButtonCancelText(buttonCancelText);
			
			String buttonOkText = buf[5].substring(buf[5].indexOf(":") + 1, buf[5].length()).trim();
			this.setButtonOkText(buttonOkText);
			
			// only the first ":" separates key and value, so the ":" in the URL is kept
			String buttonOkLink = buf[6].substring(buf[6].indexOf(":") + 1, buf[6].length()).trim();
			this.setButtonOkLink(buttonOkLink);
			
			this.versionInfoLoaded = true;
		} 
		catch (IOException ex) {
			// Only logged; versionInfoLoaded stays false and no field has changed yet, since
			// reading fails before parsing starts.
			if (MpApplication.LOGGING_ERROR_LEVEL_ENABLED) Log.e(MpDataModel.TAG, MpDataModel.class.getSimpleName() + ": loadVersionInfo(): unable to get version info file, ex = ", ex);

		}

	}
	
	
}
