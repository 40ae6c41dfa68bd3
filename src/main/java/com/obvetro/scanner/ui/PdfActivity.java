/*
 * Shows the selected scanned pages as A4-shaped previews and exports them into one PDF that can be
 * saved or shared. onCreate loads the pages by id from ScanDatabase, then LayoutThread computes
 * item sizes and watermark bitmaps off the UI thread before installing PageAdapter, whose
 * ThumbnailThreads decode page images. The menu button queues PdfExportThread on a single-thread
 * executor; it gathers rendered images through collectImages while updating a progress dialog,
 * then writes the PDF with a watermark for non-VIP users. A payment-success broadcast clears the
 * watermark bitmaps and redraws the list.
 */
package com.obvetro.scanner.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lowagie.text.PageSize;
import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.model.ShareItem;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.TextUtil;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.ScanImageUtil;
import com.obvetro.scanner.util.PdfExporter;
import com.obvetro.scanner.util.DeviceUtils.ScreenInfo;
import com.obvetro.scanner.widget.ProgressDialog;
import com.obvetro.scanner.widget.WarningDialog;
import com.obvetro.scanner.widget.ShareDialog2;
import com.obvetro.scanner.widget.ShareTargetDialog;
import com.obvetro.scanner.widget.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 生成PDF
 *
 */
