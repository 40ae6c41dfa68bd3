/*
 * Lets the user pick images from device storage and returns them to the caller. Once storage
 * permissions are granted, a background thread queries MediaStore for thumbnails and images and
 * groups the images into folders, with one leading folder that holds every image. It posts these
 * lists to MainHandler, which installs DirAdapter for the folder list and GridAdapter for the
 * photo grid on the UI thread. selectCount chooses the mode: 1 gives numbered multi-select badges
 * and a preview on thumbnail tap, while any other value makes a tap select the image and send it
 * at once. Tapping the title slides the folder list over the grid, and the send button puts
 * selectedPhotos into the launching intent as the result.
 */
package com.obvetro.scanner.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.AlbumDir;
import com.obvetro.scanner.model.ImageItem;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.BitmapCache;
import com.obvetro.scanner.util.BitmapCache.OnBitmapLoadedListener;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.PermissionHelper;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.ToastUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared state ties the parts together: currentPhotos feeds the grid, directories feeds the folder
 * list, and selectedPhotos holds the ordered picks. All of these change on the UI thread; only
 * currentDir is also written by the scan thread.
 */
public class AlbumActivity extends BaseActivity implements OnClickListener {

	/**
	 * Created in onCreate before the permission request can start the scan thread, which posts its
	 * results through it.
	 */
	private MainHandler handler;
	/**
	 * Mode flag read from the "selectCount" extra. 1 enables numbered multi-selection and other
	 * values make a tap select and send one image. It stays 1 when the extra is absent.
	 */
	private int selectCount = 1;

	/**
	 * Receives the scan results on the main thread. It reaches the activity through a weak
	 * reference, so a message arriving after the activity has been collected is dropped.
	 */
	static final class MainHandler extends Handler {

		private WeakReference<AlbumActivity> activityRef;

		private MainHandler(AlbumActivity activity) {
			activityRef = new WeakReference<AlbumActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AlbumActivity temp = activityRef.get();
			if (temp == null) {
				return;
			}
			// what 2 carries the folder list and what 3 the full photo list. The scan thread sends
			// 2 before 3.
			switch (msg.what) {
			case 2:
				temp.directories = ((ArrayList<AlbumDir>) msg.obj);
				// In both cases the adapter is created on the first delivery only. Later
				// deliveries just refresh it, because the adapters read the fields that were just
				// reassigned.
				if (temp.dirAdapter == null) {
					temp.dirAdapter = temp.new DirAdapter();
					temp.dirListView.setAdapter(temp.dirAdapter);
				} else {
					temp.dirAdapter.notifyDataSetChanged();
				}
				break;
			case 3:
				temp.currentPhotos = ((ArrayList<ImageItem>) msg.obj);
				if (temp.gridAdapter == null) {
					temp.gridAdapter = temp.new GridAdapter();
					temp.contentGrid.setAdapter(temp.gridAdapter);
				} else {
					temp.gridAdapter.notifyDataSetChanged();
				}
				// The empty hint is hidden and the grid scrolls back to the top of the new list.
				temp.emptyHintView.setVisibility(View.GONE);

				temp.contentGrid.setSelection(0);
				break;
			}

		}
	}

	private ImageView backView;
	private RelativeLayout backLayout;
	private TextView titleView;
	private GridView contentGrid;
	private ListView dirListView;
	private DirAdapter dirAdapter;
	private ImageView hintView;
	private TranslateAnimation dirShowAnim;
	private TranslateAnimation dirHideAnim;
	private TextView sendView;
	private TextView selectCountView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		// A missing extra keeps the default of 1. An explicit 0 is turned into multi-select mode
		// capped at one image, so a new pick replaces the previous one.
		selectCount = getIntent().getIntExtra("selectCount", selectCount);
		if (selectCount == 0) {
			selectCount = 1;
			maxSelectCount = 1;
		}
		handler = new MainHandler(this);

