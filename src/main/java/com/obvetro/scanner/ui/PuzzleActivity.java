/*
 * Lays selected scan pages out as printable sheets in a chosen grid, lets the user move single
 * images between sheets by dragging, and exports the sheets as JPEGs, a PDF or a ZIP. Pages are
 * loaded from ScanDatabase by id into the shared `pages` list. PageAdapter slices that list into
 * sheets, using the layout's capacity or per-sheet overrides in pageCounts, and PageLoadThread
 * decodes each sheet's images off the main thread. Tapping an image lifts it into the StickerView
 * as pendingPage; a later touch on the sticker frame drops it into the sheet under the sticker's
 * centre and writes its rotation and position back to the database. Export tasks run one at a time
 * on a single-thread executor and redraw every sheet onto a large bitmap, using the same geometry
 * as the on-screen layout.
 */
package com.obvetro.scanner.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.obvetro.scanner.R;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.JpegUtil;
import com.obvetro.scanner.util.CloudApi.VipFeature;
import com.obvetro.scanner.util.ScanImageUtil;
import com.obvetro.scanner.util.PdfExporter;
import com.obvetro.scanner.util.PermissionHelper;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.ZipFolder;
import com.obvetro.scanner.widget.WarningDialog;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.CompleteDialog;
import com.obvetro.scanner.widget.ShareDialog2;
import com.obvetro.scanner.widget.ToastUtils;
import com.obvetro.scanner.widget.sticker.StickerItem;
import com.obvetro.scanner.widget.sticker.StickerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PuzzleActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Index into menuItems of the selected layout. menuItems holds Layout.values() in order, so
	 * this equals that Layout's ordinal, which PageAdapter compares against. It starts at 1, which
	 * is ONE_ONE.
	 */
	int layoutType = 1;
	/**
	 * Pages in sheet order. PageAdapter slices this list into consecutive runs, one per sheet, and
	 * a lifted page is removed from it until it is dropped again.
	 */
	List<ScanProcess> pages;
	/**
	 * Single worker thread that runs every export task in submission order. It is shut down in
	 * onDestroy.
	 */
	private ExecutorService executor;
	private LoadingDialog loadingDialog;
	/**
	 * Paper-size constants numbered from 1. The activity stores them minus one in paperSize, so A5
	 * is 0 and A4 is 1.
	 */
	private static final class PaperSize {
		public static final int SIZE_A5 = 1;
		public static final int SIZE_A4 = 2;
		public static final int SIZE_A3 = 3;
		public static final int SIZE_B5 = 4;
		public static final int SIZE_B4 = 5;
		private static final int[] sizes = new int[] { SIZE_A5, SIZE_A4, SIZE_A3, SIZE_B5, SIZE_B4 };
 
		protected PaperSize() {
		}
	}
	private RelativeLayout titleLayout;
	private TextView titleText;
	private ImageView backIcon;
	/**
	 * Zero-based paper index (constant minus one). It drives tab highlighting, sheet height on
	 * screen, export bitmap height and PDF page size.
	 */
	private int paperSize = PaperSize.SIZE_A4 - 1;
	private TextView tabA5;
	private TextView tabA4;
	private TextView tabA3;
	private TextView tabB5;
	private TextView tabB4;

	/**
	 * Per-sheet image counts, keyed by adapter position, that override the layout default in
	 * getItemViewType. An entry is written when an image is lifted from or dropped onto a sheet,
	 * and all entries are cleared when the layout changes.
	 */
	HashMap<Integer, Integer> pageCounts = new HashMap<>();

	private StickerView stickerView;
	/**
	 * Page currently lifted into the sticker view. While it is non-null it is missing from pages
	 * but still counted by getItemCount and by the last sheet's remainder.
	 */
	private ScanProcess pendingPage;
	/**
	 * Set when an image is lifted. While it is set, the next image tap only clears it, and a tap
	 * on a sheet background clears it too.
	 */
	private boolean clickLocked;

	/**
	 * Declaration order matters: the menu lists values() in this order, and layoutType is compared
	 * against these ordinals.
	 */
	enum Layout {
		ZHENG_JIAN, ONE_ONE, ONE_TWO, TWO_ONE, TWO_TWO, TWO_THR, THR_TWO, THR_THR, EGH_ONE
	}
	private List<Layout> menuItems = new ArrayList<>();

	RecyclerView menuRecycler;
	MenuAdapter menuAdapter;
	private RecyclerView pageRecycler;
	PageAdapter pageAdapter;
	private LinearLayoutManager pageLayoutManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_puzzle);

		Intent intent=getIntent();
		/**获取DirID*/
		int dirId = intent.getIntExtra("EXTRA_INT_DIR_ID", -1);
		// A missing directory id arrives as -1 and closes the screen before anything loads.
		if(dirId==-1){
			ToastUtils.showToast(getString(R.string.customtoast_no_dirid));
			finish();
			return;
		}
		ArrayList<Integer> imageList = intent.getIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS");
		// Both a null and an empty selection end the activity.
		if(imageList == null || imageList.size()<=0){
			ToastUtils.showToast(getString(R.string.customtoast_pic_not_exist));
			finish();
			return;
		}

		// The query runs synchronously on the main thread, and the database is closed right after
		// it.
		ScanDatabase db = new ScanDatabase(this);
		db.open();
		pages=db.queryPages(imageList);
		db.close();

		// Only a null or empty result aborts, so some ids may have no matching row without
		// stopping the screen.
		if(pages == null || pages.size()<=0){
			ToastUtils.showToast(getString(R.string.customtoast_no_data));
			finish();
			return;
		}

		executor = Executors.newSingleThreadExecutor();
		loadingDialog = new LoadingDialog(this, true, true);

		titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
		// When setStatusBarColor reports success, the title bar is 35 dp tall; otherwise it is 50
		// dp.
		if(DeviceUtils.setStatusBarColor(this, DeviceUtils.getDeviceInfo().statusBarColor)){
			titleLayout.getLayoutParams().height = DeviceUtils.dp2px(35.0F);
		}else{
			titleLayout.getLayoutParams().height = DeviceUtils.dp2px(50.0F);
		}
		titleText = (TextView) findViewById(R.id.tv_title);
		findViewById(R.id.ll_back).setOnClickListener(this);
		backIcon = (ImageView) findViewById(R.id.iv_back);
		findViewById(R.id.ll_menu).setOnClickListener(this);
		ImageView menuIcon = ((ImageView) findViewById(R.id.iv_menu)); 
		menuIcon.setImageDrawable(DrawableUtil.createStateDrawable(-1, 0x88ffffff, 
				R.drawable.complete_share, R.drawable.complete_share, android.R.attr.state_pressed));
		AppUtils2.applyToolbarStyle(titleLayout, titleText, backIcon);

		// Every layout is added in declaration order, so a menu position always equals a Layout
		// ordinal.
		for (Layout layout : Layout.values()) {
			menuItems.add(layout);
		}
		menuRecycler = (RecyclerView) findViewById(R.id.rcv_menu);
		menuRecycler.addItemDecoration(new MenuSpacingDecoration());
		menuRecycler.setHasFixedSize(true);
		menuRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		menuAdapter = new MenuAdapter();
		menuRecycler.setAdapter(menuAdapter);

		pageRecycler = (RecyclerView) findViewById(R.id.rcv);
		pageRecycler.addItemDecoration(new PageSpacingDecoration());
		pageRecycler.setHasFixedSize(true);
		pageLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		pageRecycler.setLayoutManager(pageLayoutManager);
		pageAdapter = new PageAdapter();
		pageRecycler.setAdapter(pageAdapter);

		((FrameLayout) findViewById(R.id.fl_sticker)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (pendingPage == null) {
					return false;
				}
				int[] stickerPos = new int[2];
				stickerView.getLocationOnScreen(stickerPos);
				// Only the first sticker in the bank is used, because the loop breaks after one
				// entry. An empty bank leaves item null and nothing is dropped.
				LinkedHashMap<Integer, StickerItem> bank = stickerView.getBank();
				StickerItem item = null;
				for (int k : bank.keySet()) {
					item = bank.get(k);
					break;
				}
				if (item == null) {
					return false;
				}
				RectF itemRect = item.frame;
				// Vertical centre of the sticker in screen coordinates: the sticker view's screen
				// top plus the centre of the frame inside it.
				float y = stickerPos[1] + itemRect.top + itemRect.height() / 2.0f;
				// The search starts at the first visible sheet, because only sheets with a holder
				// can be measured on screen.
				int index = pageLayoutManager.findFirstVisibleItemPosition();
				int[] pos = new int[2];
				// Walks forward until it reaches the row whose on-screen vertical span contains
				// that centre line. Positions without a holder are skipped; a centre in the gap
				// between rows or below the last one drops nothing, and the sticker stays.
				for (; ; index++) {
					if (index >= pageAdapter.getItemCount()) {
						return false;
					}
					PageAdapter.PageHolder holder = (PageAdapter.PageHolder) pageRecycler.findViewHolderForAdapterPosition(index);
					if (holder == null) {
						continue;
					}
					holder.container.getLocationOnScreen(pos);
					if (y >= pos[1] && y < pos[1] + holder.container.getHeight()) {
						break;
					}
				}
				// Overwrites the page's position array in place with centre x, centre y, width and
				// height relative to the target sheet's container. For example, a sticker view at
				// screen x 0, a frame centred at x 300 and a container at screen x 40 give a
				// centre x of 260.
				double[] rect = pendingPage.position;
				rect[0] = stickerPos[0] + itemRect.centerX() - pos[0];
				rect[1] = stickerPos[1] + itemRect.centerY() - pos[1];
				rect[2] = itemRect.width();
				rect[3] = itemRect.height();
				final float rotate = item.rotation;
				// The sticker's current rotation replaces the page's rotation, so any turn made
				// while dragging is kept.
				pendingPage.rotate = rotate;

				// dstIndex is the index in pages of the target sheet's first image: the sum of the
				// image counts of all earlier sheets. Those counts still include pendingPage,
				// because it is cleared only after the insert.
				int dstIndex = 0;
				for (int i = 0; i < index; i++) {
					dstIndex += pageAdapter.getItemViewType(i);
				}
				// rowPages is read before the sheet's count is raised, so its size is the number
				// of images already on the sheet and the page goes right after them. For example,
				// with 2-image sheets, dropping on sheet 1 gives dstIndex 2, and if sheet 1 holds
				// two pages the insert is at 4.
				List<ScanProcess> rowPages = pageAdapter.getRowPages(index);
				// The target sheet's count grows by one while the page joins pages at its end, so
				// every later sheet keeps the same pages.
				pageCounts.put(index, pageAdapter.getItemViewType(index) + 1);
				pages.add(dstIndex + rowPages.size(), pendingPage);
				// Rotation and position are saved in two updates to the same row. Each update
				// clears file_url, sets pushed to 0, and copies the previous fileUrl into
				// lastFileUrl when there was one.
				ScanDatabase db = new ScanDatabase(PuzzleActivity.this);
				db.open();
				ContentValues rotateValues = new ContentValues();
				rotateValues.put("rotate", pendingPage.rotate);
				rotateValues.put("updateTime", System.currentTimeMillis());
				rotateValues.put("file_url", "");
				rotateValues.put("pushed", 0);
				if (!TextUtils.isEmpty(pendingPage.fileUrl)) {
					rotateValues.put("lastFileUrl", pendingPage.fileUrl);
				}
				db.database.update("file", rotateValues, "id=?", new String[] { String.valueOf(pendingPage.id) });
				double[] bounds = pendingPage.position;
				String positionText;
				// Position is stored as four comma-separated numbers, or as null when the array is
				// missing or does not have four entries.
				if (bounds != null && bounds.length == 4) {
					positionText = bounds[0] + "," + bounds[1] + "," + bounds[2] + "," + bounds[3];
				} else {
					positionText = null;
				}
				ContentValues positionValues = new ContentValues();
				positionValues.put("position", positionText);
				positionValues.put("updateTime", System.currentTimeMillis());
				positionValues.put("file_url", "");
				positionValues.put("pushed", 0);
				if (!TextUtils.isEmpty(pendingPage.fileUrl)) {
					positionValues.put("lastFileUrl", pendingPage.fileUrl);
				}
				db.database.update("file", positionValues, "id=?", new String[] { String.valueOf(pendingPage.id) });
				db.close();
				// pendingPage is cleared before the refresh so getItemCount does not count the
				// page twice now that it is back in pages.
				pendingPage = null;
				stickerView.clearStickers();

				// Only the target sheet is rebound. Its view type, the image count, has changed,
				// so it gets a holder with one more image slot.
				pageAdapter.notifyItemChanged(index); // 局部刷新

				return false;
			}
		});

		// The touch listener above reads stickerView only when a touch arrives, which is after
		// this assignment.
		stickerView = (StickerView) findViewById(R.id.sticker);

		tabA5 = (TextView) findViewById(R.id.tv_a5);
		ColorStateList csl = DrawableUtil.createColorStateList(0x99ffffff, 0xffffffff, android.R.attr.state_selected);
		tabA5.setTextColor(csl);
		tabA5.setOnClickListener(this);
		tabA4 = (TextView) findViewById(R.id.tv_a4);
		csl = DrawableUtil.createColorStateList(0x99ffffff, 0xffffffff, android.R.attr.state_selected);
		tabA4.setTextColor(csl);
		tabA4.setOnClickListener(this);
		tabA3 = (TextView) findViewById(R.id.tv_a3);
		csl = DrawableUtil.createColorStateList(0x99ffffff, 0xffffffff, android.R.attr.state_selected);
		tabA3.setTextColor(csl);
		tabA3.setOnClickListener(this);
		tabB5 = (TextView) findViewById(R.id.tv_b5);
		csl = DrawableUtil.createColorStateList(0x99ffffff, 0xffffffff, android.R.attr.state_selected);
		tabB5.setTextColor(csl);
		tabB5.setOnClickListener(this);
		tabB4 = (TextView) findViewById(R.id.tv_b4);
		csl = DrawableUtil.createColorStateList(0x99ffffff, 0xffffffff, android.R.attr.state_selected);
		tabB4.setTextColor(csl);
		tabB4.setOnClickListener(this);
		// Starts on A4. PageAdapter's initial itemHeight uses the same 210:297 ratio as the A4
		// tab.
		paperSize = PaperSize.SIZE_A4 - 1;
		updateTabSelection();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;

		case R.id.ll_menu:
			// Labels and icons are parallel lists, and the cancel entry has icon 0.
			List<Integer> labels = new ArrayList<Integer>();
			labels.add(R.string.complete_share);
			labels.add(R.string.complete_save_to_album);
			labels.add(R.string.warning_cancel);
			List<Integer> icons = new ArrayList<Integer>();
			icons.add(R.drawable.complete_share);
			icons.add(R.drawable.complete_save);
			icons.add(0);
			CompleteDialog popupMenu = new CompleteDialog(this, labels, icons);
			popupMenu.listener = new CompleteDialog.MenuItemClickListener() {
				@Override
				public void onItemClick(int labelId) {
					List<String> prompts = new ArrayList<>();
					if (prompts.size() > 0) {
						WarningDialog dialog = new WarningDialog(PuzzleActivity.this, 
								"", prompts.get(0), getString(R.string.warning_i_know), "");
						dialog.show();
						return;
					}

					// When AppUtils2.isAdAllowed returns false for this key, MemberActivity opens
					// with the PUZZLE feature name and nothing is exported.
					if (!AppUtils2.isAdAllowed("ADR_PUZLLE_IS_VIP")) {
						Intent intent = new Intent(PuzzleActivity.this, MemberActivity.class);
						intent.putExtra("EXTRA_STRING_ORDER_FROM", VipFeature.PUZZLE.name());
						startActivity(intent);
						return;
					}

					switch (labelId) {
					case R.string.complete_share:
						List<Integer> labels = new ArrayList<Integer>();
						labels.add(R.string.share_as_pdf);
						labels.add(R.string.share_as_zip);
						labels.add(R.string.share_as_pic);
						labels.add(R.string.warning_cancel);
						List<Integer> icons = new ArrayList<Integer>();
						icons.add(R.drawable.share_pdf);
						icons.add(R.drawable.share_zip);
						icons.add(R.drawable.share_photo);
						icons.add(0);
						ShareDialog2 popupMenu = new ShareDialog2(PuzzleActivity.this, labels, icons, false);
						popupMenu.listener = new ShareDialog2.OnOptionSelectedListener() {
							@Override
							public void onOptionSelected(int labelId, ShareDialog2.ReduceConfig reduceConfig) {
								// The quality picked in the share dialog is passed to exportPages,
								// which uses it for JPEG compression and to choose which processed
								// file to read.
								int quality = reduceConfig.quality;
								switch (labelId) {
								case R.string.share_as_pdf:
									// Each task's constructor shows the loading dialog here on the
									// UI thread; its run() executes later on the executor's worker
									// thread.
									executor.execute(new SharePdfThread(quality));
									break;

								case R.string.share_as_pic:
									executor.execute(new ShareImagesThread(quality));
									break;

								case R.string.share_as_zip:
									executor.execute(new ShareZipThread(quality));
									break;
								}
							}

						};
						popupMenu.show();
						break;

					case R.string.complete_save_to_album:
						String[] permits = new String[] { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" };
						// Album saving is queued only after both storage permissions are granted.
						// Request code 0 matches the checks in onActivityResult and
						// onRequestPermissionsResult.
						PermissionHelper.requestPermissions(PuzzleActivity.this, 0, new Runnable() {
							@Override
							public void run() {
								executor.execute(new SaveAlbumThread());
							}
						}, null, permits);
						break;
					}
				}
				
			};
			popupMenu.show();
			break;

		case R.id.tv_a5:
			// Each paper tab derives the sheet height from its width by the paper's millimetre
			// proportions, here A5's 148 x 210. For example, an itemWidth of 1040 px gives 1475
			// px. notifyDataSetChanged then rebinds every sheet at the new size.
			paperSize = PaperSize.SIZE_A5 - 1;
			updateTabSelection();
			pageAdapter.itemHeight = (int) (pageAdapter.itemWidth / 148.0f * 210.0f);
			pageAdapter.notifyDataSetChanged();
			break;

		case R.id.tv_a4:
			paperSize = PaperSize.SIZE_A4 - 1;
			updateTabSelection();
			// A4 uses 210 x 297, so a 1040 px wide sheet becomes 1470 px tall.
			pageAdapter.itemHeight = (int) (pageAdapter.itemWidth / 210.0f * 297.0f);
			pageAdapter.notifyDataSetChanged();
			break;

		case R.id.tv_a3:
			paperSize = PaperSize.SIZE_A3 - 1;
			updateTabSelection();
			// A3 uses 297 x 420, the same proportion as A4 up to rounding.
			pageAdapter.itemHeight = (int) (pageAdapter.itemWidth / 297.0f * 420.0f);
			pageAdapter.notifyDataSetChanged();
			break;

		case R.id.tv_b5:
			paperSize = PaperSize.SIZE_B5 - 1;
			updateTabSelection();
			// B5 uses 176 x 250 and B4 below uses 250 x 353, the ISO B-series proportions.
			pageAdapter.itemHeight = (int) (pageAdapter.itemWidth / 176.0f * 250.0f);
			pageAdapter.notifyDataSetChanged();
			break;

		case R.id.tv_b4:
			paperSize = PaperSize.SIZE_B4 - 1;
			updateTabSelection();
			pageAdapter.itemHeight = (int) (pageAdapter.itemWidth / 250.0f * 353.0f);
			pageAdapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the one passed to PermissionHelper.requestPermissions for album
		// saving.
		if (requestCode == 0) {
			PermissionHelper.onSettingsResult(this, requestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 0) {
			PermissionHelper.onPermissionsResult(this, requestCode, permissions);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// executor is null when onCreate returned early on bad input. shutdown still lets an
		// export that is already queued finish.
		if (executor != null) {
			executor.shutdown();
		}
	}

	/**
	 * Gives each menu item 10 dp on every side except the outer edge of the first and last items,
	 * so neighbouring items sit 20 dp apart.
	 */
	public final class MenuSpacingDecoration extends RecyclerView.ItemDecoration {
		@Override
		public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
			int space = DeviceUtils.dp2px(10.0F);
			int position = parent.getChildAdapterPosition(view);
			if (position == 0) {
				rect.set(0, space, space, space);
			} else if (position == menuItems.size() - 1) {
				rect.set(space, space, 0, space);
			} else {
				rect.set(space, space, space, space);
			}
		}
	}

	/**
	 * Shows one entry per Layout and switches the sheet layout when an entry is tapped.
	 */
	final class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuHolder> {
		@Override
		public int getItemCount() {
			return menuItems.size();
		}

		@Override
		public MenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_puzzle_menu, parent, false);
			MenuHolder holder = new MenuHolder(view);
			ColorStateList textColors = DrawableUtil.createColorStateList(0x99ffffff, 0xffffffff, android.R.attr.state_selected);
			holder.nameText.setTextColor(textColors);
			int selectorColor = 0xFFFBBF2D;
			GradientDrawable selectorDrawable = DrawableUtil.createGradientDrawable(selectorColor, 4, DeviceUtils.dp2px(2.0F));
			CompatUtil.setViewBackground(holder.selector, selectorDrawable);
			return holder;
		}

		@Override
		public void onBindViewHolder(MenuHolder holder, int position) {
			Layout layout = menuItems.get(position);
			Drawable icon = null;
			String name = "";
			switch (layout) {
			case ZHENG_JIAN:
				icon = CompatUtil.getDrawable2(R.drawable.puzzle_idcard);
				name = getString(R.string.puzzle_idcard);
				break;
			case ONE_ONE:
				icon = CompatUtil.getDrawable2(R.drawable.puzzle_one_one);
				name = "1×1";
				break;
			case ONE_TWO:
				icon = CompatUtil.getDrawable2(R.drawable.puzzle_one_two);
				name = "1×2";
				break;
			case TWO_ONE:
				icon = CompatUtil.getDrawable2(R.drawable.puzzle_two_one);
				name = "2×1";
				break;
			case TWO_TWO:
				icon = CompatUtil.getDrawable2(R.drawable.puzzle_two_two);
				name = "2×2";
				break;
			case TWO_THR:
				icon = CompatUtil.getDrawable2(R.drawable.puzzle_two_thr);
				name = "2×3";
				break;
			case THR_TWO:
				icon = CompatUtil.getDrawable2(R.drawable.puzzle_thr_two);
				name = "3×2";
				break;
			case THR_THR:
				icon = CompatUtil.getDrawable2(R.drawable.puzzle_thr_thr);
				name = "3×3";
				break;
			case EGH_ONE:
				icon = CompatUtil.getDrawable2(R.drawable.puzzle_egh_one);
				name = "8×1";
				break;
			}
			holder.icon.setImageDrawable(icon);
			holder.nameText.setText(name);
			// Only the entry whose position equals layoutType shows the selected text colour and
			// the selector bar.
			holder.nameText.setSelected(layoutType == position);
			if (position == 0) {
				holder.nameText.setTextSize(11.0f);
			} else {
				holder.nameText.setTextSize(12.0f);
			}
			holder.selector.setVisibility(layoutType == position ? View.VISIBLE : View.GONE);

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int previousIndex = layoutType;
					// The position is read from the view at click time rather than captured at
					// bind, so it stays correct after rebinding. NO_POSITION (-1) and a tap on the
					// current layout are ignored.
					int position = menuRecycler.getChildAdapterPosition(view);
					if (position < 0 || position == layoutType) {
						return;
					}
					layoutType = position;
					// Switching layout drops every per-sheet count and every cached position in
					// pages. Images are then regrouped by the new default counts, and
					// computePageRect lays them out again when they are bound.
					pageCounts.clear();
					for (int i = 0; i < pages.size(); i++) {
						pages.get(i).position = null;
					}
					// Both the new and the previous entries are rebound so the highlight moves.
					menuAdapter.notifyItemChanged(layoutType);
					menuAdapter.notifyItemChanged(previousIndex);
					pageAdapter.notifyDataSetChanged();
				}
			});
		}

		final class MenuHolder extends RecyclerView.ViewHolder {
			private ImageView icon;
			private TextView nameText;
			private View selector;

			private MenuHolder(View view) {
				super(view);
				this.icon = (ImageView) view.findViewById(R.id.iv_icon);
				this.nameText = (TextView) view.findViewById(R.id.tv_name);
				this.selector = view.findViewById(R.id.v_selector);
			}

		}

	}

	/**
	 * Sheets get 10 dp at the sides, 10 dp above the first sheet, 5 dp above the others and 10 dp
	 * below the last, so consecutive sheets are 5 dp apart.
	 */
	public final class PageSpacingDecoration extends RecyclerView.ItemDecoration {
		@Override
		public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
			int space = DeviceUtils.dp2px(10.0F);
			int position = parent.getChildAdapterPosition(view);
			if (position == 0) {
				rect.set(space, space, space, 0);
			} else if (position == pageAdapter.getItemCount() - 1) {
				rect.set(space, (int) (space / 2.0f), space, space);
			} else {
				rect.set(space, (int) (space / 2.0f), space, 0);
			}
		}
	}

	/**
	 * Each item is one sheet. Its view type is its image count, and its images are the next run of
	 * pages after those of all earlier sheets.
	 */
	final class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageHolder> {
		private int screenWidth = DeviceUtils.getScreenWidth();
		private int screenHeight = DeviceUtils.getScreenHeight();
		/**
		 * Sheet width is the screen width minus 10 dp on each side, matching
		 * PageSpacingDecoration. It stays fixed, while itemHeight is replaced whenever a paper tab
		 * is tapped.
		 */
		int itemWidth = screenWidth - DeviceUtils.dp2px(10.0F) * 2;
		int itemHeight = (int) (itemWidth / 210.0f * 297.0f);

		@Override
		public int getItemCount() {
			// count includes a lifted page, so lifting an image never changes how many sheets
			// there are. For example, 5 pages in TWO_TWO give ceil(5 / 4) = 2 sheets.
			int count = pages.size() + (pendingPage == null ? 0 : 1);
			if (layoutType == Layout.ZHENG_JIAN.ordinal() || layoutType == Layout.ONE_TWO.ordinal() || layoutType == Layout.TWO_ONE.ordinal()) {
				return (int) Math.ceil(count / 2.0);
			} else if (layoutType == Layout.ONE_ONE.ordinal()) {
				return count;
			} else if (layoutType == Layout.TWO_TWO.ordinal()) {
				return (int) Math.ceil(count / 4.0);
			} else if (layoutType == Layout.TWO_THR.ordinal() || layoutType == Layout.THR_TWO.ordinal()) {
				return (int) Math.ceil(count / 6.0);
			} else if (layoutType == Layout.THR_THR.ordinal()) {
				return (int) Math.ceil(count / 9.0);
			} else if (layoutType == Layout.EGH_ONE.ordinal()) {
				return (int) Math.ceil(count / 8.0);
			}
			// Reached only when layoutType matches no Layout ordinal.
			return 0;
		}

		// viewType is the number of images on the page
		@Override
		public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_puzzle_number, parent, false);
			PageHolder holder = new PageHolder(view);
			// Image slots are appended to the container. PageLoadThread puts image i into child i
			// + 1, so child 0 is never used as a slot.
			for (int i = 0; i < viewType; i++) {
				View.inflate(parent.getContext(), R.layout.recycler_puzzle_image, holder.container);
			}
			boolean smallDevice = DeviceUtils.isSmallScreen();
			holder.numberText.setTextSize(smallDevice ? 12 : 14);
			return holder;
		}

		@Override
		public void onBindViewHolder(PageHolder holder, int position) {
			// Sheet numbers are shown starting from 1.
			holder.numberText.setText(String.valueOf(position + 1));
			ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
			// Every sheet is sized to the current itemWidth and itemHeight, which change when a
			// paper tab is tapped.
			if (layoutParams.width != itemWidth || layoutParams.height != itemHeight) {
				layoutParams.width = itemWidth;
				layoutParams.height = itemHeight;
			}
			// A new loader thread is started for each bind. Storing it in the container's tag lets
			// loaders from older binds of this holder see that they are stale.
			PageLoadThread thread = new PageLoadThread(position, holder);
			holder.container.setTag(thread);
			thread.start();
		}

		@Override
		public void onViewRecycled(PageHolder holder) {
			super.onViewRecycled(holder);
			// Releases the image of every ImageView slot through DrawableUtil.releaseImage when
			// the holder is recycled.
			int count = holder.container.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = holder.container.getChildAt(i);
				if (child instanceof ImageView) {
					DrawableUtil.releaseImage((ImageView) child);
				}
			}
		}

		// returns { centerX, centerY, width, height } of the image inside the page
		private double[] computePageRect(int position, int imageWidth, int imageHeight, double width, double height) {
			// width and height are the image's bounding box after rotation, so the fit is done for
			// the image as it appears once rotated.
			float widthToHeightRatio = (float) (width / height);
			if (layoutType == Layout.ZHENG_JIAN.ordinal()) {
				// ZHENG_JIAN stacks two images in one centred column. Each cell is a third of the
				// screen wide and half of the sheet height after 20 dp of padding and a 10 dp gap.
				float gridWidth = (screenWidth - DeviceUtils.dp2px(40.0F) - DeviceUtils.dp2px(2.0F) * 0) * 1.0f / 1.0f;
				float cellWidth = screenWidth * 1.0f / 3.0f;
				float availableHeight = (itemHeight - DeviceUtils.dp2px(20.0F) - DeviceUtils.dp2px(10.0F) * 1) * 1.0f / 2.0f;
				double normW, normH;
				// If the cell is relatively wider than the image, height is the limit; otherwise
				// width is. For example, a 300 x 400 cell and a ratio of 0.5: 0.75 > 0.5, so normH
				// = 400 and normW = 200.
				if (cellWidth / availableHeight > widthToHeightRatio) {
					normH = (int) availableHeight;
					normW = (int) (widthToHeightRatio * normH);
				} else {
					normW = (int) cellWidth;
					normH = (int) (normW / widthToHeightRatio);
				}

				int column = (position % 1);
				double leftMargin = (int) ((gridWidth - normW) / 2.0 + DeviceUtils.dp2px(10.0F) + DeviceUtils.dp2px(2.0F) * column + cellWidth * column);
				int row = (position / 1);
				// The first image is pushed to the bottom of its half and the second starts just
				// past the gap, so the pair meets at the 10 dp gap in the middle.
				double remainingHeight = row == 0 ? availableHeight - normH : 0.0;
				double topMargin = (int) (remainingHeight + DeviceUtils.dp2px(10.0F) + DeviceUtils.dp2px(10.0F) * row + row * availableHeight);
				// scale maps bounding-box pixels to screen pixels. Dividing the unrotated image
				// size by it gives the view size before rotation, so the rotated view fits the
				// cell. For example, a 1000 x 2000 image with no rotation and normW 200 gives
				// scale 5 and a 200 x 400 view.
				double scale = width / normW;
				return new double[] { leftMargin + normW / 2.0, topMargin + normH / 2.0, imageWidth / scale, imageHeight / scale };
			}

			// Other layouts use gridX columns by gridY rows. ONE_ONE keeps the 1 x 1 default.
			int gridX = 1, gridY = 1;
			if (layoutType == Layout.ONE_ONE.ordinal()) {
			} else if (layoutType == Layout.ONE_TWO.ordinal()) {
				gridX = 2;
			} else if (layoutType == Layout.TWO_ONE.ordinal()) {
				gridY = 2;
			} else if (layoutType == Layout.TWO_TWO.ordinal()) {
				gridX = 2;
				gridY = 2;
			} else if (layoutType == Layout.TWO_THR.ordinal()) {
				gridX = 3;
				gridY = 2;
			} else if (layoutType == Layout.THR_TWO.ordinal()) {
				gridX = 2;
				gridY = 3;
			} else if (layoutType == Layout.THR_THR.ordinal()) {
				gridX = 3;
				gridY = 3;
			} else if (layoutType == Layout.EGH_ONE.ordinal()) {
				gridX = 1;
				gridY = 8;
			}
			// Cell size is the screen width less 40 dp and 2 dp per column gap, split across
			// columns, and the sheet height less 20 dp and 2 dp per row gap, split across rows.
			// For example, on a 1080 px screen at 3 px per dp, TWO_TWO cells are (1080 - 120 - 6)
			// / 2 = 477 px wide.
			float gridWidth = (screenWidth - DeviceUtils.dp2px(40.0F) - DeviceUtils.dp2px(2.0F) * (gridX - 1)) * 1.0f / gridX;
			float gridHeight = (itemHeight - DeviceUtils.dp2px(20.0F) - DeviceUtils.dp2px(2.0F) * (gridY - 1)) * 1.0f / gridY;
			double normW, normH;
			if (gridWidth / gridHeight > widthToHeightRatio) {
				normH = (int) gridHeight;
				normW = (int) (widthToHeightRatio * normH);
			} else {
				normW = (int) gridWidth;
				normH = (int) (normW / widthToHeightRatio);
			}

			// Cells fill row by row: image i goes to column i % gridX and row i / gridX, centred
			// within its cell.
			int column = (position % gridX);
			double leftMargin = (int) ((gridWidth - normW) / 2.0 + DeviceUtils.dp2px(10.0F) + DeviceUtils.dp2px(2.0F) * column + gridWidth * column);
			int row = (position / gridX);
			double topMargin = (int) ((gridHeight - normH) / 2.0 + DeviceUtils.dp2px(10.0F) + DeviceUtils.dp2px(2.0F) * row + gridHeight * row);
			double scale = width / normW;
			return new double[] { leftMargin + normW / 2.0, topMargin + normH / 2.0, imageWidth / scale, imageHeight / scale };
		}

		/**
		 * A sheet's image count comes from its pageCounts override when one exists. Otherwise it
		 * is the layout's capacity, except on the last sheet, which holds the remainder when the
		 * total does not divide evenly. For example, 7 pages in TWO_TWO give sheet 0 four images
		 * and sheet 1 three.
		 */
		@Override
		public int getItemViewType(int position) {
			int rowSize = 0;
			if (pageCounts.containsKey(position)) {
				rowSize = pageCounts.get(position);
			} else {
				if (layoutType == Layout.ZHENG_JIAN.ordinal() || layoutType == Layout.ONE_TWO.ordinal() || layoutType == Layout.TWO_ONE.ordinal()) {
					rowSize = 2;
				} else if (layoutType == Layout.ONE_ONE.ordinal()) {
					rowSize = 1;
				} else if (layoutType == Layout.TWO_TWO.ordinal()) {
					rowSize = 4;
				} else if (layoutType == Layout.TWO_THR.ordinal() || layoutType == Layout.THR_TWO.ordinal()) {
					rowSize = 6;
				} else if (layoutType == Layout.THR_THR.ordinal()) {
					rowSize = 9;
				} else if (layoutType == Layout.EGH_ONE.ordinal()) {
					rowSize = 8;
				}
				// A capacity of 1 never has a remainder. Like getItemCount, the total includes
				// pendingPage.
				if (rowSize != 1 && position == getItemCount() - 1) {
					int remainder = (pages.size() + (pendingPage == null ? 0 : 1)) % rowSize;
					if (remainder != 0) {
						rowSize = remainder;
					}
				}
			}
			return rowSize;
		}

		/**
		 * Skips the summed counts of all earlier sheets, then takes up to this sheet's count,
		 * stopping at the end of pages. The sheet counts include pendingPage and pages does not,
		 * so a sheet can return fewer pages than its view type. Each call walks every earlier
		 * sheet.
		 */
		final List<ScanProcess> getRowPages(int position) {
			int head = 0;
			for (int i = 0; i < position; i++) {
				int size = getItemViewType(i);
				head += size;
			}

			List<ScanProcess> row = new ArrayList<>();
			int rowSize = getItemViewType(position);
			for (int i = 0; i < rowSize; i++) {
				int index = head + i;
				if (index < pages.size()) {
					row.add(pages.get(index));
				}
			}
			return row;
		}

		final class PageHolder extends RecyclerView.ViewHolder {
			private TextView numberText;
			private FrameLayout container;

			private PageHolder(View view) {
				super(view);
				this.container = (FrameLayout) view.findViewById(R.id.fl);
				this.numberText = (TextView) view.findViewById(R.id.tv_page);
			}

		}

	}

	/**
	 * Decodes one sheet's images on a background thread and applies each one to its slot on the UI
	 * thread. The sheet's pages are captured when the thread is created, during the bind.
	 */
	final class PageLoadThread extends Thread {
		private int position;
		private PageAdapter.PageHolder holder;
		private List<ScanProcess> row;

		public PageLoadThread(int position, PageAdapter.PageHolder holder) {
			this.position = position;
			this.holder = holder;
			this.row = pageAdapter.getRowPages(position);
		}

		@Override
		public void run() {
			ScanImageUtil pageUtil = new ScanImageUtil();
			List<String> adjustedFileUrls = new ArrayList<>();
			for (int i = 0; i < row.size(); i++) {
				final int childIndex = i + 1;
				final ScanProcess page = row.get(i);
				String fileUrl = page.handlePath;
				Bitmap tmp = null;
				// Sources are tried in order: the handled image when isHandleProcessCurrent is
				// true, then the crop, then the original. If all fail, downloadOriginal is called,
				// and the original is decoded again only when that call leaves adjustedFileUrls
				// empty.
				if (page.isHandleProcessCurrent()) {
					tmp = DrawableUtil.decodeBitmap(fileUrl, 1.0f);
				}
				if (tmp == null) {
					tmp = DrawableUtil.decodeBitmap(page.cropPath, 1.0f);
				}
				if (tmp == null) {
					tmp = DrawableUtil.decodeBitmap(page.originPath, 1.0f);
				}
				if (tmp == null) {
					adjustedFileUrls.clear();
					pageUtil.downloadOriginal(page, adjustedFileUrls);
					if (adjustedFileUrls.size() <= 0) {
						tmp = DrawableUtil.decodeBitmap(page.originPath, 1.0f);
					}
				}
				final Bitmap bitmap = tmp;
				// A page that cannot be decoded leaves its slot empty, and loading continues with
				// the next page.
				if (bitmap == null) {
					continue;
				}
				// The holder's tag always holds the thread of its latest bind. If the holder has
				// been rebound since, this thread stops before it posts stale bitmaps.
				final PageLoadThread tag = (PageLoadThread) holder.container.getTag();
				if (tag != PageLoadThread.this) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again on the UI thread, because the holder can be rebound
						// between the post and this run.
						if (holder.container.getTag() != PageLoadThread.this) {
							return;
						}
						// childIndex - 1 is the page's index within the sheet, which is what
						// computePageRect expects.
						ImageView image = (ImageView) holder.container.getChildAt(childIndex);
						image.setImageBitmap(bitmap);
						float rotate = page.rotate;
						double[] rect = page.position;
						FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) image.getLayoutParams();
						// On a page's first layout, its rect comes from computePageRect and is
						// cached on the page. Later binds, lifting and export all reuse it.
						if (rect == null) {
							int width = bitmap.getWidth(), height = bitmap.getHeight();
							double[] whgt = rotatedBounds(rotate, width, height);
							rect = pageAdapter.computePageRect(childIndex - 1, width, height, whgt[0], whgt[1]);
							page.position = rect;
						}
						// rect holds a centre and a size, and the margins turn them into the
						// top-left corner within the container. For example, a centre of (300,
						// 400) and a size of 200 x 300 give margins of 200 and 250.
						lp.leftMargin = (int) (rect[0] - rect[2] / 2.0);
						lp.topMargin = (int) (rect[1] - rect[3] / 2.0);
						lp.width = (int) rect[2];
						lp.height = (int) rect[3];
						image.setLayoutParams(lp);
						// The view rotates about its own centre, so it turns in place around the
						// stored centre point.
						if (rotate != 0) {
							image.setPivotX(lp.width / 2);
							image.setPivotY(lp.height / 2);
							image.setRotation(rotate);
						} else {
							image.setRotation(0.0f);
						}
						holder.itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (clickLocked) {
									clickLocked = false;
								}
							}
						});
						image.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// While the sticker view holds a sticker, or while clickLocked is
								// set, a tap only clears the lock and returns.
								if (stickerView.getBank().size() > 0 || clickLocked) {
									clickLocked = false;
									return;
								}
								clickLocked = true;
								int[] absolutePos = new int[2];
								stickerView.getLocationOnScreen(absolutePos);
								View row = (View) view.getParent();
								int position = pageRecycler.getChildAdapterPosition(row);
								final PageAdapter.PageHolder rowHolder = (PageAdapter.PageHolder) pageRecycler.findViewHolderForAdapterPosition(position);
								int[] rowPos = new int[2];
								rowHolder.container.getLocationOnScreen(rowPos);
								double[] relativeRect = page.position;
								double[] absoluteRect = new double[4];
								float angle = page.rotate;
								absoluteRect[2] = view.getWidth();
								absoluteRect[3] = view.getHeight();
								// The sticker is placed at the image's top-left corner, converted
								// from container coordinates to sticker-view coordinates through
								// both views' screen positions. Its size is the image view's
								// unrotated width and height.
								absoluteRect[0] = relativeRect[0] - relativeRect[2] / 2 + rowPos[0] - absolutePos[0];
								absoluteRect[1] = relativeRect[1] - relativeRect[3] / 2 + rowPos[1] - absolutePos[1];
								stickerView.clearStickers();
								// The sticker gets its own mutable ARGB_8888 copy of the decoded
								// bitmap.
								Bitmap bitmap2 = bitmap.copy(Bitmap.Config.ARGB_8888, true);
								stickerView.addSticker(bitmap2, "", absoluteRect, angle);
								// Lifting: the page becomes pendingPage, its sheet's count drops
								// by one and the page leaves pages. rowPages is read before the
								// override is written, so its size is the old count.
								pendingPage = page;
								List<ScanProcess> rowPages = pageAdapter.getRowPages(position);
								pageCounts.put(position, rowPages.size() - 1);
								pages.remove(page);
								pageAdapter.notifyItemChanged(position); // 局部刷新
							}

						});
					}
				});
			}
		}
	}

	// size of the bounding box of a width x height rectangle rotated by targetAngle degrees
	private static double[] rotatedBounds(float targetAngle, int width, int height) {
		// Rotates the four corners of a rectangle centred on the origin and measures the extent of
		// the result. For example, 100 x 50 at 90 degrees gives 50 x 100, and at 45 degrees gives
		// about 106 x 106, since each side is 150 x 0.7071.
		double[][] pointPositions = new double[4][2];
		pointPositions[0][0] = -width / 2.0f;
		pointPositions[0][1] = height / 2.0f;
		pointPositions[1][0] = pointPositions[0][0];
		pointPositions[1][1] = -height / 2.0f;
		pointPositions[2][0] = width / 2.0f;
		pointPositions[2][1] = pointPositions[1][1];
		pointPositions[3][0] = pointPositions[2][0];
		pointPositions[3][1] = pointPositions[0][1];
		double[][] rotatedPositions = new double[4][2];
		for (int i = 0; i < pointPositions.length; i++) {
			// Rotating a centred rectangle one way or the other yields the same bounding box, so
			// the sign convention does not affect the result.
			rotatedPositions[i][0] = Math.cos(Math.toRadians(targetAngle)) * pointPositions[i][0] + Math.sin(Math.toRadians(targetAngle)) * pointPositions[i][1];
			rotatedPositions[i][1] = -Math.sin(Math.toRadians(targetAngle)) * pointPositions[i][0] + Math.cos(Math.toRadians(targetAngle)) * pointPositions[i][1];
		}
		double maxX = rotatedPositions[0][0];
		double minX = rotatedPositions[0][0];
		double maxY = rotatedPositions[0][1];
		double minY = rotatedPositions[0][1];
		for (int i = 0; i < rotatedPositions.length; i++) {
			if (rotatedPositions[i][0] > maxX) {
				maxX = rotatedPositions[i][0];
			}
			if (rotatedPositions[i][0] < minX) {
				minX = rotatedPositions[i][0];
			}
			if (rotatedPositions[i][1] > maxY) {
				maxY = rotatedPositions[i][1];
			}
			if (rotatedPositions[i][1] < minY) {
				minY = rotatedPositions[i][1];
			}
		}
		return new double[] { maxX - minX, maxY - minY };
	}

	/**
	 * Renders every sheet onto a white bitmap 3000 px wide and writes it as a JPEG. With isImage
	 * true the files go to the album and the returned list stays empty; otherwise they go to a
	 * temp folder and are returned, one per sheet. It runs on the executor thread and reads
	 * adapter state and page positions set by the UI.
	 */
	static List exportPages(final PuzzleActivity activity, boolean isImage, int quality) {
		List files = new ArrayList<>();
		int bitmapWidth = 3000, bitmapHeight;
		// The bitmap height depends on the paper size; the width is always 3000.
		if (activity.paperSize == PaperSize.SIZE_A5 - 1) {
			bitmapHeight = 4256;
		} else if (activity.paperSize == PaperSize.SIZE_A4 - 1) {
			bitmapHeight = 4242;
		} else if (activity.paperSize == PaperSize.SIZE_A3 - 1) {
			bitmapHeight = 4242;
		} else if (activity.paperSize == PaperSize.SIZE_B5 - 1) {
			bitmapHeight = 4261;
		} else {
			bitmapHeight = 4236;
		}
		// imageRatio converts screen pixels to export pixels by division. For example, an
		// itemWidth of 1020 px gives 0.34, so a 200 px wide image becomes 588 px.
		final float imageRatio = activity.pageAdapter.itemWidth * 1.0f / bitmapWidth;

		Paint paint = new Paint();
		paint.setColor(0xffffffff);

		ScanImageUtil pageUtil = new ScanImageUtil();

		for (int i = 0; i < activity.pageAdapter.getItemCount(); i++) {
			List<ScanProcess> row = activity.pageAdapter.getRowPages(i);
			Bitmap target = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(target);
			canvas.drawRect(0, 0, bitmapWidth, bitmapHeight, paint);
			for (int j = 0; j < row.size(); j++) {
				ScanProcess page = row.get(j);
				// processAndSave runs for every page before its output path is read. At quality
				// 100 the handled path is used; otherwise the path in remark is used.
				pageUtil.processAndSave(page, ShareDialog2.sharedConfig(new ShareDialog2.ReduceConfig(quality)), false, null);
				String[] fileUrlsAndIndexesOfMainPics;
				if (quality == 100) {
					fileUrlsAndIndexesOfMainPics = new String[] { page.handlePath };
				} else {
					fileUrlsAndIndexesOfMainPics = new String[] { page.remark };
				}
				String fileUrl = fileUrlsAndIndexesOfMainPics[0];
				fileUrl = DrawableUtil.getValidPath(fileUrl);
				// When getValidPath returns an empty path, the page is skipped and its cell stays
				// white.
				if (TextUtils.isEmpty(fileUrl)) {
					continue;
				}
				final int width = DrawableUtil.getImageWidth(fileUrl);
				final int height = DrawableUtil.getImageHeight(fileUrl);
				Bitmap image = null;
				double[] rect = page.position;
				float angle = page.rotate;
				// A page never laid out on screen, such as one on a sheet not yet scrolled to,
				// gets its rect computed here the same way. The result is not stored on the page.
				if (rect == null) {
					double[] whgt = rotatedBounds(angle, width, height);
					rect = activity.pageAdapter.computePageRect(j, width, height, whgt[0], whgt[1]);
				}
				// The target size is the on-screen view size converted to export pixels.
				int targetWidth = (int) (rect[2] / imageRatio);
				int targetHeight = (int) (rect[3] / imageRatio);

				if (!(TextUtils.isEmpty(fileUrlsAndIndexesOfMainPics[0]))) {
					fileUrl = DrawableUtil.getValidPath(fileUrlsAndIndexesOfMainPics[0]);
					int originalWidth = DrawableUtil.getImageWidth(fileUrl);
					int originalHeight = DrawableUtil.getImageHeight(fileUrl);
					if (originalWidth <= 0 || originalHeight <= 0) {
						image = null;
					} else {
						// sampleSize is the largest whole factor that keeps the decoded image at
						// least as large as the target in both dimensions, and never below 1. For
						// example, a 4000 x 3000 source and a 1000 x 800 target give min(3, 4) =
						// 3.
						int sampleSize;
						if (originalWidth <= targetWidth && originalHeight <= targetHeight) {
							sampleSize = 1;
						} else {
							sampleSize = Math.min((int) Math.floor((float) originalHeight / targetHeight), (int) Math.floor((float) originalWidth
									/ targetWidth));
						}
						sampleSize = sampleSize <= 0 ? 1 : sampleSize;
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(fileUrlsAndIndexesOfMainPics[0], options);
						options.inSampleSize = sampleSize;
						options.inJustDecodeBounds = false;
						image = BitmapFactory.decodeFile(fileUrlsAndIndexesOfMainPics[0], options);
						if (image != null) {
							// Scaling is by width only. One call then scales and rotates by the
							// file's EXIF rotation plus the page's own rotation.
							float scale = targetWidth * 1.0f / image.getWidth();
							int orientation = DrawableUtil.getExifRotation(fileUrlsAndIndexesOfMainPics[0]);
							image = DrawableUtil.scaleAndRotate(image, scale, orientation + angle);
						}
					}
				}
				if (image == null) {
					continue;
				}
				// A rotated image is larger than its target size, so it is centred on the rect's
				// centre using its actual size.
				canvas.drawBitmap(image, (int) (rect[0] / imageRatio - image.getWidth() / 2.0f), (int) (rect[1] / imageRatio - image.getHeight() / 2.0f), null);
			}
			final String filePath;
			if (isImage) {
				filePath = new File(FileUtil.getAlbumDir(), System.currentTimeMillis() 
						+ ".jpg").getAbsolutePath();
			} else {
				filePath = new File(FileUtil.getTempDir(".puzzle"), System.currentTimeMillis() 
						+ ".jpg").getAbsolutePath();
			}
			// Each sheet is compressed at the requested quality, and the file name is the current
			// time in milliseconds.
			JpegUtil.native_Compress(target, quality, filePath);
			if (isImage) {
				// From API 19, a media-scan broadcast is sent for the single file; older versions
				// get a media-mounted broadcast for the external storage root.
				if (android.os.Build.VERSION.SDK_INT >= 19) {
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					intent.setData(Uri.fromFile(new File(filePath)));
					activity.sendBroadcast(intent);
				} else {
					Intent updateIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
					activity.sendBroadcast(updateIntent);
				}
			} else {
				files.add(new File(filePath));
			}
		}
		return files;
	}

	/**
	 * Exports the sheets to temp JPEGs, zips them and opens a share chooser; a missing or empty
	 * zip shows a failure toast. The constructor shows the loading dialog on the UI thread, and
	 * both paths hide it.
	 */
	final class ShareZipThread extends Thread {
		private int quality;

		public ShareZipThread(int quality) {
			this.quality = quality;
			loadingDialog.show();
		}

		@Override
		public void run() {
			List files = exportPages(PuzzleActivity.this, false, quality);
			final File zipFile = new File(FileUtil.getTempDir(".zip"), String.valueOf(System.currentTimeMillis()) + ".zip");
			// A zip error is only logged. The existence and length check below decides success.
			try {
				ZipFolder.zipFiles(files, zipFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (zipFile.exists() && zipFile.length() > 0) {
				final Intent intent = AppUtils2.createShareAnyIntent(zipFile);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Starting the chooser and hiding the dialog are posted to the UI thread,
						// because run() executes on the worker.
						startActivity(Intent.createChooser(intent, getString(R.string.other_select_a_method_for_share)));
						loadingDialog.hide();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.showToast(getString(R.string.customtoast_gen_zip_fail));
						loadingDialog.hide();
					}
				});
			}
		}
	}

	final class SharePdfThread extends Thread {
		private int quality;

		public SharePdfThread(int quality) {
			loadingDialog.show();
			this.quality = quality;
		}

		@Override
		public void run() {
			List files = exportPages(PuzzleActivity.this, false, quality);

			PdfExporter pdfUtil = new PdfExporter();
			final File pdfFile = new File(FileUtil.getTempDir(".pdf"), String.valueOf(System.currentTimeMillis()) + ".pdf");
			// A4 is kept when paperSize matches none of the five indices.
			Rectangle pageSize = PageSize.A4;
			if (paperSize == PaperSize.SIZE_A5 - 1) {
				pageSize = PageSize.A5;
			} else if (paperSize == PaperSize.SIZE_A4 - 1) {
				pageSize = PageSize.A4;
			} else if (paperSize == PaperSize.SIZE_A3 - 1) {
				pageSize = PageSize.A3;
			} else if (paperSize == PaperSize.SIZE_B5 - 1) {
				pageSize = PageSize.B5;
			} else if (paperSize == PaperSize.SIZE_B4 - 1) {
				pageSize = PageSize.B4;
			}
			// The PDF is built from the exported sheet images with a page size matching the
			// selected paper. Success is judged only by the file existing and not being empty.
			PdfExporter.createPdf(pdfFile, files, new float[] {0}, pageSize);
			if (pdfFile.exists() && pdfFile.length() > 0) {
				final Intent intent = AppUtils2.createShareAnyIntent(pdfFile);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startActivity(Intent.createChooser(intent, getString(R.string.other_select_a_method_for_share)));
						loadingDialog.hide();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.showToast(getString(R.string.customtoast_gen_pdf_fail));
						loadingDialog.hide();
					}
				});
			}
		}
	}

	/**
	 * Shares the exported sheet JPEGs directly. exportPages adds one file per sheet, so the list
	 * is empty only when there are no sheets.
	 */
	final class ShareImagesThread extends Thread {
		private int quality;

		public ShareImagesThread(int quality) {
			this.quality = quality;
			loadingDialog.show();
		}

		@Override
		public void run() {
			List<File> files = exportPages(PuzzleActivity.this, false, quality);
			if (files.size() > 0) {
				final Intent intent = AppUtils2.createShareMultipleIntent(files);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startActivity(Intent.createChooser(intent, getString(R.string.other_select_a_method_for_share)));
						loadingDialog.hide();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.showToast(getString(R.string.customtoast_no_pic));
						loadingDialog.hide();
					}
				});
			}
		}
	}

	/**
	 * Writes every sheet into the album directory, then hides the dialog and shows the saved toast
	 * once exportPages returns.
	 */
	final class SaveAlbumThread extends Thread {
		public SaveAlbumThread() {
			loadingDialog.show();
		}

		@Override
		public void run() {
			// Album export always uses quality 50, and its return value is not needed because
			// album files are not collected.
			exportPages(PuzzleActivity.this, true, 50);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingDialog.hide();
					ToastUtils.showToast(getString(R.string.customtoast_save_suc));
				}
			});
		}
	}

	/**
	 * Marks the tab matching paperSize as selected and clears the other four, so when paperSize is
	 * one of the five indices exactly one tab is highlighted.
	 */
	private void updateTabSelection() {
		tabA5.setSelected(paperSize == (PaperSize.SIZE_A5 - 1));
		tabA4.setSelected(paperSize == (PaperSize.SIZE_A4 - 1));
		tabA3.setSelected(paperSize == (PaperSize.SIZE_A3 - 1));
		tabB5.setSelected(paperSize == (PaperSize.SIZE_B5 - 1));
		tabB4.setSelected(paperSize == (PaperSize.SIZE_B4 - 1));
	}

}
