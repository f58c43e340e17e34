/*
 * Fetches one page of the real-time photo stream and gives subclasses a list of RealTimePhoto
 * objects. execute sends pageSize and offset as query parameters to v2/photoStream. The success
 * callback passes the body to parseJson, which streams it with Jackson and finds the "results"
 * field; parsePhotos then builds one RealTimePhoto per array element. A parse IOException or an
 * HTTP failure ends in the no-argument onFailure hook, while a body without "results" still
 * reaches onSuccess with an empty list.
 */
package com.rennora.rennora.commands;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.RealTimePhoto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GetRealTimePhotosPagedCommand extends Command {
	
	private static final String FIELD_RESULTS = "results";
	
	private final String mUserId;
	private final int mPageSize;
	private final int mOffset;

	public GetRealTimePhotosPagedCommand(String userId, int pageSize, int offset) {
		mUserId = userId;
		mPageSize = pageSize;
		mOffset = offset;
	}
	
	@Override
	public void execute() {
		RequestParams requestParams = new RequestParams();
		requestParams.put("pageSize", String.valueOf(mPageSize));
		requestParams.put("offset", String.valueOf(mOffset));
		RennoraHttpClient.get("v2/photoStream", requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					List<RealTimePhoto> photoList = parseJson(response);
					// The qualified this reaches the command's hook, because the handler's own
					// onSuccess methods would shadow an unqualified call.
					GetRealTimePhotosPagedCommand.this.onSuccess(photoList);
				}
				catch (IOException e) {
					Log.e(TAG, "Error parsing flyers.", e);
					GetRealTimePhotosPagedCommand.this.onFailure();
				}
			}
			@Override
			public void onFailure(Throwable e, String response) {
				GetRealTimePhotosPagedCommand.this.onFailure();
			}
		});
	}
	
	private List<RealTimePhoto> parseJson(String response) throws IOException {
		if (!TextUtils.isEmpty(response)) {
			JsonFactory f = new JsonFactory();
			JsonParser jp = f.createJsonParser(response);
			// A first token other than START_OBJECT is only logged, and the loop below still runs.
			if (jp.nextToken() != JsonToken.START_OBJECT) {
				Log.e(TAG, "JSON parsing error: First element of response was not an object.");
			}
			// A null token means end of input, so a body that ends before its closing brace still
			// leaves the loop.
			while (jp.nextToken() != JsonToken.END_OBJECT && jp.getCurrentToken() != null) {
				String fieldName = jp.getCurrentName();
				jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
				if (TextUtils.equals(fieldName, FIELD_RESULTS)) {
					// Returns as soon as "results" is read, so any fields after it are never
					// parsed.
					return parsePhotos(jp);
				}
				else {
					// Scalar values need no skipping, since the next nextToken moves past them;
					// containers are skipped whole so their inner field names are not read as
					// top-level ones.
					if (jp.getCurrentToken() == JsonToken.START_OBJECT ||
							jp.getCurrentToken() == JsonToken.START_ARRAY) {
						jp.skipChildren();
					}
				}
			}
		}
		return new ArrayList<RealTimePhoto>();
	}
	
	private List<RealTimePhoto> parsePhotos(JsonParser jp) throws IOException {
		List<RealTimePhoto> photoList = new ArrayList<RealTimePhoto>();
		// The parser sits on the value of "results": VALUE_NULL gives an empty list, and any other
		// value is expected to be START_ARRAY.
		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			// Each nextToken lands on the next element's first token; the loop depends on the
			// RealTimePhoto constructor leaving the parser on that element's last token, so the
			// following call reaches the next element or END_ARRAY.
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				RealTimePhoto photo = new RealTimePhoto(jp);
				photoList.add(photo);
			}
		}
		return photoList;
	}
	
	/**
	 * Called after a successful parse, possibly with an empty list; it does nothing unless
	 * overridden.
	 */
	public void onSuccess(List<RealTimePhoto> photos) {
		// for subclasses
	}
	public void onFailure() {
		// for subclasses
	}

	private static final String TAG = "GetRealTimePhotosPagedCommand";
}
