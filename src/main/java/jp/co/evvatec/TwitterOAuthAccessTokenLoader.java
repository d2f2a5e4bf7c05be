/*
 * Exchanges the request token and verifier for an access token through OAuthAuthorization, off the
 * main thread. The result is delivered to TwitterOAuthAccessTokenCallBacks.onLoadFinished.
 */
package jp.co.evvatec;

import android.app.Activity;
import android.support.v4.content.AsyncTaskLoader;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;

public class TwitterOAuthAccessTokenLoader extends AsyncTaskLoader<AccessToken>
{

	private OAuthAuthorization m_OAuthAuthorization = null;
	private RequestToken m_RequestToken = null;
	private String m_Verifier = "";
	
	public TwitterOAuthAccessTokenLoader(Activity _context, OAuthAuthorization _oauth, RequestToken _reqToken, String _verifier)
	{
		super(_context);
        m_OAuthAuthorization = _oauth;
        m_RequestToken = _reqToken;
        m_Verifier = _verifier;
	}
	
	
	@Override
	public synchronized AccessToken loadInBackground()
	{
		try {
			return m_OAuthAuthorization.getOAuthAccessToken(m_RequestToken, m_Verifier);
		} catch (TwitterException e) {
			// A failed exchange yields null, which the callbacks treat as nothing to save.
			return null;
		}
	}
	
}
