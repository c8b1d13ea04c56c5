/*
 * Wraps the Facebook Android SDK session for the game. Init creates a UiLifecycleHelper wired to
 * statusCallback, and SDK session changes reach onSessionStateChange through that callback.
 * onSessionStateChange records the app ID and token, fetches user info, replays a post held for
 * publish reauthorization, and reports the state to native code via Facebook.SendMessage. Post
 * turns a JSON object into the static mPostFeedBundle and publishes it through a feed WebDialog or
 * a silent POST to me/feed, while Request opens an app-requests dialog. Dialogs and Graph requests
 * are launched with runOnUiThread. The activity lifecycle calls must be forwarded in order so
 * uiHelper tracks the session.
 */
package com.galnenix.plugins.fb;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.galnenix.plugins.Platform;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class FacebookImpl
{
	public  static FacebookImpl mInstance = null;
	
	/**
	 * Progress markers for login and feed posting. The move to LoginComplete happens only if some
	 * caller has already set currentState to Login.
	 */
	public static enum States
	{
		Invalid,
		Login,
		LoginComplete,
		PostFeed,
		PostFeedRequestPermissions,
		PostFeedRequestPermissionsComplete,
		PostFeedComplete,
	}

	public static States							currentState					= States.Invalid;

	private static final List<String> 				PERMISSIONS 					= Arrays.asList("publish_actions");
	/**
	 * Bundle key under which pendingPublishReauthorization is written by onSaveInstanceState and
	 * read back by Init.
	 */
	private static final String 					PENDING_PUBLISH_KEY 			= "pendingPublishReauthorization";
	/**
	 * Post waiting to be published, set by Post. The dialog path clears it on any outcome; the
	 * quiet path clears it only on success, so a failed post stays available for a later
	 * publishStory.
	 */
	private static Bundle							mPostFeedBundle 				= null;
	/**
	 * Consumed by publishStory: true shows the feed dialog once, then falls back to quiet posting.
	 */
	private static boolean 							mShowFeedDialog 				= false;
	private static WebDialog						mRequestDialog					= null;
	
	private String 									mAppID 							= null;
	private String 									mAccessToken 					= null;
	private UiLifecycleHelper 						uiHelper 						= null;
	private boolean 								isResumed 						= false;
	/**
	 * Set when publish permissions are requested while a post is stored. Cleared, and the post
	 * published, on the next OPENED_TOKEN_UPDATED.
	 */
	private boolean 								pendingPublishReauthorization 	= false;
	/**
	 * Last bundle handed to onSaveInstanceState. Init restores from it only if it was set before
	 * Init ran on this instance.
	 */
	private Bundle									mSavedInstanceState				= null;
	private HashMap<String,String> 					mUserInfo 						= null;
	private boolean 								mUserInfoRetrievalComplete 		= false;

	/**
	 * Last state passed through onSessionStateChange. It filters out repeats, such as the state
	 * onResume replays after the SDK has already reported it.
	 */
	private SessionState 							mPreviousState 					= null;

	public void Init()
	{
		/* Store the instance */
		mInstance = this;
		
		/* Check if there is a pending post feed after login */
		if (mSavedInstanceState != null) 
		{
			// Defaults to false when the bundle lacks the key.
			pendingPublishReauthorization = mSavedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
		}

        uiHelper = new UiLifecycleHelper(Cocos2dxHelper.getActivity(), statusCallback);
        // Must precede the other uiHelper lifecycle calls forwarded below.
        uiHelper.onCreate(mSavedInstanceState);
	}
	
    public void Login ( boolean allowLoginUI )
    {
    	Platform.log("FacebookImpl.Login()");
    	
    	/* Check if the session is in desired state. Otherwise process accordingly */
        if (Session.getActiveSession().isOpened() || Session.getActiveSession().isClosed()) 
        { 
        	if (allowLoginUI) 
        	{
        		Platform.log("FacebookImpl.Login(), calling Session.openActiveSession()");
                Session.openActiveSession(Cocos2dxHelper.getActivity(), true, statusCallback);
            }
        }
        else
        {
        	Platform.log("FacebookImpl.Login(), " + Session.getActiveSession().getState());
        	// A session in CREATED_TOKEN_LOADED has a cached token and can open without UI, so it
        	// is opened even when allowLoginUI is false. SSO_WITH_FALLBACK uses the native app
        	// when present, otherwise a web dialog.
        	if (allowLoginUI || (SessionState.CREATED_TOKEN_LOADED == Session.getActiveSession().getState()))
        	{
        		Platform.log("FacebookImpl.Login(), calling Session.getActiveSession().openForRead()");
            	Session.getActiveSession().openForRead(new Session.OpenRequest(Cocos2dxHelper.getActivity())
                                 	   .setCallback(statusCallback)
                                 	   .setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK));
        	}
        }
    }
	
    public void Logout ()
    {
    	Platform.log("FacebookImpl.Logout()");
		// Clears local copies first, so GetAppID and GetUserInfo stop returning the old user's
		// values.
		mAppID = "";
		mAccessToken = null;
		if ( null != mUserInfo )
		{
			mUserInfo.clear();
		}
		
		Session session = Session.getActiveSession();
		if ( !session.isClosed() )
		{
			// Also drops the cached token, so a later Login(false) has nothing to reopen silently.
			session.closeAndClearTokenInformation();
		}
    }
    
    /**
     * True when every element of subset is in superset, and true for an empty subset. For example,
     * ["publish_actions"] against ["basic_info"] gives false.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) 
    {
        for (String string : subset) 
        {
            if (!superset.contains(string)) 
            {
                return false;
            }
        }
        return true;
    }
    
    public void Request ( final String params )
    {
		try
		{
			// params must be a JSON object. Each value is coerced to a string into the Bundle, and
			// a parse error is logged with no dialog shown.
			JSONObject jObject = new JSONObject(params);
			Iterator<String> keys = jObject.keys();
			
			Bundle requestParams = new Bundle();
			while( keys.hasNext() )
			{
				String key = keys.next();
				requestParams.putString(key, jObject.getString(key));  // Looks up the key and bundles it
				Platform.log("Key:" + key + " | Value:" + jObject.getString(key));
			}
			
			showDialogWithoutNotificationBar("apprequests",requestParams);
		}
		catch (Exception e)
		{
			Platform.printStackTrace(e);
		}
    }
    
    private void showDialogWithoutNotificationBar(String action, final Bundle params) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() 
            {
	    	    // The reference lives only while the dialog is open; the completion listener
	    	    // clears it.
	    	    mRequestDialog = (new WebDialog.RequestsDialogBuilder(Cocos2dxHelper.getActivity(),
	    	        Session.getActiveSession(), params))
	    	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

		    	            @Override
		    	            public void onComplete(Bundle values,
		    	                FacebookException error) {
	    	            	mRequestDialog = null;
	    	                // Cancellation is checked before the generic error because
	    	                // FacebookOperationCanceledException is itself a FacebookException.
	    	                // Native code receives "cancelled", "failed" or "success".
	    	                if (error != null && error instanceof FacebookOperationCanceledException) 
	    	                {
	    	                	Facebook.SendMessage("onFacebookRequestComplete","cancelled");
	    	                }
	    	                else if (error != null)
	    	                {
	    	                	Facebook.SendMessage("onFacebookRequestComplete","failed");
	    	                }
	    	                else
	    	                {
	    	                	Facebook.SendMessage("onFacebookRequestComplete","success");
	    	                }
	    	            }
	    	        }).build();
	    	    
	    	    mRequestDialog.show();
	    	}
        });
    }
    
    /**
     * Shows the feed dialog prefilled from mPostFeedBundle. Whatever the outcome, the stored post
     * is dropped, state becomes PostFeedComplete, and native code receives the post id,
     * "cancelled" or "error".
     */
    private void publishStoryWithDialog() 
    {
    	Platform.log("FacebookImpl.publishStoryWithDialog( )");
    	
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
            	
            	WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(Cocos2dxHelper.getActivity(),
                        Session.getActiveSession(),
                        mPostFeedBundle))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values,
                                FacebookException error) 
                            {
                            	mPostFeedBundle = null;
                            	currentState = States.PostFeedComplete;

                                if (error == null) 
                                {
                                    // When the story is posted, echo the success
                                    // and the post Id.
                                    final String postId = values.getString("post_id");
                                    if (postId != null) 
                                    {
                                    	Facebook.SendMessage("onFacebookPostFeedComplete",postId);
                                    } 
                                    else 
                                    {
                                        // User clicked the Cancel button
                                    	Facebook.SendMessage("onFacebookPostFeedComplete","cancelled");
                                    }
                                } 
                                else if (error instanceof FacebookOperationCanceledException) 
                                {
                                    // User clicked the "x" button
                                	Facebook.SendMessage("onFacebookPostFeedComplete","cancelled");
                                } 
                                else 
                                {
                                    // Generic, ex: network error
                                	Facebook.SendMessage("onFacebookPostFeedComplete","error");
                                }
                            }

                        }).build();
            	
                feedDialog.show();
            }
        });
    }
    
    /**
     * Posts mPostFeedBundle to me/feed with no UI. On an SDK error, a toast shows the message,
     * while the bundle and currentState are left as they were and native code is not notified.
     */
    private void publishStoryQuietly() 
    {
       	Platform.log("FacebookImpl.publishStoryQuietly( )");
    	
       Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() { 
            @Override 
            public void run() 
            {
				final Session session = Session.getActiveSession(); 

            	Request.Callback callback= new Request.Callback() 
            	{       
					@Override public void onCompleted(Response response) 
					{
		            	Platform.log("FacebookImpl.publishStoryQuietly.OnComplete("+response+")");		            	
		            	
		            	FacebookRequestError error = response.getError();
		            	if (error != null) 
		            	{
		            		Toast.makeText(Cocos2dxHelper.getActivity().getApplicationContext(),
		                   	error.getErrorMessage(),
		                   	Toast.LENGTH_SHORT).show();
		            	} 
		            	else 
		            	{
		            		mPostFeedBundle = null;
		            		currentState = States.PostFeedComplete;
		            		try 
		            		{
		            			// The new post's id comes from the "id" field of the response
		            			// JSON. If it is missing, the exception is logged and no message
		            			// is sent.
		            			final String postId = response.getGraphObject().getInnerJSONObject().getString("id");
		            			Facebook.SendMessage("onFacebookPostFeedComplete",postId);
		            		}
		            		catch (Exception e)
		            		{
		            			Platform.printStackTrace(e);
		            		}
		            	}
		            }   
				};
                // mPostFeedBundle is read when this Runnable executes on the UI thread, not when
                // publishStoryQuietly was called.
                Request request = new Request(session, "me/feed", mPostFeedBundle, HttpMethod.POST, callback);             
                RequestAsyncTask task = new RequestAsyncTask(request);      
                task.execute();
            }     
        });
    }
    
    private void publishStory() 
    {
    	// Resetting the flag means a later replay of the same post, for example after
    	// reauthorization, goes through publishStoryQuietly unless Post sets the flag again.
    	if ( mShowFeedDialog )
    	{
    		mShowFeedDialog = false;
    		publishStoryWithDialog();
    	}
    	else
    	{
    		publishStoryQuietly();
    	}
    }
    
    /**
     * Does nothing if the permission is already granted. Otherwise it asks for it as a publish
     * permission on the UI thread.
     */
    public void RequestPermission(String permission)
    {
    	Platform.log("FacebookImpl.RequestPermission(" + permission + ")");
    	
	    final Session session = Session.getActiveSession();
	    List<String> permissions = session.getPermissions();
	    // Wraps the single permission as a one-element list so isSubsetOf can test it.
	    final List<String> newPermissions = Arrays.asList(permission);
	    
	    if (!isSubsetOf(newPermissions, permissions))
	    {
	        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() 
	        {
	            @Override
	            public void run() 
	            {
	            	// Set before the request, when a post is stored, so that onSessionStateChange
	            	// publishes it once the token is updated. The last state seen is forgotten, so
	            	// this request's outcome counts even if it repeats an earlier reauthorization's.
	            	pendingPublishReauthorization = (null != mPostFeedBundle);
	            	mPreviousState = null;
	            	currentState = States.PostFeedRequestPermissions;
        	    	Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(Cocos2dxHelper.getActivity(), newPermissions);
        	    	session.requestNewPublishPermissions(newPermissionsRequest);
	            }
	        });
	    }     		
    }
    
    /**
     * Checks the one permission against what the active session currently grants; it makes no
     * network call.
     */
    public boolean HasPermission(String permission)
    {
    	Platform.log("FacebookImpl.HasPermission(" + permission + ")");
    	
    	boolean hasPermission = false;
    	
	    Session session = Session.getActiveSession();
	    List<String> permissions = session.getPermissions();
	    final List<String> newPermissions = Arrays.asList(permission);
	    
	    hasPermission = isSubsetOf(newPermissions, permissions);
	    
	    return hasPermission;
    }
    
    /**
     * Each call replaces any stored post and the dialog flag. For example,
     * Post("{\"message\":\"hi\"}", false) stores {message=hi} and posts it quietly at once.
     */
    public void Post(String paramsStr, boolean showDialog)
    {
		try
		{
			JSONObject jObject = new JSONObject(paramsStr);
			Iterator<String> keys = jObject.keys();
			
	    	Bundle params = new Bundle();
	    	while( keys.hasNext() )
			{
				String key = keys.next();
				params.putString(key, jObject.getString(key));  // Looks up the key and bundles it
				Platform.log("Key:" + key + " | Value:" + jObject.getString(key));
			}
			
	    	mPostFeedBundle = params;
	    	
	    	mShowFeedDialog = showDialog;
	    	
	    	// The active session can be null before any session exists; the post then stays stored
	    	// until a later publishStory.
	    	if ( Session.getActiveSession() != null )
	    	{
	    		publishStory();
	    	}
		}
		catch (Exception e)
		{
			Platform.printStackTrace(e);
		}
    }
    
	/**
	 * Receives SDK status changes through statusCallback, plus the state onResume replays. For
	 * example, a callback with OPENED then a replayed OPENED sends one onFacebookLoginComplete
	 * with "OPENED".
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) 
	{
    	Platform.log("FacebookImpl.onSessionStateChange( " + session + "," + state + "," + exception + " )");
    	
    	// Transient OPENING and CLOSED states never complete a login.
    	if ( (SessionState.OPENING != state) && (SessionState.CLOSED != state) )
    	{
    		if ( (States.Login == currentState) && session.isOpened() )
    		{
    			currentState = States.LoginComplete;
    		}
    	}

    	// mPreviousState starts null and equals(null) is false, so the first state is always
    	// processed. Only a change from the last seen state goes on.
    	if ( !state.equals(mPreviousState) )
    	{
   			mPreviousState = state;
   		
   	        // A held post is published only after the token gains new permissions, which the SDK
   	        // reports as OPENED_TOKEN_UPDATED.
   	        if (pendingPublishReauthorization &&
   	        	    state.equals(SessionState.OPENED_TOKEN_UPDATED)) 
   	        {
   	        	pendingPublishReauthorization = false;
   	        	publishStory();
   	        }
   		
   			// Each new opened state refreshes the app ID and token and starts a fresh user-info
   			// fetch.
   			if ( session.isOpened() )
   			{
   				mAppID = session.getApplicationId();
   				mAccessToken = session.getAccessToken();
   				
   				RetrieveUserInfo();
   			}
   			
   			Facebook.SendMessage("onFacebookLoginComplete",state.toString());
    	}
    }
    
    /**
     * Starts an async /me request on the UI thread. Its result arrives in
     * onUserInfoRequestComplete through userInfoRequestCallback.
     */
    public void RetrieveUserInfo()
    {
    	mUserInfoRetrievalComplete = false;

        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
        		Request.executeMeRequestAsync(Session.getActiveSession(), userInfoRequestCallback);
            }
        });    	
    }
    
	public void onUserInfoRequestComplete( GraphUser user, Response response )
	{
    	Platform.log("FacebookImpl.OnUserInfoRequestComplete(" + user + " ," + response + ")");    	
    	
    	// On success the map is cleared and refilled with id, name and username. On error the old
    	// entries stay and native code receives "failed".
    	if ( null == response.getError() )
		{
	    	if ( null == mUserInfo )
	    	{
	    		mUserInfo = new HashMap<String,String>();
	    	}
    	
	    	mUserInfo.clear();
	    	mUserInfo.put("id", user.getId());
	    	mUserInfo.put("name", user.getName());
	    	mUserInfo.put("username", user.getUsername());
	    	
	    	Facebook.SendMessage("onUserInfoRetreivalComplete","success");
		}
		else
		{
			Facebook.SendMessage("onUserInfoRetreivalComplete","failed");
		}
	}

    /**
     * Returns "" when no info has been fetched or the key is not one of the three stored.
     */
    public String GetUserInfo(String key)
    {
    	String value = "";
    	
    	if ( null == mUserInfo )
    	{
    		value = "";
    	}
    	else
    	{
    		value = mUserInfo.get(key);
    		if ( null == value )
    		{
    			value = "";
    		}
    	}
    	
    	return value;
    }

    public String GetAppID()
    {
    	return mAppID;
    }
    
    public String GetAccessToken()
    {
    	return mAccessToken;
    }
    
    
    /**
     * Builds a GET on /fql with the query as "q" on the calling thread, then executes it from the
     * UI thread. The "data" array is sent to native code as a JSON string; a missing graph object
     * or array is logged, and nothing is sent.
     */
    public static void FQLQuery(String query) 
    {
    	Bundle params = new Bundle();
    	params.putString("q", query);
    	Session session = Session.getActiveSession();
    	final Request request = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback() 
    	{
    		public void onCompleted(Response response) 
    		{
    			try
    			{
	    			GraphObject go  = response.getGraphObject();
	    			Facebook.SendMessage("onFQLQueryComplete",go.getInnerJSONObject().getJSONArray("data").toString());
    			}
    			catch( Exception e )
    			{
    				Platform.printStackTrace(e);
    			}
    		}
    	});
    	
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
            	Request.executeBatchAsync(request);
            }
        }); 

    }
    
    public void onPause()
    {
        uiHelper.onPause();
        isResumed = false;
    }
	
    public void onDestroy()
    {
    	Platform.log("FacebookImpl.onDestroy()");

        uiHelper.onDestroy();
    }
	
    public void onResume()
    {
        uiHelper.onResume();
        isResumed = true;

        Session session = Session.getActiveSession();
        // Replays the current opened or closed state so changes made while paused reach
        // onSessionStateChange. mPreviousState stops an already reported state from being sent
        // twice.
        if (session != null && (session.isOpened() || session.isClosed())) 
        {
        	onSessionStateChange(session, session.getState(), null);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	Platform.log("FacebookImpl.onActivityResult()");

    	uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    public void onSaveInstanceState(Bundle outState) 
    {
    	Platform.log("FacebookImpl.onSaveInstanceState()");

    	// Writes the flag so Init can restore a pending post, and keeps the bundle for that Init.
    	outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
    	mSavedInstanceState = outState;
        uiHelper.onSaveInstanceState(outState);
    }
    
    /**
     * Adapts the SDK's GraphUser callback to onUserInfoRequestComplete.
     */
    private Request.GraphUserCallback userInfoRequestCallback = new Request.GraphUserCallback()
    {
    	public void onCompleted(GraphUser user, Response response) 
    	{
    		onUserInfoRequestComplete(user,response);
    	}
    };
    
    /**
     * Field initialisers run during construction, so this callback is ready before Init passes it
     * to UiLifecycleHelper and Login passes it to the session.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() 
    {
    	public void call(Session session, SessionState state, Exception exception) 
    	{
    		onSessionStateChange(session, state, exception);
    	}
    };
}
