/*
 * Shows the saved GIF records as a list and lets the user select records and delete them.
 * LoadGifsThread reads the stored record list off the UI thread, sorts it newest first and hands
 * it to ActivityHandler, which fills gifs and refreshes GifAdapter. The visibility of menuLayout
 * serves as the edit-mode flag: the subtitle button or a long press on a row turns it on, and the
 * adapter and click handlers read it to decide whether rows show a select icon or open playback.
 * While in edit mode, rows add themselves to selectedGifs. DeleteGifsThread then removes their
 * files, saves the remaining list back to the same file and reports through the handler, which
 * drops the selected records from gifs on the UI thread.
 */
package com.obvetro.scanner.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.Gif;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DateFormatUtils;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.ToastUtils;
import com.obvetro.scanner.widget.WarningDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class GifHistoryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in onCreate before any worker thread starts, because LoadGifsThread and
     * DeleteGifsThread both post their results through it.
     */
    private ActivityHandler messageHandler;
    LinearLayout backLayout;
    TextView subTitleView;
    LinearLayout menuLayout;
    TextView selectView;
    TextView deleteView;
    RecyclerView recyclerView;
    GifAdapter gifAdapter;

    /**
     * Backing list for GifAdapter; it is refilled or trimmed only inside ActivityHandler, so it
     * changes only on the UI thread.
     */
    List<Gif> gifs = new ArrayList<>();
    /**
     * Tracks whether the select-all button is in its "unselect all" state; a long press that
     * enters edit mode resets it to false.
     */
    private boolean allSelected = false;
    /**
     * Holds the same Gif objects as gifs, so contains, remove and removeAll here and in the
     * handler depend on Gif equality.
     */
    List<Gif> selectedGifs = new ArrayList<Gif>();
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_history);

        // Must come before the LoadGifsThread is started below, since run() calls
        // messageHandler.obtainMessage() at once.
        messageHandler = new ActivityHandler(this);
        loadingDialog = new LoadingDialog(this, true, true);
        RelativeLayout rlTitle = findViewById(R.id.rl_title);
        // The title bar is 35dp when the status bar color could be applied and 50dp otherwise.
        if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
            rlTitle.getLayoutParams().height = DeviceUtils.dpToPx(35.0F);
        } else {
            rlTitle.getLayoutParams().height = DeviceUtils.dpToPx(50.0F);
        }

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        backLayout.setOnClickListener(this);
        ImageView ivBack = findViewById(R.id.iv_back);

        subTitleView = findViewById(R.id.tv_subTitle);
        subTitleView.setOnClickListener(this);
        ColorStateList colorStateList = DrawableUtil.createColorStateList(-1, 0, android.R.attr.state_pressed);
        subTitleView.setTextColor(colorStateList);

        AppUtils2.applyToolbarStyle(rlTitle, tvTitle, ivBack);

        recyclerView = findViewById(R.id.rcv);
        RecyclerView.ItemDecoration decoration = new ItemSpacingDecoration();
        recyclerView.addItemDecoration(decoration);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        gifAdapter = new GifAdapter();
        recyclerView.setAdapter(gifAdapter);

        menuLayout = (LinearLayout) findViewById(R.id.ll_menu);
        // Edit mode starts off; every later check of edit mode reads this visibility instead of a
        // separate flag.
        menuLayout.setVisibility(View.GONE);
        selectView = findViewById(R.id.tv_select);
        ColorStateList whiteFontColor = DrawableUtil.createColorStateList(-1, 0, android.R.attr.state_pressed);
        selectView.setTextColor(whiteFontColor);
        selectView.setOnClickListener(this);
        deleteView = findViewById(R.id.tv_del);
        ColorStateList whiteFontColor2 = DrawableUtil.createColorStateList(-1, 0, android.R.attr.state_pressed);
        deleteView.setTextColor(whiteFontColor2);
        deleteView.setOnClickListener(this);
        // The list is still empty here, so the delete button starts disabled.
        deleteView.setEnabled(selectedGifs.size() > 0);

        // The constructor shows the loading dialog on the UI thread; the handler hides it when the
        // load message arrives.
        LoadGifsThread loadGifsThread = new LoadGifsThread();
        loadGifsThread.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.tv_select:
                // Select all copies every record in gifs into selectedGifs, and unselect all
                // empties it; the label then shows the count, for example "( 3 )" after selecting
                // three records.
                if (!allSelected) {
                    allSelected = true;
                    selectView.setText(R.string.recover_unselect_all);
                    selectedGifs.clear();
                    selectedGifs.addAll(gifs);
                } else {
                    allSelected = false;
                    selectView.setText(R.string.recover_select_all);
                    selectedGifs.clear();
                }
                gifAdapter.notifyDataSetChanged();
                deleteView.setText(getString(R.string.gif_his_del) + " ( " + selectedGifs.size() + " )");
                deleteView.setEnabled(selectedGifs.size() > 0);
                break;
            case R.id.tv_del:
                // The confirmation dialog only opens when something is selected; with nothing
                // selected, only a toast is shown.
                if (selectedGifs != null && selectedGifs.size() > 0) {
                    WarningDialog warningDialog = new WarningDialog(GifHistoryActivity.this, "", "确定要删除么？", getString(R.string.warning_ok), getString(R.string.warning_cancel));
                    warningDialog.show();
                    warningDialog.listener = new WarningDialog.ButtonCallback() {

                        @Override
                        public void onConfirm() {
                            // 删除选中的出片记录
                            DeleteGifsThread deleteMotionsThread = new DeleteGifsThread();
                            // Deletion does file work, so it runs on its own thread; its
                            // constructor shows the loading dialog before starting.
                            deleteMotionsThread.start();
                        }

                        @Override
                        public void onCancel() {

                        }

                    };
                } else {
                    ToastUtils.showToast(getString(R.string.customtoast_select_del));
                }
                break;
            case R.id.tv_subTitle:
                // Toggles edit mode. Entering it hides the back button, and leaving restores the
                // back button and the edit label. Leaving does not clear selectedGifs. The full
                // refresh makes every row show or hide its select icon.
                if (menuLayout.getVisibility() == View.GONE) {
                    menuLayout.setVisibility(View.VISIBLE);
                    subTitleView.setText(R.string.warning_cancel);
                    backLayout.setVisibility(View.GONE);
                } else {
                    menuLayout.setVisibility(View.GONE);
                    subTitleView.setText(R.string.gif_his_edit);
                    backLayout.setVisibility(View.VISIBLE);
                }
                gifAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Constructed on the UI thread, which is why showing the dialog in the constructor is allowed.
     */
    final class LoadGifsThread extends Thread {

        public LoadGifsThread() {
            loadingDialog.show();
        }

        @Override
        public void run() {
            Message message = messageHandler.obtainMessage();
            // Same directory and file name that DeleteGifsThread writes the remaining records to.
            File file = new File(FileUtil.getDirectory("gif"), "gifs");
            @SuppressWarnings("unchecked")
            List<Gif> gifList = (List<Gif>) FileUtil.loadList(file);
            // A missing or unreadable list becomes an empty list, so a message is still sent and
            // the loading dialog is still hidden.
            if (gifList == null) {
                gifList = new ArrayList<>();
            }
            Collections.sort(gifList, new Comparator<Gif>() {

                @Override
                public int compare(Gif lhs, Gif rhs) {
                    // Sorts by descending createTime using only the sign of the difference. For
                    // example, lhs 2000 and rhs 1000 give dif 1000, which returns -1, so the newer
                    // record comes first.
                    long dif = lhs.getCreateTime() - rhs.getCreateTime();
                    if (dif > 0) {
                        return -1;
                    } else if (dif < 0) {
                        return 1;
                    }
                    return 0;
                }
            });
            message.what = MSG_LOAD_GIFS_SUCCESS;
            message.obj = gifList;
            messageHandler.sendMessage(message);
        }
    }

    /**
     * Message codes shared by the worker threads and ActivityHandler; FAILED and EXCEPTION are
     * handled by the same branch.
     */
    private static final int MSG_LOAD_GIFS_SUCCESS = 0;
    private static final int MSG_DELETE_GIFS_FAILED = 1;
    private static final int MSG_DELETE_GIFS_SUCCESS = 4;
    private static final int MSG_DELETE_GIFS_EXCEPTION = 5;

    /**
     * Static, and holds the activity only weakly, so queued messages do not keep a finished
     * activity alive; messages that arrive after it is collected are dropped.
     */
    static final class ActivityHandler extends Handler {
        WeakReference<GifHistoryActivity> activityRef;

        ActivityHandler(GifHistoryActivity activity) {
            super();
            activityRef = new WeakReference<GifHistoryActivity>(activity);
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            super.handleMessage(msg);
            GifHistoryActivity gifHistoryActivity = activityRef.get();
            if (gifHistoryActivity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_LOAD_GIFS_SUCCESS:
                    gifHistoryActivity.loadingDialog.hide();
                    // msg.obj is the sorted list from LoadGifsThread; a null list just leaves gifs
                    // empty.
                    List<Gif> gifList = (List<Gif>) msg.obj;
                    gifHistoryActivity.gifs.clear();
                    if (gifList != null) {
                        gifHistoryActivity.gifs.addAll(gifList);
                    }
                    gifHistoryActivity.gifAdapter.notifyDataSetChanged();
                    break;
                case MSG_DELETE_GIFS_FAILED:
                case MSG_DELETE_GIFS_EXCEPTION:
                    gifHistoryActivity.loadingDialog.hide();
                    // Carries the exception's getMessage() text, which may be null when the
                    // exception has no message.
                    String message = (String) msg.obj;
                    WarningDialog newFileDialog = new WarningDialog(gifHistoryActivity, "", message, gifHistoryActivity.getString(R.string.warning_i_know), "");
                    newFileDialog.show();
                    break;
                case MSG_DELETE_GIFS_SUCCESS:
                    gifHistoryActivity.loadingDialog.hide();
                    // The selected records are removed from the shown list here, on the UI
                    // thread. The selection is then cleared and the count reset to 0.
                    gifHistoryActivity.gifs.removeAll(gifHistoryActivity.selectedGifs);
                    gifHistoryActivity.selectedGifs.clear();
                    gifHistoryActivity.gifAdapter.notifyDataSetChanged();
                    // selectedGifs was just cleared, so this always shows "( 0 )" and disables
                    // delete.
                    gifHistoryActivity.deleteView.setText(gifHistoryActivity.getString(R.string.gif_his_del) + " ( " + gifHistoryActivity.selectedGifs.size() + " )");
                    gifHistoryActivity.deleteView.setEnabled(gifHistoryActivity.selectedGifs.size() > 0);
                    break;
            }
        }


    }

    final class DeleteGifsThread extends Thread {

        /**
         * Field initializers run in the constructor on the UI thread, so this snapshot of gifs is
         * taken when the user confirms.
         */
        private final List<Gif> remainingGifs = new ArrayList<>(gifs);

        public DeleteGifsThread() {
            loadingDialog.show();
        }

        @Override
        public void run() {
            Message message = messageHandler.obtainMessage();
            try {
                List<String> needDeleteFilePaths = new ArrayList<>();
                // For each selected record, it drops the record from the snapshot, deletes its
                // video file at once and queues its GIF path for later deletion.
                for (int i = 0; i < selectedGifs.size(); i++) {
                    Gif gif = selectedGifs.get(i);
                    remainingGifs.remove(gif);

                    String videoPath = gif.getVideoPath();
                    FileUtil.deleteFile(new File(videoPath),true);

                    needDeleteFilePaths.add(gif.getPath());
                }
                // A queued GIF path is kept on disk if any remaining record uses the same path.
                // For example, if selected A and kept B both point to p1, p1 is not deleted.
                for (int i = 0; i < remainingGifs.size(); i++) {
                    Gif gif = remainingGifs.get(i);
                    String gifPath = gif.getPath();
                    if (needDeleteFilePaths.contains(gifPath)) {
                        needDeleteFilePaths.remove(gifPath);
                    }
                }
                for (int i = 0; i < needDeleteFilePaths.size(); i++) {
                    FileUtil.deleteFile(new File(needDeleteFilePaths.get(i)),true);
                }
                // Persisting the snapshot makes the next LoadGifsThread see only the kept records.
                File file = new File(FileUtil.getDirectory("gif"), "gifs");
                FileUtil.saveList(remainingGifs, file);
                message.what = MSG_DELETE_GIFS_SUCCESS;
                message.obj = remainingGifs;
            } catch (Exception e) {
                e.printStackTrace();
                message.what = MSG_DELETE_GIFS_EXCEPTION;
                message.obj = e.getMessage();
            }
            // Exactly one message is sent in every case, so the loading dialog is always hidden
            // afterwards.
            messageHandler.sendMessage(message);
        }
    }

    /**
     * Reads gifs, selectedGifs and menuLayout from the enclosing activity directly, with no copy
     * of its own.
     */
    final class GifAdapter extends RecyclerView.Adapter<GifAdapter.GifItemHolder> {

        @Override
        public GifItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.recycler_gif_his_list, parent, false);
            GifItemHolder gifItemHolder = new GifItemHolder(view);
            // Each new row gets a pressed-state background, a rounded frame on edgeView and a
            // state drawable for the select icon.
            StateListDrawable selectedItemDrawable = DrawableUtil.createStateDrawable(-1, -986896, null, android.R.attr.state_pressed);
            CompatUtil.setViewBackground(gifItemHolder.itemView, selectedItemDrawable);
            int strokeRadius = DeviceUtils.dpToPx(8.0F);
            int stroke = DeviceUtils.dpToPx(5.0F);
            float radius = strokeRadius;
            // Eight values are the x and y radius for each of the four corners, all 8dp.
            float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            StateListDrawable partFrameDrawable = DrawableUtil.createRoundStateDrawable(-986896, stroke, 16777215, 16777215, radii);
            CompatUtil.setViewBackground(gifItemHolder.edgeView, partFrameDrawable);
            StateListDrawable noIvDrawable = DrawableUtil.createDefaultStateDrawable();
            gifItemHolder.selectView.setImageDrawable(noIvDrawable);

            // On xxhdpi screens, the name and time text are 1sp smaller: 13 and 10 instead of 14
            // and 11.
            final boolean is_xxhdpi = DeviceUtils.isXxhdpi();
            gifItemHolder.nameView.setTextSize(is_xxhdpi ? 13 : 14);
            gifItemHolder.timeView.setTextSize(is_xxhdpi ? 10 : 11);

            return gifItemHolder;
        }

        @Override
        public void onBindViewHolder(final GifItemHolder holder, final int position) {
            Gif gif = gifs.get(position);
            // Date and time are formatted separately and shown on two lines in timeView.
            SimpleDateFormat simpleDateFormat0 = DateFormatUtils.getChinaDateFormat("yyyy/MM/dd");
            SimpleDateFormat simpleDateFormat2 = DateFormatUtils.getChinaDateFormat("HH:mm");
            long createTime = gif.getCreateTime();
            Date createDate = new Date(createTime);
            String createDateStr = simpleDateFormat0.format(createDate);
            String timeStr = simpleDateFormat2.format(createDate);


            ImageView imageView = holder.thumbView;

            // Every bind starts a new loader, and the view's tag is set to the newest one, so a
            // finished loader can check which record the view now shows.
            ThumbnailThread thumbnailThread = new ThumbnailThread(gif, imageView);
            imageView.setTag(thumbnailThread);
            thumbnailThread.start();

            holder.nameView.setText(gif.getName());
            holder.timeView.setText(createDateStr + "\n" + timeStr);
            // In edit mode, a selected row's icon has no padding, and an unselected one has 3dp of
            // padding on each side.
            if (menuLayout.getVisibility() == View.VISIBLE) {
                holder.selectView.setVisibility(View.VISIBLE);
                holder.selectView.setSelected(selectedGifs.contains(gif));
                if(selectedGifs.contains(gif)){
                    holder.selectView.setPadding(0,0,0,0);
                }else {
                    int padding = DeviceUtils.dpToPx(3.0F);
                    holder.selectView.setPadding(padding,padding,padding,padding);
                }
            } else {
                holder.selectView.setVisibility(View.GONE);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than taken from the bind
                    // parameter, because rows shift after deletions; -1 means the view is no
                    // longer attached to a position.
                    int lastIndex = recyclerView.getChildAdapterPosition(v);
                    if (lastIndex >= 0) {
                        Gif gif = gifs.get(lastIndex);
                        if (menuLayout.getVisibility() == View.VISIBLE) {
                            if (selectedGifs.contains(gif)) {
                                selectedGifs.remove(gif);
                            } else {
                                selectedGifs.add(gif);
                            }
                            // Only this row's icon and the delete label are updated, avoiding a
                            // full refresh.
                            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(lastIndex);
                            if (viewHolder != null) {
                                ImageView imageView = ((GifItemHolder) viewHolder).selectView;
                                if (imageView != null) {
                                    if (menuLayout.getVisibility() == View.VISIBLE) {
                                        imageView.setVisibility(View.VISIBLE);
                                        imageView.setSelected(selectedGifs.contains(gifs.get(lastIndex)));
                                        if (imageView.isSelected()) {
                                            imageView.setPadding(0, 0, 0, 0);
                                        } else {
                                            int padding = DeviceUtils.dpToPx(3.0F);
                                            imageView.setPadding(padding, padding, padding, padding);
                                        }
                                    } else {
                                        imageView.setVisibility(View.GONE);
                                    }
                                }
                            }
                            deleteView.setText(getString(R.string.gif_his_del) + " ( " + selectedGifs.size() + " )");
                            deleteView.setEnabled(selectedGifs.size() > 0);
                        } else {
                            // Outside edit mode, a tap opens playback of the record's video with
                            // the GifHistory source and no transition animation.
                            Intent intent = new Intent(GifHistoryActivity.this, MotionResultActivity.class);
                            intent.putExtra("path", gif.getVideoPath());
                            intent.putExtra("type", MotionResultActivity.PlaybackSource.GifHistory.name());
                            GifHistoryActivity.this.startActivity(intent);
                            GifHistoryActivity.this.overridePendingTransition(0, 0);
                        }
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press in both branches, so no click follows
                    // it; in edit mode it changes nothing.
                    if (menuLayout.getVisibility() == View.VISIBLE) {

                    } else {
                        // Entering edit mode by long press starts with an empty selection and
                        // resets the select-all toggle.
                        menuLayout.setVisibility(View.VISIBLE);
                        backLayout.setVisibility(View.GONE);
                        selectView.setText(R.string.recover_select_all);
                        subTitleView.setText(R.string.warning_cancel);
                        allSelected = false;
                        selectedGifs.clear();
                        gifAdapter.notifyDataSetChanged();
                        deleteView.setText(getString(R.string.gif_his_del) + " ( " + selectedGifs.size() + " )");
                        deleteView.setEnabled(selectedGifs.size() > 0);
                    }

                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return gifs.size();
        }

        /**
         * Caches the row's child views once, so binding does not repeat findViewById.
         */
        final class GifItemHolder extends RecyclerView.ViewHolder {

            private ImageView thumbView;
            private ImageView selectView;
            private TextView nameView;
            private TextView timeView;
            private View edgeView;

            private GifItemHolder(View itemView) {
                super(itemView);
                thumbView = (ImageView) itemView.findViewById(R.id.iv_pic);
                selectView = (ImageView) itemView.findViewById(R.id.iv_select);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
                timeView = (TextView) itemView.findViewById(R.id.tv_time);
                edgeView = itemView.findViewById(R.id.v_edge);
            }
        }
    }

    public final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private int largeSpacing = DeviceUtils.dpToPx(5.0F);
        private int smallSpacing = DeviceUtils.dpToPx(0.0F);
        private int firstOffset = (int) (((float) (smallSpacing * 2 - largeSpacing) / 3.000000f));
        private int middleOffset = (int) (((float) (largeSpacing + smallSpacing) / 3.000000f));

        public ItemSpacingDecoration() {

        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The last row, unless it is also the first, gets a 5dp bottom gap, and all others get
            // a 1px gap. With 4 rows, positions 0 to 2 get 1px and position 3 gets 5dp; a single
            // row gets 1px.
            int position = parent.getChildAdapterPosition(view);
            RecyclerView.Adapter adapter = parent.getAdapter();
            int size = adapter.getItemCount();

            int largeSpacing = DeviceUtils.dpToPx(5.0F);
            if (position != 0 && position == size - 1) {
                outRect.set(0, 0, 0, largeSpacing);
            } else {
                outRect.set(0, 0, 0, 1);
            }
        }
    }

    /**
     * Loads one row's thumbnail in the background; the constructor runs on the UI thread and
     * blanks the image so a recycled row does not briefly show an old picture.
     */
    final class ThumbnailThread extends Thread {
        private Gif gif;
        private ImageView imageView;

        public ThumbnailThread(Gif gif, ImageView imageView) {
            this.gif = gif;
            this.imageView = imageView;
            imageView.setImageBitmap(null);
        }

        @Override
        public void run() {
            String path = gif.getPath();
            // Requests a square thumbnail 100dp wide and 100dp high.
            int width = DeviceUtils.dpToPx(100.0F);
            int height = width;
            Bitmap bitmap = DrawableUtil.loadThumbnailBitmap(path, width, height);
            // Creating the bitmap happens on the worker thread, and setting it on the view is
            // posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ThumbnailThread thumbnailThread = (ThumbnailThread) imageView.getTag();
                    if (thumbnailThread != null) {
                        // The bitmap is applied only when the thread now tagged on the view has a
                        // gif whose path is the same String reference as this one's. A row rebound
                        // to another record keeps the image from its newer loader instead.
                        if (gif.getPath() == thumbnailThread.gif.getPath()) {
                            imageView.setImageBitmap(bitmap);
                        }
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }
}
