/*
 * Builds the server URLs used by the app's network code and the value of the Basic Authorization
 * header. getUrl maps a command class name to an API path under one base URL, and getWebUrl maps a
 * page key to a full web page URL. Both tables are filled lazily on first use and kept in static
 * fields. If the system property "kisekaejump.server" is set, that one value replaces all three
 * base URLs.
 */
package jp.co.dorrovo.kisekaejump.global.Network;

import android.util.Base64;

import java.util.HashMap;

public class Net {
	/**
	 * Setting: the system property "kisekaejump.server" (for example "http://localhost:8080/")
	 * points the API and web URLs at another server, such as the one in stubs/ on this machine.
	 */
	private static final String server = System.getProperty("kisekaejump.server");

	// APIのURL
	private static String baseURL = server != null ? server : "https://api.app.example/";
	/**
	 * All three base values resolve the same way; webURL is used only for the DecoStamp page, and
	 * every other page uses stgWebURL.
	 */
	private static String webURL = server != null ? server : "https://www.app.example/";
	
	// WEBのURL
	private static String stgWebURL = server != null ? server : "https://www.app.example/";
	
	/**
	 * Built on the first getUrl call; until then it stays null.
	 */
	private static HashMap<String, String> apiName;
	/**
	 * Built on the first getWebUrl call and holds complete URLs, not paths.
	 */
	private static HashMap<String, String> webName;

	/**
	 * URL取得<br>
	 * 引数のコマンド名からパスに変換して返す。
	 * 
	 * @param cmdName コマンド名
	 */
	public static String getUrl(String cmdName) {
		// The map is filled once and reused, so keys added here only exist after this first call.
		if (apiName == null) {
			apiName = new HashMap<String, String>();
			apiName.put("CmdLogin", "user/user/login");
			apiName.put("CmdRegist", "user/user/regist");
			apiName.put("CmdMakePassword", "user/user/make_passwd");
			apiName.put("CmdUserModify", "user/user/modify");
			apiName.put("CmdUserActive", "user/user/get_active");
			// Some paths end in "/", so whatever is appended to the returned URL starts directly
			// after the slash.
			apiName.put("CmdSearch", "set/setlist/get_keywords/");
			apiName.put("CmdSendReceipt", "purchase/purchaseAnd/check_receipt");
			apiName.put("CmdRestore", "purchase/purchaseAnd/restore");
			apiName.put("CmdPurchaseList", "purchase/purchaseAnd/get_list/");
			apiName.put("CmdFreeGet", "purchase/purchaseAnd/free_get");
			apiName.put("CmdTicketExchange", "stamp/stamp/use_point");
			apiName.put("CmdStampList", "stamp/stamp/get_list/");
			apiName.put("CmdStampCount", "stamp/stamp/get_count");
			apiName.put("CmdBannerList", "banner/banner/get_list");
			apiName.put("CmdBannerImg", "banner/banner/get_image");
			apiName.put("CmdBannerExtra", "banner/banner/extra");
			apiName.put("CmdContentsList", "set/setlist/get_all");
			apiName.put("CmdGetChargeInfo", "set/setlist/get_chargeinfo");
			apiName.put("CmdGetCharge", "set/setlist/get_charge");
			apiName.put("CmdProductData", "item/itemlist/get_list");
			apiName.put("CmdProductImg", "item/getitem/get_item_file");
			apiName.put("CmdPreviewImg", "pre/");
			apiName.put("CmdIconProfile", "set/setlist/get_profile");
			apiName.put("CmdPostingImg", "img/");
			apiName.put("CmdExtraImg", "banner/banner/extra_get");
			apiName.put("CmdSetList", "set/setlist/get_productid");
			apiName.put("CmdNewsList", "news/news/get_news");
			apiName.put("CmdNewArrivals", "set/setlist/get_new_arrivals/");
			apiName.put("CmdRankingList", "ranking/ranking/get_ranking_setlist/");
			apiName.put("CmdIconPackList", "set/setlist/get_icon/");
			apiName.put("CmdRecommendList", "set/setlist/get_recomend");
			apiName.put("CmdPopularList", "item/itemlist/get_popular");
			apiName.put("CmdWorkMaster", "work/worklist/get_all");
			apiName.put("CmdResolutionMaster", "item/itemresolution/get_all");
			apiName.put("CmdSchemeMaster", "scheme/scheme/get_all");
			apiName.put("CmdSetCategoryMaster", "set/setcategory/get_all");
			apiName.put("CmdMenuNew", "newarrivals/Newarrivals/get_list");
			apiName.put("CmdExamCheck", "examination/Examination/check");
			apiName.put("CmdExamArrivals", "examination/Examination/get_arrivals");
			apiName.put("CmdMypageData", "monthly/monthly/getMypage");
			apiName.put("CmdMonthlyVerify", "monthly/monthly/verify");
			apiName.put("CmdSetItem", "monthly/monthly/setMypageContents");
			apiName.put("CmdGetPlan", "monthly/monthly/getplan");
			apiName.put("CmdGetCalendar", "calendar/calendar/get");
			apiName.put("CmdSoundWidgetList", "set/setlist/get_soundwidget/");
			apiName.put("CmdGetTimeStamp", "item/Getitem/get_timestamp");
		}

		return baseURL + apiName.get(cmdName);
	}

