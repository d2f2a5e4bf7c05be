/*
 * Takes the browser redirect that ends a Twitter login and starts exchanging its verifier for an
 * access token, using the request token and OAuthAuthorization that SNSManager.RequestOAuth left
 * in static fields.
 */
package jp.co.evvatec;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class CallBackActivity
	extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Uri uri = getIntent().getData();
		
		String packageName = this.getPackageName();
		
		if(uri != null && uri.toString().startsWith(packageName + ".callback://CallBackActivity")) {
			String denied = uri.getQueryParameter("denied");
		
			// With no request token left, as after Android ended the app during the login, it closes too.
			if(denied != null || SNSManager.m_Req == null)
			{
				finish();
			}else{
				String verifier = uri.getQueryParameter("oauth_verifier");
				
				TwitterOAuthAccessTokenCallBacks callBacks = new TwitterOAuthAccessTokenCallBacks(this, SNSManager.m_oAuth, SNSManager.m_Req, verifier);
				getSupportLoaderManager().initLoader(0, null, callBacks);
			}
		}
	}
}
