/*
 * Stand-in for the Facebook SDK 3 Request: Graph requests answered from an in-memory Graph, no
 * network. It holds the signed-in stand-in user ("me"), the me/feed posts (a post needs the
 * publish_actions permission) and the app requests sent through WebDialog. /fql answers
 * "SELECT fields FROM table" (tables user, stream, apprequest; no WHERE is applied, the Graph holds
 * one user) with a data array of those rows. Every request needs an open Session. Answers reach the
 * callbacks on the main looper.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	private static final Map<String, JSONArray> TABLES = new HashMap<String, JSONArray>();
	private static final JSONObject ME = new JSONObject();
	private static int sLastId = 0;

	static {
		try {
			ME.put("id", "100000000000001").put("uid", "100000000000001").put("name", "Stand-in User")
					.put("username", "stand.in.user");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		TABLES.put("user", new JSONArray().put(ME));
		TABLES.put("stream", new JSONArray());
		TABLES.put("apprequest", new JSONArray());
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		executeBatchAsync(new Request(session, "me", null, HttpMethod.GET,
				response -> callback.onCompleted((GraphUser) response.getGraphObject(), response)));
	}

	public static RequestAsyncTask executeBatchAsync(Request... requests) {
		RequestAsyncTask task = new RequestAsyncTask(requests);
		task.execute();
		return task;
	}

	void complete() {
		callback.onCompleted(answer());
	}

	private Response answer() {
		if (session == null || !session.isOpened())
			return error("An open session is required");
		String path = graphPath.replaceFirst("^/", "");
		try {
			if (path.equals("me") && httpMethod == HttpMethod.GET)
				return ok(ME);
			if (path.equals("me/feed") && httpMethod == HttpMethod.POST) {
				if (!session.getPermissions().contains("publish_actions"))
					return error("(#200) The user hasn't authorized the application to perform this action");
				return ok(new JSONObject().put("id", store("stream", "post_id", parameters)));
			}
			if (path.equals("fql") && httpMethod == HttpMethod.GET)
				return fql(parameters.getString("q", ""));
		} catch (JSONException e) {
			return error(e.getMessage());
		}
		return error("Unknown path " + graphPath);
	}

	private static Response fql(String query) throws JSONException {
		Matcher m = Pattern.compile("(?i)select\\s+(.+?)\\s+from\\s+(\\w+)").matcher(query);
		JSONArray rows = m.find() ? TABLES.get(m.group(2).toLowerCase(Locale.US)) : null;
		if (rows == null)
			return error("(#601) Parser error: " + query);
		JSONArray data = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = new JSONObject();
			for (String field : m.group(1).split(","))
				row.putOpt(field.trim(), rows.getJSONObject(i).opt(field.trim()));
			data.put(row);
		}
		return ok(new JSONObject().put("data", data));
	}

	/** Keeps the parameters as a new row of table under a new id, which it returns (WebDialog's too). */
	public static String store(String table, String idKey, Bundle params) {
		String id = ME.optString("id") + "_" + ++sLastId;
		try {
			JSONObject row = new JSONObject().put(idKey, id);
			if (params != null)
				for (String key : params.keySet())
					row.put(key, params.getString(key));
			TABLES.get(table).put(row);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return id;
	}

	private static Response ok(final JSONObject object) {
		return new Response(new GraphUser() {
			public JSONObject getInnerJSONObject() {
				return object;
			}

			public String getId() {
				return object.optString("id", null);
			}

			public String getName() {
				return object.optString("name", null);
			}

			public String getUsername() {
				return object.optString("username", null);
			}
		}, null);
	}

	private static Response error(String message) {
		return new Response(null, new FacebookRequestError(message));
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
