// Stand-in for Twitter's servers, for the tests: the OAuth 1.0a endpoints and the status endpoints
// that twitter4j 4.0.7 calls, on 127.0.0.1 (src/test/resources/twitter4j.properties points there).
// It issues random tokens, approves every login at once and keeps what is posted.
package jp.co.evvatec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class TwitterStub {

	public final List<String> m_Texts = new ArrayList<>();
	public final List<byte[]> m_Images = new ArrayList<>();
	// request token -> { secret, callback, verifier }
	private final Map<String, String[]> m_Requests = new HashMap<>();
	// access token -> secret
	public final Map<String, String> m_Access = new HashMap<>();
	private final HttpServer m_Server;

	public TwitterStub(int _port) throws IOException
	{
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", _port), 0);
		m_Server.createContext("/", this::handle);
		m_Server.start();
	}

	public void stop()
	{
		m_Server.stop(0);
	}

	private synchronized void handle(HttpExchange _ex) throws IOException
	{
		byte[] _body = _ex.getRequestBody().readAllBytes();
		byte[] _media = null;
		Map<String, String> _params = new HashMap<>();
		String _auth = _ex.getRequestHeaders().getFirst("Authorization");
		if(_auth != null)
			parseForm(_auth.replaceFirst("^OAuth ", "").replaceAll("[\"\\s]", "").replace(',', '&'), _params);
		parseForm(_ex.getRequestURI().getRawQuery(), _params);
		String _type = String.valueOf(_ex.getRequestHeaders().getFirst("Content-Type"));
		if(!_type.startsWith("multipart/"))
			parseForm(new String(_body, UTF_8), _params);
		else for(String _part : new String(_body, ISO_8859_1).split(Pattern.quote("--" + _type.split("boundary=")[1])))
		{
			int _head = _part.indexOf("\r\n\r\n"), _name = _part.indexOf("name=\"");
			if(_head < 0 || _name < 0)
				continue;
			String _key = _part.substring(_name + 6, _part.indexOf('"', _name + 6));
			byte[] _value = _part.substring(_head + 4, _part.length() - 2).getBytes(ISO_8859_1);
			if(_key.equals("media[]"))
				_media = _value;
			else
				_params.put(_key, new String(_value, UTF_8));
		}

		String _path = _ex.getRequestURI().getPath();
		String _token = _params.get("oauth_token"), _new = UUID.randomUUID().toString();
		String[] _request = _token == null ? null : m_Requests.get(_token);
		// Any non-empty consumer key is accepted here, unlike Twitter, which rejects unknown
		// consumer keys.
		if(_path.equals("/oauth/request_token") && !_params.getOrDefault("oauth_consumer_key", "").isEmpty())
		{
			String _secret = UUID.randomUUID().toString();
			m_Requests.put(_new, new String[] { _secret, _params.get("oauth_callback"), null });
			reply(_ex, 200, "oauth_token=" + _new + "&oauth_token_secret=" + _secret + "&oauth_callback_confirmed=true");
		}
		else if(_path.equals("/oauth/authorize") && _request != null)
		{
			_request[2] = _new;
			_ex.getResponseHeaders().add("Location", _request[1] + "?oauth_token=" + _token + "&oauth_verifier=" + _new);
			reply(_ex, 302, "");
		}
		else if(_path.equals("/oauth/access_token") && _request != null && _request[2] != null && _request[2].equals(_params.get("oauth_verifier")))
		{
			m_Requests.remove(_token);
			String _secret = UUID.randomUUID().toString();
			m_Access.put(_new, _secret);
			reply(_ex, 200, "oauth_token=" + _new + "&oauth_token_secret=" + _secret + "&user_id=1&screen_name=stub");
		}
		else if(_path.startsWith("/1.1/statuses/update") && m_Access.containsKey(_token) && _params.containsKey("status"))
		{
			m_Texts.add(_params.get("status"));
			if(_path.endsWith("with_media.json"))
				m_Images.add(_media);
			SimpleDateFormat _date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
			StringBuilder _text = new StringBuilder();
			for(char _c : _params.get("status").toCharArray())
				_text.append(_c < 32 || _c == '"' || _c == '\\' ? String.format("\\u%04x", (int)_c) : String.valueOf(_c));
			reply(_ex, 200, "{\"id\":" + m_Texts.size() + ",\"text\":\"" + _text + "\",\"created_at\":\"" + _date.format(new Date())
				+ "\",\"user\":{\"id\":1,\"screen_name\":\"stub\"}}");
		}
		else
			reply(_ex, 401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
	}

	private static void parseForm(String _form, Map<String, String> _params)
	{
		if(_form != null)
			for(String _pair : _form.split("&"))
			{
				String[] _kv = _pair.split("=", 2);
				if(_kv.length == 2)
					_params.put(URLDecoder.decode(_kv[0], UTF_8), URLDecoder.decode(_kv[1], UTF_8));
			}
	}

	private static void reply(HttpExchange _ex, int _status, String _body) throws IOException
	{
		byte[] _bytes = _body.getBytes(UTF_8);
		_ex.sendResponseHeaders(_status, _bytes.length == 0 ? -1 : _bytes.length);
		_ex.getResponseBody().write(_bytes);
		_ex.close();
	}
}