		backLayout = (RelativeLayout) findViewById(R.id.rl_back);
		backLayout.setOnClickListener(this);
		backView = (ImageView) findViewById(R.id.iv_back);
		// The back arrow is drawn black normally and translucent black while pressed.
		StateListDrawable drawable = DrawableUtil.createStateDrawable(
				Color.BLACK, 0x88000000, R.drawable.back, R.drawable.back,
				android.R.attr.state_pressed);
		backView.setImageDrawable(drawable);
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.ll_title);
		titleLayout.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.tv_title);

		// The title bar is 35dp tall when setStatusBarColor reports true and 50dp otherwise.
		boolean b = DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor());
		int h = b ? DeviceUtils.dpToPx(35) : DeviceUtils.dpToPx(50);
		LayoutParams layoutParams = titleLayout.getLayoutParams();
		layoutParams.height = h;
		AppUtils2.applyToolbarStyle((RelativeLayout) findViewById(R.id.rl_title), titleView, backView);

		// White-tinted arrow beside the title; the folder-list animations rotate it to show
		// whether the list is open.
		hintView = (ImageView) findViewById(R.id.iv_hint);
		Bitmap bitmap = DrawableUtil
				.createTintedBitmap(R.drawable.album_more, 0xFFFFFFFF);
		hintView.setImageBitmap(bitmap);

		// 处理展开、合并动画
		final RotateAnimation rotateAnim1 = new RotateAnimation(0, 180,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// Each of the four helper animations runs for 200ms, plays once and keeps its end state.
		// The arrow therefore stays flipped, and the back and send views stay faded, until the
		// opposite animation runs.
		rotateAnim1.setDuration(200);
		rotateAnim1.setRepeatCount(0);
		rotateAnim1.setFillAfter(true);

		final RotateAnimation rotateAnim2 = new RotateAnimation(180, 0,
				Animation.RELATIVE_TO_SELF, 0.5f,

				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnim2.setDuration(200);
		rotateAnim2.setRepeatCount(0);
		rotateAnim2.setFillAfter(true);

		final AlphaAnimation fadeInAnim = new AlphaAnimation(0, 1);
		fadeInAnim.setDuration(200);
		fadeInAnim.setRepeatCount(0);
		fadeInAnim.setFillAfter(true);

		final AlphaAnimation fadeOutAnim = new AlphaAnimation(1, 0);
		fadeOutAnim.setDuration(200);
		fadeOutAnim.setRepeatCount(0);
		fadeOutAnim.setFillAfter(true);
		// Slides the folder list up from one parent height below into place. Its start listener
		// first makes the list visible, then flips the arrow to 180 degrees and fades out the back
		// and send views.
		dirShowAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 1,
				Animation.RELATIVE_TO_SELF, 0);
		dirShowAnim.setDuration(200);
		dirShowAnim.setRepeatCount(0);
		dirShowAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				hintView.startAnimation(rotateAnim1);
				backView.startAnimation(fadeOutAnim);
				sendView.startAnimation(fadeOutAnim);
				dirListView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		// Reverse slide down by one parent height. The list is set GONE only when the slide ends,
		// so it stays drawn while moving out, and that visibility is what onClick and
		// onBackPressed test to choose show or hide.
		dirHideAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_PARENT, 1);
		dirHideAnim.setDuration(200);
		dirHideAnim.setRepeatCount(0);
		dirHideAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				hintView.startAnimation(rotateAnim2);
				backView.startAnimation(fadeInAnim);
				sendView.startAnimation(fadeInAnim);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				dirListView.setVisibility(View.GONE);
			}
		});

		// Red counter of selected images, hidden until the first pick.
		selectCountView = (TextView) findViewById(R.id.tv_selectCount);
		selectCountView.setVisibility(View.GONE);
		// 文字发生变化的话对应的采取不同的背景大小
		selectCountView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int dpToPx;
				// The text is always set from selectedPhotos.size(), so it parses as a
				// non-negative integer. One digit gets a fixed 15dp square; 10 or more switches to
				// wrap-content size with 5dp side padding on a rounded shape so the wider number
				// fits; zero hides the badge.
				int num = Integer.parseInt(s.toString());

				if (num > 0 && num <= 9) {
					LayoutParams params = selectCountView.getLayoutParams();
					params.width = DeviceUtils.dpToPx(15);
					params.height = DeviceUtils.dpToPx(15);
					selectCountView.setLayoutParams(params);
					selectCountView.setPadding(0, 0, 0, 0);
					GradientDrawable drawable = DrawableUtil.createRectDrawable(0xFFFF0000);
					CompatUtil.setViewBackground(selectCountView, drawable);
					selectCountView.setVisibility(View.VISIBLE);
				} else if (num > 0) {
					int radius = DeviceUtils.dpToPx(10);
					if (true) {
						LayoutParams params = selectCountView.getLayoutParams();
						params.width = LayoutParams.WRAP_CONTENT;
						params.height = LayoutParams.WRAP_CONTENT;
						selectCountView.setLayoutParams(params);
					}
					dpToPx = DeviceUtils.dpToPx(5);
					int dpToPx2 = DeviceUtils.dpToPx(0);
					selectCountView.setPadding(dpToPx, dpToPx2, dpToPx, dpToPx2);
					GradientDrawable drawable = DrawableUtil.createRoundedRect(
							0xFFFF0000, radius);
					CompatUtil.setViewBackground(selectCountView, drawable);
					selectCountView.setVisibility(View.VISIBLE);
				} else {
					selectCountView.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		sendView = (TextView) findViewById(R.id.tv_send);

		// Send text is white, turning translucent while pressed.
		ColorStateList colorStateList = DrawableUtil.createColorStateList(
				0xffffffff, 0x88ffffff, android.R.attr.state_pressed);
		sendView.setTextColor(colorStateList);
		sendView.setOnClickListener(this);
		if(selectCount == 0) {
			sendView.setVisibility(View.GONE);
		}else {
			sendView.setVisibility(View.VISIBLE);
		}
		contentGrid = (GridView) findViewById(R.id.gv_content);
		dirListView = (ListView) findViewById(R.id.lv_directories);
		// The folder list starts hidden; only a title tap shows it.
		dirListView.setVisibility(View.GONE);
		emptyHintView = (TextView) findViewById(R.id.tv_hint);
		emptyHintView.setVisibility(View.GONE);
		// Read and write storage access is requested under request code 2. The scan thread starts
		// only on grant, and the activity closes on denial.
		String[] perms = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

		PermissionHelper.requestPermissions(this, 2, new Runnable() {

			@Override
			public void run() {
				(new MediaScanThread()).start();

			}
		}, new Runnable() {

			@Override
			public void run() {
				finish();
			}
		}, perms);

		// Text is drawn smaller on xxhdpi screens.
		boolean _2x = DeviceUtils.isXxhdpi();
		sendView.setTextSize(_2x ? 14 : 16);    
		selectCountView.setTextSize(_2x ? 11 : 13); 
		emptyHintView.setTextSize(_2x ? 13.5f : 15.5f);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 2 is the permission request code used in onCreate; results for it are handed back
		// to PermissionHelper so it can run the grant or deny action.
		if (requestCode == 2) {
			PermissionHelper.onSettingsResult(this, requestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 2) {
			PermissionHelper.onPermissionsResult(this, requestCode, permissions);
		}
	}

	/**
	 * Builds the photo and folder lists off the main thread. It first maps each image ID to its
	 * mini thumbnail path. It then reads image rows newest-modified first, keeps those whose file
	 * exists and is non-empty, and groups them by parent directory. The finished lists reach the
	 * UI only through handler messages.
	 */
	class MediaScanThread extends Thread {

		@Override
		public void run() {
			ContentResolver contentResolver = AlbumActivity.this
					.getContentResolver();
			Cursor cursor = null;
			ArrayList<ImageItem> photos = new ArrayList<ImageItem>();
			ArrayList<AlbumDir> directories = new ArrayList<AlbumDir>();
			// Maps image ID to thumbnail file path; an image without a mini thumbnail gets null
			// from get().
			Map<String, String> thumbnails = new HashMap<String, String>();
			try {
				String[] thumbColumns = new String[] { Thumbnails.IMAGE_ID, Thumbnails.DATA };
				cursor = Thumbnails.queryMiniThumbnails(contentResolver, Thumbnails.EXTERNAL_CONTENT_URI,
						Thumbnails.MINI_KIND, thumbColumns);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						String imageId = cursor.getString(cursor
								.getColumnIndex(Thumbnails.IMAGE_ID));
						String data = cursor
								.getString(cursor.getColumnIndex(Thumbnails.DATA));
						thumbnails.put(imageId, data);
					} while (cursor.moveToNext());
				}
			} finally {
				// The cursor is closed even if the query throws, and the variable is then reused
				// for the image query.
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			String[] columns = null;
			// WIDTH and HEIGHT are requested only from API 16 up; on older devices every item gets
			// 0 for both.
			if (Build.VERSION.SDK_INT >= 16) {
				columns = new String[] { Media._ID, Media.DATA, Media.SIZE, Media.MIME_TYPE, Media.WIDTH, Media.HEIGHT,
						Media.DATE_MODIFIED };
			} else {
				columns = new String[] { Media._ID, Media.DATA, Media.SIZE, Media.MIME_TYPE, Media.DATE_MODIFIED };
			}
			try {
				// There are four placeholders, one per entry in MIME_TYPES, and rows come newest
				// DATE_MODIFIED first.
				cursor = contentResolver.query(
						Media.EXTERNAL_CONTENT_URI, columns,
						Media.MIME_TYPE + "=? or " + Media.MIME_TYPE + "=? or "
								+ Media.MIME_TYPE + "=? or " + Media.MIME_TYPE
								+ "=?", MIME_TYPES, Media.DATE_MODIFIED
								+ " desc");
				if (cursor != null && cursor.moveToFirst()) {
					do {
						String data = cursor.getString(cursor
								.getColumnIndex(Media.DATA));
						String imageId = cursor.getString(cursor
								.getColumnIndex(Media._ID));
						String size = cursor.getString(cursor
								.getColumnIndex(Media.SIZE));
						String mimeType = cursor.getString(cursor
								.getColumnIndex(Media.MIME_TYPE));

						File file = new File(data);
						// Rows whose file is gone or empty are skipped, so a stale MediaStore
						// entry never reaches the grid.
						if (file.exists() && file.length() > 0) {
							int width = 0;
							int height = 0;
							if (Build.VERSION.SDK_INT >= 16) {
								width = cursor.getInt(cursor.getColumnIndex(Media.WIDTH));
								height = cursor.getInt(cursor.getColumnIndex(Media.HEIGHT));
							}
							long modifieDateTime = cursor.getLong(cursor.getColumnIndex(Media.DATE_MODIFIED));
							ImageItem item = new ImageItem(imageId, data, thumbnails.get(imageId), size, mimeType, width,
									height, modifieDateTime);

							Math.min(DeviceUtils.getScreenWidth(), 540);

							// Items equal under ImageItem's equality are dropped before grouping.
							if (!photos.contains(item)) {
								photos.add(item);
								String dirPath = (new File(data)).getParent();
								boolean found = false;
								ArrayList<ImageItem> images = null;
								// Folders are matched on parent path ignoring case, by a linear
								// scan over the folders found so far. For example,
								// /sdcard/DCIM/a.jpg and /sdcard/dcim/b.jpg land in one folder
								// whose path keeps the first spelling.
								for (AlbumDir dir : directories) {
									if (dir.path.equalsIgnoreCase(dirPath)) {
										found = true;
										images = dir.images;
										break;
									}
								}
								if (!found) {
									images = new ArrayList<ImageItem>();
									AlbumDir dir = new AlbumDir();
									dir.images = images;
									dir.path = dirPath;
									directories.add(dir);
								}
								// The same ImageItem object goes into both photos and its folder's
								// list, so a selection number set while one folder is shown is
								// still there in another.
								images.add(item);
							}
						}
					} while (cursor.moveToNext());
				}
				// Only the all-images list is sorted, by ImageItem's natural order; the folder
				// lists keep the query order.
				Collections.sort(photos);
				// An extra folder named by the album title string and holding the full list is
				// inserted at position 0, and currentDir is set to the same name.
				AlbumDir dir = new AlbumDir();
				currentDir = getString(R.string.album_title);
				dir.path = getString(R.string.album_title);
				dir.images = photos;
				directories.add(0, dir);
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = directories;
				handler.sendMessage(msg);
				Message msg2 = handler.obtainMessage();
				msg2.what = 3;
				msg2.obj = photos;
				handler.sendMessage(msg2);

				thumbnails.clear();
				thumbnails = null;

			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

		}

	}

	private TextView emptyHintView;

	/**
	 * Cached child views of one grid cell, kept as the cell's tag so recycled cells skip
	 * findViewById.
	 */
	final class GridViewHolder {

		ImageView thumb;

		TextView selectView;

		RelativeLayout selectLayout;
	}

	final class GridAdapter extends BaseAdapter {

		/**
		 * The grid has four columns sharing the screen width minus 4dp. For example, 1080px wide
		 * with 4dp at 12px gives (1080-12)/4 = 267px per cell, and the cast truncates.
		 */
		private int itemSize = (int) (((DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(4)) / 4f));

		public int getCount() {
			return currentPhotos.size();
		}

		/**
		 * Cells read currentPhotos by position directly rather than through getItem.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final GridViewHolder viewHolder;
			if (convertView == null) {
				convertView = View.inflate(AlbumActivity.this, R.layout.gridview_album_item, null);
				viewHolder = new GridViewHolder();
				viewHolder.thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
				viewHolder.selectView = (TextView) convertView.findViewById(R.id.tv_select);
				viewHolder.selectLayout = (RelativeLayout) convertView.findViewById(R.id.rl_select);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (GridViewHolder) convertView.getTag();
			}
			final ImageItem item = currentPhotos.get(position);
			// In mode 1 the badge shows item.selectNo, so a recycled cell shows the right number
			// for its new item.
			if (selectCount == 1) {
				int selectNo = item.selectNo;
				if (selectNo > 0) {
					setBadge(viewHolder.selectView, selectNo);
					viewHolder.selectView.setText(String.valueOf(selectNo));
				} else {
					resetBadge(viewHolder.selectView);
					viewHolder.selectView.setText("");
				}
				viewHolder.selectView.setVisibility(View.VISIBLE);
				// Tapping the badge area toggles selection of this item.
				viewHolder.selectLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// On deselect, every later pick moves up one place. Each gets number i,
						// its index before removal, which equals its new index plus one. For
						// example, with picks A(1), B(2), C(3), removing A gives B 1 and C 2, then
						// A leaves the list.
						if (selectedPhotos.contains(item)) {
							item.selectNo = 0;

							int index = selectedPhotos.indexOf(item);
							for (int i = index + 1; i < selectedPhotos.size(); i++) {
								ImageItem b = selectedPhotos.get(i);
								b.selectNo = i;

								int p = currentPhotos.indexOf(b);

								// Only cells on screen are redrawn here. getChildAt returns null
								// for indexes outside the visible children, including when the
								// item is not in the current folder (p is -1), and off-screen
								// cells pick up selectNo when next bound.
								int firstVisiblePosition = contentGrid.getFirstVisiblePosition();
								View viewByPosition = contentGrid.getChildAt(p - firstVisiblePosition);
								if (viewByPosition != null) {
									TextView selectView = (TextView) viewByPosition.findViewById(R.id.tv_select);
									setBadge(selectView, i);
									selectView.setText(String.valueOf(i));
								}
							}
							selectedPhotos.remove(item);
							resetBadge(viewHolder.selectView);
							viewHolder.selectView.setText("");
						} else {
							// At the limit, a limit of one replaces the previous pick and clears
							// its badge, while larger limits refuse with a toast naming the limit.
							if (selectedPhotos.size() >= maxSelectCount) {
								if (maxSelectCount == 1) {
									ImageItem preP = selectedPhotos.get(0);
									preP.selectNo = 0;
									int p = currentPhotos.indexOf(preP);

									int firstVisiblePosition = contentGrid.getFirstVisiblePosition();
									View viewByPosition = contentGrid.getChildAt(p - firstVisiblePosition);
									if (viewByPosition != null) {
										TextView selectView = (TextView) viewByPosition.findViewById(R.id.tv_select);
										resetBadge(selectView);
										selectView.setText("");
									}
									selectedPhotos.clear();
									String path = item.path;
									File imgFile = new File(path);
									// A pick is accepted only if the file exists, is non-empty and
									// DrawableUtil.getFileInfo returns text; otherwise a not-found
									// toast shows. The previous pick stays cleared either way, and
									// after the clear the new number is 1.
									if (!imgFile.exists() || imgFile.length() <= 0 || TextUtils.isEmpty(DrawableUtil.getFileInfo(path))) {
										ToastUtils.showToast(getString(R.string.warning_pic_not_found));
									} else {
										int no = selectedPhotos.size() + 1;
										item.selectNo = no;
										selectedPhotos.add(item);
										setBadge(viewHolder.selectView, no);
										viewHolder.selectView.setText(String.valueOf(no));
									}
								} else {
									ToastUtils.showToast(getString(R.string.album_max_pic_num, String.valueOf(maxSelectCount)));
								}
							} else {
								String path = item.path;
								File imgFile = new File(path);
								if (!imgFile.exists() || imgFile.length() <= 0 || TextUtils.isEmpty(DrawableUtil.getFileInfo(path))) {
									ToastUtils.showToast(getString(R.string.warning_pic_not_found));
								} else {
									// New picks are numbered after the current count, so numbers
									// run 1..n in pick order.
									int no = selectedPhotos.size() + 1;
									item.selectNo = no;
									selectedPhotos.add(item);
									setBadge(viewHolder.selectView, no);
									viewHolder.selectView.setText(String.valueOf(no));
								}
							}
						}
						// This runs after every tap, so the counter badge's watcher resizes or
						// hides it each time.
						selectCountView.setText(String.valueOf(selectedPhotos.size()));
					}
				});
			} else {
				// In other modes there are no badges; a tap checks the image and sends it straight
				// away.
				viewHolder.selectView.setVisibility(View.GONE);

				viewHolder.thumb.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						boolean canRecognized = false;
						String path = item.path;
						File imgFile = new File(path);
						if (!imgFile.exists() || imgFile.length() <= 0) {
							ToastUtils.showToast(getString(R.string.warning_pic_not_found));
						} else {
							String imgInfo = DrawableUtil.getFileInfo(path);
							int width = DrawableUtil.getImageWidth(imgInfo);
							int height = DrawableUtil.getImageHeight(imgInfo);

							// Dimensions come from the parsed file info. A negative width or
							// height gives the cannot-recognize toast, and nothing is selected.
							if (width < 0 || height < 0) {
								ToastUtils.showToast(getString(R.string.customtoast_pic_cannot_reg));
							} else {
								canRecognized = true;
							}
						}

						// performClick runs the tv_send branch of onClick, which returns
						// selectedPhotos and finishes.
						if (canRecognized) {
							selectedPhotos.add(item);
							sendView.performClick();
						}
					}
				});
			}
			LayoutParams layoutParams = viewHolder.thumb.getLayoutParams();
			layoutParams.width = layoutParams.height = itemSize;
			// A recycled cell still carries the previous item's path, so that pending load is
			// withdrawn before the new path is registered.
			if (viewHolder.thumb.getTag() != null) {
				String pPath = (String) viewHolder.thumb.getTag();
				BitmapCache.getInstance().removePendingPath(pPath);
			}

			final String path = item.path;
			BitmapCache.getInstance().addPendingPath(path);
			viewHolder.thumb.setTag(path);// 解决缩略图错乱闪烁问题，造成的原因就是因为viewHolder在复用，而从流中读取的图片需要时间，在此耗时过程，图片已经错乱了。
			// A bitmap returned here is shown at once. When it is null, the cell shows a faint
			// placeholder and the listener may fill it later.
			final Bitmap bitmap = BitmapCache.getInstance().loadBitmap(path, itemSize, itemSize,
					new OnBitmapLoadedListener() {

						@Override
						public void onBitmapLoaded(final Bitmap bitmap, final String path) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (bitmap == null) {
										return;
									}
									BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
									// The drawable goes to whichever view currently carries this
									// path as its tag. If the cell was rebound to another path
									// meanwhile, no view matches and the bitmap is not applied.
									View findViewWithTag = contentGrid.findViewWithTag(path);
									if (findViewWithTag != null) {
										CompatUtil.setViewBackground(findViewWithTag, bd);
									}
								}
							});
						}
					}, position);
			// The thumbnail is set as the view's background, not its image.
			if (bitmap != null) {
				BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
				CompatUtil.setViewBackground(viewHolder.thumb, bd);
			} else {
				viewHolder.thumb.setBackgroundColor(0x11000000);
			}
			// In mode 1 a thumbnail tap opens a preview of the file; selection happens only
			// through the badge area.
			if (selectCount == 1) viewHolder.thumb.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String path = item.path;
					Intent intent = new Intent(AlbumActivity.this, PicPreviewActivity.class);
					intent.putExtra("path", path);
					startActivity(intent);
				}
			});

			boolean _2x = DeviceUtils.isXxhdpi();
			viewHolder.selectView.setTextSize(_2x ? 13 : 15);
			return convertView;
		}

		/**
		 * Unselected look: an empty 18dp square with a thin light border.
		 */
		private void resetBadge(TextView textView) {
			LayoutParams params = textView.getLayoutParams();
			params.width = DeviceUtils.dpToPx(18);
			params.height = DeviceUtils.dpToPx(18);
			textView.setPadding(0, 0, 0, 0);
			textView.setLayoutParams(params);
			CompatUtil.setViewBackground(textView, DrawableUtil.createBorderDrawable(0x11000000,
					0xfffcfcfc, DeviceUtils.dpToPx(0.8f)));
		}

		/**
		 * Numbers 1 to 9 fit an 18dp square. Anything else uses wrap-content size with 5dp side
		 * padding on a 10dp-radius rounded shape.
		 */
		private void setBadge(TextView textView, int selectNo) {
			int radius;
			if (selectNo > 0 && selectNo <= 9) {
				LayoutParams params = textView.getLayoutParams();
				params.width = DeviceUtils.dpToPx(18);
				params.height = DeviceUtils.dpToPx(18);
				textView.setPadding(0, 0, 0, 0);
				textView.setLayoutParams(params);
				CompatUtil.setViewBackground(textView, DrawableUtil.createRectDrawable(0xfff05251));
			} else { // more than 9

				radius = DeviceUtils.dpToPx(10);
				LayoutParams params = textView.getLayoutParams();
				params.width = LayoutParams.WRAP_CONTENT;
				params.height = LayoutParams.WRAP_CONTENT;
				textView.setLayoutParams(params);
				int x = DeviceUtils.dpToPx(5);
				int y = DeviceUtils.dpToPx(0);
				textView.setPadding(x, y, x, y);

				CompatUtil.setViewBackground(textView, DrawableUtil.createRoundedRect(0xfff05251, radius));
			}
		}

	}


	/**
	 * Rows of the folder list; position 0 is the all-images entry added by the scan.
	 */
	final class DirAdapter extends BaseAdapter {

		public int getCount() {
			return directories.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			DirViewHolder viewHolder;
			if (convertView == null) {
				convertView = View.inflate(AlbumActivity.this, R.layout.listview_album_dir, null);
				viewHolder = new DirViewHolder();
				viewHolder.cover = (ImageView) convertView.findViewById(R.id.iv_dirPic);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_dirName);
				viewHolder.countView = (TextView) convertView.findViewById(R.id.tv_dirNums);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (DirViewHolder) convertView.getTag();
			}
			AlbumDir dir = directories.get(position);
			List<ImageItem> images = dir.images;
			int count = images.size();
			viewHolder.countView.setText(String.valueOf(count));
			// The display name is the text after the last slash; a path with no slash, or one
			// ending in a slash, is shown whole. For example, /storage/emulated/0/DCIM/Camera
			// shows as Camera.
			int index = dir.path.lastIndexOf("/");
			String dirName = "";
			if (index < 0 || index + 1 >= dir.path.length()) {
				dirName = dir.path;
			} else {
				dirName = dir.path.substring(index + 1);
			}
			viewHolder.nameView.setText(dirName);

			LayoutParams layoutParams = viewHolder.cover.getLayoutParams();
			final int dpToPx = DeviceUtils.dpToPx(75);
			layoutParams.width = layoutParams.height = dpToPx;
			if (viewHolder.cover.getTag() != null) {
				String pPath = (String) viewHolder.cover.getTag();
				BitmapCache.getInstance().removePendingPath(pPath);
			}
			// The cover is the folder's first image at 75dp, loaded with the same tag check as the
			// grid cells; an empty folder keeps the placeholder color.
			Bitmap bitmap = null;
			if (images.size() > 0) {
				final String path = images.get(0).path;
				BitmapCache.getInstance().addPendingPath(path);
				viewHolder.cover.setTag(path);// 解决缩略图错乱闪烁问题，造成的原因就是因为viewHolder在复用，而从流中读取的图片需要时间，在此耗时过程，图片已经错乱了。
				bitmap = BitmapCache.getInstance().loadBitmap(path, dpToPx, dpToPx, new OnBitmapLoadedListener() {

					@Override
					public void onBitmapLoaded(final Bitmap bitmap, final String path) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (bitmap == null) {
									return;
								}
								BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
								View findViewWithTag = dirListView.findViewWithTag(path);
								if (findViewWithTag != null) {
									CompatUtil.setViewBackground(findViewWithTag, bd);
								}
							}
						});
					}
				}, position);
			}
			if (bitmap == null) {
				viewHolder.cover.setBackgroundColor(0x11000000);
 
			} else {
				BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
					CompatUtil.setViewBackground(viewHolder.cover, bd);
			}

			// The row whose display name equals currentDir gets the darker background. Matching
			// uses the display name, not the full path, so folders with the same last segment
			// share the highlight.
			if (currentDir.equals(dirName)) {
				Drawable d = DrawableUtil.createColorDrawable(0x22000000, 0x22000000);
				CompatUtil.setViewBackground(convertView, d);
			} else {
				Drawable d = DrawableUtil.createColorDrawable(0xfff4f4f4, 0x22000000);
				CompatUtil.setViewBackground(convertView, d);
			}

			final String tempDir = dirName;
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Switching folders points currentPhotos at that folder's own list. Because
					// items are shared objects, existing picks and their numbers carry over. The
					// list then slides away and the title shows the folder name.
					AlbumDir dir = directories.get(position);
					currentPhotos = dir.images;
					gridAdapter.notifyDataSetChanged();
					contentGrid.setSelection(0);
					dirListView.startAnimation(dirHideAnim);
					currentDir = tempDir;
					dirAdapter.notifyDataSetChanged();
					titleView.setText(tempDir);// 用来更新title
				}
			});
			boolean _2x = DeviceUtils.isXxhdpi();
			viewHolder.nameView.setTextSize(_2x ? 14 : 16);
			viewHolder.countView.setTextSize(_2x ? 12 : 14);
			return convertView;
		}

		final class DirViewHolder {
			ImageView cover;

			TextView nameView;

			TextView countView;
		}

	}

	/**
	 * Handles taps on the back area, the title and the send button.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			onBackPressed();
			break;
		case R.id.ll_title:
			// A title tap toggles the folder list, and the list's current visibility decides which
			// animation runs.
			contentGrid.invalidate();
			if (dirListView.getVisibility() == View.VISIBLE) {
				dirListView.startAnimation(dirHideAnim);
			} else {
				dirListView.startAnimation(dirShowAnim);
			}
			break;
		case R.id.tv_send: {
			if (selectedPhotos.size() > 0) {
				// The launching intent is reused as the result, with the ordered picks under
				// "selections", and the bitmap cache is cleared before finishing. With no picks, a
				// toast asks the user to choose something.
				Intent intent = getIntent();
				intent.putExtra("selections", selectedPhotos);
				setResult(Activity.RESULT_OK, intent);
				BitmapCache.getInstance().clearCache();
				finish();
			} else {
				ToastUtils.showToast(getString(R.string.album_select_sth));
			}
			break;
		}
		}
	}

	private static String[] PROJECTION = new String[] { Media.DATA,
			Media._ID, Media.TITLE, Media.MIME_TYPE, Media.SIZE,
			Media.DATE_TAKEN, Media.DATE_MODIFIED, Media.DURATION, };

	/**
	 * Picks in selection order; in mode 1 each item's selectNo equals its index plus one.
	 */
	private ArrayList<ImageItem> selectedPhotos = new ArrayList<ImageItem>();

	/**
	 * The list the grid shows. It points at one AlbumDir's images list, not a copy.
	 */
	private ArrayList<ImageItem> currentPhotos = new ArrayList<ImageItem>();

	private ArrayList<AlbumDir> directories = new ArrayList<AlbumDir>();

	private GridAdapter gridAdapter;

	/**
	 * Display name of the open folder, used to highlight its row. It is written by the scan thread
	 * and by folder taps.
	 */
	private String currentDir = "";

	/**
	 * Matched one-to-one with the four placeholders in the scan's selection.
	 */
	private static final String[] MIME_TYPES = new String[] { "image/jpeg",
			"image/png", "image/jpg", "image/gif" };

	/**
	 * Back first closes an open folder list. Only when the list is hidden does it clear the bitmap
	 * cache and leave.
	 */
	@Override
	public void onBackPressed() {
		if (dirListView.getVisibility() == View.VISIBLE) {
			dirListView.startAnimation(dirHideAnim);
		} else {
			BitmapCache.getInstance().clearCache();
			super.onBackPressed();
		}
	}

	/**
	 * Upper limit on picks in mode 1. onCreate lowers it to 1 when the caller passes a selectCount
	 * of 0.
	 */
	private int maxSelectCount = 10;
}
