/*
 * Shows a live wallpaper that cycles through nine drawable images, one per frame, each scaled to
 * cover the screen and center cropped. The service gives each host a new engine. When the engine
 * becomes visible, it reads the screen size, computes the destination rectangle and starts a
 * drawing thread that runs its loop. Each pass locks the surface canvas, draws the next image from
 * a cache, posts the canvas and sleeps for the rest of a 65 ms frame. Hiding the wallpaper clears
 * the flag so the loop stops.
 */
package com.pelvozo.stormlivewallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;

import java.util.WeakHashMap;

public class LiveWallpaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		// Each call builds a separate engine with its own thread, image cache and index.
		return new WallpaperEngine();
	}

	private class WallpaperEngine extends Engine implements Runnable {

		// 是否正在绘制
		private volatile boolean isDrawing = false;

		// The thread that draws; an older one leaves its loop once the wallpaper is shown again.
		private volatile Thread drawingThread;

		// 绘图画笔
		private Paint testPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		/************* 图片队列相关数据 *************/
		// 图片资源数组
		private int[] imgs = new int[] { R.drawable.img_1, R.drawable.img_2,
				R.drawable.img_3, R.drawable.img_4, R.drawable.img_5,
				R.drawable.img_6, R.drawable.img_7, R.drawable.img_8,
				R.drawable.img_9 };

		// 记录数组中正在绘制的图片的索引
		private int imgIndex = 0;
		/**
		 * Cycling length for imgIndex, fixed at 9 by the array.
		 */
		private final int MAX_IMG = imgs.length;

		// 图片资源缓存
		private WeakHashMap<Integer, Bitmap> imagesCache = new WeakHashMap<Integer, Bitmap>();

		/************* 图片缩放相关数据 *************/
		// 准备缩放的目标矩形大小（即屏幕大小）
		private int width;
		private int height;

		// 图片原始尺寸
		private final float ORGINAL_IMAGE_WIDTH = 360;
		/**
		 * Every image is drawn from this 360x640 source region, whatever its real size.
		 */
		private final float ORGINAL_IMAGE_HEIGHT = 640;

		// Bitmap::drawBitmap时原始图片的参数
		private final Rect ORGINAL_IMAGE_RECT = new Rect(0, 0,
				(int) ORGINAL_IMAGE_WIDTH, (int) ORGINAL_IMAGE_HEIGHT);

		// 图片被缩放后的尺寸
		private RectF scaleRect = new RectF(0, 0, ORGINAL_IMAGE_WIDTH,
				ORGINAL_IMAGE_HEIGHT);

		/************* 绘图线程时间参数 *************/
		// 两次绘图的间隔时间
		private final long MAX_TIME = 65;
		// 剩余休眠时间
		private long sleepTime = 0;

		public WallpaperEngine() {
			testPaint.setColor(Color.WHITE);
			testPaint.setTextSize(30);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.service.wallpaper.WallpaperService.Engine#onVisibilityChanged
		 * (boolean)
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);

			// A false value makes the running loop exit before its next frame.
			isDrawing = visible;

			if (visible) {
				DisplayMetrics displayMetrics = getResources()
						.getDisplayMetrics();

				width = displayMetrics.widthPixels;
				height = displayMetrics.heightPixels;
				scaleRect = scaleCenterCrop(width, height);

				// A new thread starts on every show. Replacing drawingThread makes any older
				// thread still looping fail the identity check in run and leave.
				drawingThread = new Thread(this);
				drawingThread.start();
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// Both conditions are checked again before every frame.
			while (isDrawing && drawingThread == Thread.currentThread()) {
				Canvas canvas = null;
				try {

					long start = SystemClock.uptimeMillis();

					// 获取绘图用的Canvas对象
					canvas = getSurfaceHolder().lockCanvas();

					// 绘制
					draw(canvas);

					// 提交更新
					getSurfaceHolder().unlockCanvasAndPost(canvas);

					long end = SystemClock.uptimeMillis();

					// 绘制操作消耗的时间，动态调整下一次休眠时间，即动态调整帧数
					long operationTime = end - start;

					// 计算剩余时间
					sleepTime = MAX_TIME - operationTime;
					// If drawing took 65 ms or more, sleepTime is zero or negative and the next
					// frame starts at once; 20 ms of drawing gives a 45 ms sleep.
					if (sleepTime > 0) {
						SystemClock.sleep(sleepTime);
					}

				} catch (Exception e) {

					try {
						// Only a canvas that was actually locked is posted back, so a failed draw
						// does not leave the surface locked.
						if (canvas != null)
							getSurfaceHolder().unlockCanvasAndPost(canvas);
					} catch (Exception e2) {
					}
					// With no surface to draw on, wait a frame before trying again.
					SystemClock.sleep(MAX_TIME);
				}

			}
		}

		/**
		 * 绘图操作，此处仅绘制一张图片
		 * 
		 * @param canvas
		 *            绘图对象
		 */
		private void draw(Canvas canvas) {
			canvas.drawBitmap(getCurrentImage(), ORGINAL_IMAGE_RECT, scaleRect,
					testPaint);
		}
		
		/**
		 * 获取当前索引位置的图片对象
		 */
		private Bitmap getCurrentImage() {
			// 控制索引变化
			Integer currentImageId = imgIndex++ % MAX_IMG;

			Bitmap bitmap = null;

			// The id is imgIndex modulo 9 taken before the increment, so imgIndex 10 selects image
			// 1.
			if (imagesCache.containsKey(currentImageId)) {
				// 如果Map缓存中有图片就直接复用，不用重复加载
				bitmap = imagesCache.get(currentImageId);

			} else {
				// 加载新的图片并缓存起来
				bitmap = BitmapFactory.decodeResource(getResources(),
						imgs[currentImageId]);

				// 添加到缓存
				imagesCache.put(currentImageId, bitmap);
			}

			return bitmap;
		}

		/**
		 * 计算图片按屏幕参数缩小或放大后的矩形(从中间裁剪)
		 */
		public RectF scaleCenterCrop(float newWidth, float newHeight) {
			// 计算使图片刚好显示宽或高的缩放比例
			float xScale = newWidth / ORGINAL_IMAGE_WIDTH;
			float yScale = newHeight / ORGINAL_IMAGE_HEIGHT;
			// The larger ratio makes the image cover both screen dimensions, and the overflow on
			// the other axis is cropped evenly.
			float scale = Math.max(xScale, yScale);

			// 利用缩放比例计算使图片水平或垂直居中后的尺寸
			float scaleWidth = scale * ORGINAL_IMAGE_WIDTH;
			float scaleHeight = scale * ORGINAL_IMAGE_HEIGHT;

			// 计算水平居中后的X座标
			float left = (newWidth - scaleWidth) / 2;

			// 计算垂直居中后的Y座标
			float top = (newHeight - scaleHeight) / 2;

			// For a 1080x2400 screen, xScale is 3 and yScale is 3.75, so the image becomes
			// 1350x2400 placed at left -135, top 0.
			return new RectF(left, top, left + scaleWidth, top + scaleHeight);
		}
	}
}
