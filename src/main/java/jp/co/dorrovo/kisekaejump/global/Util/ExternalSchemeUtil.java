/*
 * Converts a URL string into an Intent for the matching screen, or returns null when nothing
 * applies. Its rules mirror BannerCallBack, but it returns Intents instead of starting them. For
 * g-kisekaejump only the first query pair is read, while for webview every pair is parsed.
 * Activity Intents carry FLAG_ACTIVITY_NEW_TASK so a non-Activity context can start them. The
 * popup case returns an Intent with no target, whose only content is the URL under
 * POPUP_WEBVIEW_URL_KEY, and the caller must act on it.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import jp.co.dorrovo.kisekaejump.global.Activity.WebViewActivity;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Monthly.MonthlyIntroduceActivity;
import jp.co.dorrovo.kisekaejump.global.Search.SearchActivity;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;

public class ExternalSchemeUtil {
	/**
	 * Popup表示させるWebviewのurlを保持したintentに
	 * 格納する際の、keyの名前。
	 */
	public static String POPUP_WEBVIEW_URL_KEY = "PopupWebviewUrl";
	
	private static String TAG = "ExternalSchemeUtil";
	/**
	 * URLスキームのURLを解析し、Intentを作成するメソッド
	 * @param context
	 * @param urlScheme
	 * @return urlSchemeの内容によって遷移先のIntentが返ってくる
	 */
	public static Intent createIntentFromScheme(Context context, String urlScheme) {
		Intent intent = null;
		LogUtil.d(TAG, "urlScheme:" + urlScheme);
		String scheme=null, query=null;
		String params[] = null;

		if (urlScheme != null) {
			Uri uri = Uri.parse(urlScheme);
			scheme = uri.getScheme();	//URLのスキーム部分を取得
			query = uri.getQuery();		//URLのクエリ部分を取得
			if (query != null) {
				LogUtil.d(TAG, "onCreate クエリ:" + query);

				// Only qs[0] is examined, so in "product=1&x=2" the x pair is ignored. A pair
				// without "=" is split on "/", and a lone key is padded with "", so params always
				// has at least two entries when set.
				String[] qs = query.split("&");	//"&"で複数のクエリを分ける
				if (qs.length > 0) {
					params = qs[0].split("=");

					// 「=」がない場合下記のように対応
					if (params.length < 2) {
						params = qs[0].split("/");

						if (params.length < 2) {
							params = new String[] { params[0], "" };
						}
					}
				}
			}
		}

		// urlスキームレベルでの判定
		if (scheme != null) {
			// アプリのスキーマに飛ばす場合
			if (scheme.equals("g-kisekaejump")) {
				LogUtil.d(TAG, "g-kisekaejumpスキーム");
				// 上記のクエリをもとに遷移先のアクティビティを判断
				if (params != null) {
					// The first element selects the screen: product, title, search or course. Any
					// other key leaves intent null.
					if (params[0].equals("product")) {
						// 商品詳細のStoreDetailActivityに遷移

						intent = new Intent(context, StoreDetailActivity.class);
						intent.putExtra("productId", params[1]);
					} else if (params[0].equals("title")) {
						// タイトルで検索を行うSearchActivityに遷移

						intent = new Intent(context, SearchActivity.class);
						try {
							// A non-numeric title is logged and intent is reset to null, so the
							// method returns null.
							intent.putExtra("title", Integer.parseInt(params[1]));
						} catch (NumberFormatException e) {
							LogUtil.d(TAG, "title:" + params[1]);
							intent = null;
						}
					} else if (params[0].equals("search")) {
						// 検索文字を条件に検索を行うSearchActivityに遷移

						intent = new Intent(context, SearchActivity.class);
						// Uses the same tab rules as BannerCallBack: "search=cat/icon" gives the
						// search "cat" with the tab "icon", while "search/music" gives only the
						// music tab.
						int referenceIndex = params.length < 2 ? 0 : 1;
						LogUtil.d(TAG, "referenceIndex:" + referenceIndex);

						//遷移先での解析を行うため、予めパラメータを解析しておく
						if (params[referenceIndex].contains("/" + BannerCallBack.SCHEME_SEARCH_TAB_WALLPAPER)) {
							// タブ指定が含まれた値を取得した場合は検索文字と分離する
							intent.putExtra("search", params[referenceIndex].replace("/" + BannerCallBack.SCHEME_SEARCH_TAB_WALLPAPER, ""));
							intent.putExtra(BannerCallBack.FORCE_OPEN_SEARCH_TAB, BannerCallBack.SCHEME_SEARCH_TAB_WALLPAPER);
						} else if (params[referenceIndex].contains("/" + BannerCallBack.SCHEME_SEARCH_TAB_ICONPACK)) {
							// タブ指定が含まれた値を取得した場合は検索文字と分離する
							intent.putExtra("search", params[referenceIndex].replace("/" + BannerCallBack.SCHEME_SEARCH_TAB_ICONPACK, ""));
							intent.putExtra(BannerCallBack.FORCE_OPEN_SEARCH_TAB, BannerCallBack.SCHEME_SEARCH_TAB_ICONPACK);
						} else if (params[referenceIndex].contains("/" + BannerCallBack.SCHEME_SEARCH_TAB_MUSIC)) {
							// タブ指定が含まれた値を取得した場合は検索文字と分離する
							intent.putExtra("search", params[referenceIndex].replace("/" + BannerCallBack.SCHEME_SEARCH_TAB_MUSIC, ""));
							intent.putExtra(BannerCallBack.FORCE_OPEN_SEARCH_TAB, BannerCallBack.SCHEME_SEARCH_TAB_MUSIC);
						} else if (params[referenceIndex].equals(BannerCallBack.SCHEME_SEARCH_TAB_WALLPAPER) || params[referenceIndex].equals(BannerCallBack.SCHEME_SEARCH_TAB_ICONPACK) || params[referenceIndex].equals(BannerCallBack.SCHEME_SEARCH_TAB_MUSIC)) {
							// 強制的に「壁紙」「アイコン」「着信音」タブを開けたい場合
							intent.putExtra(BannerCallBack.FORCE_OPEN_SEARCH_TAB, params[referenceIndex]);
						} else {
							String tmpParam = params[referenceIndex];
							intent.putExtra("search", tmpParam);
						}
					} else if (params[0].equals("course")) {
						// 月額会員紹介画面に遷移

						intent = new Intent(context, MonthlyIntroduceActivity.class);
					}

					// Only activity Intents are non-null at this point; NEW_TASK lets callers
					// start them from a non-Activity context.
					if(intent!=null){
						intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
					}
				}
			} else if (scheme.equals("webview")) {
				LogUtil.d(TAG, "webviewスキーム");
				String tempUrl = urlScheme.replaceFirst(scheme, "https");
				String query2 = Uri.parse(urlScheme).getQuery();

				// URLにクエリがある場合,値を取得
				Map<String, String> hash = new HashMap<String, String>();
				if (query2 != null) {
					String[] params2 = query2.split("&");
					if (params2.length > 0) {
						for (String param : params2) {
							String[] setParam = param.split("=");
							// キーと値の2つに分かれた場合はkey:valueをセット
							if (setParam.length == 2) {
								hash.put(setParam[0], setParam[1]);
							} else {
								// それ以外の場合は値に空文字をセット
								hash.put(setParam[0], "");
							}
						}
					}
				}

				// The returned Intent has no component or action, so the caller must read
				// POPUP_WEBVIEW_URL_KEY and show the popup itself instead of starting it.
				if (hash.containsKey("popup")) {
					// Popup表示用のURLをセット
					tempUrl = tempUrl.replaceFirst("\\?popup=", "");
					LogUtil.d(TAG, "バナー : popup URL == " + tempUrl);

					intent = new Intent();
					intent.putExtra(POPUP_WEBVIEW_URL_KEY, tempUrl);
					
				} else {
					// WebViewActivityへ遷移
					intent = new Intent(context, WebViewActivity.class);
					// Appends "?" and the exam query string, as the banner path does.
					intent.putExtra("url", tempUrl + "?" + UserData.getInstance().getExamQueryString());
					intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
				}
			} else {
				LogUtil.d(TAG, "schemeがnull");
			}
		}

		// The result is null for a null or scheme-less URL, an unknown scheme, a g-kisekaejump URL
		// with no query or no known key, or a non-numeric title.
		return intent;
	}
}
