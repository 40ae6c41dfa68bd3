/*
 * Shows a scanned page full screen with a horizontal strip of five filter thumbnails, previews the
 * chosen filter on the page and on confirm renders, saves and records it. onCreate builds
 * previewMat from a 100dp thumbnail for the strip and picks the starting filter by aspect ratio.
 * ImageLoadThread then decodes the screen-sized page and keeps it unfiltered in dragView's tag,
 * which every preview starts from. FilterSaveThread writes the result, updates the database row
 * and opens SnapShotResultActivity with request 0, whose OK result is passed straight back to this
 * screen's caller.
 */
package com.obvetro.scanner.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.Filter;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.JpegUtil;
import com.obvetro.scanner.util.ScanImageUtil;
import com.obvetro.scanner.util.TaskRunner;
import com.obvetro.scanner.util.TextUtil;
import com.obvetro.scanner.widget.IVDrag;
import com.obvetro.scanner.widget.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class FilterActivity extends BaseActivity implements View.OnClickListener
{

	static
	{
		try
		{
			// Loads the OpenCV native library when the class is initialised, before any Mat is
			// created; an Exception from loading is logged instead of stopping class
			// initialisation.
			System.loadLibrary("opencv_java4");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AppLogger.logException(AppLogger.errorTag, "", e);
		}
	}

	private IVDrag dragView;
	private Bitmap originalBitmap;
	RecyclerView recyclerView;
	Mat previewMat;
	List<Filter> filterList = new ArrayList<Filter>();

	private ScanProcess scanProcess;
	/**
	 * Index into filterList, which holds filters 0 to 4 in order; 0 is the unfiltered image, and
	 * onCreate overwrites this start value.
	 */
	int selectedIndex = 1;
	private int screenWidth, screenHeight;
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);

		scanProcess = (ScanProcess) getIntent().getSerializableExtra("EXTRA_SCANPROCESS");
		if (scanProcess == null)
		{
			finish();
			return;
		}

		loadingDialog = new LoadingDialog(this, true, true);

		dragView = (IVDrag) findViewById(R.id.dragIV);

		screenWidth = DeviceUtils.getScreenWidth();
		screenHeight = DeviceUtils.getScreenHeight();
		dragView.setmActivity(this);
		dragView.setScreen_H(screenHeight);
		dragView.setScreen_W(screenWidth);

		recyclerView = (RecyclerView) findViewById(R.id.rcv);
		recyclerView.addItemDecoration(new SpaceItemDecoration());
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

		filterList.add(new Filter(0));
		filterList.add(new Filter(1));
		filterList.add(new Filter(2));
		filterList.add(new Filter(3));
		filterList.add(new Filter(4));

		FilterAdapter adapter = new FilterAdapter();
		recyclerView.setAdapter(adapter);

		final ImageView ivReturn = (ImageView) findViewById(R.id.iv_return);
		ivReturn.setImageDrawable(DrawableUtil.createTintedDrawable(0x88FFFFFF, R.drawable.handle_return, R.drawable.handle_return));
		ivReturn.setOnClickListener(this);

		final ImageView ivOk = (ImageView) findViewById(R.id.iv_ok);
		ivOk.setImageDrawable(DrawableUtil.createTintedDrawable(0x88FFFFFF, R.drawable.handle_ok, R.drawable.handle_ok));
		ivOk.setOnClickListener(this);

		int thumbSize = DeviceUtils.dpToPx(100);
		originalBitmap = scanProcess.loadBitmap(thumbSize, thumbSize);
		previewMat = new Mat();
		if (originalBitmap != null)
			Utils.bitmapToMat(originalBitmap, previewMat);

		// With no thumbnail the ratio is 0, which fails the A4 test below and selects filter 2.
		float ratio = originalBitmap == null ? 0 : 1.f*originalBitmap.getWidth()/originalBitmap.getHeight();
		boolean isA4=false;
		// A band of 0.05 either side of 0.7070707, about 210/297 for a portrait A4 page, e.g.
		// 1000x1414 gives 0.707 and filter 1, while 1414x1000 gives 1.414 and filter 2.
		if(ratio>0.6570707F&&ratio<0.7570707F)
			isA4=true;
		
		if(isA4)
			selectedIndex = 1;
		else
			selectedIndex = 2;

		new ImageLoadThread().start();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.iv_return:
				// Leaving deletes the crop file this scan produced before going back.
				String deletePath = scanProcess.cropPath;
				if (!TextUtils.isEmpty(deletePath))
					FileUtil.deleteFile(new File(deletePath), true);
				onBackPressed();
				break;

			case R.id.iv_ok:
				Filter filter = filterList.get(selectedIndex);
				new FilterSaveThread(filter).start();
				break;
		}
	}

	/**
	 * Shutting down the adapter's executor stops new thumbnail jobs from being accepted; jobs
	 * already queued still run.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Set after the early return of onCreate, like the adapter.
		if (recyclerView != null)
			((FilterAdapter) recyclerView.getAdapter()).executor.shutdown();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 is the SnapShotResultActivity started after saving; on OK its data is
		// forwarded and this screen closes too, while other results leave it open.
		if (requestCode == 0 && resultCode == RESULT_OK)
		{
			this.setResult(RESULT_OK, data);
			this.finish();
		}
	}

	/**
	 * Decodes the cropped image first and falls back to the original when the crop path is empty
	 * or fails to decode; if both fail nothing is shown and the tag stays null, so clicks on the
	 * strip start no preview.
	 */
	final class ImageLoadThread extends Thread
	{
		@Override
		public final void run()
		{
			String path = scanProcess.cropPath;
			Bitmap bm = null;
			if (!TextUtils.isEmpty(path))
			{
				bm = DrawableUtil.decodeSampledBitmap(path, screenWidth, screenHeight);
			}			
			String originPath = scanProcess.originPath;
			if (bm == null && !TextUtils.isEmpty(originPath))
			{
				bm = DrawableUtil.decodeSampledBitmap(originPath, screenWidth, screenHeight);
			}

			if (bm != null)
			{
				final Bitmap loaded = bm;

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Fits the image inside the screen at its own aspect: with a 1080x1920
						// screen (0.5625), a 1000x1414 image (0.707) takes the else branch, giving
						// 1080x1527, while a 500x1000 image (0.5) gives 960x1920.
						float r1 = 1.f * screenWidth / screenHeight;
						float r2 = 1.f * loaded.getWidth() / loaded.getHeight();

						int w2, h2;
						if (r1 > r2)
						{
							h2 = screenHeight;
							w2 = (int) (h2 * r2);
						}
						else
						{
							w2 = screenWidth;
							h2 = (int) (w2 / r2);
						}

						ViewGroup.LayoutParams lp = dragView.getLayoutParams();
						lp.width = w2;
						lp.height = h2;

						dragView.setImageBitmap(loaded);
						// The tag keeps the unfiltered bitmap so each preview filters the original
						// instead of an earlier preview.
						dragView.setTag(loaded);

						// Filter 0 needs no processing; for others the filter is stored on
						// scanProcess and previewed at once.
						if (selectedIndex > 0)
						{
							Filter filter = filterList.get(selectedIndex);
							scanProcess.filter = filter;
							new FilterPreviewThread(filter).start();//预览
						}
					}
				});				
			}
		}
	}
	
	/**
	 * The constructor runs on the calling UI thread and shows the dialog; run converts the tag
	 * bitmap to a Mat, applies the filter by index and posts the bitmap back, hiding the dialog.
	 */
	final class FilterPreviewThread extends Thread
	{
		private Filter filter;

		public FilterPreviewThread(Filter filter)
		{
			loadingDialog.show();
			this.filter = filter;
		}

		@Override
		public final void run()
		{
			ScanImageUtil scanImageUtil =new ScanImageUtil();
			Bitmap srcBm = (Bitmap) dragView.getTag();
			Mat mat = scanImageUtil.bitmapToMat(srcBm);
			
			ScanImageUtil.applyFilterByIndex(filter.index, mat);
			final Bitmap preview = ScanImageUtil.matToBitmap(mat, false);

			runOnUiThread(new Runnable()
			{
				public void run()
				{
					loadingDialog.hide();
					dragView.setImageBitmap(preview);
				}
			});
		}
	}
	
	final class FilterSaveThread extends Thread
	{
		private Filter filter;

		public FilterSaveThread(Filter filter)
		{
			loadingDialog.show();
			this.filter = filter;
		}

		@Override
		public final void run()
		{
			// Holds the shared TextUtil.SYN_ISOVER lock for the whole render, write and database
			// update, so only one block synchronised on it runs at a time.
			synchronized (TextUtil.SYN_ISOVER)
			{
				scanProcess.filter = filter;
				
				ScanImageUtil scanImageUtil = new ScanImageUtil();
				List<Float> scales = new ArrayList<Float>();
				// The list is seeded with 1 and handed to loadScaledBitmap, and whatever sits at
				// index 0 afterwards is stored with the crop path.
				scales.add(1.f);			
				final Bitmap result= scanImageUtil.loadScaledBitmap(scanProcess, scales, false);
				
				String path = scanProcess.cropPath;
				// With no earlier crop, the file gets a new name from the current time in
				// milliseconds under the ".handle" subdirectory.
				if (TextUtils.isEmpty(path))
					path = new File(FileUtil.getSubDirectory(".handle"), System.currentTimeMillis() + ".jpg").getAbsolutePath();
				
				// The JPEG is written only for a non-empty bitmap, but setCrop below records the
				// path either way.
				if (result != null && result.getWidth() > 0)
					JpegUtil.native_Compress(result, 100, path);
				
				scanProcess.setCrop(path, scales.get(0));
				
				ScanDatabase db = new ScanDatabase(FilterActivity.this);
				db.open();
				// Updates the row by id (none yet for a new shot: SnapShotResult inserts it); saveProcess
				// would insert a second row for id -1.
				db.updateProcess(scanProcess);
				db.close();

				runOnUiThread(new Runnable()
				{
					public void run()
					{
						dragView.setImageBitmap(result);
						loadingDialog.hide();
						Intent intent = new Intent(FilterActivity.this, SnapShotResultActivity.class);
						intent.putExtra("type", 0);
						intent.putExtra("EXTRA_SCANPROCESS", scanProcess);
						startActivityForResult(intent, 0);
					}
				});
			}
		}
	}

	/**
	 * Gives each strip item 5dp above and below and no horizontal gap.
	 */
	public final class SpaceItemDecoration extends RecyclerView.ItemDecoration {

		@Override
		public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			int space=DeviceUtils.dpToPx(5);
			outRect.set(0, space, 0, space);
		}
	}
	
    /**
     * Renders thumbnails for filters 1 to 4 one at a time on a single background thread and posts
     * each result back through TaskRunner; position 0 shows the unfiltered thumbnail directly.
     */
    final class FilterAdapter extends RecyclerView.Adapter {
    	
    	private ExecutorService executor =Executors.newSingleThreadExecutor();

		@Override
		public final int getItemCount()
		{
			return filterList.size();
		}
	    
		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
	        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_dialog_filter, parent, false);
	        FilterViewHolder holder=new FilterViewHolder(view);
	        
			// Each holder gets its own state drawable, so toggling one item's selected state does
			// not change the others' backgrounds.
			StateListDrawable stateDrawable= DrawableUtil.createStateDrawable(0xFF171F2A, CompatUtil.getColor2(R.color.themeSub), DeviceUtils.dpToPx(5), DeviceUtils.dpToPx(2));
			CompatUtil.setViewBackground(holder.selectedView, stateDrawable);
			
			return holder;
		}
		
		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder viewholder0, final int position) {
			
			final FilterViewHolder viewHolder=(FilterViewHolder) viewholder0;
			Filter filter = filterList.get(position);

			if (originalBitmap == null)
			{
				// Without a thumbnail the image is cleared, so a recycled view shows no stale
				// picture.
				viewHolder.thumbnail.setImageBitmap(null);
			}
			else if (position == 0)
			{
				viewHolder.thumbnail.setImageBitmap(originalBitmap);
			}
			else 
			{
				executor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						ScanImageUtil scanImageUtil=new ScanImageUtil();
						// Each job filters a clone, so the shared previewMat stays unfiltered for
						// the other positions.
						Mat mat = previewMat.clone();
						// The adapter position is used as the filter index, which matches because
						// the list holds Filter(0) to Filter(4) in order.
						scanImageUtil.applyFilterByIndex(position, mat);
						final Bitmap result = ScanImageUtil.matToBitmap(mat, false);
	
						//主线程中处理结果
						TaskRunner.prepare();
						TaskRunner.post(new Runnable()
						{
							@Override
							public void run()
							{
								viewHolder.thumbnail.setImageBitmap(result);
							}
						});
					}
				});
			}
			viewHolder.nameView.setText(filter.name);
			
			viewHolder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The position is read from the view at click time rather than the bound one;
					// a negative value means the view is no longer bound, and the click is
					// ignored.
					int pos = recyclerView.getChildAdapterPosition(v);
					if (pos < 0)
						return;
					
					FilterViewHolder vh = (FilterViewHolder) recyclerView.findViewHolderForAdapterPosition(pos);
					if (vh == null)
						return;
					
					Filter filter = filterList.get(pos);
					// A preview runs only once ImageLoadThread has set the full-size bitmap in the
					// tag.
					if (dragView.getTag() != null)
						new FilterPreviewThread(filter).start();
					
					vh.selectedView.setSelected(true);
					
					int oldIndex = selectedIndex;
					selectedIndex = pos;
					
					// The old item is cleared only if it is still on screen and differs from the
					// new one; an off-screen one is corrected when rebound below.
					FilterViewHolder oldVh = (FilterViewHolder) recyclerView.findViewHolderForAdapterPosition(oldIndex);
					if (oldVh != null && oldIndex != pos)
						oldVh.selectedView.setSelected(false);
				}
			});
			
			// Binding sets the selected state from selectedIndex, so recycled views never keep a
			// stale highlight.
			viewHolder.selectedView.setSelected(selectedIndex==position);
		}
		
         @Override
         public final void onViewRecycled(RecyclerView.ViewHolder holder)
         {
             super.onViewRecycled((FilterViewHolder)holder);
         }
    	
	    final class FilterViewHolder extends RecyclerView.ViewHolder
	    {
			ImageView thumbnail;
			private TextView nameView;
	        View selectedView;
	        
	        /**
	         * Caches the thumbnail, name and selection views so binding does not look them up
	         * again.
	         */
	        private FilterViewHolder(View itemView) {
				super(itemView);
				thumbnail=(ImageView) itemView.findViewById(R.id.iv_filter);
				nameView=(TextView) itemView.findViewById(R.id.tv_name);
				selectedView=itemView.findViewById(R.id.v_selected);
			}
	    }
	}
}