	/**
	 * URL取得<br>
	 * 引数のコマンド名からパスに変換して返す。コマンドが無い場合はnull
	 * 
	 * @param cmdName コマンド名
	 */
	public static String getWebUrl(String cmdName) {
		// Like getUrl, this builds its table on first use, but with the base URL already joined
		// into each entry.
		if (webName == null) {
			webName = new HashMap<String, String>();
			webName.put("DecoStamp", webURL + "webview/decostamp/");
			webName.put("News", stgWebURL + "webview/menu/menu_Android/news/index.html");
			webName.put("Introduce", stgWebURL + "webview/menu/menu_Android/introduce/index.html");
			webName.put("Help", stgWebURL + "webview/menu/menu_Android/help/index.html");
			webName.put("Help2", stgWebURL + "webview/menu/menu_Android/help/index_2.html");
			webName.put("Help3", stgWebURL + "webview/menu/help_3");
			webName.put("Help4", stgWebURL + "webview/menu/help_4");
			webName.put("Terms", stgWebURL + "webview/menu/menu_Android/terms/index.html");
			webName.put("Copyright", stgWebURL + "webview/menu/menu_Android/copyright/index.html");
			webName.put("Privacy", stgWebURL + "webview/menu/menu_Android/privacy/index.html");
			webName.put("Privacy2", stgWebURL + "webview/menu/menu_Android/date/index.html");
			webName.put("Specific", stgWebURL + "webview/menu/menu_Android/specific/index.html");
			webName.put("HelpLauncher", stgWebURL + "webview/menu/help_4/re.html");
			webName.put("Course", stgWebURL + "webview/menu/menu_Android/course/index.html");
			webName.put("ShortcutIconAttention", stgWebURL + "webview/menu/menu_Android/help/index_how1.html");
			webName.put("HelpMusicPlayer", stgWebURL + "webview/menu/menu_Android/help/index_mp.html");
			webName.put("IconUnableAddHomeScreen", stgWebURL + "webview/menu/menu_Android/help/index_how2.html");
		}

		// Unlike getUrl, an unknown key returns null itself.
		return webName.get(cmdName);
	}


	/**
	 * authorizationの取得
	 */
	public static String authorization() {
		// The fixed "user:password" string is encoded with the platform default charset before
		// Base64.
		String credentials = "BASIC_AUTH_USER:BASIC_AUTH_PASSWORD";
		// NO_WRAP keeps the Base64 text on a single line, since a line break inside a header value
		// would break the header.
		return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
	}
}
