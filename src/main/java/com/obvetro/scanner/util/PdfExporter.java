/*
 * Turns a list of image files into a PDF with one page per image; each image is turned by its EXIF
 * angle, scaled to fit and centred. createWatermarkedPdf also keeps a band at the bottom of each
 * page, as tall as a code watermark image, and places that image and a language-specific text
 * watermark in it. Both images come from local files named in AppPrefs. When a file does not
 * decode, it is fetched from a URL in the WATER_MARK_URL system parameter, blocking for up to 200
 * s per fetch. On failure the document and stream are closed, and createPdf also deletes its
 * output file.
 */
package com.obvetro.scanner.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class PdfExporter {


	public static void createPdf(File outFile, List<File> imageFiles,
			float[] pageMargins, Rectangle pageSize) {
		Document doc = null;
		FileOutputStream out = null;
		try {
			doc = new Document();
			doc.setPageSize(pageSize);
			out = new FileOutputStream(outFile);
			PdfWriter.getInstance(doc, out);
			doc.open();
			for (int i = 0; i < imageFiles.size(); i++) {
				File imageFile = imageFiles.get(i);
				doc.newPage();
				// One value sets all four margins; four values set left, right, top and bottom;
				// any other length is ignored. The image is placed at an absolute position, so
				// margins do not move it.
				if (pageMargins != null) {
					if (pageMargins.length == 1) {
						doc.setMargins(pageMargins[0], pageMargins[0],
								pageMargins[0], pageMargins[0]);
					} else if (pageMargins.length == 4) {
						doc.setMargins(pageMargins[0], pageMargins[1],
								pageMargins[2], pageMargins[3]);
					}
				}
				Image image = Image.getInstance(imageFile.getAbsolutePath());
				int degree = DrawableUtil.readExifRotation(imageFile
						.getAbsolutePath());
				// Normalises negative angles, so -90 becomes 270. Then % 360 folds values such as
				// 450 to 90 before the sign is flipped for setRotationDegrees.
				while (degree < 0) {
					degree += 360;
				}
				image.setRotationDegrees(-(degree % 360));
				// scaleToFit keeps the aspect ratio. On a 595 x 842 page, an image scaled to 595 x
				// 446 is placed at (0, (842 - 446) / 2 = 198).
				image.scaleToFit(pageSize.getWidth(), pageSize.getHeight());
				image.setAbsolutePosition(
						(pageSize.getWidth() - image.getScaledWidth()) / 2.0f,
						(pageSize.getHeight() - image.getScaledHeight()) / 2.0f);
				doc.add(image);
			}
			doc.close();
		} catch (Exception e) {
			e.printStackTrace();
			closeQuietly(doc, out);
			outFile.delete();
		}
	}

	private static void closeQuietly(Document doc, FileOutputStream out) {
		try {
			// Only an open document is closed, and its errors are swallowed so the stream is still
			// closed afterwards.
			if (doc != null && doc.isOpen()) {
				doc.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		FileUtil.closeQuietly(out);
	}

	/**
	 * The code image of the watermark band, bounded for a page of pageWidth x pageHeight pixels
	 * as createWatermarkedPdf bounds it (each side half the page, the area 1/25 of it). params is
	 * the system parameter map; null when it has no WATER_MARK_URL or the image cannot be had.
	 */
	public static Bitmap createCodeWatermark(int pageWidth, int pageHeight, HashMap<String, String> params) {
		// A missing WATER_MARK_URL makes new JSONObject throw, which is caught here. For a 595 x
		// 842 page the bounds are 297 x 421 and 595 * 842 / 25 = 20039 pixels.
		String url;
		try {
			url = new JSONObject(params.get("WATER_MARK_URL")).optString("code");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return loadWatermark(AppPrefs.getInstance().getString("KEY_STR_WATER_CODE"), url,
				pageWidth / 2, pageHeight / 2, (int) (pageWidth * (float) pageHeight / 25f));
	}

	/**
	 * The text image of the watermark band in the UI language, picked and bounded as
	 * createWatermarkedPdf does (each side half the page, the area 1/64 of it); null like
	 * createCodeWatermark.
	 */
	public static Bitmap createFontWatermark(int pageWidth, int pageHeight, HashMap<String, String> params) {
		String path, url;
		try {
			// Taiwan locale is tested before Chinese language, so it takes precedence. A missing
			// "text" object makes optString fail on null and gives null. For a 595 x 842 page the
			// area bound is 595 * 842 / 64 = 7827 pixels.
			JSONObject text = new JSONObject(params.get("WATER_MARK_URL")).optJSONObject("text");
			if (DeviceUtils.isTaiwanLocale()) {
				path = AppPrefs.getInstance().getString("KEY_STR_WATER_TW");
				url = text.optString("zh_Hant");
			} else if (DeviceUtils.isChineseLanguage()) {
				path = AppPrefs.getInstance().getString("KEY_STR_WATER_ZH");
				url = text.optString("zh_CN");
			} else {
				path = AppPrefs.getInstance().getString("KEY_STR_WATER_EN");
				url = text.optString("en");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return loadWatermark(path, url, pageWidth / 2, pageHeight / 2, (int) (pageWidth * (float) pageHeight / 64f));
	}

	/**
	 * Decodes path within the bounds. A file that does not decode is downloaded from url first,
	 * waiting up to 200 s, so this must not run on the main thread.
	 */
	private static Bitmap loadWatermark(String path, String url, int maxWidth, int maxHeight, int maxPixels) {
		// A decodable file is used as it is. With no path or url there is nothing to fetch, so the
		// failed decode is returned.
		Bitmap bitmap = DrawableUtil.decodeScaledBitmap(path, maxWidth, maxHeight, maxPixels);
		if (bitmap != null || TextUtils.isEmpty(path) || TextUtils.isEmpty(url)) {
			return bitmap;
		}
		final List<String> errors = new ArrayList<String>();
		final CountDownLatch latch = new CountDownLatch(1);
		// The callback records any error and releases the latch. await returns false on timeout,
		// so a timeout or a failure gives null, and only a clean download is decoded again.
		FileDownloader.getInstance().download(url, path, new FileDownloader.DownloadCallback() {
			@Override
			public void onSuccess(String savedPath, String fromUrl) {
				latch.countDown();
			}

			@Override
			public void onFailure(String errMsg) {
				errors.add(errMsg);
				latch.countDown();
			}
		});
		try {
			if (!latch.await(200000, TimeUnit.MILLISECONDS) || errors.size() > 0) {
				return null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
		return DrawableUtil.decodeScaledBitmap(path, maxWidth, maxHeight, maxPixels);
	}

	/**
	 * Blocks on the system parameters and up to two downloads before writing, so it must run off
	 * the main thread.
	 */
	public void createWatermarkedPdf(File outFile, List<File> imageFiles,
			Rectangle pageSize) {
		String watermarkUrl = "", watermarkCodeUrl = "", watermarkFilePath = "", watermarkCodeFilePath = "";

		watermarkCodeFilePath = AppPrefs.getInstance().getString(
				"KEY_STR_WATER_CODE");

		// This list collects loadSysParams errors and later each download's errors. It is cleared
		// before every download, so only that download's outcome is checked.
		final List excException = new ArrayList();
		HashMap<String, String> params = CloudApi.getInstance().loadSysParams(
				excException, false);

		Bitmap watermarkBitmap = null;
		Bitmap watermarkCodeBitmap = null;
		int watermarkWidth = 0, watermarkHeight = 0;
		int watermarkCodeWidth = 0, watermarkCodeHeight = 0;

		JSONObject jWaterObj;
		// Any exception in this block, for example params being null or lacking WATER_MARK_URL,
		// ends watermark setup early. Bitmaps not loaded by then stay null, and the pages are
		// written without them.
		try {
			String watermarkZhApi = params.get("WATER_MARK_URL");
			// 加载失败抛出异常
			jWaterObj = new JSONObject(watermarkZhApi);
			JSONObject jWaterTextObj = jWaterObj.optJSONObject("text");
			watermarkCodeUrl = jWaterObj.optString("code");
			if (DeviceUtils.isTaiwanLocale()) {
				watermarkFilePath = AppPrefs.getInstance().getString(
						"KEY_STR_WATER_TW");
				watermarkUrl = jWaterTextObj.optString("zh_Hant");
			} else if (DeviceUtils.isChineseLanguage()) {
				watermarkFilePath = AppPrefs.getInstance().getString(
						"KEY_STR_WATER_ZH");
				watermarkUrl = jWaterTextObj.optString("zh_CN");
			} else {
				watermarkFilePath = AppPrefs.getInstance().getString(
						"KEY_STR_WATER_EN");
				watermarkUrl = jWaterTextObj.optString("en");
			}

			// Text watermark bounds: half the page in each direction and 1/64 of its area.
			int maxWidth = (int) (pageSize.getWidth() / 2f);
			int maxHeight = (int) (pageSize.getHeight() / 2f);
			float screenPixels = pageSize.getWidth() * pageSize.getHeight();
			float maxPixels = screenPixels / 64f;
			watermarkBitmap = DrawableUtil.decodeScaledBitmap(
					watermarkFilePath, maxWidth, maxHeight, (int) maxPixels);
			// 如果离线文件不存在或读取失败，从网上重新下载
			if (watermarkBitmap == null) {
				FileDownloader fileDownloader = FileDownloader.getInstance();
				final CountDownLatch latch = new CountDownLatch(1);
				excException.clear();
				fileDownloader.download(watermarkUrl, watermarkFilePath,
						new FileDownloader.DownloadCallback() {

							@Override
							public void onSuccess(String fileUrl,
									String filePath) {
								latch.countDown();
							}

							@Override
							public void onFailure(String errMsg) {
								if (TextUtils.isEmpty(errMsg)) {
									errMsg = "未知错误";
								}
								excException.add(errMsg);
								latch.countDown();
							}
						});
				// done starts at 1 so that an interrupted wait counts as a timeout. After await,
				// getCount is 0 only if a callback fired.
				long done = 1;
				try {
					latch.await(200000, TimeUnit.MILLISECONDS);
					done = latch.getCount();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 超时?
				if (done > 0) {
					excException.add("time out");
				}
				if (excException.size() <= 0) {
					watermarkBitmap = DrawableUtil.decodeScaledBitmap(
							watermarkFilePath, maxWidth, maxHeight,
							(int) maxPixels);
				}
			}

			// Only the sizes of the decoded bitmaps are used. The pages embed the image files
			// themselves, scaled to these sizes.
			if (watermarkBitmap != null) {
				watermarkWidth = watermarkBitmap.getWidth();
				watermarkHeight = watermarkBitmap.getHeight();
			}

			// Code watermark bounds: half the page in each direction and 1/25 of its area.
			int maxCodeWidth = (int) (pageSize.getWidth() / 2f);
			int maxCodeHeight = (int) (pageSize.getHeight() / 2f);
			float watermarkCodeMaxPixels = pageSize.getWidth()
					* pageSize.getHeight() / 25f;
			watermarkCodeBitmap = DrawableUtil.decodeScaledBitmap(
					watermarkCodeFilePath, maxCodeWidth, maxCodeHeight,
					(int) watermarkCodeMaxPixels);
			if (watermarkCodeBitmap == null) {
				FileDownloader fileDownloader = FileDownloader.getInstance();
				final CountDownLatch latch = new CountDownLatch(1);
				excException.clear();
				fileDownloader.download(watermarkCodeUrl, watermarkCodeFilePath,
						new FileDownloader.DownloadCallback() {

							@Override
							public void onSuccess(String fileUrl,
									String filePath) {
								latch.countDown();
							}

							@Override
							public void onFailure(String errMsg) {
								if (TextUtils.isEmpty(errMsg)) {
									errMsg = "未知错误";
								}
								excException.add(errMsg);
								latch.countDown();
							}
						});
				long done = 1;
				try {
					latch.await(200000, TimeUnit.MILLISECONDS);
					done = latch.getCount();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 超时?
				if (done > 0) {
					excException.add("time out");
				}
				if (excException.size() <= 0) {
					watermarkCodeBitmap = DrawableUtil.decodeScaledBitmap(
							watermarkCodeFilePath, maxCodeWidth, maxCodeHeight,
							(int) watermarkCodeMaxPixels);
				}

			}

			if (watermarkCodeBitmap != null) {
				watermarkCodeWidth = watermarkCodeBitmap.getWidth();
				watermarkCodeHeight = watermarkCodeBitmap.getHeight();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Document doc = null;
		FileOutputStream out = null;
		try {
			doc = new Document();
			doc.setPageSize(pageSize);
			out = new FileOutputStream(outFile);
			PdfWriter.getInstance(doc, out);
			doc.open();
			for (int i = 0; i < imageFiles.size(); i++) {
				File imageFile = imageFiles.get(i);
				doc.newPage();
				Image image = Image.getInstance(imageFile.getAbsolutePath());
				int degree = DrawableUtil.readExifRotation(imageFile
						.getAbsolutePath());
				while (degree < 0) {
					degree += 360;
				}
				image.setRotationDegrees(-(degree % 360));
				// The bottom watermarkCodeHeight units are kept free. With height 150 on a 595 x
				// 842 page, a 595 x 446 image goes at y = (842 - 150 - 446) / 2 + 150 = 273. With
				// no code image the height is 0, giving the same placement as createPdf.
				image.scaleToFit(pageSize.getWidth(),
						pageSize.getHeight() - watermarkCodeHeight);
				image.setAbsolutePosition(
						(pageSize.getWidth() - image.getScaledWidth()) / 2.0f,
						(pageSize.getHeight() - watermarkCodeHeight - image
								.getScaledHeight()) / 2.0f + watermarkCodeHeight);
				doc.add(image);

				// watermark
				if (watermarkBitmap != null) {
					Image imageWm = Image.getInstance(watermarkFilePath);
					imageWm.scaleToFit(watermarkWidth, watermarkHeight);
					// Placed flush with the right edge, vertically centred on the code band and
					// raised by 10. For example, a band of 150 and a watermark of 60 give y = 55.
					imageWm.setAbsolutePosition(
							pageSize.getWidth() - watermarkWidth,
							(watermarkCodeHeight - watermarkHeight) / 2f + 10);
					doc.add(imageWm);
				}

				// watermark code
				if (watermarkCodeBitmap != null) {
					Image imageWmZhCode = Image
							.getInstance(watermarkCodeFilePath);
					imageWmZhCode.scaleToFit(watermarkCodeWidth,
							watermarkCodeHeight);
					// Placed left of the text watermark with a 10-unit gap, 10 units above the
					// bottom edge.
					imageWmZhCode.setAbsolutePosition(pageSize.getWidth()
							- watermarkCodeWidth - watermarkWidth - 10, 10);
					doc.add(imageWmZhCode);
				}

			}
			doc.close();
		} catch (Exception e) {
			// Closes the document and stream after a failure.
			e.printStackTrace();
			closeQuietly(doc, out);
		}
	}
}
