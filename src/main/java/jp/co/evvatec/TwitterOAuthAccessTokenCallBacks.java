/*
 * Drives the access-token exchange started by CallBackActivity. The loader is built from the
 * request token and verifier. When it finishes, a non-null token is saved to the ACCESS_TOKEN
 * preferences, where SNSManager.LoadAccessToken reads it, and the activity finishes either way.
 */
package jp.co.evvatec;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;

public class TwitterOAuthAccessTokenCallBacks implements LoaderManager.LoaderCallbacks<AccessToken>
{

	private Activity m_Context;
	private OAuthAuthorization m_OAuthAuthorization = null;
	private RequestToken m_RequestToken = null;
	private String m_Verifier = "";

	public TwitterOAuthAccessTokenCallBacks(Activity _context, OAuthAuthorization _oauth, RequestToken _reqToken, String _verifier)
	{
		m_Context = _context;
		m_OAuthAuthorization = _oauth;
		m_RequestToken = _reqToken;
		m_Verifier = _verifier;
	}

	@Override
	public Loader<AccessToken> onCreateLoader(int id, Bundle args) {
		TwitterOAuthAccessTokenLoader loader = new TwitterOAuthAccessTokenLoader(m_Context, m_OAuthAuthorization, m_RequestToken, m_Verifier);
		// The loader does not start work by itself, so forceLoad starts loadInBackground at once.
		loader.forceLoad();
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<AccessToken> loader, AccessToken _accessToken) {
		
		if(_accessToken != null){
			SharedPreferences pref = m_Context.getSharedPreferences("ACCESS_TOKEN", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("ACCESS_TOKEN_KEY", _accessToken.getToken());
			editor.putString("ACCESS_TOKEN_SECRET_KEY", _accessToken.getTokenSecret());
			// commit writes synchronously, so both keys are stored before finish runs.
			editor.commit();
		
		}
		
		m_Context.finish();
	}

	@Override
	public void onLoaderReset(Loader<AccessToken> loader) {
		
	}
}
