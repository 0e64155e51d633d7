/*
 * Stand-in for the ad service's banner view: the ad service is not rebuilt. requestNextAd posts
 * onNewAd to the listener on the UI thread, and the view shows a plain placeholder banner with
 * the word "Ad".
 */
package com.microsoft.advertising.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	public interface OnErrorListener {
		void onError(int code, String message);
	}

	public interface OnNewAdListener {
		void onNewAd();
	}

	public interface OnAdEngagedListener {
		void onAdEngaged();
	}

	public interface OnAdDisengagedListener {
		void onAdDisengaged();
	}

	private static boolean gTestMode;

	private String fPlacementId;
	private String fSearchQuery;
	private OnNewAdListener fOnNewAdListener;
	private final Paint fPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AdView(Context context) {
		super(context);
	}

	public static void setTestMode(boolean testMode) {
		gTestMode = testMode;
	}

	public void initialize(String publisherId, String placementId, int refreshMinutes, boolean autoRefresh) {
		fPlacementId = placementId;
	}

	public String getPlacementId() {
		return fPlacementId;
	}

	public void setSearchLocation(double latitude, double longitude) {
	}

	public void setSearchRadius(double radius) {
	}

	public void setSearchQuery(String query) {
		fSearchQuery = query;
	}

	public void setOnErrorListener(OnErrorListener listener) {
	}

	public void setOnNewAdListener(OnNewAdListener listener) {
		fOnNewAdListener = listener;
	}

	public void setOnAdEngagedListener(OnAdEngagedListener listener) {
	}

	public void setOnAdDisengagedListener(OnAdDisengagedListener listener) {
	}

	public void requestNextAd() {
		Log.i("AdView", "requestNextAd " + fPlacementId + " " + fSearchQuery + (gTestMode ? " (test)" : ""));
		post(new Runnable() {
			public void run() {
				invalidate();
				if (fOnNewAdListener != null) {
					fOnNewAdListener.onNewAd();
				}
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0x30, 0x60, 0xA0));
		fPaint.setColor(Color.WHITE);
		fPaint.setTextSize(getHeight() / 2f);
		fPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.65f, fPaint);
	}
}
