package com.obvetro.scanner.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.service.HandleService;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DateFormatUtils;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.ToastUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Moves or copies the selected items into the folder dirId. Its list shows that folder's children,
 * and tapping a subfolder reopens this screen one level deeper.
 */
public class MoveOrCopyActivity extends BaseActivity implements OnClickListener {
	
	private int dirId;
	private ArrayList<Integer> selectedIds;
	private List<ScanProcess> selectedPhotos;
	private int operationType;//0：移动，1：复制
	private ArrayList<Integer> copiedIds = new ArrayList<Integer>();
	
	private RecyclerView recyclerView;
	private GridSpacingDecoration spacingDecoration;
	private List<ScanProcess> children;
	private ItemAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_move_or_copy);
		
		Intent intent = getIntent();
		// -1 marks a missing folder id, and the screen closes before anything is loaded.
		dirId = intent.getIntExtra("EXTRA_INT_DIR_ID", -1);
		if (dirId == -1) {
			ToastUtils.showToast(getString(R.string.customtoast_no_dirid));
			finish();
			return;
		}
		selectedIds = intent.getIntegerArrayListExtra("EXTRA_INT_LIST_SELECTS");
		if (selectedIds == null || selectedIds.size() <= 0) {
			ToastUtils.showToast(getString(R.string.customtoast_no_pic));
			finish();
			return;
		}
		ScanDatabase db = new ScanDatabase(MoveOrCopyActivity.this);
		db.open();
			selectedPhotos = db.getProcesses(selectedIds);
			children = db.getChildren(dirId, true);
		db.close();
		if (selectedPhotos == null || selectedPhotos.size() <= 0) {
			ToastUtils.showToast(getString(R.string.customtoast_no_pic));
			finish();
			return;
		}
		// A missing type defaults to 1, which means copy. Only 0 moves.
		operationType = intent.getIntExtra("EXTRA_INT_TYPE", 1);//0：移动，1：复制
		final RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rl_title);
			ViewGroup.LayoutParams layoutParams = rlTitle
					.getLayoutParams();
			boolean isOpen = DeviceUtils.setStatusBarColor(this,
					ThemeColors.getThemeColor());
			if (isOpen) {
				layoutParams.height = DeviceUtils.dpToPx(35f);
			} else {
				layoutParams.height = DeviceUtils.dpToPx(50f);
			}
		LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back);
		llBack.setOnClickListener(this);
		AppUtils2.applyToolbarStyle(rlTitle, null, (ImageView) findViewById(R.id.iv_back));
		
		TextView tvHint = (TextView) findViewById(R.id.tv_hint);
		tvHint.setText(operationType == 1 ? R.string.moc_hintcopy : R.string.moc_hintmove);
		
		TextView tvMove = (TextView) findViewById(R.id.tv_move);
		ColorStateList actionColor = DrawableUtil.createColorStateList(
				0xFFFFFFFF, 0x88FFFFFF, android.R.attr.state_pressed);
		tvMove.setTextColor(actionColor);
		tvMove.setOnClickListener(this);
		tvMove.setText(operationType == 1 ? getString(R.string.moc_copy, "" + selectedIds.size()) : getString(R.string.moc_move, "" + selectedIds.size()));
		
		recyclerView = (RecyclerView) findViewById(R.id.rcv);
		spacingDecoration = new GridSpacingDecoration();
		recyclerView.addItemDecoration(spacingDecoration);
		recyclerView.setHasFixedSize(true);
		
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		adapter = new ItemAdapter();
		recyclerView.setAdapter(adapter);
		//字体大小适配
		boolean isXxhdpi = DeviceUtils.isXxhdpi();
		tvHint.setTextSize(isXxhdpi ? 14f : 16f);
		tvMove.setTextSize(isXxhdpi ? 14f : 16f);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.tv_move:
			copyOrMove(selectedPhotos, dirId);
			// Moving or copying is followed by opening the target folder, because onBackPressed
			// navigates there.
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	private void copyOrMove(List<ScanProcess> photos, int parentId) {
		ScanDatabase db = new ScanDatabase(MoveOrCopyActivity.this);
		db.open();
		boolean needRefresh = false;
		if (operationType == 0) {
			for(int i = 0 ;i < photos.size(); i++) {
				ScanProcess photo = photos.get(i);
				photo.parentId = String.valueOf(parentId);
				db.updateProcess(photo);
				// Moving changes only parentId in the database. Type 5 is then sent to
				// HandleService for each moved id.
				Intent intent = new Intent(MoveOrCopyActivity.this, HandleService.class);
				intent.putExtra("type", 5);
				intent.putExtra("id", photo.id);
				startService(intent);
			}
		} else {
			for(int i = 0 ;i < photos.size(); i++) {
				ScanProcess photo = photos.get(i);
				if (copiedIds.contains(photo.id)) {
					continue;
				}
				int photoId = photo.id;
				if (photo.directory != 1) {//非文件夹
					//创建本图的副本：原图、生成图和裁剪图
					String originPath = photo.originPath;
					String handlePath = photo.handlePath;
					String cropPath = photo.cropPath;
					// Copies are named by the current time in milliseconds and the item's id, the
					// crop apart from the handle file beside it, so copies made within the same
					// millisecond do not overwrite each other.
					String name = System.currentTimeMillis() + "_" + photoId;
					String originCopy = new File(FileUtil.getSubDirectory(".origin"), name + ".jpg").getAbsolutePath();
					String handleCopy = new File(FileUtil.getSubDirectory(".handle"), name + ".jpg").getAbsolutePath();
					String cropCopy = new File(FileUtil.getSubDirectory(".handle"), name + "_crop.jpg").getAbsolutePath();
					FileUtil.copyFile(originPath, originCopy);
					FileUtil.copyFile(handlePath, handleCopy);
					FileUtil.copyFile(cropPath, cropCopy);
					//副本关联本图
					photo.originPath = originCopy;
					photo.setHandlePath(handleCopy, false, photo.handleScale );
					photo.setCrop(cropCopy, photo.cropAngle);
					// needRefresh turns true only when a copied file, not a folder, has checked
					// set. The broadcast is sent after the database is closed.
					if (!needRefresh) {
						if (photo.checked) {
							needRefresh = true;
						}
					}
				}
				photo.parentId = String.valueOf(parentId);
				// A copy is a new row: saveProcess inserts it and sets its id.
				photo.id = -1;
				db.saveProcess(photo);//保存本图的替身
				copiedIds.add(photo.id);
				if (photo.directory == 1) {
					// photoId was read before saveProcess, so children are looked up under the
					// item's id on entry. photo.id, the new row's id after saving, is passed as
					// the new parent. The recursive call opens its own database and, for a copy,
					// starts its own HandleService.
					copyOrMove(db.getChildren(photoId), photo.id);
				}
			}
			//生成
			Intent intent = new Intent(MoveOrCopyActivity.this, HandleService.class);
			intent.putExtra("type", 1);
			startService(intent);
		}
		db.close();
		if (needRefresh) {
			Intent intent = new Intent(CameraActivity.ACTION_REFRESH);
			sendBroadcast(intent);
		}
	}
	
	/** 打开目标文件夹页面 */
	@Override
	public void onBackPressed() {
		// Back always leaves for FolderActivity showing dirId, never to the previous screen.
		Intent intent = new Intent(MoveOrCopyActivity.this, FolderActivity.class);
		intent.putExtra("EXTRA_INT_PARENTID", dirId);
		startActivity(intent);
		finish();
	}
	
	public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        //item边距
        private int edgeSpacing;
        //item间距
        private int itemSpacing;
        
        public GridSpacingDecoration() {
        	edgeSpacing = DeviceUtils.dpToPx(5f);
        	itemSpacing = DeviceUtils.dpToPx(0f);
        	firstOffset = (int) ((2 * itemSpacing - edgeSpacing) / 3f);
            lastOffset = (int) ((edgeSpacing + itemSpacing) / 3f);
        }
        
        private int firstOffset, lastOffset;

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                RecyclerView.State state) {
        	int position = parent.getChildAdapterPosition(view);
	        int itemCount = parent.getAdapter().getItemCount();
	        //仅列表最底部留出间隔
	        int bottomSpace = DeviceUtils.dpToPx(5f);
	        // The first item is checked before the last one. With a single item, the row gets a
	        // 1px gap instead of 5dp.
	        if (itemCount > 0 && position == 0) {
        	outRect.set(0, 0, 0, 1);
        		return;
	        }
	        if (position == itemCount - 1) {//最底部
	        	outRect.set(0, 0, 0, bottomSpace);
	        	return;
	        }
        	outRect.set(0, 0, 0, 1);
        }
	}
	
	final class ThumbLoader extends Thread {
		
		private ImageView thumbView;
		private ScanProcess photo;
		public ThumbLoader(ImageView thumbView, ScanProcess photo) {
			this.thumbView = thumbView;
			this.photo = photo;
		}
		
		@Override
		public void run() {
			// Decoding runs on this thread. Only setImageBitmap is posted to the UI thread.
			final Bitmap bitmap = photo.loadBitmap(DeviceUtils.dpToPx(100f), DeviceUtils.dpToPx(100f));
			//对应检测，防止同一View对应多个线程，线程混乱导致的图片错乱
			ThumbLoader loader = (ThumbLoader) thumbView.getTag();
			// The view's tag holds the newest loader. The bitmap is posted only if that loader is
			// for the same photo id, so a recycled view does not show an older photo. A missing
			// tag lets it through.
			if (loader == null || photo.id == loader.photo.id) {
				MoveOrCopyActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						thumbView.setImageBitmap(bitmap);
					}
				});
			}
		}
	}

	final class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		//资源
		private Drawable cloudFolderDrawable;
		private Bitmap fileBitmap;
		
		public ItemAdapter() {
			cloudFolderDrawable = CompatUtil.getDrawable2(R.drawable.folder_cloud);
			fileBitmap = DrawableUtil.createTintedBitmap(R.drawable.folder_cloud, 0xFFE5E5E5);
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			RecyclerView.ViewHolder holder = null;
			switch (viewType) {
			case 0: {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_folder_list, parent, false);
				final PhotoViewHolder viewHolder = new PhotoViewHolder(view);
				holder = viewHolder;
				//点击样式
				StateListDrawable itemBg = DrawableUtil.createStateDrawable(
						0xFFFFFFFF, 0xFFF0F0F0,null, android.R.attr.state_pressed);
				CompatUtil.setViewBackground(viewHolder.itemView, itemBg);
				//图片边框
				int pdpi = DeviceUtils.dpToPx(8f);
				int eSize = DeviceUtils.dpToPx(5f);
				StateListDrawable picBg = DrawableUtil.createRoundRectDrawable(
						0xFFF0F0F0, eSize, 
						0x00FFFFFF, 0x00FFFFFF,
						new float[]{pdpi, pdpi, pdpi, pdpi, pdpi, pdpi, pdpi, pdpi});
				CompatUtil.setViewBackground(viewHolder.edgeView, picBg);
				//字体大小适配
				boolean isXxhdpi = DeviceUtils.isXxhdpi();
				viewHolder.nameView.setTextSize( isXxhdpi ? 13f : 14f);
				viewHolder.timeView.setTextSize( isXxhdpi ? 10f : 11f);
			}
				break;

			case 1: {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_folder_list_dir, parent, false);
				final FolderViewHolder viewHolder = new FolderViewHolder(view);
				holder = viewHolder;
				//点击样式
				StateListDrawable itemBg = DrawableUtil.createStateDrawable(
						0xFFFFFFFF, 0xFFF0F0F0,null, android.R.attr.state_pressed);
				CompatUtil.setViewBackground(viewHolder.itemView, itemBg);
				//选择框
				StateListDrawable picBg = DrawableUtil.createEmptyStateDrawable(); 
				viewHolder.selectView.setImageDrawable(picBg);
				//字体大小适配
				boolean isXxhdpi = DeviceUtils.isXxhdpi();
				viewHolder.nameView.setTextSize( isXxhdpi ? 13f : 14f);
				viewHolder.timeView.setTextSize( isXxhdpi ? 10f : 11f);
				viewHolder.countView.setTextSize( isXxhdpi ? 10f : 11f);
			}
				break;
			}
			return holder;
		}

		@Override
		public int getItemViewType(int position) {
			// A directory value of 0 means a file, and any other value means a folder.
			// onCreateViewHolder creates holders only for these two types.
			ScanProcess photo = children.get(position);
			//文件：0，文件夹：1
			return photo.directory == 0 ? 0 : 1;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,
				final int position) {
			ScanProcess photo = children.get(position);
			//时间
			String dayFormat = "yyyy/MM/dd";
			String minuteFormat = "HH:mm";
			SimpleDateFormat sdf1 = DateFormatUtils.getChinaDateFormat(dayFormat);
			SimpleDateFormat sdf2 = DateFormatUtils.getChinaDateFormat(minuteFormat);
			Date fileDate = new Date(photo.createTime);
			String day = sdf1.format(fileDate);
			String minute = sdf2.format(fileDate);

			int type = getItemViewType(position);
			switch (type) {
			case 0: {
				PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
				//缩览图
				ImageView thumbView = viewHolder.thumbView;
				if (thumbView != null) {//延迟加载
					ThumbLoader loader1 = new ThumbLoader(thumbView, photo);
					thumbView.setTag(loader1);
					loader1.start();
				}
				//图标
				if (photo.pushed == 0) {
					viewHolder.pushedView.setImageBitmap(fileBitmap);
				} else {
					viewHolder.pushedView.setImageDrawable(cloudFolderDrawable);
				}
				//文件名
				viewHolder.nameView.setText(photo.name);
				//集合时间
				viewHolder.timeView.setText(day +"\n" + minute);
				//选择框
				viewHolder.selectView.setVisibility(View.GONE);
				//点击事件
				viewHolder.itemView.setOnClickListener(null);
			}
				break;

			case 1: {
				FolderViewHolder viewHolder = (FolderViewHolder) holder;
				//文件名
				viewHolder.nameView.setText(photo.name);
				// Every bind of a folder row opens the database to count that folder's children.
				ScanDatabase db = new ScanDatabase(MoveOrCopyActivity.this);
				db.open();
					int count = db.countChildren(photo.id);
				db.close();
				//包含文件个数
				viewHolder.countView.setText(String.valueOf(count));
				//集合时间
				viewHolder.timeView.setText(day +"\n" + minute);
				//选择框
				viewHolder.selectView.setVisibility(View.GONE);
				//点击事件
				viewHolder.itemView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// The position is re-read at click time, and -1 means the view is no
						// longer bound.
						int position1 = recyclerView.getChildAdapterPosition(view);
						if (position1 >= 0) {
							ScanProcess photo1 = children.get(position1);
							// Opens this screen for the subfolder with the same operation and
							// selection, and finishes the current one.
							Intent intent = new Intent(MoveOrCopyActivity.this, MoveOrCopyActivity.class);
							intent.putExtra("EXTRA_INT_DIR_ID", photo1.id);
							intent.putExtra("EXTRA_INT_TYPE", operationType);
							intent.putExtra("EXTRA_INT_LIST_SELECTS", selectedIds);
							startActivity(intent);
							finish();
						}
					}
				});
			}
				break;
			}
		}

		@Override
		public int getItemCount() {
			return children.size();
		}
		
		final class FolderViewHolder extends RecyclerView.ViewHolder {
			//UI组件
			private ImageView thumbView, selectView;
			private TextView countView;
			private TextView nameView;
			private TextView timeView;
			private FolderViewHolder(View itemView) {
				super(itemView);
				thumbView = (ImageView) itemView.findViewById(R.id.iv_pic);
				selectView = (ImageView) itemView.findViewById(R.id.iv_select);
				countView = (TextView) itemView.findViewById(R.id.tv_count);
				nameView = (TextView) itemView.findViewById(R.id.tv_name);
				timeView = (TextView) itemView.findViewById(R.id.tv_time);
			}
		}
		
		final class PhotoViewHolder extends RecyclerView.ViewHolder {
			//UI组件
			private ImageView thumbView, selectView, pushedView;
			private TextView nameView;
			private TextView timeView;
			private View edgeView;
			private PhotoViewHolder(View itemView) {
				super(itemView);
				thumbView = (ImageView) itemView.findViewById(R.id.iv_pic);
				selectView = (ImageView) itemView.findViewById(R.id.iv_select);
				pushedView = (ImageView) itemView.findViewById(R.id.iv_pushed);
				nameView = (TextView) itemView.findViewById(R.id.tv_name);
				timeView = (TextView) itemView.findViewById(R.id.tv_time);
				edgeView = itemView.findViewById(R.id.v_edge);
			}
		}
	}
}
