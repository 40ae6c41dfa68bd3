/*
 * Shows the user's recoverable cloud files in a vertical list and lets them pick items to recover
 * or delete on the server. onCreate starts LoadThread, and each worker thread (LoadThread,
 * RecoverThread, DeleteThread) shows the loading dialog in its constructor, makes its network call
 * off the UI thread, then posts a result code to RecoverHandler. The handler hides the dialog and
 * updates files, selectedFiles and the adapter on the UI thread. Selection mode has no flag of its
 * own: it is on while cancelView is VISIBLE, and the adapter, the row listeners and the menu all
 * read that visibility.
 */
package com.obvetro.scanner.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.model.UserProfile;
import com.obvetro.scanner.util.AppException;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DateFormatUtils;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.MediaLoader;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.ToastUtils;
import com.obvetro.scanner.widget.WarningDialog;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecoverActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Created in onCreate, so it runs on the UI thread and applies worker results by msg.what: 0
	 * and 1 are load success and failure, 2 and 3 recover success and failure, 4 and 5 delete
	 * success and failure. Every handled case hides the loading dialog first.
	 */
	static final class RecoverHandler extends Handler {
		
		/**
		 * Held weakly so a pending message does not keep a finished activity alive; once the
		 * activity is collected, the message is dropped.
		 */
		WeakReference<RecoverActivity> activityRef;

		private RecoverHandler(RecoverActivity activity) {
			this.activityRef = new WeakReference<RecoverActivity>(activity);
		}

		@Override
		public synchronized void handleMessage(Message msg) {
			super.handleMessage(msg);
			RecoverActivity activity = this.activityRef.get();
			if(activity == null)
				return;
			
			switch (msg.what) {
			case 0:
				activity.loadingDialog.hide();
				
				// msg.obj is the list from fetchRecoverableFiles; a null list leaves files empty
				// instead of failing.
				List<ScanProcess> list = (List<ScanProcess>) msg.obj;
				activity.files.clear();
				if(list != null)
					activity.files.addAll(list);
				activity.folderAdapter.notifyDataSetChanged();
				
				break;
				
			case 1:
				activity.loadingDialog.hide();
				
				String error1 = (String) msg.obj;
				// Failure cases carry the exception message in msg.obj and show it in a warning
				// dialog with a single acknowledge button.
				new WarningDialog(activity, "", error1,activity.getString(R.string.warning_i_know), "").show();
				
				break;
				
			case 2:
				activity.loadingDialog.hide();
				
				// The removal is driven by selectedFiles, not by msg.obj; clearing selectedFiles
				// afterwards matters because it still holds the items just removed from files.
				activity.files.removeAll(activity.selectedFiles);
				activity.selectedFiles.clear();
				activity.folderAdapter.notifyDataSetChanged();
				break;
				
			case 3:
				activity.loadingDialog.hide();
				
				String error2 = (String) msg.obj;
				new WarningDialog(activity, "", error2,activity.getString(R.string.warning_i_know), "").show();
				
				break;
				
			case 4:
				activity.loadingDialog.hide();
				
				// 从云端删除成功, 从本地列表中也删除
				activity.files.removeAll(activity.selectedFiles);
				activity.selectedFiles.clear();
				activity.folderAdapter.notifyDataSetChanged();
				break;
				
			case 5:
				activity.loadingDialog.hide();
				
				String errorMsg = (String) msg.obj;
				new WarningDialog(activity, "", errorMsg,activity.getString(R.string.warning_i_know), "").show();
				
				break;
			}
		}
	}
	
	/**
	 * Binds files to two row layouts chosen by ScanProcess.directory: type 0 for plain items with
	 * a thumbnail and an uploaded marker, type 1 for directories with a child count. Each bind
	 * also installs the tap listener that toggles selection and the long-press listener that
	 * enters selection mode.
	 */
	final class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		
		/**
		 * Shared by all rows: folderIcon marks items whose pushed flag is nonzero, and
		 * placeholderBitmap, the same icon tinted light grey, marks pushed == 0.
		 */
		private Drawable folderIcon = CompatUtil.getDrawable2(R.drawable.folder_cloud);
		private Bitmap placeholderBitmap = DrawableUtil.createTintedBitmap(R.drawable.folder_cloud, 0XFFE5E5E5);
		
		public FolderAdapter() {
			
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			
			// Backgrounds and text sizes are set once per created holder rather than on each bind;
			// xxhdpi screens get text one point smaller, e.g. 13 instead of 14 for the name.
			switch (viewType) {
			case 0: {
				View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_folder_list, parent, false);
				FolderViewHolder vh = new FolderViewHolder(row);
				
				StateListDrawable d = DrawableUtil.createStateDrawable(0XFFFFFFFF, 0XFFF0F0F0, null, android.R.attr.state_pressed);
				CompatUtil.setViewBackground(vh.itemView, d);
				
				// edgeView gets a rounded background built from an 8dp radius used for every
				// corner and a 5dp stroke width.
				int radius = DeviceUtils.dpToPx(8);
				int strokeWidth = DeviceUtils.dpToPx(5);
				d = DrawableUtil.createRoundedDrawable(0XFFF0F0F0, strokeWidth, 0X00FFFFFF, 0X00FFFFFF, new float[] {radius, radius, radius, radius, radius, radius, radius, radius});
				CompatUtil.setViewBackground(vh.edgeView, d);
				
				d = DrawableUtil.createDefaultDrawable();
				vh.selectView.setImageDrawable(d);
				
				boolean xxhdpi = DeviceUtils.isXxhdpi();
				vh.nameView.setTextSize(xxhdpi ? 13 : 14);
				vh.timeView.setTextSize(xxhdpi ? 10 : 11);
				
				return vh;
			}
			case 1: {
				View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_folder_list_dir, parent, false);
				DirViewHolder vh = new DirViewHolder(row);
				
				StateListDrawable d = DrawableUtil.createStateDrawable(0XFFFFFFFF, 0XFFF0F0F0, null, android.R.attr.state_pressed);
				CompatUtil.setViewBackground(vh.itemView, d);
				
				d = DrawableUtil.createDefaultDrawable();
				vh.selectView.setImageDrawable(d);
				
				boolean xxhdpi = DeviceUtils.isXxhdpi();
				vh.nameView.setTextSize(xxhdpi ? 13 : 14);
				vh.timeView.setTextSize(xxhdpi ? 10 : 11);
				vh.countView.setTextSize(xxhdpi ? 10 : 11);
				
				return vh;
			}
			}
			
			// Not reached, because getItemViewType returns only 0 or 1.
			return null;

		}

		@Override
		public int getItemViewType(final int position) {
			ScanProcess file = (ScanProcess) files.get(position);
			if(file.directory == 0)//0不是目录，1是目录
				return 0;
			
			// Any directory value other than 0 is shown as a directory row.
			return 1;
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			
			final ScanProcess file = (ScanProcess) files.get(position);
			long timestamp = file.createTime;
			
			// Both formatters come from DateFormatUtils.getChinaDateFormat and are fetched again
			// on every bind.
			SimpleDateFormat sdf1 = DateFormatUtils.getChinaDateFormat("yyyy/MM/dd");
			SimpleDateFormat sdf2 = DateFormatUtils.getChinaDateFormat("HH:mm");
			Date date = new Date(timestamp);
			String dateStr = sdf1.format(date);// 例如2019/01/01
			String timeStr = sdf2.format(date);// 格式化时间
			
			switch (getItemViewType(position)) {			
			case 0: {
				FolderViewHolder vh = (FolderViewHolder) holder;
				
				// The reload is skipped when the view's tag is a loader for the same non-empty
				// fileUrl, so rebinding the same item does not blank and refetch its image. A
				// different item, or an empty URL on either side, starts a fresh ThumbnailLoader,
				// whose constructor clears the current image.
				if(vh.thumbView != null) {
					boolean reload = true;
					
					if(vh.thumbView.getTag() != null) {
						ThumbnailLoader tag1 = (ThumbnailLoader) vh.thumbView.getTag();
						String url1 = tag1.file.fileUrl;
						
						String url2 = file.fileUrl;
						
						if(!TextUtils.isEmpty(url1) && !TextUtils.isEmpty(url2) && url1.equals(url2)) {
							reload = false;
						}
					}
					
					if(reload == true) {
						ThumbnailLoader tl = new ThumbnailLoader(file, vh.thumbView);
						// The tag is set before start so the loader callbacks can check that the
						// view still shows this item.
						vh.thumbView.setTag(tl);
						tl.start();
					}
				}
				
				if (file.pushed == 0) {
					vh.pushedView.setImageBitmap(placeholderBitmap);
				} else {
					vh.pushedView.setImageDrawable(folderIcon);
				}
				
				vh.nameView.setText(file.name);
				vh.timeView.setText(dateStr + "\n" + timeStr);// 时间显示在日期下面
				
				// Selected rows drop their 3dp padding so the check image fills its view;
				// unselected rows keep the padding.
				if(cancelView.getVisibility() == View.VISIBLE) {
					vh.selectView.setVisibility(View.VISIBLE);
					vh.selectView.setSelected(selectedFiles.contains(file));
					if(selectedFiles.contains(file)) {
						vh.selectView.setPadding(0, 0, 0, 0);
					}
					else {
						int padding = DeviceUtils.dpToPx(3);
						vh.selectView.setPadding(padding, padding, padding, padding);
					}
				}
				else {
					vh.selectView.setVisibility(View.GONE);
				}				
				
				break;
			}
			case 1: {
				DirViewHolder vh = (DirViewHolder) holder;
				vh.nameView.setText(file.name);
				
				// The child count comes from the local ScanDatabase on each bind, which is opened
				// and closed around the single countChildren call for file.id.
				ScanDatabase sd = new ScanDatabase(RecoverActivity.this);
				sd.open();
				
				int count = sd.countChildren(file.id);
				sd.close();				
				vh.countView.setText(String.valueOf(count));
				
				vh.timeView.setText(dateStr + "\n" + timeStr);// 时间显示在日期下面
				
				
				if(cancelView.getVisibility() == View.VISIBLE) {
					vh.selectView.setVisibility(View.VISIBLE);
					vh.selectView.setSelected(selectedFiles.contains(file));
					if(selectedFiles.contains(file)) {
						vh.selectView.setPadding(0, 0, 0, 0);
					}
					else {
						int padding = DeviceUtils.dpToPx(3);
						vh.selectView.setPadding(padding, padding, padding, padding);
					}
				}
				else {
					vh.selectView.setVisibility(View.GONE);
				}				
				
				break;
			}
			}
			
			// Listeners are reinstalled on every bind. The tap handler looks up the row's current
			// adapter position instead of using the bound position, so it still finds the right
			// item after rows have been removed.
			holder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(cancelView.getVisibility() == View.VISIBLE) {
						int index = recyclerView.getChildAdapterPosition(v);
						// getChildAdapterPosition returns a negative value while the row has no
						// valid adapter position; such taps are ignored.
						if(index >= 0) {
							ScanProcess item = (ScanProcess) files.get(index);
							if(selectedFiles.contains(item)) {
								selectedFiles.remove(item);
							}
							else {
								selectedFiles.add(item);
							}
							
							// Only the tapped row is refreshed, through its holder, rather than
							// the whole adapter; the title then shows the new selection count.
							RecyclerView.ViewHolder rvh = recyclerView.findViewHolderForAdapterPosition(index);
							ImageView imageView = null;
							if(rvh != null) {
								if(rvh instanceof FolderViewHolder) {
									FolderViewHolder vh = (FolderViewHolder) rvh;
									imageView = vh.selectView;
								}
								else if(rvh instanceof DirViewHolder) {
									DirViewHolder vh =(DirViewHolder) rvh;
									imageView = vh.selectView;
								}
								
							}
							
							if(imageView != null) {
								if(cancelView.getVisibility() == View.VISIBLE) {
									imageView.setVisibility(View.VISIBLE);
									imageView.setSelected(selectedFiles.contains(files.get(index)));
									if(imageView.isSelected()) {
										imageView.setPadding(0, 0, 0, 0);
									}
									else {
										int padding = DeviceUtils.dpToPx(3);
										imageView.setPadding(padding, padding, padding, padding);
									}
								}
								else {
									imageView.setVisibility(View.GONE);
								}
								
							}
							
							titleView.setText(getString(R.string.recover_select_count, String.valueOf(selectedFiles.size())));
						}	
					}					
					
				}
			});
			
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// A long press only enters selection mode; while already in it, the press is
					// consumed and does nothing. Entering starts with an empty selection and
					// resets the select-all toggle.
					if(cancelView.getVisibility() == View.VISIBLE) {
						return true;
					}
					
					menuLayout.setVisibility(View.VISIBLE);
					cancelView.setVisibility(View.VISIBLE);
					backLayout.setVisibility(View.GONE);
					allSelected = false;
					subTitleView.setText(R.string.recover_select_all);
					selectedFiles.clear();
					folderAdapter.notifyDataSetChanged();
					titleView.setText(getString(R.string.recover_select_count, String.valueOf(selectedFiles.size())));
					return true;
				}
			});
		}
		
		@Override
		public int getItemCount() {
			return files.size();
		}
		
		final class FolderViewHolder extends RecyclerView.ViewHolder {
			
			private ImageView thumbView;
			private ImageView selectView;
			private ImageView pushedView;
			private TextView nameView;
			private TextView timeView;
			private View edgeView;

			private FolderViewHolder(View row) {
				super(row);
				this.thumbView = (ImageView) row.findViewById(R.id.iv_pic);
				this.selectView = (ImageView) row.findViewById(R.id.iv_select);
				this.pushedView = (ImageView) row.findViewById(R.id.iv_pushed);
				this.nameView = (TextView) row.findViewById(R.id.tv_name);
				this.timeView = (TextView) row.findViewById(R.id.tv_time);
				this.edgeView = row.findViewById(R.id.v_edge);
			}
		}
		
		final class DirViewHolder extends RecyclerView.ViewHolder {
			
			private ImageView thumbView;
			private ImageView selectView;
			private TextView countView;
			private TextView nameView;
			private TextView timeView;

			private DirViewHolder(View row) {
				super(row);
				this.thumbView = (ImageView) row.findViewById(R.id.iv_pic);
				this.selectView = (ImageView) row.findViewById(R.id.iv_select);
				this.countView = (TextView) row.findViewById(R.id.tv_count);
				this.nameView = (TextView) row.findViewById(R.id.tv_name);
				this.timeView = (TextView) row.findViewById(R.id.tv_time);
			}
		}
	}
	
	/**
	 * Adds bottom space under each row: 1px under the first and middle rows and 5dp under the
	 * last, so the list ends with a gap. With a single item the first-row branch wins, so it gets
	 * 1px.
	 */
	public final class SpaceItemDecoration extends RecyclerView.ItemDecoration {
		
		private int largeSpacing = DeviceUtils.dpToPx(5);
		private int smallSpacing = DeviceUtils.dpToPx(0);
		private int firstGap = (int) ((smallSpacing * 2 - largeSpacing) / 3f);
		private int lastGap = (int)((largeSpacing + smallSpacing) / 3f);
		
		public SpaceItemDecoration() {
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			
			int position = parent.getChildAdapterPosition(view);
			int itemCount = parent.getAdapter().getItemCount();
			
			int spacing = DeviceUtils.dpToPx(5);
			if(position == 0) {
				outRect.set(0, 0, 0, 1);
			}
			else if(position == itemCount - 1) {
				outRect.set(0, 0, 0, spacing);
			}
			else {
				outRect.set(0, 0, 0, 1);
			}
		}
	}// SpaceItemDecoration	
	
	/**
	 * The thread itself only posts work to the UI thread, where MediaLoader.display loads the
	 * image through the activity's bitmapUtils, with a query suffix added to fileUrl. Each
	 * callback compares its item id with the loader now in the view's tag and drops the result if
	 * the view was rebound to another item; with no tag the result is applied.
	 */
	final class ThumbnailLoader extends Thread {
		private ScanProcess file;
		private ImageView imageView;
		
		public ThumbnailLoader(ScanProcess file, ImageView imageView) {
			this.file = file;
			this.imageView = imageView;
			// Runs on the binding thread, so a recycled view stops showing the previous item's
			// thumbnail before the new load begins.
			imageView.setImageBitmap(null);
		}

		@Override
		public final void run() {
			RecoverActivity.this.runOnUiThread(new Runnable() {

				@Override
				public final void run() {
					
					String fileUrl = file.fileUrl + "?x-oss-process=image/resize,w_500";
					MediaLoader.display(bitmapUtils, imageView, fileUrl, new MediaLoader.BitmapCallback() {
						@Override
						public void onLoadSuccess(Bitmap bitmap) {
							ThumbnailLoader tag2 = (ThumbnailLoader) imageView.getTag();
							if(tag2 == null) {
								
							}
							else if(file.id != tag2.file.id) {
								return;
							}					
							
							imageView.setImageBitmap(bitmap);
						}

						@Override
						public void onLoadFailed() {
							ThumbnailLoader tag2 = (ThumbnailLoader) imageView.getTag();
							if(tag2 == null) {

							}
							else if(file.id != tag2.file.id) {
								return;
							}
							
							imageView.setImageBitmap(null);
						}
					});
				}
			});
		}
	}// ThumbnailLoader
	
	/**
	 * The constructor runs on the caller's thread and shows the dialog before start; run fetches
	 * the list and sends message 0 with it, or message 1 with the error text from an AppException.
	 */
	final class LoadThread extends Thread {

		public LoadThread() {

			loadingDialog.show();

		}

		@Override
		public final void run() {
			Message msg = handler.obtainMessage();
			
			try {
				List<ScanProcess> list = CloudApi.getInstance().fetchRecoverableFiles("");
				msg.what = 0;
				msg.obj = list;
				
			} catch (AppException e) {
				
				e.printStackTrace();
				msg.what = 1;
				msg.obj = e.getMessage();
			}

			handler.sendMessage(msg);
		}
	}// LoadThread
	
	/**
	 * Sends selectedFiles to recoverFiles off the UI thread; the outcome arrives as message 2, or
	 * as message 3 with the error text.
	 */
	final class RecoverThread extends Thread {
		
		public RecoverThread() {
			
			loadingDialog.show();
		}

		@Override
		public final void run() {
			Message msg = handler.obtainMessage();

			try {
				List<ScanProcess> list = CloudApi.getInstance().recoverFiles(selectedFiles);
				msg.what = 2;
				msg.obj = list;
				
			} catch (AppException e) {
				
				e.printStackTrace();
				msg.what = 3;
				msg.obj = e.getMessage();
			}

			handler.sendMessage(msg);
		}
	}// RecoverThread
	
	/**
	 * Deletes the selected items on the server in a single DELETE request, after first checking
	 * that an account can be loaded. Any failure inside is turned into an AppException and
	 * reported as message 5; success is reported as message 4.
	 */
	final class DeleteThread extends Thread {
		
		public DeleteThread() {
			
			loadingDialog.show();
		}

		@Override
		public final void run() {
			Message msg = handler.obtainMessage();

			try {
				// 先从云端删除
				CloudApi api = CloudApi.getInstance();
				List<ScanProcess> fileSelects = selectedFiles;
				
				try {
					// 先判断能否登录
					ArrayList<String> errors = new ArrayList<String>();
					CloudApi.getInstance().loadAccount(errors, false);

					// loadAccount reports problems by filling errors; only the first one is shown
					// to the user.
					int size = errors.size();
					if(size > 0) {

						String errorMessage = errors.get(0);

						throw new AppException(errorMessage);
					}

					String requestMethod = "DELETE";// GET	POST	PUT	DELETE
					
					String requestIds = "";
					// Joins serverId values with commas, e.g. ids 12, 7 and 30 give "12,7,30",
					// which becomes the last path segment of the request.
					for(int i = 0; i < fileSelects.size(); i ++) {
						long id = fileSelects.get(i).serverId;
						
						requestIds += ((i == 0 ? "" : ",") + id);
					}
					
					String requestUrl = String.format("https://api.example/api/file-stores/%s", requestIds);
					String contentType = "utf-8";
					
					String jsonString = api.httpRequest(requestUrl, null, contentType, requestMethod);
					
					AppLogger.logMessage(AppLogger.infoTag, requestUrl + "," + jsonString);
					
					CloudApi.parseResponse(jsonString);

				} catch (Exception e) {
					e.printStackTrace();

					// An AppException passes through with its own message; any other exception is
					// converted through CloudApi.errorMessage, so the outer catch only ever deals
					// with AppException.
					if(e instanceof AppException) {
						throw (AppException) e;
					}
					else {
						throw new AppException(CloudApi.errorMessage(e, null));
					}
				}
				
				msg.what = 4;
				msg.obj = files;
				
			} catch (AppException e) {
				
				e.printStackTrace();
				msg.what = 5;
				msg.obj = e.getMessage();
			}

			handler.sendMessage(msg);
		}
	}// DeleteThread
	
	private RecoverHandler handler;
	/**
	 * Backing list for the adapter; only the handler changes it, and it does so on the UI thread.
	 */
	private List<ScanProcess> files = new ArrayList<ScanProcess>();
	/**
	 * Directory id taken from the launching intent (0 if absent) and handed back to FolderActivity
	 * when leaving.
	 */
	private int parentId;

	private RecyclerView recyclerView;
	private FolderAdapter folderAdapter;
	private LoadingDialog loadingDialog;
	private LinearLayout menuLayout;
	private TextView cancelView, titleView, subTitleView;
	private LinearLayout backLayout;
	/**
	 * State of the select-all toggle shown by subTitleView; reset whenever selection mode is
	 * entered or cancelled.
	 */
	private boolean allSelected = false;
	/**
	 * Items picked in selection mode; contains and remove look them up by ScanProcess equality.
	 */
	private List<ScanProcess> selectedFiles = new ArrayList<ScanProcess>();
	private BitmapUtils bitmapUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recover);
		
		File bitmapCacheDir = FileUtil.getCacheSubDir(".bitmap");
		// Thumbnails are cached on disk under the .bitmap cache directory with a 15-second connect
		// timeout, and memory caching is turned off.
		this.bitmapUtils = new BitmapUtils(this, bitmapCacheDir.getAbsolutePath());
		bitmapUtils.configDefaultConnectTimeout(15000);
		bitmapUtils.configDefaultShowOriginal(true);
		bitmapUtils.configMemoryCacheEnabled(false);

		parentId = getIntent().getIntExtra("EXTRA_INT_DIR_ID", 0);

		handler = new RecoverHandler(this);
		loadingDialog = new LoadingDialog(this, true, true);
		
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_title);
		// The title bar is 35dp when the status bar colour could be set and 50dp otherwise.
		if(DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
			rl.getLayoutParams().height = DeviceUtils.dpToPx(35);
		}
		else {
			rl.getLayoutParams().height = DeviceUtils.dpToPx(50);
		}
		
		titleView = (TextView) findViewById(R.id.tv_title);

		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		backLayout.setOnClickListener(RecoverActivity.this);
		ImageView iv = (ImageView) findViewById(R.id.iv_back);
		
		subTitleView = (TextView) findViewById(R.id.tv_subTitle);
		subTitleView.setOnClickListener(this);
		ColorStateList csl = DrawableUtil.createColorStateList(0xFFFFFFFF, 0, android.R.attr.state_pressed);
		subTitleView.setTextColor(csl);
		
		cancelView = (TextView) findViewById(R.id.tv_cancel);
		csl = DrawableUtil.createColorStateList(0xFFFFFFFF, 0, android.R.attr.state_pressed);
		cancelView.setTextColor(csl);
		cancelView.setOnClickListener(this);
		cancelView.setVisibility(View.GONE);
		
		AppUtils2.applyToolbarStyle(rl, titleView, iv);
		
	    this.recyclerView = (RecyclerView) findViewById(R.id.rcv);
	    SpaceItemDecoration decoration = new SpaceItemDecoration();
		recyclerView.addItemDecoration(decoration);
		
		// this tells the recycler view that each view is of a fixed size. This can help speed things up.
		recyclerView.setHasFixedSize(true);

		RecyclerView.LayoutManager lm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(lm);

		// finally, set the views to an adapter. 
		folderAdapter = new FolderAdapter();
		recyclerView.setAdapter(folderAdapter);
		
		menuLayout = (LinearLayout) findViewById(R.id.ll_menu);
		menuLayout.setVisibility(View.GONE);

		TextView tv1 = (TextView) findViewById(R.id.tv_recover);
		csl = DrawableUtil.createColorStateList(0xFFFFFFFF, 0, android.R.attr.state_pressed);
		tv1.setTextColor(csl);
		tv1.setOnClickListener(this);

		Bitmap bitmap = DrawableUtil.createBitmap(R.drawable.camera_vip, 1);
		Drawable d1 = new BitmapDrawable(getResources(), bitmap);
		d1.setBounds(0, 0, DeviceUtils.dpToPx(20), DeviceUtils.dpToPx(20));
		tv1.setCompoundDrawables(d1, null, null, null);               
		
		TextView tv2 = (TextView) findViewById(R.id.tv_del);
		csl = DrawableUtil.createColorStateList(0xFFFFFFFF, 0, android.R.attr.state_pressed);
		tv2.setTextColor(csl);
		tv2.setOnClickListener(this);
		
		// LoadThread's constructor shows the loading dialog, so the list stays empty under the
		// dialog until message 0 or 1 arrives.
		LoadThread thread = new LoadThread();
		thread.start();
		
		boolean xxhdpi = DeviceUtils.isXxhdpi();
		subTitleView.setTextSize(xxhdpi ? 14 : 15);
		cancelView.setTextSize(xxhdpi ? 14 : 15);
		tv1.setTextSize(xxhdpi ? 14 : 15);
		tv2.setTextSize(xxhdpi ? 14 : 15);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back: {
			
			onBackPressed();
			break;
		}
		case R.id.tv_recover: {
			// Recovery is gated on membership: a loaded user with no valid VIP expiry is sent to
			// MemberActivity with the RECOVER_FILE feature instead. If no user is loaded, the
			// recovery request still goes ahead.
			if(selectedFiles != null && selectedFiles.size() > 0) {
				
				ArrayList<String> errors = new ArrayList<String>();
				UserProfile user = CloudApi.getInstance().loadAccount(errors, false);
				if (user != null && TextUtils.isEmpty(user.getValidVipExpireDate())) {//不是vip，无法恢复
					Intent intent = new Intent(RecoverActivity.this, MemberActivity.class);
					intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.RECOVER_FILE.name());
					startActivity(intent);
					return;
				}

				RecoverThread thread = new RecoverThread();
				thread.start();
			}
			else {
				ToastUtils.showToast(getString(R.string.customtoast_select_recover));
			}	
			break;
		}
		case R.id.tv_del: {
			// Deleting has no membership check, unlike recovering.
			if(selectedFiles != null && selectedFiles.size() > 0) {
				DeleteThread thread = new DeleteThread();
				thread.start();
			}
			else {
				ToastUtils.showToast(getString(R.string.customtoast_select_recover_for_delete));
			}
			
			break;
		}
		// Tapping the subtitle also enters selection mode, then toggles between selecting every
		// item in files and selecting none.
		case R.id.tv_subTitle: {
			
			menuLayout.setVisibility(View.VISIBLE);
			cancelView.setVisibility(View.VISIBLE);
			backLayout.setVisibility(View.GONE);
			
			// 判断当前是否已全选
			if(allSelected == false) {
				allSelected = true;
				subTitleView.setText(R.string.recover_unselect_all);
				selectedFiles.clear(); //先全部清空选中，再全部选中
				selectedFiles.addAll(files);
			}
			else {
				allSelected = false;
				subTitleView.setText(R.string.recover_select_all);
				selectedFiles.clear();
			}
			
			folderAdapter.notifyDataSetChanged();
			titleView.setText(getString(R.string.recover_select_count, String.valueOf(selectedFiles.size())));
			
			break;
		}
		// Leaving selection mode does not clear selectedFiles; the next long press clears it.
		// Rebinding hides the check views because cancelView is now gone.
		case R.id.tv_cancel: {
			menuLayout.setVisibility(View.GONE);
			cancelView.setVisibility(View.GONE);
			backLayout.setVisibility(View.VISIBLE);
			allSelected = false;
			titleView.setText(R.string.recover_title);
			subTitleView.setText(R.string.recover_select_all);
			folderAdapter.notifyDataSetChanged();
			
			break;
		}
		default:
			break;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(RecoverActivity.this, FolderActivity.class);
		intent.putExtra("EXTRA_INT_PARENTID", parentId);
		startActivity(intent);
		
		overridePendingTransition(0, R.anim.welcome_fade_away);
		finish();
	}
}
