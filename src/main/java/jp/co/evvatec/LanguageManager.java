/*
 * Returns message strings by number, choosing Japanese when the default locale's language is "ja".
 */
package jp.co.evvatec;

import java.util.Locale;

public class LanguageManager {

	// The library's messages by number, in Japanese on a Japanese device and in English otherwise.
	public static String getText(int _number)
	{
		boolean _ja = Locale.getDefault().getLanguage().equals("ja");
		switch(_number)
		{
		case 11:
			// Shown after a tweet is posted
			return _ja ? "ツイートしました" : "Tweeted";
		case 12:
			// Shown when a tweet could not be posted
			return _ja ? "ツイートできませんでした" : "Could not tweet";
		}

		// Any number other than 11 or 12 gives an empty string.
		return "";
	}
}
