/*
 * Holds process-wide static state for posting to Twitter and for sharing text to another messaging
 * app. RequestOAuth or IsAccessTwitter must run first, since they set the activity used for toasts
 * and load the saved access token. When no token is found, RequestOAuth fetches a request token
 * and opens the login page in a browser; CallBackActivity handles the redirect. The PostTweet
 * overloads then post with the consumer pair and the token, and they return at once while m_Token
 * is null.
 */
package jp.co.evvatec;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

public class SNSManager {

	/**
	 * This is the request token of the login in progress. CallBackActivity reads it with m_oAuth
	 * and closes without an exchange when it is null.
	 */
	public static RequestToken m_Req = null;
	public static OAuthAuthorization m_oAuth = null;
	    
	private static Activity MainActivity = null;
	private static String ConsumerKey = "";
	private static String ConsumerSecret = "";
    /**
     * This is the cached access token; null means this process knows of no login.
     */
    private static AccessToken m_Token = null;

	public static void RequestOAuth(Activity _activity, String _consumerKey, String _consumerSecretKey)
	{
		MainActivity = _activity;
		// Preferences are read only while nothing is cached, so a token loaded earlier stays in
		// use.
		if(m_Token == null)
		    m_Token = LoadAccessToken(_activity);
		
		ConsumerKey = _consumerKey;
		ConsumerSecret = _consumerSecretKey;

		// With a token in hand no login is needed, and the consumer pair is still kept for
		// PostTweet.
		if(m_Token != null)
			return;

		Configuration _conf = ConfigurationContext.getInstance();
		
		m_oAuth = new OAuthAuthorization(_conf);
		m_oAuth.setOAuthConsumer(ConsumerKey, ConsumerSecret);
		
		try {
			String _packageName = _activity.getPackageName();
			// Fetching the request token is a network call. On failure the login stops and m_Req
			// keeps its earlier value.
			m_Req = m_oAuth.getOAuthRequestToken(_packageName + ".callback://CallBackActivity");
		} catch (TwitterException e) {
			e.printStackTrace();
			return;
		}

		// 作成したUrl通りにログインページへ飛ばす
		String _uri = m_Req.getAuthorizationURL();
		_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_uri)));
	}
	
	public static void PostTweet(String _text, String _lang)
	{
        if(m_Token == null)
            return;
        
        // Each post builds a new Twitter client from the stored consumer pair and the cached
        // token.
        Twitter _twitter = new TwitterFactory().getInstance();
        _twitter.setOAuthConsumer(ConsumerKey, ConsumerSecret);
        _twitter.setOAuthAccessToken(m_Token);

        try {
			_twitter.updateStatus(_text);
			// The result toast shows LanguageManager text 11 on success and text 12 on a
			// TwitterException.
			ToastView(MainActivity, LanguageManager.getText(11));
		} catch (TwitterException e) {
			e.printStackTrace();
			ToastView(MainActivity, LanguageManager.getText(12));
		}
	}

	public static void PostTweet(String _text, byte[] _pngImage, String _lang)
	{
        if(m_Token == null)
            return;
        
        Twitter _twitter = new TwitterFactory().getInstance();
        _twitter.setOAuthConsumer(ConsumerKey, ConsumerSecret);
        _twitter.setOAuthAccessToken(m_Token);

        StatusUpdate _status = new StatusUpdate(_text);
        // The PNG bytes go up as media together with the status in a single updateStatus call.
        InputStream _image = new ByteArrayInputStream(_pngImage);
        
        _status.media("test", _image);

        try {
			_twitter.updateStatus(_status);
			ToastView(MainActivity, LanguageManager.getText(11));
		} catch (TwitterException e) {
			e.printStackTrace();
			ToastView(MainActivity, LanguageManager.getText(12));
		}
	}
	
	private static AccessToken LoadAccessToken(Activity _activity)
	{
		// This reads the file and keys that TwitterOAuthAccessTokenCallBacks writes. Both values
		// must be present, or the result is null.
		SharedPreferences pref = _activity.getSharedPreferences("ACCESS_TOKEN", Activity.MODE_PRIVATE);
		String _key = pref.getString("ACCESS_TOKEN_KEY", null);
		String _secret = pref.getString("ACCESS_TOKEN_SECRET_KEY", null);
		
		if(_key != null && _secret != null)
			return new AccessToken(_key, _secret);
		
		return null;
	}
	
	public static void PostLine(Activity _activity, String _text)
	{
		if(IsInstallLine(_activity))
		{
			try {
				String _encodeTxt = URLEncoder.encode(_text);
				String _lineComment = "line://msg/text/"+_encodeTxt;
				Intent _intent = Intent.parseUri(_lineComment,Intent.URI_INTENT_SCHEME);
				_activity.startActivity(_intent);
			} catch (Exception e) {
				return;
			}
		}else{
			// When the app is not installed, its store page opens instead.
			Uri _uri = Uri.parse("market://details?id=jp.naver.line.android");
			Intent _intent = new Intent(Intent.ACTION_VIEW, _uri);
			_activity.startActivity(_intent);
		}
	}

	private static boolean IsInstallLine(Activity _activity)
	{
		String _appId = "jp.naver.line.android";
		PackageManager _pm = _activity.getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, and that is
			// the only check made.
			_pm.getPackageInfo(_appId, PackageManager.GET_ACTIVITIES);
		}
		catch(PackageManager.NameNotFoundException _nfe)
		{
			return false;
		}
		
		return true;
	}
	
	public static boolean IsAccessTwitter(Activity _activity)
	{
		// PostTweet shows its toast on this activity when RequestOAuth has not run in this process.
		MainActivity = _activity;
		// Preferences are always reread here, so a token saved by the callback after the last
		// RequestOAuth is picked up.
		m_Token = LoadAccessToken(_activity);
		if(m_Token != null)
			return true;
		
		return false;
	}
	
	public static void getFollowList()
	{
	}
	
	public static void ToastView(final Activity _activity, final String _msg)
	{
		// Toasts must be created on the UI thread, so posting through runOnUiThread lets PostTweet
		// call this from any thread.
		_activity.runOnUiThread(new Runnable(){
		    public void run(){
		    	Toast.makeText(_activity, _msg, Toast.LENGTH_LONG).show();
		    }
		});
	}
}
