/*
 * Shows a dimmed overlay that plays a looping frame animation of a product's images. The
 * constructor asks ImageManager for each URL under the key productId + "/" + url. Cached bitmaps
 * are scaled and stored at once, others arrive through onUpdate, and every stored frame increments
 * a counter. When the counter equals the list size, complete hides the spinner and starts an
 * AnimationDrawable built from the frames in list order. Any tap closes the overlay, which blocks
 * later callbacks, drops the frames and deletes those cache entries; the context must be an
 * Activity because it inflates the progress bar.
 */
package jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import jp.co.dorrovo.kisekaejump.global.Common.ImageManager;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdProductImg;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

public class MusicWidgetCharaPreviewPopView implements ImageManager.CachedImageListener {
	//log
	private final String TAG = "MusicWidgetCharaPreviewPopView";

	/**
	 * Set on removal; onUpdate checks it so that images arriving after closing are ignored.
	 */
	private boolean isCancel;

	//	private
	private Context context; 	// コンテキスト
	private WindowManager.LayoutParams windowParams;	// レイアウトパラメータ
	private WindowManager wm;						// ウィンドウマネージャー

	private AnimationDrawable animDrawable = new AnimationDrawable();

	// アニメーションのフレーム画像
	private ArrayList<Drawable> images;

	private ArrayList<String> urlList;
	private int animSpeed;

	// Layout
	private FrameLayout mainLayout; 				// 全てを含むメインレイアウト
	private ImageView animView;
	private ProgressBar progressBar; 			// プログレスバー
	/**
	 * Cache key prefix, productId + "/"; the same keys are built when requesting images and when
	 * deleting them.
	 */
	private String productKey;
	// 以降、定数
	private final float PREVIEW_BACK_LAYOUT_SIZE = 150.0f;
	/**
	 * Frames are scaled so their longer side is 130 units inside the 150-unit white box, with both
	 * sizes multiplied by screen width / 320.
	 */
	private final float PREVIEW_ANIM_LAYOUT_SIZE = 130.0f;

	/**
	 * Incremented once per stored frame, whether from a cache hit or a callback; complete acts
	 * only when it equals downloadMaxNum.
	 */
	private int downloadCurNum;		//	ダウンロード済カウント
	private int downloadMaxNum;		//	ダウンロード総数

	//////////////////////////////////////////////////
	//	コンストラクタ
	public MusicWidgetCharaPreviewPopView(Context con, String productId, ArrayList<String> urlList, int animspeed)
	{
		context = con;

		// WindowManagerの生成と設定
		wm = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);

		this.images = new ArrayList<Drawable>();
		this.urlList = urlList;
		this.animSpeed = animspeed;

		final float scaleWTmp = context.getResources().getDisplayMetrics().widthPixels / 320.0f;
		// レイアウトパラメータの設定
		windowParams = new WindowManager.LayoutParams();
		windowParams.x = 0;
		windowParams.y = 0;
		windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		windowParams.format = PixelFormat.TRANSLUCENT;

