/*
 * Tests SNSManager's Twitter login, tweeting, LINE sharing and toasts under Robolectric, against a
 * TwitterStub server on the port of twitter4j's REST base URL. The stub runs once for the whole
 * class; setUp clears its recorded posts and reloads SNSManager's token from a new activity's
 * empty preferences so no login carries over. login() drives the full flow: RequestOAuth starts
 * the authorize page, the test reads that page's redirect, and its query goes to CallBackActivity.
 * newProcess() wipes the in-memory login state to show what survives only through
 * SharedPreferences.
 */
package jp.co.evvatec;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Locale;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import twitter4j.conf.ConfigurationContext;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SNSManagerTest {

	/**
	 * Shared by all tests; m_Access keeps every issued token across tests, so only the lists are
	 * cleared per test.
	 */
	private static TwitterStub m_Stub;
	private Activity m_Activity;

	@BeforeClass
	public static void startStub() throws Exception
	{
		// Binding to the configured REST port makes every twitter4j request reach the stub.
		m_Stub = new TwitterStub(URI.create(ConfigurationContext.getInstance().getRestBaseURL()).getPort());
	}

	@AfterClass
	public static void stopStub()
	{
		m_Stub.stop();
	}

	@Before
	public void setUp()
	{
		m_Activity = Robolectric.setupActivity(Activity.class);
		// SNSManager keeps its token in a static field: reload it from this test's empty preferences.
		SNSManager.IsAccessTwitter(m_Activity);
		m_Stub.m_Texts.clear();
		m_Stub.m_Images.clear();
	}

	private SharedPreferences store(String _key, String _secret)
	{
		SharedPreferences _pref = m_Activity.getSharedPreferences("ACCESS_TOKEN", Activity.MODE_PRIVATE);
		// commit writes synchronously, so SNSManager reads the values at once; a null value
		// removes its key, so store(null, null) empties the preferences.
		_pref.edit().putString("ACCESS_TOKEN_KEY", _key).putString("ACCESS_TOKEN_SECRET_KEY", _secret).commit();
		return _pref;
	}

	// Clears what SNSManager keeps in memory during a login, as when Android ends the app and starts it again.
	private static void newProcess()
	{
		SNSManager.m_Req = null;
		SNSManager.m_oAuth = null;
		ReflectionHelpers.setStaticField(SNSManager.class, "MainActivity", null);
	}

	private Intent started()
	{
		// Each call takes the next started intent, or null when none was started.
		return shadowOf(m_Activity).getNextStartedActivity();
	}

	// Starts the activity that the callback URI resolves to, as Android does, and waits for it to close.
	private void callBack(String _query) throws Exception
	{
		Intent _intent = new Intent(Intent.ACTION_VIEW, Uri.parse("jp.co.evvatec.callback://CallBackActivity?" + _query));
		// Checks that the manifest routes the callback scheme to CallBackActivity before building
		// it directly.
		assertEquals(CallBackActivity.class.getName(), m_Activity.getPackageManager().resolveActivity(_intent, 0).activityInfo.name);
		Activity _activity = Robolectric.buildActivity(CallBackActivity.class, _intent).setup().get();
		// Polls up to 200 times 25 ms, about 5 seconds, running main-looper tasks each round so
		// work posted back to the main thread can finish the activity.
		for(int _i = 0; _i < 200 && !_activity.isFinishing(); _i++)
		{
			Thread.sleep(25);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(_activity.isFinishing());
	}

	// Logs in as a user would: the browser opens the login page, which redirects to the callback.
	private void login() throws Exception
	{
		SNSManager.RequestOAuth(m_Activity, "key", "secret");
		HttpURLConnection _page = (HttpURLConnection)new URL(started().getDataString()).openConnection();
		// The 302's Location is read rather than followed, since it points at the callback scheme.
		_page.setInstanceFollowRedirects(false);
		callBack(Uri.parse(_page.getHeaderField("Location")).getQuery());
		assertTrue(SNSManager.IsAccessTwitter(m_Activity));
	}

	@Test
	public void requestOAuthOpensLoginPageUnlessStoredOrRefused()
	{
		// An empty consumer key opens nothing; a valid one opens the authorize page; a stored
		// token again opens nothing.
		SNSManager.RequestOAuth(m_Activity, "", "secret");
		assertNull(started());
		SNSManager.RequestOAuth(m_Activity, "key", "secret");
		Uri _page = started().getData();
		assertEquals("/oauth/authorize", _page.getPath());
		assertNotNull(_page.getQueryParameter("oauth_token"));
		store("key", "secret");
		SNSManager.RequestOAuth(m_Activity, "key", "secret");
		assertNull(started());
	}

	@Test
	public void callBackSavesAccessTokenOnlyForApprovedLogin() throws Exception
	{
		SharedPreferences _pref = store(null, null);
		// A denied login, a verifier with no pending request after newProcess, and a wrong
		// verifier each leave the preferences empty.
		callBack("denied=x");
		newProcess();
		callBack("oauth_verifier=x");
		SNSManager.RequestOAuth(m_Activity, "key", "secret");
		callBack("oauth_verifier=wrong");
		assertTrue(_pref.getAll().isEmpty());
		login();
		String _key = _pref.getString("ACCESS_TOKEN_KEY", null);
		// The saved secret must be the one the stub issued for the saved key.
		assertEquals(m_Stub.m_Access.get(_key), _pref.getString("ACCESS_TOKEN_SECRET_KEY", null));
	}

	@Test
	public void isAccessTwitterNeedsKeyAndSecret()
	{
		assertFalse(SNSManager.IsAccessTwitter(m_Activity));
		store("key", null);
		assertFalse(SNSManager.IsAccessTwitter(m_Activity));
		store("key", "secret");
		assertTrue(SNSManager.IsAccessTwitter(m_Activity));
	}

	@Test
	public void postTweetPostsTextAfterLoginAndShowsToast() throws Exception
	{
		// Before login nothing is posted, as the single-item list at the assertion shows.
		SNSManager.PostTweet("before", "ja");
		login();
		// Non-ASCII text, an ampersand and quotes check the encoding round trip and the stub's
		// JSON escaping.
		SNSManager.PostTweet("こんにちは & \"hi\"", "ja");
		shadowOf(getMainLooper()).idle();
		assertEquals(java.util.Arrays.asList("こんにちは & \"hi\""), m_Stub.m_Texts);
		assertEquals(LanguageManager.getText(11), ShadowToast.getTextOfLatestToast());
		newProcess();
		assertTrue(SNSManager.IsAccessTwitter(m_Activity));
		// After newProcess the token comes only from preferences; this is the second post, so
		// index 1.
		SNSManager.PostTweet("again", "ja");
		assertEquals("again", m_Stub.m_Texts.get(1));
	}

	@Test
	public void postTweetWithPngPostsTextAndImage() throws Exception
	{
		byte[] _png = new byte[256];
		// Every byte value 0 to 255 checks that binary data survives the multipart upload.
		for(int _i = 0; _i < _png.length; _i++)
			_png[_i] = (byte)_i;
		login();
		SNSManager.PostTweet("image", _png, "en");
		assertEquals("image", m_Stub.m_Texts.get(0));
		assertArrayEquals(_png, m_Stub.m_Images.get(0));
	}

	@Test
	public void postLineOpensLineOrItsStorePage()
	{
		SNSManager.PostLine(m_Activity, "a b&c");
		// Without LINE installed, its store page opens; once installed, the text is form-encoded,
		// so "a b&c" becomes "a+b%26c".
		assertEquals("market://details?id=jp.naver.line.android", started().getDataString());
		PackageInfo _line = new PackageInfo();
		_line.packageName = "jp.naver.line.android";
		shadowOf(m_Activity.getPackageManager()).installPackage(_line);
		SNSManager.PostLine(m_Activity, "a b&c");
		assertEquals("line://msg/text/a+b%26c", started().getDataString());
	}

	@Test
	public void toastViewShowsFromAnyThread() throws Exception
	{
		// ToastView is called off the main thread; idling the main looper after join lets the
		// posted toast show.
		Thread _worker = new Thread(() -> SNSManager.ToastView(m_Activity, "hello"));
		_worker.start();
		_worker.join();
		shadowOf(getMainLooper()).idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void getTextFollowsDeviceLanguage()
	{
		// Locale.setDefault changes the process-wide default that getText reads on each call.
		Locale.setDefault(Locale.JAPAN);
		assertEquals("ツイートしました", LanguageManager.getText(11));
		Locale.setDefault(Locale.US);
		assertEquals("Tweeted", LanguageManager.getText(11));
		assertEquals("", LanguageManager.getText(13));
	}
}
