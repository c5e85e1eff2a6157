/*
 * Turns server XML strings into maps and lists, using an Android pull parser that newParser builds
 * for each call. ContentsList and ParseMultiLicense match start tags by name anywhere in the
 * document. ParseDLError collects the children of the root element. ParseListError and
 * ParseErrorCode wrap ParseDLError; instead of throwing, they log parse failures and return false
 * or -1.
 */
package common;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * サーバー応答XMLの解析
 */
public class XmlParser {

	/**
	 * コンテンツリスト
	 * <list><contents><pkey>..</pkey><name>..</name>...</contents>...</list>
	 * contents 要素1つにつき、子要素名をキー・テキストを値とする HashMap を1つ返す。
	 */
	public static List<HashMap<String, String>> ContentsList(String xml) throws XmlPullParserException, IOException {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = null;
		XmlPullParser parser = newParser(xml);
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type == XmlPullParser.START_TAG) {
				// A contents start tag opens a new map, and child tags met outside any contents
				// element are ignored because map is null then.
				if (parser.getName().equals("contents")) {
					map = new HashMap<String, String>();
				} else if (map != null) {
					// nextText moves the parser to the child's end tag, so the loop's next()
					// continues after it; a repeated child name overwrites the earlier value.
					map.put(parser.getName(), parser.nextText());
				}
			} else if (type == XmlPullParser.END_TAG && parser.getName().equals("contents")) {
				// Each finished map is appended at its end tag and map is reset, so tags between
				// contents elements are not stored.
				list.add(map);
				map = null;
			}
		}
		return list;
	}

	/**
	 * リスト取得時のエラー判定
	 * error 要素の detected が "YES" なら true。解析できなければ false。
	 */
	public static boolean ParseListError(String xml) {
		try {
			return "YES".equals(ParseDLError(xml).get("detected"));
		} catch (XmlPullParserException e) {
			Common.LOG(e.toString());
		} catch (IOException e) {
			Common.LOG(e.toString());
		}
		return false;
	}

	/**
	 * エラーコードの取得
	 * error 要素の code を返す。解析できなければ -1。
	 */
	public static int ParseErrorCode(String xml) {
		try {
			// A missing code makes get return null, so parseInt throws NumberFormatException and
			// -1 is returned; code "6" returns 6.
			return Integer.parseInt(ParseDLError(xml).get("code"));
		} catch (XmlPullParserException e) {
			Common.LOG(e.toString());
		} catch (IOException e) {
			Common.LOG(e.toString());
		} catch (NumberFormatException e) {
			Common.LOG(e.toString());
		}
		return -1;
	}

	/**
	 * エラー情報
	 * <error><detected>YES</detected><code>6</code><description>..</description></error>
	 * error 要素の子要素名をキー・テキストを値として返す（detected, code, description）。
	 */
	public static HashMap<String, String> ParseDLError(String xml) throws XmlPullParserException, IOException {
		HashMap<String, String> map = new HashMap<String, String>();
		XmlPullParser parser = newParser(xml);
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			// Depth 2 selects direct children of the root whatever the root is named, so text
			// nested deeper is not read as a value key.
			if (type == XmlPullParser.START_TAG && parser.getDepth() == 2) {
				map.put(parser.getName(), parser.nextText());
			}
		}
		return map;
	}

	/**
	 * マルチライセンス
	 * <license><pkey>..</pkey>...</license>
	 * pkey 要素のテキスト（ISBN）の一覧を返す。
	 */
	public static List<String> ParseMultiLicense(String xml) throws XmlPullParserException, IOException {
		List<String> list = new ArrayList<String>();
		XmlPullParser parser = newParser(xml);
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			// Every pkey start tag in the document is taken, in document order.
			if (type == XmlPullParser.START_TAG && parser.getName().equals("pkey")) {
				list.add(parser.nextText());
			}
		}
		return list;
	}

	private static XmlPullParser newParser(String xml) throws XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		return parser;
	}
}
