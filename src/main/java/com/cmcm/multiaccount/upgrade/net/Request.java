/*
 * Holds the settings of one outgoing HTTP request; HttpManager.buildRequest fills it in. A new
 * Request starts with Get and Postdata. The method and content type setters ignore values outside
 * their constant ranges and keep the previous value.
 */
package com.cmcm.multiaccount.upgrade.net;

import com.cmcm.support.a.h;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Request {
	/**
	 * The setters check ranges by numeric order, so added constants must keep each range
	 * contiguous.
	 */
	public class RequestMethod{
		public static final int Get = 0;
		public static final int Post = 1;
	}
	
	public class ContentType{
		public static final int Postdata = 0;
		public static final int Body = 1;
		public static final int File = 2;
	} 

	private String url;
	
	private String body;
	
	private int requestMethod = RequestMethod.Get;

	private int contentType = ContentType.Postdata;
	
	private List<NameValuePair> requestProperties;
	
	private boolean needByte;
	
	private boolean isStartStateChange = false;
	
	private boolean isUseCache = false;
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		// Stores what h.b returns for url rather than url itself.
		this.url = h.b(url);
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod(int requestMethod) {
		// For example, setRequestMethod(5) is ignored and the method stays Get.
		if( requestMethod >= RequestMethod.Get && requestMethod <= RequestMethod.Post){
			this.requestMethod = requestMethod;
		}
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		// Only 0, 1 and 2 are accepted; anything else keeps the current type.
		if( contentType >= ContentType.Postdata && contentType <= ContentType.File){
			this.contentType = contentType;
		}
	}

	public List<NameValuePair> getRequestProperties() {
		return requestProperties;
	}

	public void setRequestProperties(List<NameValuePair> requestProperties) {
		this.requestProperties = requestProperties;
	}
	
	public void addRequestProperty(String key, String value) {
		// The list is created even when the pair is then skipped because the key or value is null.
		// A list given to setRequestProperties is added to directly.
		if (this.requestProperties == null) {
			this.requestProperties = new ArrayList();
		}
		if(key != null && value != null){			
			this.requestProperties.add(new BasicNameValuePair(key, value));
		}
	}
	
	public boolean isNeedByte() {
		return needByte;
	}

	public void setNeedByte(boolean needByte) {
		this.needByte = needByte;
	}

	public boolean getIsStartStateChange()
	{
		return isStartStateChange;
	}
	
	public void setIsStartStateChange(boolean is)
	{
		isStartStateChange = is;
	}
	
	public void setIsUseCache(boolean is)
	{
		isUseCache = is;
	}
	
	public boolean getIsUseCache()
	{
		return isUseCache;
	}
}
