/*
 * Entry point for URL-scheme intents. If AppDelegate marks the app as already running, it reads
 * only the first key=value pair of the URI query and, for the keys product, title, search and
 * course, opens the store detail, search or monthly introduction screen. Otherwise it passes the
 * whole URI to BootActivity as the url_scheme extra. Every branch finishes this activity.
 */
package jp.co.dorrovo.kisekaejump.global;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.co.dorrovo.kisekaejump.global.Monthly.MonthlyIntroduceActivity;
import jp.co.dorrovo.kisekaejump.global.Search.SearchActivity;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

public class ReceiveDataActivity extends Activity {

    private static final String TAG = "Kise_ReceiveData";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // アプリがすでに起動されているか判別（アプリ内部データ消失時の対策）
        if (AppDelegate.getInstance().isAppActive) {
            // もしアプリが起動している場合

            LogUtil.d(TAG, "Intent:起動している状態");

            String[] pararms = null;
            // URLスキーマから情報を取得する
            Uri uri = getIntent().getData();

            // Uriが存在していない場合は終了して不正遷移させない(一番初めの起動ユーザーに起動されていない場合）
            if(uri == null) {
                // No URI means the intent did not come from a link, so the app restarts at
                // BootActivity instead of routing.
                startActivity(new Intent(this, BootActivity.class));
                finish();
                return;
            }
            String param = uri.getQuery();

            if(param != null) {
                LogUtil.d(TAG, param);
                String[] params = param.split("&");
                if(params.length > 0) {
                    // Only the first pair is read, so product=abc&x=1 yields [product, abc]. The
                    // limit -1 keeps an empty value, so product= yields [product, ""]. A pair
                    // without = yields one element and is padded below.
                    pararms = params[0].split("=", -1);
                    if (pararms.length < 2) {
                        pararms = new String[]{pararms[0], ""};
                    }
                }
            }

            if(pararms != null) {

                if (pararms[0].equals("product")) {
                    Intent intent = new Intent(this, StoreDetailActivity.class);
                    intent.putExtra("productId", pararms[1]);
                    startActivity(intent);

                }else if (pararms[0].equals("title")) {
                    Intent intent = new Intent(this, SearchActivity.class);
                    try {
                        // The title value must be an integer. A value such as title=abc is only
                        // logged, no screen opens, and the activity still finishes.
                        intent.putExtra("title", Integer.parseInt(pararms[1]));
                        startActivity(intent);
                    } catch (NumberFormatException e) {
                        LogUtil.d(TAG, "title: " + pararms[1]);
                    }

                }else if (pararms[0].equals("search")) {
                    Intent intent = new Intent(this, SearchActivity.class);
                    intent.putExtra("search", pararms[1]);
                    startActivity(intent);

                }else if (pararms[0].equals("course")) {
                    // The course key ignores its value, and any unrecognised key opens nothing
                    // before finishing.
                    startActivity(new Intent(this, MonthlyIntroduceActivity.class));
                }

                finish();
            } else {
                // With no query at all, the activity closes with the back-style slide transition.
                finish();
                overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
            }

        }else{
            // もしアプリが起動していない場合

            LogUtil.d(TAG, "Intent:起動していない状態");

            Intent intent = new Intent(this, BootActivity.class);

            // URLスキーマから情報を取得する
            Uri data = getIntent().getData();
            if (data != null) {
                String uriStr = data.toString();
                // The full link text goes to BootActivity, so the link is passed into the startup
                // flow instead of being dropped.
                intent.putExtra("url_scheme", uriStr);
            }
            startActivity(intent);
            finish();
        }
    }

}
