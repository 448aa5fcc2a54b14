/*
 * Runs one HTTP request per instance, either on a background task through send or on the calling
 * thread through sendSyn. A subclass supplies handleData and may override getUrl, the method, the
 * content type and the headers. buildRequest gathers these into a Request,
 * HttpConnectorForApache.sendHttpRequest performs it, parserResult reads any JSON "result" block,
 * and the value handleData returns is stored on the Response with setObj. When isStartStateChange
 * is true, the listener receives state changes: 0 at start, 1 or 2 for progress and 3 at finish.
 * After an asynchronous send completes or is cancelled, the listener gets onResult with the
 * Response. mSent lets each instance send only once, whichever path is used.
 */
package com.cmcm.multiaccount.upgrade.net;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.support.a.h;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No parameters and no progress values pass through the task; its result is the Response that
 * onPostExecute hands to the listener.
 */
public abstract class HttpManager extends MoreAsyncTask<Void, Void, Response> implements RequestAdapter {
	protected static final int ConntectTimeOut = 30000;
	protected static final int ReadDataTimeOut = 30000;

	protected static final String TAG = "HttpManager";
	
	private HttpNetListener mDataListener;

	protected Map<String, Object> mSendData;

	protected int mSequenceId;
	/**
	 * Set by both send and sendSyn before any work starts, so a second call of either kind throws.
	 */
	protected boolean mSent;

	private boolean mIsStartStateChange = false;
	
	/**
	 * True while a sendSyn call is in use; cancel and onCancelled read it to skip async-only
	 * behaviour.
	 */
	private boolean mSynSend = false;

	public HttpManager() {
	}
	
	public HttpManager(int sequenceId) {
		this.mSequenceId = sequenceId;
		mSynSend = false;
	}

	public void send(HttpNetListener dataListener, boolean isStartStateChange, int sequenceId, HashMap<String,Object> data) {
		mSynSend = false;
		if (mSent) {
			throw new IllegalStateException("Cannot be sent: the send() method has already been executed "
				+ "(send() method can be executed only once)");
		}

		this.mDataListener = dataListener;
		mIsStartStateChange = isStartStateChange;
		this.mSequenceId = sequenceId;
		mSendData = data;

		// Set before execute, so an instance whose execute throws still counts as sent and cannot
		// be retried.
		mSent = true;

		try {
			// File uploads pass 1 and every other content type passes 0. If execute throws, the
			// error is logged and the listener gets a finish state and a response carrying Canced.
			execute(getContentType() != Request.ContentType.File ? 0 : 1, new Void[0]);
		} catch (Exception e) {
			LogUtils.LOGD("HttpManager", "httpmanager execute()" + e.getMessage());
			requestFinish();
			Response response = new Response();
			response.setResponseCode(Response.ResponseCode.Canced);
			callback(response);
		}
	}
	
	/*
	 * 同步请求数据
	 * 注意：没有回调，直接返回Response
	 */
	public Response sendSyn(boolean isStartStateChange, int sequenceId, HashMap<String,Object> data){
		mSynSend = true;
		if (mSent) {
			throw new IllegalStateException("Cannot be sent: the send() method has already been executed "
					+ "(send() method can be executed only once)");
		}

		// With no listener, requestSart, requestFinish and callback all do nothing, so the result
		// comes back only as the return value.
		this.mDataListener = null;
		mIsStartStateChange = isStartStateChange;
		this.mSequenceId = sequenceId;
		mSendData = data;

		mSent = true;
		
		// Runs the whole request on the caller's thread; onPostExecute is not reached on this
		// path.
		return doInBackground(new Void[0]);
	}
	
	/*
	 * 取消请求
	 * 注意：只针对异步调用
	 */
	public boolean cancel(){
		// For a synchronous send this returns true without stopping anything.
		if(mSynSend){
			return true;
		}
		return super.cancel(false);
	}

	@Override
	public String getUrl() {
		// Default URL is empty; buildRequest passes whatever this returns to Request.setUrl.
		return ""; 
	}

	@Override
	public int getRequestMethod() {
		return Request.RequestMethod.Post;
	}

	@Override
	public int getContentType() {
		// With Body as the type and isNeedByte false, parserResult parses the response text as
		// JSON.
		return Request.ContentType.Body;
	}

	@Override
	public List<NameValuePair> getRequestProperties() {
		// A fresh list is built on each call, so a Request never shares it with another request.
		List<NameValuePair> mList = new ArrayList();
		mList.add(new BasicNameValuePair("Accept-Character", "utf-8"));
		mList.add(new BasicNameValuePair("Accept", "*/*"));
		return mList;
	}

	@Override
	public boolean isNeedByte() {
		return false;
	}

	protected void callback(Response response) {
		// Either a null listener or a null response drops the result silently.
		if (mDataListener != null && response != null) {
			mDataListener.onResult(mSequenceId, response);
		}
	}

	private void requestSart() {
		if (mDataListener != null && mIsStartStateChange) {
			mDataListener.onStateChange(0, mSequenceId, 0, 0);
		}
	}

