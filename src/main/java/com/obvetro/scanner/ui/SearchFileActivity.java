/*
 * Searches the scanned files and folders under one folder by name and lists the matches. Each edit
 * of the search box starts a SearchThread, which queries ScanDatabase off the UI thread and posts
 * the results into fileList only if the box still holds the same text. FolderAdapter renders
 * fileList, marks the matched part of each name in red, loads thumbnails on BitmapLoadThread and
 * counts each folder's contents. fileList is changed only inside runOnUiThread blocks, so the
 * adapter always reads it on the UI thread. Tapping a result, or going back, opens FolderActivity
 * for the relevant folder and finishes this activity.
 */
package com.obvetro.scanner.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DateFormatUtils;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.ThemeColors;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchFileActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Current search results, shared by SearchThread's UI-thread callbacks and FolderAdapter;
	 * cleared and refilled in one step before each notifyDataSetChanged.
	 */
	private List<ScanProcess> fileList = new ArrayList<ScanProcess>();
	private RecyclerView recyclerView;
	private FolderAdapter adapter;
	private EditText etInput;
	private RelativeLayout rlDel;
	/**
	 * Folder the search is limited to, passed to searchFiles and handed back to FolderActivity on
	 * back; it is 0 when the extra is absent.
	 */
	private int parentId; // 当前文件夹id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_file);
		parentId = getIntent().getIntExtra("EXTRA_INT_DIR_ID", 0);
		
		RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rl_title); // 标题栏
		// When setStatusBarColor returns true the title bar is set to 35dp tall, otherwise to
		// 50dp.
		if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
			ViewGroup.LayoutParams params = rlTitle.getLayoutParams();
			params.height = DeviceUtils.dpToPx(35f);
		}else{
			ViewGroup.LayoutParams params = rlTitle.getLayoutParams();
			params.height = DeviceUtils.dpToPx(50f);
		}
		
		LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back); // 返回按钮
		llBack.setOnClickListener(this);
		ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
		AppUtils2.applyToolbarStyle(rlTitle, null, ivBack);

		RelativeLayout rlSearch = (RelativeLayout) findViewById(R.id.rl_search); // 搜索栏
		CompatUtil.setViewBackground(rlSearch, DrawableUtil.createRoundRect(
				0xffffffff, DeviceUtils.dpToPx(5f)));

		etInput = (EditText) findViewById(R.id.et_input_number);

		etInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			// Each edit starts a fresh SearchThread, so several may run at once; the text check
			// inside SearchThread drops the results of all but the latest. The delete button shows
			// only while there is text.
			@Override
			public void afterTextChanged(Editable s) {
				// 搜索
				SearchThread thread = new SearchThread();
				thread.start();
				if (s.length() == 0) {
					rlDel.setVisibility(View.GONE);
				} else {
					rlDel.setVisibility(View.VISIBLE);
				}
			}
		});

		
		// The watcher above already uses rlDel, but it fires only on later edits, after this
		// assignment has run.
		rlDel = (RelativeLayout) findViewById(R.id.rl_delete); // 删除按钮
		rlDel.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.rcv);
		SpaceItemDecoration itemDecoration = new SpaceItemDecoration();
		recyclerView.addItemDecoration(itemDecoration);

		recyclerView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);

		adapter = new FolderAdapter();
		recyclerView.setAdapter(adapter);

		boolean isXHD = DeviceUtils.isXxhdpi();
		etInput.setTextSize(isXHD ? 13f : 14f);
	}

	/**
	 * Reads the search text, runs the query in the background and hands the results to the UI
	 * thread. An empty query clears the list without touching the database.
	 */
	final class SearchThread extends Thread {
		@Override
		public void run() {
			super.run();

			final String conditionStr = etInput.getText().toString();
			if (TextUtils.isEmpty(conditionStr)) {
				// 清空列表
				SearchFileActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Skips the clear if the user has typed since this thread started, so it
						// cannot wipe a newer result.
						if (!conditionStr.equals(etInput.getText().toString())) {
							return;
						}
						fileList.clear();
						adapter.notifyDataSetChanged();
					}
				});
				return;
			}

			final ScanDatabase db = new ScanDatabase(SearchFileActivity.this);
			db.open();
			final List<ScanProcess> searchList = db.searchFiles(parentId, conditionStr);
			SearchFileActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Stale-result guard: if "a" is typed and then "ab", the "a" thread may finish
					// last. By then the box reads "ab", so its results are dropped and the "ab"
					// results remain.
					if (!conditionStr.equals(etInput.getText().toString())) {
						return;
					}
					fileList.clear();
					if (searchList != null) {
						fileList.addAll(searchList);
					}
					adapter.notifyDataSetChanged();
				}
			});
			// searchList is already in hand before this point, so closing the database does not
			// affect the posted Runnable.
			db.close();
		}

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.rl_delete:
			// Clearing the text triggers afterTextChanged, which empties the list and hides this
			// button.
			etInput.setText("");
			break;
		}
	}

	/**
	 * Instead of popping the back stack, this reopens FolderActivity on the searched folder and
	 * closes the search.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, FolderActivity.class);
		intent.putExtra("EXTRA_INT_PARENTID", parentId);
		startActivity(intent);
		finish();
	}

	/**
	 * Only getItemOffsets' own lastSpacing decides the gaps; the spacing fields set in the
	 * constructor are not read there.
	 */
	public final class SpaceItemDecoration extends RecyclerView.ItemDecoration {
		private int spacing;
		private int spacing4Top;
		private int bothSpacing;
		private int edgeSpacing;

		public SpaceItemDecoration() {
			this.spacing = DeviceUtils.dpToPx(5f);
			this.spacing4Top = DeviceUtils.dpToPx(0f);
			this.bothSpacing = (int) (1f * (spacing4Top * 2 - spacing) / 3);
			this.edgeSpacing = (int) (1f * (spacing4Top + spacing) / 3);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view,
				RecyclerView parent, RecyclerView.State state) {

			final int viewPos = parent.getChildAdapterPosition(view);
			final int itemCount = parent.getAdapter().getItemCount();
			final int lastSpacing = DeviceUtils.dpToPx(5f);

			// Every row gets a 1px bottom gap, except that the last row gets 5dp when there is
			// more than one row. With 3 items, positions 0 and 1 get 1px and position 2 gets 5dp.
			// With a single item, position 0 gets only 1px.
			if (viewPos != 0 && viewPos == itemCount - 1) { // 最后一项加大底部间隔
				outRect.set(0, 0, 0, lastSpacing);
			} else {
				outRect.set(0, 0, 0, 1);
			}
		}
	}

	/**
	 * Binds fileList to two row layouts, chosen by ScanProcess.directory: 0 means a file row,
	 * anything else a folder row.
	 */
	final class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final int VIEW_TYPE_FILE = 0;
		private final int VIEW_TYPE_DIR = 1;
		
		private Drawable cloudDrawable;
		private Bitmap cloudBitmap;
		
		public FolderAdapter() {
			cloudDrawable = CompatUtil.getDrawable2(R.drawable.folder_cloud);
			// Two cloud icons are built once: a tinted grey bitmap for items with pushed == 0, and
			// the plain drawable for the rest.
			cloudBitmap = DrawableUtil.createTintedBitmap(R.drawable.folder_cloud, 0xffe5e5e5);
		}


		/**
		 * Loads a 100dp by 100dp thumbnail off the UI thread. onBindViewHolder stores the latest
		 * thread in the ImageView's tag, which lets a late thread tell that its view has been
		 * recycled.
		 */
		final class BitmapLoadThread extends Thread {
			private ImageView imageView;
			private ScanProcess item;

			public BitmapLoadThread(ImageView imageView, ScanProcess item) {
				this.imageView = imageView;
				this.item = item;
			}

			@Override
			public void run() {
				final Bitmap bitmap = item.loadBitmap(
						DeviceUtils.dpToPx(100f), DeviceUtils.dpToPx(100f));
				BitmapLoadThread thread = (BitmapLoadThread) imageView.getTag();
				// If the view was rebound to another item while this bitmap loaded, the tag's item
				// id differs, and the bitmap is discarded rather than shown on the wrong row.
				if (null != thread && item.id != thread.item.id) {
					return;
				}
				SearchFileActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		}

		final class FileViewHolder extends RecyclerView.ViewHolder {
			private ImageView picView;
			private ImageView selectView;
			private ImageView pushedView;
			private TextView nameView;
			private TextView timeView;
			private View edgeView;

			private FileViewHolder(View v) {
				super(v);

				picView = (ImageView) v.findViewById(R.id.iv_pic);
				selectView = (ImageView) v.findViewById(R.id.iv_select);
				pushedView = (ImageView) v.findViewById(R.id.iv_pushed);
				nameView = (TextView) v.findViewById(R.id.tv_name);
				timeView = (TextView) v.findViewById(R.id.tv_time);
				edgeView = v.findViewById(R.id.v_edge);
			}
		}

		final class DirViewHolder extends RecyclerView.ViewHolder {
			private ImageView picView;
			private ImageView selectView;
			private TextView countView;
			private TextView nameView;
			private TextView timeView;

			private DirViewHolder(View v) {
				super(v);

				picView = (ImageView) v.findViewById(R.id.iv_pic);
				selectView = (ImageView) v.findViewById(R.id.iv_select);
				countView = (TextView) v.findViewById(R.id.tv_count);
				nameView = (TextView) v.findViewById(R.id.tv_name);
				timeView = (TextView) v.findViewById(R.id.tv_time);
			}
		}

		@Override
		public int getItemViewType(int position) {
			ScanProcess file = fileList.get(position);
			return file.directory == 0 ? VIEW_TYPE_FILE : VIEW_TYPE_DIR;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			RecyclerView.ViewHolder holder = null;
			switch (viewType) {
			case VIEW_TYPE_FILE: {
				View v = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.recycler_folder_list, parent, false);
				FileViewHolder h = new FileViewHolder(v);
				holder = h;

				StateListDrawable bgDrawable = DrawableUtil.createStateDrawable(
						0xffffffff, 0xfff0f0f0, null,
						android.R.attr.state_pressed);
				CompatUtil.setViewBackground(h.itemView, bgDrawable);

				final int circle = DeviceUtils.dpToPx(8f);
				bgDrawable = DrawableUtil.createRoundRectDrawable(0xfff0f0f0,
						DeviceUtils.dpToPx(5f), 0x00ffffff, 0x00ffffff, new float[] { circle,
						circle, circle, circle, circle, circle, circle, circle });
				CompatUtil.setViewBackground(h.edgeView, bgDrawable);

				boolean isXHD = DeviceUtils.isXxhdpi();
				h.nameView.setTextSize(isXHD ? 13f : 14f);
				h.timeView.setTextSize(isXHD ? 10f : 11f);
				break;
			}
			case VIEW_TYPE_DIR: {
				View v = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.recycler_folder_list_dir, parent, false);
				DirViewHolder h = new DirViewHolder(v);
				holder = h;

				StateListDrawable bgDrawable = DrawableUtil.createStateDrawable(
						0xffffffff, 0xfff0f0f0, null,
						android.R.attr.state_pressed);
				CompatUtil.setViewBackground(h.itemView, bgDrawable);

				bgDrawable = DrawableUtil.createSelectorDrawable();
				h.selectView.setImageDrawable(bgDrawable);

				boolean isXHD = DeviceUtils.isXxhdpi();
				h.nameView.setTextSize(isXHD ? 13f : 14f);
				h.timeView.setTextSize(isXHD ? 10f : 11f);
				h.countView.setTextSize(isXHD ? 10f : 11f);
				break;
			}
			}

			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final ScanProcess item = fileList.get(position);
			// Each row shows the creation time as a date, a line break, then the time, for example
			// 2/1 09:05 style values formatted by these two patterns.
			final SimpleDateFormat dateFormat = DateFormatUtils.getChinaDateFormat("yyyy/MM/dd");
			final SimpleDateFormat timeFormat = DateFormatUtils.getChinaDateFormat("HH:mm");
			Date date = new Date(item.createTime);
			String dateStr = dateFormat.format(date);
			String timeStr = timeFormat.format(date);

			ImageView imageView = null;
			switch (getItemViewType(position)) {
			case VIEW_TYPE_FILE: {
				FileViewHolder h = (FileViewHolder) holder;
				imageView = h.picView;
				if(item.pushed == 0) {
					h.pushedView.setImageBitmap(cloudBitmap);
				} else {
					h.pushedView.setImageDrawable(cloudDrawable);
				}
				
				final String itemName = item.name;
				SpannableStringBuilder builder = new SpannableStringBuilder(itemName);
				ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
				String inputStr = etInput.getText().toString();
				
				// When the search text is not found, indexOf returns -1 and setSpan throws. The
				// exception is caught and printed, and setText is skipped for that bind.
				try {
					int start = itemName.indexOf(inputStr);
					int end = start + inputStr.length();
					builder.setSpan(redSpan, start, end,  Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					h.nameView.setText(builder);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				h.timeView.setText(dateStr + "\n" + timeStr);
				h.selectView.setVisibility(View.GONE);
				break;
			}

			case VIEW_TYPE_DIR: {
				DirViewHolder h = (DirViewHolder) holder;
				imageView = h.picView;

				final String itemName = item.name;
				SpannableStringBuilder builder = new SpannableStringBuilder(itemName);
				ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
				String inputStr = etInput.getText().toString();
				int start = itemName.indexOf(inputStr);
				int end = start + inputStr.length();
				// 名称中不含输入内容时不高亮
				if (start >= 0) {
					builder.setSpan(redSpan, start, end,  Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				h.nameView.setText(builder);

				// The item count is read from the database on every bind of a folder row, using
				// countFiles with this folder's id.
				ScanDatabase db = new ScanDatabase(SearchFileActivity.this);
				db.open();
				int count = db.countFiles(item.id);
				db.close();

				h.countView.setText(String.valueOf(count));
				h.timeView.setText(dateStr + "\n" + timeStr);

				h.selectView.setVisibility(View.GONE);

				break;
			}
			}

			// The tag is set before the thread starts, so the thread's check always sees itself or
			// a newer thread for this view.
			if (imageView != null) {
				BitmapLoadThread thread = new BitmapLoadThread(imageView, item);
				imageView.setTag(thread);
				thread.start();
			}

			holder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The position is looked up again at click time rather than captured from the
					// bind, because the list may have been refilled since. NO_POSITION (-1) is
					// ignored.
					int position = recyclerView.getChildAdapterPosition(v);
					if (position >= 0) {
						ScanProcess item = fileList.get(position);
						Intent intent = new Intent(SearchFileActivity.this, FolderActivity.class);
						// Opens the folder that contains the tapped item and passes the item's id
						// as EXTRA_INT_PARENTID_POS, then finishes the search.
						intent.putExtra("EXTRA_INT_PARENTID", Integer.valueOf(item.parentId));
						intent.putExtra("EXTRA_INT_PARENTID_POS", item.id);
						startActivity(intent);
						finish();
					}
				}
			});
		}

		@Override
		public int getItemCount() {
			return fileList.size();
		}
	}
}
