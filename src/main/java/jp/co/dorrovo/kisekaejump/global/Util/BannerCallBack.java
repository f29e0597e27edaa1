/*
 * Turns a banner URI into a click listener that routes the tap by the URI's scheme. A webview URI
 * opens either an in-app popup or WebViewActivity, and http or https goes to the system's view
 * handler. An app URI launches an installed app or its store page, and g-kisekaejump picks a
 * screen from its query keys. The public popWebView and wallPaperParamName fields are read inside
 * the listener only when a click happens, so the caller must set them before a tap that reaches
 * the popup, decostamp or odabg branches. The listener casts the context to Activity for
 * transitions, so it expects an Activity context.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import jp.co.dorrovo.kisekaejump.global.Activity.WebViewActivity;
import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.Common.PopWebView;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Monthly.MonthlyIntroduceActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Net;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Search.SearchActivity;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;
import jp.co.dorrovo.kisekaejump.global.TopWallpaper.VisitPopView;

public class BannerCallBack {
    private static final String TAG = "BannerCallBack";
    /**
     * Shared popup used by webview URIs with a popup key and by decostamp; it is read at click
     * time, not when the listener is built, so it can be assigned after getBannerCallback returns.
     */
    public PopWebView popWebView;


    /**
     * Builds a new listener on each call, capturing context and uri; no routing happens until a
     * click. A null uri gives a listener whose clicks do nothing once the click gate passes.
     */
    public View.OnClickListener getBannerCallback(Context context, Uri uri) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 連続クリック防止
                if (!AppDelegate.getInstance().isClickEvent()) {
                    return;
                }

                // nullなら何もしない
                if (uri == null) {
                    return;
                }

                // スキーム
                String scheme = uri.getScheme();
                // A relative URI such as "product=1" has no scheme, so the click is only logged.
                if (scheme == null) {
                    LogUtil.d(TAG, "バナー : schemeがnull");
                    return;
                }

                String tempUrl;

                if (scheme.equals("webview")) {
                    // WebView表示
                    LogUtil.d(TAG, "バナー : webview");

                    tempUrl = uri.toString().replaceFirst(scheme, "https");
                    String query = uri.getQuery();

                    // URLにクエリがある場合
                    Map<String, String> hash = new HashMap<String, String>();
                    if (query != null) {
                        // Each &-separated pair goes into hash. A pair that does not split into
                        // exactly two parts keeps only its key with an empty value, e.g. "popup="
                        // splits to ["popup"] because trailing empty strings are dropped, and
                        // "a=b=c" stores a→"". A later duplicate key overwrites an earlier one.
                        String[] params = query.split("&");
                        if (params.length > 0) {
                            for (String param : params) {
                                String[] setParam = param.split("=");
                                // キーと値の2つに分かれた場合は値をセット、それ以外は空文字
                                if (setParam.length == 2) {
                                    hash.put(setParam[0], setParam[1]);
                                } else {
                                    hash.put(setParam[0], "");
                                }

                            }
                        }
                    }

                    // Only the presence of the popup key matters; its value is not read.
                    if (hash.containsKey("popup")) {
                        tempUrl = tempUrl.replaceFirst("\\?popup=", "");

                        LogUtil.d(TAG, "バナー : popup URL == " + tempUrl);

                        popWebView.setUrl(tempUrl);
                        popWebView.setViewToWindowManager();

                    } else {
                        // WebViewActivityへ遷移
                        Intent intent = new Intent(context, WebViewActivity.class);

                        LogUtil.d(TAG, "バナー : WebViewActivity putExtra == " + tempUrl + "?" + UserData.getInstance().getExamQueryString());
                        LogUtil.d(TAG, "バナー : 検定用クエリ == " + UserData.getInstance().getExamQueryString());
                        intent.putExtra("url", tempUrl + "?" + UserData.getInstance().getExamQueryString());
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                    }

                } else if (scheme.equals("http") || scheme.equals("https")) {
                    // httpまたはhttps ブラウザから開く(OS処理)
                    LogUtil.d(TAG, "バナー : http又はhttps");
                    // ACTION_VIEW leaves the choice of handler to the system; if no app can take
                    // the URI, startActivity throws and the catch only prints the error.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (scheme.equals("app")) {
                    // スキーム名をキーにパッケージ名を取得する。
                    LogUtil.d(TAG, "バナー : app");
                    UserData userData = UserData.getInstance();
                    HashMap<String, String> hash = userData.appLaunchData;

                    // 渡されたURLをスキーム名の形式に合わせる
                    String setSchemeName = uri.toString().replaceFirst("app://", "") + "://";

                    String schemeName = hash.get(setSchemeName);
                    String packageName = hash.get(setSchemeName);

                    LogUtil.d(TAG, "バナー 検索結果: [packageName]" + packageName + "   [schemeName]" + setSchemeName);

                    // With no entry for this scheme, there is no app to open and the tap is only
                    // logged.
                    if (schemeName != null) {
                        SocialShares shares = new SocialShares(context);
                        // The install check decides between launching the package and sending the
                        // user to its store listing through execPlayApp.
                        if (shares.isInstall(context, packageName)) {
                            // アプリ起動
                            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                            // Any failure to start the launch intent is printed and the click ends
                            // without other feedback.
                            try {
                                ((Activity) context).startActivity(intent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // アプリ未インストールの場合、GooglePlayを開く
                            LogUtil.d(TAG, "バナー アプリ未インストール");
                            shares.execPlayApp(packageName);
                        }
                    } else {
                        // 対象のアプリのスキームがない場合
                        LogUtil.d(TAG, "バナー 該当するスキーム名がありません");
                    }
                } else if (scheme.equals("g-kisekaejump")) {
                    tempUrl = uri.getQuery();
                    if (tempUrl != null) {
                        // Unlike the webview branch, a pair without "=" is split on "/", so
                        // "product/123" stores product→"123" and a bare key stores "". With "=",
                        // only the part before the second "=" is kept, so "a=b=c" stores a→"b".
                        String[] params = tempUrl.split("&");
                        if (params.length > 0) {
                            Map<String, String> hash = new HashMap<String, String>();
                            for (String param : params) {
                                String[] setParam = param.split("=");
                                // 「=」で分割できた場合はキーと値をセット、できない場合は「/」で分割する
                                if (setParam.length >= 2) {
                                    hash.put(setParam[0], setParam[1]);
                                } else {
                                    String[] setParam2 = param.split("/");
                                    if (setParam2.length >= 2) {
                                        hash.put(setParam2[0], setParam2[1]);
                                    } else {
                                        hash.put(setParam2[0], "");
                                    }
                                }
                            }

                            // Keys are tested in a fixed order: product, search, course,
                            // decostamp, title, odabg. The first key present wins, and a query
                            // with none of them does nothing.
                            if (hash.containsKey("product")) {
                                LogUtil.d(TAG, "バナー : product");

                                Intent intent = new Intent(context, StoreDetailActivity.class);
                                intent.putExtra("productId", hash.get("product"));

                                LogUtil.d(TAG, "バナー : productID = " + hash.get("product"));
                                context.startActivity(intent);
                                ((Activity) context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                            } else if (hash.containsKey("search")) {
                                LogUtil.d(TAG, "バナー : search");

                                Intent intent = new Intent(context, SearchActivity.class);
                                //引数がない場合は空文字列をセットし主処理に飛ばす
                                String search = hash.get("search") == null ? "" : hash.get("search");
                                // The suffix checks run in the order bg, icon, music, and the
                                // first match wins. replace removes every "/bg" in the term, so
                                // "search=cat/bg" sends the search "cat" with the tab "bg".
                                if (search != null) {
                                    // 検索文字に続けて開くタブが指定されている場合
                                    if (search.contains("/" + SCHEME_SEARCH_TAB_WALLPAPER)) {
                                        intent.putExtra("search", search.replace("/" + SCHEME_SEARCH_TAB_WALLPAPER, ""));
                                        intent.putExtra(FORCE_OPEN_SEARCH_TAB, SCHEME_SEARCH_TAB_WALLPAPER);
                                    } else if (search.contains("/" + SCHEME_SEARCH_TAB_ICONPACK)) {
                                        intent.putExtra("search", search.replace("/" + SCHEME_SEARCH_TAB_ICONPACK, ""));
                                        intent.putExtra(FORCE_OPEN_SEARCH_TAB, SCHEME_SEARCH_TAB_ICONPACK);
                                    } else if (search.contains("/" + SCHEME_SEARCH_TAB_MUSIC)) {
                                        intent.putExtra("search", search.replace("/" + SCHEME_SEARCH_TAB_MUSIC, ""));
                                        intent.putExtra(FORCE_OPEN_SEARCH_TAB, SCHEME_SEARCH_TAB_MUSIC);
                                    } else if (search.equals(SCHEME_SEARCH_TAB_WALLPAPER) || search.equals(SCHEME_SEARCH_TAB_ICONPACK) || search.equals(SCHEME_SEARCH_TAB_MUSIC)) {
                                        // タブ名だけが指定されている場合はそのタブを開く
                                        intent.putExtra(FORCE_OPEN_SEARCH_TAB, search);
                                    } else {
                                        // A value equal to a tab name, from "search/bg" or
                                        // "search=bg", has already opened that tab with no search
                                        // term. Anything else is sent unchanged, including "" for
                                        // a bare "search" key.
                                        String tmpParam = search;
                                        intent.putExtra("search", tmpParam);
                                    }
                                }
                                context.startActivity(intent);
                                ((Activity) context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                            } else if (hash.containsKey("course")) {
                                LogUtil.d(TAG, "バナー : course");

                                // Opens the monthly introduction screen; any value given with
                                // course is ignored.
                                Intent intent = new Intent(context, MonthlyIntroduceActivity.class);
                                context.startActivity(intent);
                                ((Activity) context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                            } else if (hash.containsKey("decostamp")) {
                                // Reuses popWebView with the URL from Net.getWebUrl, ignoring the
                                // query value.
                                LogUtil.d(TAG, "バナー : decostamp");

                                // デコレーションスタンプWebView表示
                                popWebView.setUrl(Net.getWebUrl("DecoStamp"));
                                popWebView.setViewToWindowManager();
                            } else if (hash.containsKey("title")) {
                                LogUtil.d(TAG, "バナー : title");

                                // The Intent is built with the application context, which only
                                // supplies the package; it is still started from the Activity
                                // below.
                                Intent intent = new Intent(context.getApplicationContext(), SearchActivity.class);
                                LogUtil.d(TAG, "バナー : title = " + hash.get("title"));
                                try {
                                    // A non-numeric value such as "title=abc" ends the click with
                                    // nothing opened.
                                    intent.putExtra("title", Integer.parseInt(hash.get("title")));
                                } catch (NumberFormatException e) {
                                    return;
                                }
                                ((Activity) context).startActivity(intent);
                                ((Activity) context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);

                            } else if (hash.containsKey("odabg")) {
                                LogUtil.d(TAG, "バナー : odabg");

                                // Shows a VisitPopView built with wallPaperParamName as it stands
                                // at click time; the odabg value itself is ignored.
                                new VisitPopView(context, wallPaperParamName).setViewToWindowManager();
                            }
                        }
                    }
                }
            }
        };
    }

   /**
    * Tab names recognised in search values. ExternalSchemeUtil reads these same constants, so
    * changing one changes both parsers.
    */
   public static final String SCHEME_SEARCH_TAB_WALLPAPER = "bg";
    public static final String SCHEME_SEARCH_TAB_ICONPACK = "icon";
    public static final String SCHEME_SEARCH_TAB_MUSIC = "music";

    /**
     * Intent extra key under which the chosen tab name goes to SearchActivity.
     */
    public static final String FORCE_OPEN_SEARCH_TAB = "forceSearchTab";

    /**
     * Passed to VisitPopView by the odabg branch; it stays null unless the caller assigns it.
     */
    public String wallPaperParamName;
}