public class PdfActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Single worker thread, so repeated menu taps queue exports one after another rather than
	 * running them in parallel.
	 */
	private ExecutorService executor;
	private ProgressDialog progressDialog;
	private List<ScanProcess> pages;
	/**
	 * Progress counters for the current export; collectImages enlarges totalCount when a directory
	 * entry is replaced by its children and raises doneCount per image actually collected.
	 */
	private int totalCount;
	private int doneCount;
	private ShareDialog2.ReduceConfig quality;
	private String fileName;
	private LinearLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private PageAdapter adapter;
	/**
	 * Preview size in pixels, set by LayoutThread before the adapter exists, because
	 * onCreateViewHolder sizes every item from these values.
	 */
	private int itemWidth;
	private int itemHeight;
	/**
	 * Watermark overlays for non-VIP users; left null for VIP users and reset to null by the
	 * payment broadcast, and a null value hides the overlay in onBindViewHolder.
	 */
	private Bitmap codeBitmap;
	private Bitmap fontBitmap;
	private RefreshReceiver refreshReceiver;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf);
		
		Intent intent = getIntent();
		// The ids select rows in ScanDatabase; an absent or empty list shows a toast and finishes
		// the activity.
		ArrayList<Integer> selectIds = intent.getIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS");
		if(selectIds == null || selectIds.size() <= 0) {
			ToastUtils.showToast(getString(R.string.customtoast_pic_not_exist));
			finish();
		}
		String quality = intent.getStringExtra("EXTRA_STR_QUALITY");
		// The quality extra must be the exact name of a QualityPreset constant, since Enum.valueOf
		// rejects any other string, including null.
		this.quality = ShareDialog2.sharedConfig(new ShareDialog2.ReduceConfig(ShareDialog2.ReduceConfig.QualityPreset.valueOf(quality)));
		this.fileName = intent.getStringExtra("EXTRA_STR_FILE_NAME");
		
		ScanDatabase db = new ScanDatabase(this);
		db.open();
		pages = db.queryByIds(selectIds);
		db.close();
		
		if(pages == null || pages.size() <= 0) {
			ToastUtils.showToast(getString(R.string.customtoast_no_data));
			finish();
		}
		
		executor = Executors.newSingleThreadExecutor();
		progressDialog = new ProgressDialog(this, "", true);
		
		refreshReceiver = new RefreshReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MemberActivity.actionPaySuc);
		// Registered on the application context, so onDestroy unregisters it from that same
		// context.
		getApplicationContext().registerReceiver(refreshReceiver, filter);
		
		RelativeLayout layout_title = (RelativeLayout)findViewById(R.id.rl_title);
		// A 35dp title bar is used when the status bar color could be applied, otherwise 50dp.
		if(DeviceUtils.setStatusBarColor(this, ScreenInfo.current().statusBarColor)) {
			layout_title.getLayoutParams().height = DeviceUtils.dp2px(35.0F);
		} else {
			layout_title.getLayoutParams().height = DeviceUtils.dp2px(50.0F);
		}
		TextView tv_title = (TextView)findViewById(R.id.tv_title);
		LinearLayout ll_back = (LinearLayout)findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ImageView iv_back = (ImageView)findViewById(R.id.iv_back);
		LinearLayout ll_menu = (LinearLayout)findViewById(R.id.ll_menu);
		ll_menu.setOnClickListener(this);
		ImageView iv_menu = (ImageView)findViewById(R.id.iv_menu);
		iv_menu.setImageDrawable(DrawableUtil.createStateIcon(Color.WHITE, 0x88FFFFFF, R.drawable.complete_share, R.drawable.complete_share, android.R.attr.state_pressed));
		AppUtils2.applyToolbarStyle(layout_title, tv_title, iv_back);
		
		recyclerView = (RecyclerView)findViewById(R.id.rcv);
		SpacingDecoration spacingDecoration = new SpacingDecoration();
		recyclerView.addItemDecoration(spacingDecoration);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		
		// Sizing and watermark creation run on this thread; the adapter is attached only when they
		// finish.
		LayoutThread layoutThread = new LayoutThread();
		layoutThread.start();
	}
	
	final class RefreshReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if(intent == null) { return; }
			String action = intent.getAction();
			if(TextUtils.isEmpty(action)) { return; }
			// Clearing both bitmaps and rebinding every row makes onBindViewHolder hide the
			// watermark and close button once the user has paid.
			if(action.equals(MemberActivity.actionPaySuc)) {
				codeBitmap = null;
				fontBitmap = null;
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdown lets an already queued export finish but accepts no new tasks.
		executor.shutdown();
		if(refreshReceiver != null) {
			getApplicationContext().unregisterReceiver(refreshReceiver);
			refreshReceiver = null;
		}
	}
	
	final class LayoutThread extends Thread {
		@Override
		public final void run() {
			int width = DeviceUtils.getScreenWidth();
			int padding = DeviceUtils.dp2px(10.0F);
			// Width is the screen width minus 10dp on each side, and height keeps the A4 ratio
			// 210:297; for example 1000px wide gives (int)(1000 / 210f * 297) = 1414px high.
			itemWidth = width - padding * 2;
			itemHeight = (int)(itemWidth / 210f * 297);
			
			// Only non-VIP users get watermark bitmaps, built from the system parameters loaded
			// through CloudApi.
			if(!AppUtils2.isVipUser()) {
				ArrayList<String> orderList = new ArrayList<String>();
				HashMap<String, String> infoMap = CloudApi.getInstance().loadSysParams(orderList, false);
				codeBitmap = PdfExporter.createCodeWatermark(itemWidth, itemHeight, infoMap);
				fontBitmap = PdfExporter.createFontWatermark(itemWidth, itemHeight, infoMap);
			}
			
			// Creating the adapter on the UI thread after the fields above are written ensures
			// view holders see final sizes and bitmaps.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter = new PageAdapter();
					recyclerView.setAdapter(adapter);
				}
			});
		}
	}

	public final class SpacingDecoration extends RecyclerView.ItemDecoration {
		@Override
		public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			int margin = DeviceUtils.dp2px(10.0F);
			int itemPosition = parent.getChildAdapterPosition(view);
			// Every item gets 10dp on the left, top and right; only the last also gets bottom
			// spacing, so gaps between rows are not doubled.
			if(itemPosition == parent.getAdapter().getItemCount() - 1) {
				//最后一个条目
				outRect.set(margin, margin, margin, margin);
			} else {
				outRect.set(margin, margin, margin, 0);
			}
		}
	}
	
	final class PageAdapter extends RecyclerView.Adapter {

		@Override
		public final int getItemCount() {
			return pages.size();
		}
		
		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_activity_pdf, parent, false);
			PageViewHolder holder = new PageViewHolder(view);
			GradientDrawable gdWater = DrawableUtil.createRectDrawable(0xFF222222, 0, DeviceUtils.dp2px(1.0F));
			CompatUtil.setViewBackground(holder.waterLayout, gdWater);
			
			StateListDrawable sldClose = DrawableUtil.createPressedDrawable(0xFF222222, 0x222222, android.R.attr.state_pressed);
			CompatUtil.setViewBackground(holder.closeView, sldClose);
			
			Bitmap bmpClose = DrawableUtil.tintBitmap(R.drawable.close, Color.WHITE);
			holder.closeView.setImageBitmap(bmpClose);
			
			// Forces each row to the A4-shaped preview size computed by LayoutThread.
			ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
			layoutParams.width = itemWidth;
			layoutParams.height = itemHeight;
			
			return holder;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			PageViewHolder pageViewHolder = (PageViewHolder)holder;
			pageViewHolder.pageText.setText(String.valueOf(position + 1));
			//异步加载缩略图
			ThumbnailThread loader = new ThumbnailThread(position, pageViewHolder);
			// The holder's tag always holds the most recent loader, which ThumbnailThread checks
			// before posting, so a load started for an earlier binding of a recycled holder is
			// dropped.
			pageViewHolder.waterLayout.setTag(loader);
			loader.start();
			
			// Tapping the close button opens MemberActivity tagged with the REMOVE_WATERMARK
			// feature.
			pageViewHolder.closeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PdfActivity.this, MemberActivity.class);
					intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.REMOVE_WATERMARK.name());
					startActivity(intent);
				}
			});
			
			// The overlay needs both bitmaps; each ImageView is sized to its bitmap's pixel
			// dimensions so the watermark is not scaled.
			if(codeBitmap == null || fontBitmap == null) {
				pageViewHolder.waterLayout.setVisibility(View.GONE);
				pageViewHolder.closeView.setVisibility(View.GONE);
			} else {
				pageViewHolder.waterLayout.setVisibility(View.VISIBLE);
				pageViewHolder.closeView.setVisibility(View.VISIBLE);
				pageViewHolder.codeView.setImageBitmap(codeBitmap);
				ViewGroup.LayoutParams codeParams = pageViewHolder.codeView.getLayoutParams();
				codeParams.width = codeBitmap.getWidth();
				codeParams.height = codeBitmap.getHeight();
				pageViewHolder.fontView.setImageBitmap(fontBitmap);
				ViewGroup.LayoutParams fontParams = pageViewHolder.fontView.getLayoutParams();
				fontParams.width = fontBitmap.getWidth();
				fontParams.height = fontBitmap.getHeight();
			}
		}
		
		final class ThumbnailThread extends Thread {
			private int position;
			private PageViewHolder pageViewHolder;
			
			public ThumbnailThread(int position, PageViewHolder pageVh) {
				this.position = position;
				this.pageViewHolder = pageVh;
			}
			
			@Override
			public final void run() {
				final ScanProcess page = pages.get(position);
				ScanImageUtil pageBiz = new ScanImageUtil();
				
				Bitmap bmpThumbnail = null;
				String cropPath = page.handlePath;
				List<String> imgPaths = new ArrayList<String>();
				
				// Sources are tried in order: the processed image only when isHandleProcessCurrent
				// reports it current, then the crop, then the original, then a download of the
				// original.
				if(page.isHandleProcessCurrent()) {
					bmpThumbnail = DrawableUtil.decodeBitmap(cropPath, 1f);
				}
				
				if(bmpThumbnail == null) {
					bmpThumbnail = DrawableUtil.decodeBitmap(page.cropPath, 1f);
				}
				
				if(bmpThumbnail == null) {
					bmpThumbnail = DrawableUtil.decodeBitmap(page.originPath, 1f);
				}
				
				if(bmpThumbnail == null) {
					imgPaths.clear();
					// After downloadOriginal, originPath is decoded again only when imgPaths comes
					// back empty; otherwise the thumbnail stays null.
					pageBiz.downloadOriginal(page, imgPaths);
					if(imgPaths.size() <= 0) {
						bmpThumbnail = DrawableUtil.decodeBitmap(page.originPath, 1f);
					}
				}

				// A holder rebound to another row carries a new loader with a different position,
				// so this result is discarded; a rebind to the same position still accepts it.
				final ThumbnailThread loader = (ThumbnailThread)pageViewHolder.waterLayout.getTag();
				if(loader == null || position == loader.position) {
					final Bitmap thumbnail = bmpThumbnail;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pageViewHolder.picView.setImageBitmap(thumbnail);
						}
					});
				}
			}
		}
		
		final class PageViewHolder extends RecyclerView.ViewHolder {
			private ImageView picView;
			private ImageView closeView;
			private ImageView codeView;
			private ImageView fontView;
			private LinearLayout waterLayout;
			private TextView pageText;

			private PageViewHolder(View itemView) {
				super(itemView);
				picView = (ImageView)itemView.findViewById(R.id.iv_pic);
				closeView = (ImageView)itemView.findViewById(R.id.iv_close);
				codeView = (ImageView)itemView.findViewById(R.id.iv_code);
				fontView = (ImageView)itemView.findViewById(R.id.iv_font);
				waterLayout = (LinearLayout)itemView.findViewById(R.id.ll_water);
				pageText = (TextView)itemView.findViewById(R.id.tv_page);
			}
		}
	}
	
	@Override
	public final void onClick(View v) {
		switch(v.getId()) {
		case R.id.ll_back:
			//返回
			onBackPressed();
			break;
		case R.id.ll_menu:
			// PdfExportThread is constructed here on the UI thread, which shows the progress
			// dialog at once; its run method then executes on the executor's worker as a plain
			// Runnable.
			executor.execute(new PdfExportThread(quality));
			break;
		}
	}
	
	final class PdfExportThread extends Thread {
		private ShareDialog2.ReduceConfig quality;
		
		public PdfExportThread(ShareDialog2.ReduceConfig quality) {
			this.quality = quality;
			progressDialog.setHintView(getString(R.string.camera_preparing));
			progressDialog.show();
		}
		
		public final void run() {
			// Starts from the top-level page count; collectImages corrects it for directory
			// entries.
			totalCount = pages.size();
			doneCount = 0;
			// unrestricted is passed as true, so this path never adds the per-image Normal
			// watermark.
			List<File> imageFiles = collectImages(quality, pages, true);
			
			if(imageFiles.size() <= 0) {
				runOnUiThread(new Runnable() {
					public final void run() {
						ToastUtils.showToast(getString(R.string.customtoast_no_pic));
						progressDialog.dismiss();
					}
				});
				return;
			}
			
			PdfExporter pdfUtil = new PdfExporter();
			File pdfPath = FileUtil.getDir(".pdf");
			File pdfFile = new File(pdfPath, fileName + ".pdf");
			// Non-VIP users get watermarked PDF pages; VIP users get plain A4 pages with a null
			// extra argument.
			if(!AppUtils2.isVipUser()) {
				pdfUtil.createWatermarkedPdf(pdfFile, imageFiles, PageSize.A4);
			} else {
				PdfExporter.createPdf(pdfFile, imageFiles, null, PageSize.A4);
			}

			// A missing or zero-length file counts as failure, whatever the exporter did.
			if(!pdfFile.exists() || pdfFile.length() <= 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.showToast(getString(R.string.customtoast_gen_pdf_fail));
						progressDialog.dismiss();
					}
				});
			} else {
				skipNextStop = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ShareItem bean = new ShareItem();
						bean.set(getString(R.string.sharesys_download), CompatUtil.getDrawable2(R.drawable.share_save), "", "");
						ShareTargetDialog dlgShare = new ShareTargetDialog(PdfActivity.this, bean);
						dlgShare.show();
						// An item with an empty packageName copies the PDF to the downloads folder
						// and shows its path; any other item launches the share intent aimed at
						// that package and class.
						dlgShare.listener = new ShareTargetDialog.OnItemClickListener() {
							@Override
							public final void onItemClick(ShareItem b) {
								if(TextUtils.isEmpty(b.packageName)) {
									File downloadFile = AppUtils2.saveToDownload(pdfFile);
									WarningDialog dialog = new WarningDialog(PdfActivity.this, "",
											getString(R.string.warning_saved_to) + downloadFile.getAbsolutePath(),
											getString(R.string.warning_i_know), "");
									dialog.show();
								} else {
									ComponentName componentName = new ComponentName(b.packageName, b.className);
									Intent intent = AppUtils2.createShareAnyIntent(pdfFile).setComponent(componentName);
									startActivity(intent);
								}
							}
						};
						progressDialog.dismiss();
					}
				});
			}
		}
	}
	
	/**
	 * Renders each page through processAndSave and returns the resulting files in page order,
	 * descending recursively into directory entries. Runs on the export worker and posts progress
	 * text to the UI thread after each non-directory page.
	 */
	private List<File> collectImages(ShareDialog2.ReduceConfig quality, List<ScanProcess> pages, boolean unrestricted) {
		List<File> imageFiles = new ArrayList<File>();
		// Holding TextUtil.SYN_ISOVER serializes this work with other code locking the same
		// object; Java monitors are reentrant, so the recursive call does not block. restricted is
		// true only when a non-VIP caller passes unrestricted=false, adding the Normal watermark
		// and forcing the remark path.
		synchronized(TextUtil.SYN_ISOVER) {
			//非会员且受限时按普通模式处理
			boolean restricted = !unrestricted && !AppUtils2.isVipUser();
			ScanImageUtil pageBiz = new ScanImageUtil();
			for(int i = 0; i < pages.size(); i++) {
				//对个page一张一张扫面
				ScanProcess page = pages.get(i);
				if(page.directory == 1) {
					//包含子页面, 递归收集
					ScanDatabase db = new ScanDatabase(this);
					db.open();
					List<ScanProcess> subPages = db.queryChildren(page.id);
					// A directory counts once in totalCount but contributes its children; for
					// example 3 pages holding one directory of 4 children give 3 - 1 + 4 = 6.
					totalCount = totalCount - 1;
					totalCount += subPages.size();
					List<File> subImages = collectImages(quality, subPages, unrestricted);
					imageFiles.addAll(subImages);
					db.close();
				} else {
					//普通图片
					pageBiz.processAndSave(page, quality, false, restricted ? ScanImageUtil.WaterType.Normal : null);
					String fullPath;
					// Identity comparison: only the shared originConfig instance, when not
					// restricted, uses handlePath; any other config reads the output path from
					// remark.
					if(quality == ShareDialog2.originConfig && !restricted) {
						fullPath = page.handlePath;
					} else {
						fullPath = page.remark;
					}
					// Pages whose chosen path is empty are skipped and not counted in doneCount,
					// so progress can end below totalCount.
					if(!TextUtils.isEmpty(fullPath)) {
						File fullFile = new File(fullPath);
						imageFiles.add(fullFile);
						doneCount++;
					}
					//显示进度
					final String progress = doneCount + "/" + totalCount;
					// The progress text is captured in a final local because doneCount keeps
					// changing on this thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.setHintView(getString(R.string.camera_process_hint, progress));
						}
					});
				}
			}
		}
		return imageFiles;
	}
}