		// すべてを含むレイアウト
		mainLayout = new FrameLayout(con);
		mainLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// タッチ処理
		mainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// POPを閉じる
				removeViewFromWindowManager();
			}
		});

		// 背景
		View popupBack = new View(con);
		popupBack.setBackgroundColor(Color.argb(128, 0, 0, 0));
		popupBack.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mainLayout.addView(popupBack);

		FrameLayout popupLayout;
		FrameLayout.LayoutParams popupParams;
		// ポップアップのベースとなるレイアウト
		popupLayout = new FrameLayout(con);
		// On a 1080px-wide screen the box is 150 * 3.375 = 506px square, and the spinner below is
		// 50 * 3.375 = 168px.
		popupParams = new FrameLayout.LayoutParams((int) (PREVIEW_BACK_LAYOUT_SIZE * scaleWTmp), (int) (PREVIEW_BACK_LAYOUT_SIZE * scaleWTmp));
		popupParams.gravity = Gravity.CENTER;
		popupLayout.setLayoutParams(popupParams);
		popupLayout.setBackgroundColor(Color.WHITE);
        this.animView = new ImageView(con);
		FrameLayout.LayoutParams animViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		animViewParams.gravity = Gravity.CENTER;
		this.animView.setLayoutParams(animViewParams);
		popupLayout.addView(this.animView);
		mainLayout.addView(popupLayout);

		//	インフレーターから読み込んだプログレスバー
		// ローディングを表示
		this.progressBar = (ProgressBar) ((Activity) context).getLayoutInflater().inflate(R.layout.progress_bar_layout, mainLayout, false);
		FrameLayout.LayoutParams progressParam = new FrameLayout.LayoutParams((int) (50.0f * scaleWTmp), (int) (50.0f * scaleWTmp));
		progressParam.gravity = Gravity.CENTER;
		this.progressBar.setLayoutParams(progressParam);
		mainLayout.addView(this.progressBar);

		// 表示するまでは非表示
		mainLayout.setVisibility(View.GONE);

		productKey = productId + "/";		//	キャッシュキーの接頭辞

		LogUtil.d(TAG, "urlList:" + this.urlList);
		// With a null or empty list nothing is requested and complete is never called, so the
		// spinner stays until the overlay is tapped.
		if(this.urlList != null)
		{
			//	ダウンロードリクエスト
			this.downloadMaxNum = this.urlList.size();
			for(int i=0; i<this.downloadMaxNum; i++)
			{
				LogUtil.d(TAG, "productId : " + productId + "   url : " + this.urlList.get(i));
				// Each URL gets a null placeholder, so every frame can be set at its own index in
				// whatever order the downloads finish.
				this.images.add(null);
				CmdProductImg cmdProductImg = new CmdProductImg();
				cmdProductImg.setParam(productId, this.urlList.get(i));
				Bitmap bitmapTmp = ImageManager.getInstance().imageOfURL( productKey + this.urlList.get(i) , cmdProductImg, this, true);
				if(null != bitmapTmp)
				{
					//	キャッシュに既にあった場合
					this.downloadCurNum++;
					this.addFrameImage(i,bitmapTmp);
				}

			}
		}
	}

	/** Viewをウィンドウに表示 */
	public void setViewToWindowManager()
	{
		try
		{
			// visibleだった場合抜ける
			if (mainLayout.getVisibility() == View.VISIBLE)
				return;

			// A VISIBLE layout counts as already shown and is not added again.
			mainLayout.setVisibility(View.VISIBLE);
			wm.addView(mainLayout, windowParams);
		}
		catch(Exception e)
		{
			LogUtil.e(TAG, e.toString());
		}
	}

	/** Viewをウィンドウから削除 */
	public void removeViewFromWindowManager()
	{
		try
		{
			// すでにGONEなら抜ける
			if (mainLayout.getVisibility() == View.GONE)
				return;

			// The flag is set before the frames are released, so any later onUpdate returns before
			// touching the nulled images list.
			this.isCancel = true;

			//アニメーション画像を解放
			this.animView.setBackground(null);
			this.animDrawable = null;
			this.images.clear();
			this.images = null;
			//非表示に
			mainLayout.setVisibility(View.GONE);

			//後始末する
			if(this.urlList != null)
			{
				int maxNum = this.urlList.size();
				for(int i=0; i<maxNum; i++)
				{
					//	キャッシュ削除
					String locationkey = this.productKey + this.urlList.get(i);
					// Removes each bitmap from ImageManager using the exact key it was requested
					// under.
					ImageManager.getInstance().ForcedDeleteImageData(locationkey);
				}
			}

			//windowから削除
			wm.removeView(mainLayout);
		}
		catch(Exception e)
		{
			LogUtil.e(TAG, e.toString());
		}
	}

	private void addFrameImage(int i, Bitmap getImage)
	{
		final float scaleWTmp = context.getResources().getDisplayMetrics().widthPixels / 320.0f;
		final float REDUCE_SIZE = PREVIEW_ANIM_LAYOUT_SIZE * scaleWTmp;
		float rateH	=	REDUCE_SIZE / (float)Math.max(getImage.getWidth(), getImage.getHeight());
		// The frame is scaled so its longer side is 130 * scale, keeping its aspect ratio. On a
		// 1080px-wide screen the scale is 3.375, giving 438px, so a 200x300 image becomes 292x438.
		getImage = Bitmap.createScaledBitmap(getImage, (int)(rateH * (float)getImage.getWidth()), (int)(rateH * (float)getImage.getHeight()), false);
		Drawable d = new BitmapDrawable(context.getResources(), getImage);
		// Frames are stored by request index, so the animation order follows urlList rather than
		// arrival order.
		images.set(i, d);
		complete();
	}

	/**　画像のダウンロードが全部完了したらアニメーションを開始する */
	private void complete()
	{
		// Called after every stored frame but acts only once the count matches; with three URLs,
		// only the third arrival builds the animation.
		if(this.downloadMaxNum == this.downloadCurNum)
		{
			this.progressBar.setVisibility(View.GONE);
			int size = images.size();
			for(int i = 0; i < size; i++) {
				// Slots still null are skipped. When a URL appears twice, both matches resolve to
				// its first index through indexOf, so the second slot stays empty.
				if (images.get(i) != null) {
					//AnimationDrawableにフレームを追加
					this.animDrawable.addFrame(images.get(i), this.animSpeed);
				}
			}
			this.animDrawable.setOneShot(false);
			this.animView.setBackground(this.animDrawable);
			//表情アニメーションスタート
			this.animDrawable.start();
		}
	}

	// 画像取得完了時のコールバック
	@Override
	public void onUpdate(String location, Bitmap bitmap)
	{
		if(this.isCancel){
			return;
		}

		// A null bitmap is not counted, so that URL's frame never arrives and the spinner keeps
		// running.
		if(bitmap != null)
		{
			for(String tmpUrl : urlList) {
				// Strips the key prefix to recover the URL. For productId p1 and URL a.png, the
				// location p1/a.png becomes a.png and matches that list entry.
				String tmpLocation = location.replace(productKey, "");
				if(tmpUrl.equals(tmpLocation)) {
					this.downloadCurNum++;
					this.addFrameImage(urlList.indexOf(tmpLocation), bitmap);
				}
			}
		}
	}
}