	/**
	 * Reports upload progress (type 0) or download progress (any other type).
	 */
	public void requestDataStateChange(int type, long inPregressData, long total) {
		if (mDataListener != null && mIsStartStateChange) {
			// Type 0 maps to state 1, and every other type maps to state 2.
			if(type == 0){
				mDataListener.onStateChange(1, mSequenceId, inPregressData, total);
			}else{
				mDataListener.onStateChange(2, mSequenceId, inPregressData, total);
			}	
		}
	}

	private void requestFinish() {
		if (mDataListener != null && mIsStartStateChange) {
			mDataListener.onStateChange(3, mSequenceId, 0, 0);
		}
	}

	@Override
	protected Response doInBackground(Void... params) {
		// Runs on a pool thread for send and on the caller's thread for sendSyn.
		requestSart();

		Request request = buildRequest();
		LogUtils.LOGD(TAG,"[HttpManager] doInBackground >>>>> request=" + request.getUrl());
		Response response = HttpConnectorForApache.sendHttpRequest(request, this);
		LogUtils.LOGD(TAG,"[HttpManager] doInBackground >>>>> response=" + response.getData());
		// Only these HTTP outcomes have their body parsed; any other code, such as Canced, goes
		// straight to handleData with false.
		if (response.getResponseCode() == Response.ResponseCode.Succeed
				|| response.getResponseCode() == Response.ResponseCode.BadRequest
				|| response.getResponseCode() == Response.ResponseCode.UnAuthorized
				|| response.getResponseCode() == Response.ResponseCode.Forbidden
				|| response.getResponseCode() == Response.ResponseCode.NotFound
				|| response.getResponseCode() == Response.ResponseCode.Conflict
				|| response.getResponseCode() == Response.ResponseCode.InternalError) {
			parserResult(response);
			LogUtils.LOGD(TAG,"[HttpManager] doInBackground => response.result code["+response.getResultCode()+"] result desc["+response.getResultDesc()+"]");
			// parserResult can turn Succeed into ParseError, so the code is read again. For
			// example, a 200 response with body {"result":{"code":5,"msg":"x"}} ends up calling
			// handleData(response, false).
			if (response.getResponseCode() == Response.ResponseCode.Succeed) {
				LogUtils.LOGE(TAG, "doInBackground start handledata!");
				response.setObj(handleData(response, true));
			} else {
				LogUtils.LOGE(TAG, "reponse code is not 200!");
				response.setObj(handleData(response, false));
			}
		} else {
			LogUtils.LOGE(TAG, "reponse code is not 200!");
			response.setObj(handleData(response, false));
		}
		if (getIsReportData()) {
		}
		return response;
	}

	@Override
	protected void onPostExecute(Response response) {
		super.onPostExecute(response);
		// The finish state is sent before onResult, so a listener sees state 3 first.
		requestFinish();
		callback(response);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// A synchronous send gets no callback; an asynchronous one gets a finish state and a
		// response carrying Canced.
		if(!mSynSend){
			requestFinish();
			Response response = new Response();
			response.setResponseCode(Response.ResponseCode.Canced);
			callback(response);
		}
	}

	protected int getSequenceId() {
		return mSequenceId;
	}

	protected Map<String, Object> getSendData() {
		return mSendData;
	}

	protected HttpNetListener getHttpDataListener() {
		return mDataListener;
	}

	/**
	 * The return value is stored with setObj. success is true only when the response code is still
	 * Succeed after parsing.
	 */
	public abstract Object handleData(Response response, boolean success);

	private Request buildRequest() {
		Request request = new Request();
		request.setUrl(getUrl());
		LogUtils.LOGD("HttpManager","buildRequest geturl:" + request.getUrl());
		request.setBody(getBody());
		request.setRequestMethod(getRequestMethod());
		request.setContentType(getContentType());
		request.setRequestProperties(getRequestProperties());
		request.setNeedByte(isNeedByte());
		request.setIsStartStateChange(mIsStartStateChange);
		request.setIsUseCache(getIsUseCache());
		return request;
	}

	/**
	 * Runs only when h.a(responseData) is false and the request is Body type without byte mode. A
	 * body with no "result" key leaves both codes as they were. A malformed body, or a "result"
	 * block missing "code" or "msg", sets ParseError, as does any Error thrown while parsing.
	 */
	private void parserResult(Response response) {
		String responseData = response.getData();
		if (!h.a(responseData)) {
			if (getContentType() == Request.ContentType.Body
					&& !isNeedByte()) {
				JSONObject rjo;			
				try {
					rjo = new JSONObject(responseData);
					JSONObject resultObj;
					if (rjo.has("result")) {
						resultObj = rjo.getJSONObject("result");
						int resultCode = resultObj.getInt("code");
						String resultDesc = resultObj.getString("msg");
						response.setResultCode(resultCode);
						response.setResultDesc(resultDesc);
						if (resultCode != 0) {
							response.setResponseCode(Response.ResponseCode.ParseError);
						}
					}		
				} catch (JSONException e) {
					LogUtils.LOGE(TAG, e.getMessage() + "json is:"
							+ response.getData());
					response.setResponseCode(Response.ResponseCode.ParseError);
				} catch (Error e) {
					response.setResponseCode(Response.ResponseCode.ParseError);
				}
			}
		}

	}
}
