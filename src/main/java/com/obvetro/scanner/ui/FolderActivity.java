/*
 * Shows the scans and subfolders stored under one folder id in ScanDatabase, as a list or a
 * three-column grid, and lets the user open, rename, delete, select, share, save or move them. The
 * folder id comes from the starting intent. Entering a subfolder or going back up starts a new
 * instance of this activity and finishes the current one. scanProcesses is the adapter's data and
 * is refilled by LoadThread, the sort menu, ActionReceiver and UiHandler. Save and share jobs
 * queue on a single-thread executor and report progress through totalCount and collectedCount,
 * which collectFiles updates.
 */
package com.obvetro.scanner.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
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

import com.lowagie.text.PageSize;
import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.service.HandleService;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DateFormatUtils;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.PdfExporter;
import com.obvetro.scanner.util.PermissionHelper;
import com.obvetro.scanner.util.ScanImageUtil;
import com.obvetro.scanner.util.TextUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.util.ZipFolder;
import com.obvetro.scanner.widget.CompleteDialog;
import com.obvetro.scanner.widget.InputDialog;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.MiddleMenuDialog;
import com.obvetro.scanner.widget.ProgressDialog;
import com.obvetro.scanner.widget.RemoveWatermarkDialog;
import com.obvetro.scanner.widget.ShareDialog2;
import com.obvetro.scanner.widget.ToastUtils;
import com.obvetro.scanner.widget.WarningDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Folder browser page.
 */
public class FolderActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Broadcast action sent when the page closes toward the camera side instead of opening
     * CameraActivity, and when going back from the root. Its EXTRA_INT_PARENTID extra carries the
     * folder id the page was showing, 0 at the root.
     */
    public static final String ACTION_CHANGE_DIR_ID = FolderActivity.class.getName() + ".ACTION_NOTI_CAMERA_CHANEGE_DIR_ID";

    /**
     * Created in onCreate on the main thread, so its messages are handled there. ActionReceiver
     * posts message 0 to it to reload the whole list.
     */
    private UiHandler uiHandler;
    private int themeColor; // Theme color
    private LoadingDialog loadingDialog; // Loading dialog
    /**
     * Items of the current folder in display order. Every adapter position indexes this list, so
     * any add, remove or replace must be followed by a matching notify call on adapter before the
     * next layout.
     */
    private List<ScanProcess> scanProcesses = new ArrayList<>();
    /**
     * Items picked while selection mode is on, matched with contains and remove against the
     * objects held in scanProcesses. The bulk actions of the bottom menu read this list, and only
     * the delete path clears it.
     */
    private List<ScanProcess> selectedProcesses = new ArrayList<>(); // Selected items
    private int parentId; // Id of the directory being browsed
    private int parentPosition; // Id of the item to scroll to, -1 for none
    private RecyclerView recyclerView; // Recycler view
    private ListAdapter adapter; // Picture list adapter
    /**
     * Must agree with the manager set on recyclerView. getItemViewType returns grid types only
     * when this is 0, and SpacingDecoration casts the manager to MyGridLayoutManager for those
     * types.
     */
    private int layoutMode; // 0:grid 1:list
    /**
     * Both managers are created once and swapped on the same RecyclerView, so switching layout
     * mode does not build new ones.
     */
    private MyGridLayoutManager gridLayoutManager; // Grid layout manager
    private MyLinearLayoutManager linearLayoutManager; // Linear layout manager
    /**
     * Kept as a field because onCreateViewHolder reads its outerGap and innerGap to size grid
     * cells, so item widths and decoration offsets come from the same numbers.
     */
    private SpacingDecoration spacingDecoration;
    private ImageView layoutIcon; // Layout switch icon
    private ImageView selectIcon; // Selection mode icon
    /**
     * Exactly one of these two menus is visible: bottomMenu while selection mode is on,
     * defaultMenu otherwise. onCreate sets the starting state and the iv_select branch swaps them.
     */
    private LinearLayout bottomMenu; // Selection mode bottom menu
    private RelativeLayout defaultMenu; // Base bottom menu
    private TextView allDocTitle; // Top directory title

    private ExecutorService executor; // Thread pool
    /**
     * Shown by each share thread constructor on the main thread, and updated by collectFiles with
     * a collected/total hint while files are prepared.
     */
    private ProgressDialog progressDialog; // Progress dialog
    private ActionReceiver actionReceiver; // Broadcast receiver
    /**
     * Number of files the running share job expects. It starts as the number of selected items,
     * and collectFiles raises it when one of them is a folder, replacing the folder's single slot
     * with its children.
     */
    private int totalCount; // Total count
    /**
     * Raised only for items whose export path is non-empty, so the shown fraction can end below
     * totalCount when some items produce no file.
     */
    private int collectedCount; // Files collected so far for the current share job

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder);
        loadingDialog = new LoadingDialog(this, true, true);
        uiHandler = new UiHandler(this);
        themeColor = ThemeColors.getThemeColor();
        progressDialog = new ProgressDialog(this, "", true);
        // One worker thread, so a second save or share started before the first ends waits in the
        // queue instead of running alongside it. This also keeps two jobs from resetting the
        // shared progress counters at once.
        executor = Executors.newSingleThreadExecutor();
        actionReceiver = new ActionReceiver();
        // Both actions lead to a reload of the list. The combine-finished action reloads directly
        // in ActionReceiver, and the handled action reloads through uiHandler. Because the
        // receiver is registered on the application context, which outlives this page, onDestroy
        // must unregister it.
        IntentFilter intentFilter = new IntentFilter(HandleService.ACTION_CONBINE_OVER);
        intentFilter.addAction("ACTION_HAS_HANDLED");
        getApplicationContext().registerReceiver(actionReceiver, intentFilter);
        // Both extras are read once here, and parentId then identifies this page in every query,
        // insert and broadcast. onBackPressed passes the folder being left as
        // EXTRA_INT_PARENTID_POS, so the parent page can scroll back to that folder.
        Intent intent = getIntent();
        // Current directory ID
        parentId = intent.getIntExtra("EXTRA_INT_PARENTID", 0);
        // Id of the item to scroll to after loading
        parentPosition = intent.getIntExtra("EXTRA_INT_PARENTID_POS", -1);
        RelativeLayout titleLayout = findViewById(R.id.rl_title); // Top bar layout
        // The return value of setStatusBarColor alone decides the title bar height: 35 dp when it
        // returns true, 50 dp otherwise.
        if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
            titleLayout.getLayoutParams().height = DeviceUtils.dpToPx(35);
        } else {
            titleLayout.getLayoutParams().height = DeviceUtils.dpToPx(50);
        }
        TextView titleText = findViewById(R.id.tv_title);
        LinearLayout back = findViewById(R.id.ll_back);
        back.setOnClickListener(this);
        ImageView backIcon = findViewById(R.id.iv_back); // Back to previous level
        LinearLayout vipLayout = findViewById(R.id.ll_vip);
        vipLayout.setOnClickListener(this);
        ImageView vipIcon = findViewById(R.id.iv_vip);
        vipIcon.setImageDrawable(DrawableUtil.createIconSelector(125, R.drawable.camera_vip));

        AppUtils2.applyToolbarStyle(titleLayout,titleText,backIcon);
        ImageView cloudIcon = findViewById(R.id.iv_cloud); // Cloud icon
        Drawable cloudDrawable = DrawableUtil.createStateIcon(0xFF676767, 0x88676767, R.drawable.folder_cloud, R.drawable.folder_cloud, android.R.attr.state_pressed);
        cloudIcon.setImageDrawable(cloudDrawable);
        cloudIcon.setOnClickListener(this);
        allDocTitle = findViewById(R.id.tv_all_doc); // Title of current directory
        allDocTitle.setOnClickListener(this);
        // The edit icon beside the title is drawn only inside a subfolder; at the root, id 0, no
        // icon is shown. The click listener is set above in both cases, and the tv_all_doc branch
        // ends early when no row is found for parentId.
        if (parentId != 0) { // for Top bar edit icon
            StateListDrawable editDrawable = DrawableUtil.createIconSelector(Color.TRANSPARENT, R.drawable.folder_edit);
            int editSize = DeviceUtils.dpToPx(9);
            // The height is 6/5 of the width. With 9 dp equal to 27 px, the bounds become 27 by
            // 32, because 27 / 5.0 * 6.0 = 32.4 is truncated. Bounds are required because
            // setCompoundDrawables draws the drawable with its own bounds.
            editDrawable.setBounds(0, 0, editSize, (int) (editSize / 5.0F * 6.0F));
            allDocTitle.setCompoundDrawables(null, null, editDrawable, null);
            allDocTitle.setOnClickListener(this);
        }
        ImageView returnIcon = findViewById(R.id.iv_return); // Back button
        Drawable returnDrawable = DrawableUtil.createStateIcon(Color.BLACK, 0x88FFFFFF, R.drawable.handle_return, R.drawable.handle_return, android.R.attr.state_pressed);
        returnIcon.setImageDrawable(returnDrawable);
        returnIcon.setOnClickListener(this);
        ImageView createDir = findViewById(R.id.iv_createDir);
        createDir.setImageDrawable(DrawableUtil.createIconSelector(125, R.drawable.folder_create_dir));
        createDir.setOnClickListener(this);
        ImageView order = findViewById(R.id.iv_order);
        order.setImageDrawable(DrawableUtil.createIconSelector(125, R.drawable.folder_order));
        order.setOnClickListener(this);
        layoutIcon = findViewById(R.id.iv_layout); // Grid mode switch icon
        // The unselected state shows one icon and the selected state the other. The selected flag
        // on layoutIcon is the single source of the current layout mode.
        StateListDrawable layoutDrawable = DrawableUtil.createStateIcon(Color.TRANSPARENT, Color.TRANSPARENT, R.drawable.folder_stretch,
                R.drawable.folder_list, android.R.attr.state_selected);
        layoutIcon.setImageDrawable(layoutDrawable);
        layoutIcon.setOnClickListener(this);
        ImageView search = findViewById(R.id.iv_search);
        search.setImageDrawable(DrawableUtil.createIconSelector(125, R.drawable.folder_search));
        search.setOnClickListener(this);
        selectIcon = findViewById(R.id.iv_select); // Selection mode toggle
        StateListDrawable selectDrawable = DrawableUtil.createStateIcon(Color.TRANSPARENT, 0xFF209264, R.drawable.folder_select, R.drawable.folder_select, android.R.attr.state_selected);
        selectIcon.setImageDrawable(selectDrawable);
        selectIcon.setOnClickListener(this);
        defaultMenu = findViewById(R.id.rl_bot_menu); // Base bottom operation menu
        defaultMenu.setBackgroundColor(themeColor);
        defaultMenu.setVisibility(View.VISIBLE);
        RelativeLayout recordLayout = findViewById(R.id.rl_record);
        CompatUtil.setViewBackground(recordLayout, DrawableUtil.createRoundRect(Color.WHITE, DeviceUtils.dpToPx(3)));
        recordLayout.setOnClickListener(this);
        ImageView recordIcon = findViewById(R.id.iv_record); // Camera icon
        recordIcon.setImageDrawable(DrawableUtil.createCircleSelector(0xffffc000, 0x88FFC000, android.R.attr.state_pressed));
        ImageView recoverIcon = findViewById(R.id.iv_recover); // Recycle bin
        Drawable recoverDrawable = DrawableUtil.createStateIcon(Color.WHITE, 0x88FFFFFF, R.drawable.folder_recycle, R.drawable.folder_recycle, android.R.attr.state_pressed);
        recoverIcon.setImageDrawable(recoverDrawable);
        recoverIcon.setOnClickListener(this);
        ImageView closeIcon = findViewById(R.id.iv_close); // Close button
        Drawable closeDrawable = DrawableUtil.createStateIcon(Color.WHITE, 0x88FFFFFF, R.drawable.warning_close,
                R.drawable.warning_close, android.R.attr.state_pressed);
        closeIcon.setImageDrawable(closeDrawable);
        closeIcon.setOnClickListener(this);
        bottomMenu = findViewById(R.id.ll_bot_menu); // Operation menu in select mode
        bottomMenu.setVisibility(View.GONE);
        TextView copyMove = findViewById(R.id.tv_copy); // Copy/Move
        TextView puzzle = findViewById(R.id.tv_puzzle); // Stitch
        TextView delete = findViewById(R.id.tv_del); // Delete
        TextView save = findViewById(R.id.tv_save); // Save
        TextView share = findViewById(R.id.tv_share); // Share
        // setCompoundDrawables uses the bounds set here, so each of the five bottom menu icons is
        // drawn 20 dp square above its label.
        int drawableSize = DeviceUtils.dpToPx(20);
        StateListDrawable copyDrawable = DrawableUtil.createIconSelector(125, R.drawable.folder_copy_move);
        copyDrawable.setBounds(0, 0, drawableSize, drawableSize);
        copyMove.setCompoundDrawables(null, copyDrawable, null, null);
        StateListDrawable puzzleDrawable = DrawableUtil.createIconSelector(125, R.drawable.folder_puzzle);
        puzzleDrawable.setBounds(0, 0, drawableSize, drawableSize);
        puzzle.setCompoundDrawables(null, puzzleDrawable, null, null);
        StateListDrawable deleteDrawable = DrawableUtil.createIconSelector(125, R.drawable.folder_delete);
        deleteDrawable.setBounds(0, 0, drawableSize, drawableSize);
        delete.setCompoundDrawables(null, deleteDrawable, null, null);
        StateListDrawable saveDrawable = DrawableUtil.createIconSelector(125, R.drawable.folder_save);
        saveDrawable.setBounds(0, 0, drawableSize, drawableSize);
        save.setCompoundDrawables(null, saveDrawable, null, null);
        StateListDrawable shareDrawable = DrawableUtil.createIconSelector(125, R.drawable.folder_share);
        shareDrawable.setBounds(0, 0, drawableSize, drawableSize);
        share.setCompoundDrawables(null, shareDrawable, null, null);
        int whiteTransColor = 0x55FFFFFF;
        int whiteColor = 0x22FFFFFF;

        // Set text color state
        copyMove.setTextColor(DrawableUtil.createTextColors(whiteTransColor, whiteColor, android.R.attr.state_pressed));
        puzzle.setTextColor(DrawableUtil.createTextColors(whiteTransColor, whiteColor, android.R.attr.state_pressed));
        delete.setTextColor(DrawableUtil.createTextColors(whiteTransColor, whiteColor, android.R.attr.state_pressed));
        save.setTextColor(DrawableUtil.createTextColors(whiteTransColor, whiteColor, android.R.attr.state_pressed));
        share.setTextColor(DrawableUtil.createTextColors(whiteTransColor, whiteColor, android.R.attr.state_pressed));

        // Set click listeners
        copyMove.setOnClickListener(this);
        puzzle.setOnClickListener(this);
        delete.setOnClickListener(this);
        save.setOnClickListener(this);
        share.setOnClickListener(this);

        // layoutMode, the layout manager, and the background colour set in the iv_layout branch
        // all follow layoutIcon's selected flag. Deriving them from the same flag here keeps them
        // in step from the first layout.
        layoutMode = layoutIcon.isSelected() ? 0 : 1; // Default to linear layout
        // Three columns. SpacingDecoration's column switch and the cell width in
        // onCreateViewHolder both assume exactly three.
        gridLayoutManager = new MyGridLayoutManager(this, 3);
        linearLayoutManager = new MyLinearLayoutManager(this); // Default to linear layout
        recyclerView = findViewById(R.id.rcv);
        spacingDecoration = new SpacingDecoration();
        recyclerView.addItemDecoration(spacingDecoration);
        // setHasFixedSize tells RecyclerView that changes to its items do not change the size of
        // the RecyclerView itself, so an item change does not trigger a full relayout of the page.
        recyclerView.setHasFixedSize(true); // Fixed size for better performance
        recyclerView.setLayoutManager(layoutIcon.isSelected() ? gridLayoutManager : linearLayoutManager);
        adapter = new ListAdapter(); // Picture list adapter
        // The adapter is attached before LoadThread starts below. Its constructor shows
        // loadingDialog on this main thread, the query runs in the background while onCreate
        // finishes, and the result is added as soon as it is posted back.
        recyclerView.setAdapter(adapter);

        // Load data asynchronously
        new LoadThread().start();

        // Set text sizes based on screen density
        boolean isLowDensity = DeviceUtils.isXxhdpi();
        // When isXxhdpi returns true the title and the five menu labels use 12 sp, otherwise 13
        // sp.
        float smallerTextSize = isLowDensity ? 12 : 13;
        allDocTitle.setTextSize(smallerTextSize);
        copyMove.setTextSize(smallerTextSize);
        puzzle.setTextSize(smallerTextSize);
        delete.setTextSize(smallerTextSize);
        save.setTextSize(smallerTextSize);
        share.setTextSize(isLowDensity ? 12 : 13);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver lives on the application context, so it is removed here. Clearing the field
        // stops a later pass from unregistering it a second time.
        if (actionReceiver != null) {
            getApplicationContext().unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
        // shutdown lets an already queued save or share job run to the end, but accepts no new
        // jobs.
        executor.shutdown();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the code passed to PermissionHelper.requestPermissions in the save and
        // image-share branches, so only those results reach onSettingsResult.
        if (requestCode == 0) {
            PermissionHelper.onSettingsResult(this, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the permission answers for request code 0 to PermissionHelper, which holds the
        // runnable given when the request was made.
        if (requestCode == 0) {
            PermissionHelper.onPermissionsResult(this, requestCode, permissions);
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves every clickable view on the page, dispatched by view id. Several
        // branches finish the activity right after starting another screen, so this page does not
        // stay on the back stack behind it.
        switch (v.getId()) {
            case R.id.rl_record:
            case R.id.iv_close: {
                // When the KEY_BOL_OPEN_FOLD_FIRST preference is false, the current folder id is
                // broadcast under ACTION_CHANGE_DIR_ID instead of opening CameraActivity. In both
                // cases the page finishes.
                if (!AppPrefs.getInstance().getBoolean("KEY_BOL_OPEN_FOLD_FIRST")) {
                    Intent intent = new Intent(ACTION_CHANGE_DIR_ID);
                    intent.putExtra("EXTRA_INT_PARENTID", parentId);
                    sendBroadcast(intent);
                } else {
                    startActivity(new Intent(FolderActivity.this, CameraActivity.class));
                }
                finish();
                break;
            }
            case R.id.iv_return:
            case R.id.ll_back: {
                onBackPressed();
                break;
            }
            case R.id.iv_recover: { // Recycle bin
                startActivity(new Intent(FolderActivity.this, RecoverActivity.class).putExtra("EXTRA_INT_DIR_ID", parentId));
                finish();
                break;
            }
            case R.id.iv_layout: { // Switch layout mode
                if (layoutIcon.isSelected()) {
                    layoutIcon.setSelected(false);
                } else {
                    layoutIcon.setSelected(true);
                }
                // Grid mode gets a white background and list mode a light grey one. In list mode,
                // the 1 px bottom gaps added by SpacingDecoration let that grey show between rows.
                recyclerView.setBackgroundColor(layoutIcon.isSelected() ? 0xFFFFFFFF : 0xFFE6E6E6);
                layoutMode = layoutIcon.isSelected() ? 0 : 1;
                // Setting the manager makes RecyclerView lay the items out again, and
                // getItemViewType reads layoutMode at that point. layoutMode must therefore change
                // before this call, or cells of the wrong type would be built.
                recyclerView.setLayoutManager(layoutIcon.isSelected() ? gridLayoutManager : linearLayoutManager);
                break;
            }
            case R.id.iv_createDir: { // Create directory
                InputDialog dialog = new InputDialog(FolderActivity.this, "", getString(R.string.input_dir_name),
                        "", getString(R.string.warning_cancel), getString(R.string.warning_ok));
                dialog.show();
                dialog.listener = new InputDialog.InputListener() {
                    @Override
                    public void onConfirm(String inputString) {
                        // The new folder row takes parentId as its parent and directory 1. It is
                        // put at the front of scanProcesses whatever the sort order is, and
                        // HandleService is then started with type 1.
                        ScanDatabase scanDatabase = new ScanDatabase(FolderActivity.this);
                        scanDatabase.openDb();
                        ScanProcess process = new ScanProcess(parentId);
                        process.name = inputString;
                        process.directory = 1; // Mark as directory
                        scanDatabase.insert(process);
                        scanDatabase.closeDb();
                        // notifyItemInserted(0) shifts every later position by one without
                        // rebinding those rows, and scrolling to 0 brings the new folder into
                        // view.
                        scanProcesses.add(0, process);
                        adapter.notifyItemInserted(0);
                        recyclerView.scrollToPosition(0);
                        Intent intent = new Intent(FolderActivity.this, HandleService.class);
                        intent.putExtra("type", 1);
                        startService(intent);
                    }
                };
                break;
            }
            case R.id.iv_order: { // Sort
                List<Integer> menuList = new ArrayList<>();
                menuList.add(R.string.complete_order_new); // Newest first
                menuList.add(R.string.complete_order_old); // Oldest first
                menuList.add(R.string.warning_cancel);
                // The dialog reports the string resource id of the chosen entry, so the switch
                // below compares against the same ids added to menuList. Cancel matches no case
                // and does nothing.
                CompleteDialog dialog2 = new CompleteDialog(this, menuList, null);
                dialog2.show();
                dialog2.listener = new CompleteDialog.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int type) {
                        switch (type) {
                            case R.string.complete_order_new: {
                                ScanDatabase scanDatabase = new ScanDatabase(FolderActivity.this);
                                scanDatabase.openDb();
                                // Both options run the same queryByParent call and differ only in
                                // the KEY_INT_ORDER value written first. The list is replaced only
                                // when the query returns rows, so a null or empty result leaves
                                // the old items shown, although notifyDataSetChanged still runs.
                                AppPrefs.getInstance().putInt("KEY_INT_ORDER", AppPrefs.SortOrder.FIRST - 1);
                                List<ScanProcess> result = scanDatabase.queryByParent(parentId, true);
                                if (result != null && result.size() > 0) {
                                    scanProcesses.clear();
                                    scanProcesses.addAll(result);
                                }
                                scanDatabase.closeDb();
                                adapter.notifyDataSetChanged();
                                break;
                            }
                            case R.string.complete_order_old: {
                                ScanDatabase scanDatabase = new ScanDatabase(FolderActivity.this);
                                scanDatabase.openDb();
                                AppPrefs.getInstance().putInt("KEY_INT_ORDER", AppPrefs.SortOrder.SECOND - 1);
                                List<ScanProcess> result = scanDatabase.queryByParent(parentId, true);
                                if (result != null && result.size() > 0) {
                                    scanProcesses.clear();
                                    scanProcesses.addAll(result);
                                }
                                scanDatabase.closeDb();
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                };
                break;
            }
            case R.id.iv_search: { // Search
                startActivity(new Intent(FolderActivity.this, SearchFileActivity.class).putExtra("EXTRA_INT_DIR_ID", parentId));
                finish();
                break;
            }
            case R.id.iv_select: // Toggle selection mode
                // Toggling the flag alone does not redraw existing rows, so notifyDataSetChanged
                // rebinds every item to show or hide its check box. Leaving selection mode here
                // does not clear selectedProcesses.
                if (selectIcon.isSelected()) {
                    selectIcon.setSelected(false);
                } else {
                    selectIcon.setSelected(true);
                }
                adapter.notifyDataSetChanged();
                if (selectIcon.isSelected()) {
                    defaultMenu.setVisibility(View.GONE);
                    bottomMenu.setVisibility(View.VISIBLE);
                } else {
                    defaultMenu.setVisibility(View.VISIBLE);
                    bottomMenu.setVisibility(View.GONE);
                }
                break;
            case R.id.tv_del: { // Delete
                // Like save, share and copy, delete needs at least one selected item, and
                // otherwise only shows a toast.
                if (selectedProcesses.size() <= 0) {
                    ToastUtils.showToast(getString(R.string.customtoast_no_pic));
                    return;
                }
                WarningDialog dialog = new WarningDialog(FolderActivity.this, getString(R.string.warning_hint),
                        getString(R.string.warning_del_select_pic, String.valueOf(selectedProcesses.size())),
                        getString(R.string.warning_ok), getString(R.string.warning_cancel));
                dialog.showImmersive();
                dialog.listener = new WarningDialog.ButtonCallback() {
                    @Override
                    public void onConfirm() {
                        // removeProcesses deletes rows recursively and also drops them from
                        // scanProcesses, so one notifyDataSetChanged afterwards redraws the
                        // shorter list. CameraActivity gets a refresh broadcast only when some
                        // deleted item was in the workspace. performClick on the still-selected
                        // selectIcon then turns selection mode off and swaps the menus back.
                        boolean hasChecked = removeProcesses(selectedProcesses);
                        selectedProcesses.clear();
                        adapter.notifyDataSetChanged();
                        if (hasChecked) {
                            sendBroadcast(new Intent(CameraActivity.ACTION_REFRESH));
                        }
                        selectIcon.performClick();
                    }

                    @Override
                    public void onCancel() {
                    }
                };
                break;
            }
            case R.id.tv_all_doc: {
                // The title renames the folder being shown, looked up by parentId. When getById
                // returns null, for instance when no row has that id, the click does nothing.
                ScanDatabase database = new ScanDatabase(this);
                database.openDb();
                final ScanProcess current = database.getById(parentId);
                database.closeDb();
                if (current == null) {
                    return;
                }
                InputDialog dialog = new InputDialog(FolderActivity.this, "", getString(R.string.input_name),
                        current.name, getString(R.string.warning_cancel), getString(R.string.warning_ok));
                dialog.show();
                dialog.listener = new InputDialog.InputListener() {
                    @Override
                    public void onConfirm(String inputString) {
                        // An empty name becomes a default built from a language-dependent prefix
                        // and the current time in the pattern yyyy-MM-dd HH.mm.ss. Setting pushed
                        // to 0 marks the row as not synced, and updateTime is refreshed.
                        long time = System.currentTimeMillis();
                        SimpleDateFormat sdf = DateFormatUtils.getChinaDateFormat("yyyy-MM-dd HH.mm.ss");
                        if (TextUtils.isEmpty(inputString)) {
                            inputString = (DeviceUtils.isChineseLanguage() ? "新文件 " : "New File ") + sdf.format(new Date(time));
                        }
                        ScanDatabase scanDatabase = new ScanDatabase(FolderActivity.this);
                        scanDatabase.openDb();
                        ContentValues values = new ContentValues();
                        values.put("name", inputString); // Write new name
                        values.put("pushed", 0); // Mark as not synced
                        values.put("updateTime", System.currentTimeMillis());
                        scanDatabase.update(values, current.id);
                        // buildPathTitle reads the renamed row through the still-open database, so
                        // it must run after update and before closeDb. The rebuilt path therefore
                        // already contains the new name.
                        String title = buildPathTitle(scanDatabase);
                        scanDatabase.closeDb();
                        current.name = inputString; // Write new name
                        allDocTitle.setText(title);
                        // HandleService type 5 is started with the renamed row's id, the same call
                        // the long-press rename makes.
                        Intent intent = new Intent(FolderActivity.this, HandleService.class);
                        intent.putExtra("type", 5);
                        intent.putExtra("id", current.id);
                        startService(intent);
                    }
                };
                break;
            }
            case R.id.ll_vip:
                Intent intent = new Intent(this, MemberActivity.class);
                intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.OTHER.name());
                startActivity(intent);
                break;
            case R.id.tv_save: { // Save
                if (selectedProcesses.size() <= 0) {
                    ToastUtils.showToast(getString(R.string.customtoast_no_pic));
                    return;
                }
                // Storage read and write permissions are requested with code 0. The runnable
                // passed here holds the save step, which itself only queues work on executor.
                String[] permissionArray = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                PermissionHelper.requestPermissions(this, 0, new Runnable() {
                    @Override
                    public void run() {
                        // When the watermark tip applies, the save waits for that dialog. Both of
                        // its callbacks queue the same SaveThread, so the dialog only delays the
                        // save.
                        if (AppUtils2.shouldShowWatermarkTip()) {
                            RemoveWatermarkDialog dialog = new RemoveWatermarkDialog(FolderActivity.this);
                            dialog.show();
                            dialog.listener = new RemoveWatermarkDialog.RemoveWatermarkListener() {
                                @Override
                                public void onClose() {
                                    executor.execute(new SaveThread());
                                }

                                @Override
                                public void onMemberUpgrade() {
                                    executor.execute(new SaveThread());
                                }
                            };
                        } else {
                            executor.execute(new SaveThread());
                        }

                    }
                }, null, permissionArray);

                break;
            }
            case R.id.tv_share: { // Share
                if (selectedProcesses.size() <= 0) {
                    ToastUtils.showToast(getString(R.string.customtoast_no_pic));
                    return;
                }
                // menuList and iconList are matched by index, and the cancel entry gets icon 0.
                // The dialog reports the chosen string id together with the ReduceConfig to apply
                // to the images.
                List<Integer> menuList = new ArrayList<>();
                menuList.add(R.string.share_as_pdf);
                menuList.add(R.string.share_as_zip);
                menuList.add(R.string.share_as_pic);
                menuList.add(R.string.warning_cancel);
                List<Integer> iconList = new ArrayList<>();
                iconList.add(R.drawable.share_pdf);
                iconList.add(R.drawable.share_zip);
                iconList.add(R.drawable.share_photo);
                iconList.add(0);
                ShareDialog2 shareDialog = new ShareDialog2(FolderActivity.this, menuList, iconList, false);
                shareDialog.listener = new ShareDialog2.OnOptionSelectedListener() {

                    @Override
                    public void onOptionSelected(int optionId, ShareDialog2.ReduceConfig reduceConfig) {
                        switch (optionId) {
                            case R.string.share_as_pdf: { // PDF
                                // Each thread constructor runs here on the main thread and shows
                                // progressDialog at once, while the work waits its turn on
                                // executor. Only the image share asks for storage permission
                                // before queuing.
                                executor.execute(new PdfShareThread(reduceConfig));
                                break;
                            }
                            case R.string.share_as_zip: { // ZIP
                                executor.execute(new ZipShareThread(reduceConfig));
                                break;
                            }
                            case R.string.share_as_pic: { // Multiple images
                                String[] permissionArray = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                PermissionHelper.requestPermissions(FolderActivity.this, 0, new Runnable() {
                                    @Override
                                    public void run() {
                                        executor.execute(new ImageShareThread(reduceConfig));
                                    }
                                }, null, permissionArray);
                                break;
                            }
                        }
                    }
                };
                shareDialog.show();
                break;
            }
            case R.id.tv_puzzle: { // Stitch
                // Only the ids of the selected items are handed over, together with the current
                // folder id. This page stays open behind PuzzleActivity.
                ArrayList<Integer> idList = new ArrayList<>();
                for (int i = 0; i < selectedProcesses.size(); i++) {
                    idList.add(selectedProcesses.get(i).id);
                }
                Intent intent2 = new Intent(FolderActivity.this, PuzzleActivity.class);
                intent2.putExtra("EXTRA_INT_DIR_ID", parentId);
                intent2.putIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS", idList);
                startActivity(intent2);
                break;
            }
            case R.id.tv_copy: {
                if (selectedProcesses.size() <= 0) {
                    ToastUtils.showToast(getString(R.string.customtoast_no_pic));
                    return;
                }
                List<Integer> menuList = new ArrayList<>();
                menuList.add(R.string.complete_copy);
                menuList.add(R.string.complete_move);
                menuList.add(R.string.warning_cancel);
                CompleteDialog dialog2 = new CompleteDialog(this, menuList, null);
                dialog2.show();
                dialog2.listener = new CompleteDialog.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int type) {
                        // Cancel is one of the three ids the dialog can report. Returning here
                        // keeps both the selection and the page.
                        if (type == R.string.warning_cancel) {
                            return;
                        }
                        Intent intent = new Intent(FolderActivity.this, MoveOrCopyActivity.class);
                        // Move maps to EXTRA_INT_TYPE 0 and copy to 1. This screen closes once
                        // MoveOrCopyActivity starts.
                        intent.putExtra("EXTRA_INT_DIR_ID", 0);
                        // Only the ids of the top-level selected items are sent; a selected folder
                        // travels as its own id without its children. EXTRA_INT_DIR_ID is 0 here
                        // whatever folder is shown.
                        ArrayList<Integer> idList = new ArrayList<>();
                        for (int i = 0; i < selectedProcesses.size(); i++) {
                            idList.add(selectedProcesses.get(i).id);
                        }
                        intent.putIntegerArrayListExtra("EXTRA_INT_LIST_SELECTS", idList);
                        intent.putExtra("EXTRA_INT_TYPE", type == R.string.complete_move ? 0 : 1);
                        startActivity(intent);
                        finish();
                    }
                };
                break;
            }
        }
    }

    /**
     * Delete items and, for folders, everything under them.
     *
     * @return whether any deleted item was in the workspace
     */
    private boolean removeProcesses(List<ScanProcess> processes) {
        // Children are looked up after the folder's own row is deleted. The return value is true
        // when an item of this list or any page below it was in the workspace. Removing a child
        // from scanProcesses changes nothing, since only the current folder's items are listed.
        ScanDatabase scanDatabase = new ScanDatabase(this);
        scanDatabase.openDb();
        boolean hasChecked = false;
        // Iterates by index over the caller's list. Rows are removed from scanProcesses, a
        // different list from the ones passed in, so the indexes used by this loop stay valid.
        for (int i = 0; i < processes.size(); i++) {
            ScanProcess process = processes.get(i);
            scanDatabase.delete(process.id);
            scanProcesses.remove(process);
            if (!hasChecked && process.checked) {
                hasChecked = true;
            }
            // The recursive call sits to the left of ||, so it always runs. With the operands
            // reversed, short-circuiting would skip a folder's children once hasChecked was
            // already true. Example: a checked file followed by a folder still has that folder's
            // pages deleted.
            if (process.directory == 1) {
                hasChecked = removeProcesses(scanDatabase.queryChildren(process.id)) || hasChecked;
            }

        }
        scanDatabase.closeDb();
        return hasChecked;
    }

    /**
     * Adds one item to the workspace in the background. Because it extends LoadThread, the
     * implicit super() call shows loadingDialog before this constructor shows it again. run is
     * replaced entirely, so no folder query happens.
     */
    final class WorkspaceThread extends LoadThread {
        private ScanProcess process;

        WorkspaceThread(ScanProcess process) {
            this.process = process;
            loadingDialog.show();
        }

        @Override
        public void run() {
            // An item whose originPath has no valid file is fetched first through
            // downloadOriginal. The first error message is shown and the thread stops before the
            // database or the item changes.
            if (!process.checked) { // Not yet in the workspace
                if (TextUtils.isEmpty(DrawableUtil.getValidPath(process.originPath))) {
                    ScanImageUtil imageUtil = new ScanImageUtil();
                    List<String> errorList = new ArrayList<>();
                    imageUtil.downloadOriginal(process, errorList);
                    if (errorList.size() > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.hide();
                                WarningDialog warningDialog = new WarningDialog(FolderActivity.this, "", errorList.get(0), getString(R.string.warning_i_know), "");
                                warningDialog.show();
                            }
                        });
                        return;
                    }
                }
                ScanDatabase scanDatabase = new ScanDatabase(FolderActivity.this);
                scanDatabase.openDb();
                // The database row and the in-memory flag are both updated. This lets the
                // long-press menu stop offering the workspace entry for this object without a
                // reload. CameraActivity then receives the whole item through ACTION_INTO_CAMERA.
                scanDatabase.updateWorkspace(process.id, 0);
                scanDatabase.closeDb();
                process.checked = true;
                Intent intent = new Intent(CameraActivity.ACTION_INTO_CAMERA);
                intent.putExtra("EXTRA_SCANPROCESS", process);
                sendBroadcast(intent);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        loadingDialog.hide();
                        ToastUtils.showToast(getString(R.string.customtoast_suc_in_workspace));
                    }
                });
            }
        }

    }

    /**
     * Loads one item's picture off the main thread. The constructor runs on the main thread and
     * blanks the view at once, so a recycled view never shows the previous item's picture while
     * loading.
     */
    final class ThumbnailThread extends Thread {
        private ImageView imageView;
        private ScanProcess process;

        public ThumbnailThread(ImageView imageView, ScanProcess process) {
            this.imageView = imageView;
            this.process = process;
            imageView.setImageBitmap(null);
        }

        @Override
        public void run() {
            // A 100 dp square is tried from local data first. Only when that yields null is the
            // thumbnail downloaded and decoded at 300 dp. If the download reports an error, bitmap
            // stays null and the view is left empty.
            int str = DeviceUtils.dpToPx(100);
            Bitmap bitmap = process.loadBitmap(str, str);
            if (bitmap == null) {
                // Error list
                List<String> errorList = new ArrayList<>();
                ScanImageUtil imageUtil = new ScanImageUtil();
                String filePath = imageUtil.downloadThumbnail(process, errorList);
                if (errorList.size() <= 0) {
                    str = DeviceUtils.dpToPx(300);
                    bitmap = DrawableUtil.decodeBitmap(filePath, str, str);
                }
            }
            final Bitmap fetchedBitmap = bitmap;
            // onBindViewHolder stores the newest thread as the view's tag. If the view has since
            // been rebound to another item, the tag's process id differs and this result is
            // dropped, so it cannot cover the newer picture.
            ThumbnailThread tag = (ThumbnailThread) imageView.getTag();
            if (tag != null && process.id != tag.process.id) {
                return;
            }
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    imageView.setImageBitmap(fetchedBitmap);
                }
            });
        }
    }

    /**
     * Shares the collected files as separate images through the system chooser, after storage
     * permission was requested in onClick.
     */
    final class ImageShareThread extends Thread {
        private ShareDialog2.ReduceConfig config;

        public ImageShareThread(ShareDialog2.ReduceConfig config) {
            progressDialog.setHintView(getString(R.string.camera_preparing));
            progressDialog.show();
            this.config = config;
        }

        @Override
        public void run() {
            // The counters are reset at the start of each job, and collectFiles changes them while
            // posting progress text. They are fields shared by all share jobs; the single-thread
            // executor keeps two jobs from running at once.
            totalCount = selectedProcesses.size();
            collectedCount = 0;
            // needOrigin false lets collectFiles watermark each image for users who are not VIP.
            List<File> files = collectFiles(config, selectedProcesses, false);
            if (files.size() <= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(getString(R.string.customtoast_no_pic));
                        progressDialog.dismiss();
                    }
                });
                return;
            }
            final Intent intent = AppUtils2.createShareMultipleIntent(files);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    startActivity(Intent.createChooser(intent, getString(R.string.other_select_a_method_for_share)));
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Packs the collected files into one ZIP archive and shares it through the system chooser.
     */
    final class ZipShareThread extends Thread {
        private ShareDialog2.ReduceConfig config;

        public ZipShareThread(ShareDialog2.ReduceConfig config) {
            progressDialog.setHintView(getString(R.string.camera_preparing));
            progressDialog.show();
            this.config = config;
        }

        @Override
        public void run() {
            totalCount = selectedProcesses.size();
            collectedCount = 0;
            List<File> files = collectFiles(config, selectedProcesses, false);
            if (files.size() <= 0) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ToastUtils.showToast(getString(R.string.customtoast_no_pic));
                        progressDialog.dismiss();
                    }
                });
                return;
            }
            // The archive is named after the current time in milliseconds, inside the export
            // folder for .zip files. An exception from zipFiles is only printed. Success is judged
            // afterwards by the file existing with a non-zero length, so a missing or empty
            // archive ends in the failure toast.
            File file = new File(FileUtil.getExportDir(".zip"), String.valueOf(System.currentTimeMillis()) + ".zip");
            try {
                ZipFolder.zipFiles(files, file);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (file.exists() && file.length() > 0) {
                final Intent intent = AppUtils2.createShareAnyIntent(file);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        startActivity(Intent.createChooser(intent, getString(R.string.other_select_a_method_for_share)));
                        progressDialog.dismiss();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ToastUtils.showToast(getString(R.string.customtoast_gen_zip_fail));
                        progressDialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Builds one PDF from the collected files and shares it through the system chooser.
     */
    final class PdfShareThread extends Thread {
        private ShareDialog2.ReduceConfig config;

        public PdfShareThread(ShareDialog2.ReduceConfig config) {
            this.config = config;
            progressDialog.setHintView(getString(R.string.camera_preparing));
            progressDialog.show();
        }

        @Override
        public void run() {
            totalCount = selectedProcesses.size();
            collectedCount = 0;
            // needOrigin true stops collectFiles from watermarking each image. Users who are not
            // VIP get the watermark from createWatermarkedPdf instead, while VIP users get a plain
            // PDF. Pages are A4 in both cases.
            List<File> files = collectFiles(config, selectedProcesses, true);
            if (files.size() <= 0) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ToastUtils.showToast(getString(R.string.customtoast_no_pic));
                        progressDialog.dismiss();
                    }
                });
                return;
            }
            PdfExporter pdfUtil = new PdfExporter();
            File file = new File(FileUtil.getExportDir(".pdf"), String.valueOf(System.currentTimeMillis()) + ".pdf");

            if (!AppUtils2.isVipUser()) {
                pdfUtil.createWatermarkedPdf(file, files, PageSize.A4);
            } else {
                PdfExporter.createPdf(file, files, null, PageSize.A4);
            }

            if (file.exists() && file.length() > 0) {
                final Intent intent = AppUtils2.createShareAnyIntent(file);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(Intent.createChooser(intent, getString(R.string.other_select_a_method_for_share)));
                        progressDialog.dismiss();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(getString(R.string.customtoast_gen_pdf_fail));
                        progressDialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Exports the selected items with ScanImageUtil.exportScans and then reports success. The
     * constructor shows loadingDialog on the thread that queues the job.
     */
    final class SaveThread extends Thread {

        public SaveThread() {
            loadingDialog.show();
        }

        @Override
        public void run() {
            super.run();

            ScanImageUtil imageUtil = new ScanImageUtil();
            imageUtil.exportScans(selectedProcesses);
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
     * Collect export files, descending into folders.
     *
     * @param config     Scale
     * @param processes  Selected items
     * @param needOrigin When true, no watermark is applied
     */
    private List<File> collectFiles(ShareDialog2.ReduceConfig config, List<ScanProcess> processes, boolean needOrigin) {
        List<File> files = new ArrayList<>();
        // All work happens while holding TextUtil.SYN_ISOVER. The recursive call for a folder
        // takes the same lock again on the same thread, which Java monitors allow.
        synchronized (TextUtil.SYN_ISOVER) {
            ScanImageUtil imageUtil = new ScanImageUtil();
            // Images are watermarked only when the caller did not ask for originals and the user
            // is not a VIP.
            boolean needWatermark = !needOrigin && !AppUtils2.isVipUser();
            for (int i = 0; i < processes.size(); i++) {
                ScanProcess process = processes.get(i);
                if (process.directory != 1) {
                    imageUtil.processAndSave(process, config, false, needWatermark ? ScanImageUtil.WaterType.Normal : null);
                    // When config is the very object ShareDialog2.originConfig and no watermark is
                    // wanted, handlePath is used. Any reduced size or any watermark uses remark,
                    // read after processAndSave has run for this item. An empty path adds no file
                    // and leaves collectedCount unchanged.
                    String path = config == ShareDialog2.originConfig && !needWatermark ? process.handlePath : process.remark;
                    if (!TextUtils.isEmpty(path)) {
                        files.add(new File(path));
                        collectedCount++;
                    }
                    // The hint text is built before posting, so each runnable keeps the count of
                    // its own step. Example: after 3 of 5 files the hint receives 3/5.
                    String str = collectedCount + "/" + totalCount;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setHintView(getString(R.string.camera_process_hint, str));
                        }
                    });
                } else {
                    ScanDatabase scanDatabase = new ScanDatabase(FolderActivity.this);
                    scanDatabase.openDb();
                    List<ScanProcess> currentProcesses = scanDatabase.queryChildren(process.id);
                    // A folder held one slot in totalCount, and that slot is replaced by its
                    // children. Example: two files and a folder of four pages start at 3 and
                    // become 3 - 1 + 4 = 6. Nested folders adjust the total again during the
                    // recursion, and this database stays open until the recursion returns.
                    totalCount = totalCount - 1 + currentProcesses.size();
                    files.addAll(collectFiles(config, currentProcesses, needOrigin));
                    scanDatabase.closeDb();
                }
            }
        }
        return files;
    }

    @Override
    public void onBackPressed() {
        // At the root the page broadcasts ACTION_CHANGE_DIR_ID with id 0 and closes.
        if (parentId == 0) { // Back to homepage
            Intent intent = new Intent(FolderActivity.ACTION_CHANGE_DIR_ID);
            intent.putExtra("EXTRA_INT_PARENTID", parentId);
            sendBroadcast(intent);
            finish();
        } else { // Back to previous level
            ScanDatabase scanDatabase = new ScanDatabase(this);
            scanDatabase.openDb();
            // Going up re-reads the current folder's row for its parent id, which is stored as
            // text and parsed here. A new instance opens on that parent with this folder's id as
            // EXTRA_INT_PARENTID_POS, so the parent list scrolls back to the folder just left.
            ScanProcess scanProcess = scanDatabase.getById(parentId);
            String parentIdString = scanProcess.parentId;
            scanDatabase.closeDb();
            int newParentId = Integer.parseInt(parentIdString);
            Intent intent = new Intent(this, FolderActivity.class);
            intent.putExtra("EXTRA_INT_PARENTID", newParentId);
            intent.putExtra("EXTRA_INT_PARENTID_POS", parentId);
            startActivity(intent);
            overridePendingTransition(0, R.anim.welcome_fade_away);
            finish();
        }
    }

    /**
     * Build the title path by walking up the parent ids.
     */
    private String buildPathTitle(ScanDatabase scanDatabase) {
        // Walks from the current folder up through the parentId links to the root, putting each
        // name in front, then adds the all-documents label at the start. Example: folder 9 named B
        // has parent 5, and folder 5 named A has parent 0. The path grows from B to A > B, stops
        // at 0, and the title becomes the label followed by > A > B.
        String path = "";
        int index = parentId;
        if (parentId != 0) {
            while (index != 0) {
                try {
                    ScanProcess process = scanDatabase.getById(index);
                    if (process != null) {
                        String name = process.name;
                        // An empty name is shown as a language-dependent placeholder, so the path
                        // never contains an empty segment.
                        if (TextUtils.isEmpty(name)) {
                            name = DeviceUtils.isChineseLanguage() ? "未命名" : "Not Named";
                        }
                        path = name + (TextUtils.isEmpty(path) ? "" : " > ") + path;
                        index = Integer.parseInt(process.parentId);
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            // When no segment was found, the separator is left out and only the label remains.
            return getString(R.string.folder_all_doc) + (!TextUtils.isEmpty(path) ? " > " : "") + path;
        } else {
            return getString(R.string.folder_all_doc);
        }
    }

    /**
     * Loads the items of the current directory from the local database.
     */
    class LoadThread extends Thread {

        /**
         * The constructor runs on the creating thread, the main thread in onCreate, and shows
         * loadingDialog. run hides it again from runOnUiThread.
         */
        public LoadThread() {
            loadingDialog.show();
        }

        @Override
        public void run() {
            ScanDatabase handleDatabase = new ScanDatabase(FolderActivity.this);
            handleDatabase.openDb();
            // The query and the path title both use the open database in the background, and it is
            // closed before any view is touched.
            final List<ScanProcess> result = handleDatabase.queryByParent(parentId, true);
            final String title = buildPathTitle(handleDatabase);
            handleDatabase.closeDb();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    loadingDialog.hide();
                    allDocTitle.setText(title); // Set title text
                    // HandleService is started with type 2 and this folder's id after each load,
                    // even when the list is not filled below.
                    Intent intent = new Intent(FolderActivity.this, HandleService.class);
                    intent.putExtra("parentId", parentId);
                    intent.putExtra("type", 2);
                    startService(intent);
                    // The lock is shared with ActionReceiver's reload. The result is added only
                    // while the list is still empty. A list already filled by the receiver, or
                    // holding a folder created in the meantime, is not doubled.
                    synchronized (TextUtil.SYN_INIT_FOLD) {
                        if (result != null && scanProcesses.size() <= 0) {
                            scanProcesses.addAll(result);
                            adapter.notifyDataSetChanged();
                            // The scroll to the item whose id equals parentPosition is delayed by
                            // 1000 ms after the data change. With parentPosition -1, or with no
                            // item of that id, nothing scrolls.
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (parentPosition != -1) {
                                        for (int i = 0; i < scanProcesses.size(); i++) {
                                            if (scanProcesses.get(i).id == parentPosition) {
                                                recyclerView.scrollToPosition(i);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }, 1000);
                        }
                    }
                }
            });
        }
    }

    /**
     * Adds gaps around items: a thin separator below list rows, and for the three-column grid,
     * edge gaps chosen so that every column gives up the same width.
     */
    public final class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int outerGap = DeviceUtils.dpToPx(5); // Gap at the outer edges
        private int innerGap = DeviceUtils.dpToPx(0); // Gap between rows
        /**
         * Each column's left plus right offset comes to about 2 * (outerGap + innerGap) / 3.
         * Example: with outerGap 15 px and innerGap 0, wideGap is (int) (-15 / 3.0) = -5 and
         * middleGap is 5. The first column gets 15 - 5 = 10, the middle one 5 + 5 = 10 and the
         * last -5 + 15 = 10, so all three cells are equally wide.
         */
        private int wideGap = (int) ((innerGap * 2 - outerGap) / 3.0F); // Inner gap of the edge columns
        private int middleGap = (int) ((outerGap + innerGap) / 3.0F); // Gap of the middle column

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);

            // View types 0 and 2 are list rows, and 1 and 3 are grid cells, as returned by
            // getItemViewType.
            switch (adapter.getItemViewType(position)) {
                case 0:
                case 2: {
                    int count = parent.getAdapter().getItemCount();
                    int bottom = DeviceUtils.dpToPx(5);
                    int left = 0, top = 0, right = 0;
                    // Every row gets a 1 px bottom gap except the last, which gets 5 dp. A list
                    // with a single item keeps the 1 px gap, because position 0 is excluded.
                    if (position != 0 && position == count - 1) {
                        outRect.set(left, top, right, bottom);
                    } else {
                        outRect.set(left, top, right, 1);
                    }
                    break;
                }
                case 1:
                case 3: {
                    // The cast holds because grid view types are returned only while layoutMode is
                    // 0, and that mode is set together with the grid manager both in onCreate and
                    // in the iv_layout branch.
                    MyGridLayoutManager gridLayoutManager = (MyGridLayoutManager) parent.getLayoutManager();
                    int spanCount = gridLayoutManager.getSpanCount();
                    int itemPosition = parent.getChildAdapterPosition(view);
                    int totalItemCount = parent.getAdapter().getItemCount();

                    // Set top and bottom spacing for items in columns
                    boolean isFirstRow = itemPosition < spanCount; // Check if it's the first row
                    // Example with 3 columns: 6 items give 6 % 3 == 0, so positions 3 to 5, where
                    // 6 - position <= 3, form the last row. 7 items leave a remainder, and 7 / 3 *
                    // 3 = 6, so only position 6 is in the last row.
                    boolean isLastRow = totalItemCount % spanCount == 0 && totalItemCount - itemPosition <= spanCount // Full last row
                            || totalItemCount % spanCount != 0 && itemPosition >= totalItemCount / spanCount * spanCount; // Partial last row

                    // Column 0 gets outerGap on the left, column 2 gets it on the right, and the
                    // middle column gets middleGap on both sides. Top and bottom use innerGap
                    // except at the first and last rows.
                    switch (itemPosition % spanCount) {
                        // Set spacing for each column
                        case 0:
                            outRect.set(outerGap, isFirstRow ? 0 : innerGap, wideGap, isLastRow ? innerGap : 0);
                            break;
                        case 1:
                            outRect.set(middleGap, isFirstRow ? 0 : innerGap, middleGap, isLastRow ? innerGap : 0);
                            break;
                        case 2:
                            outRect.set(wideGap, isFirstRow ? 0 : innerGap, outerGap, isLastRow ? innerGap : 0);
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Vertical grid layout manager.
     */
    public class MyGridLayoutManager extends GridLayoutManager {

        public MyGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
            setOrientation(RecyclerView.VERTICAL);
        }
    }

    /**
     * Vertical linear layout manager.
     */
    public class MyLinearLayoutManager extends LinearLayoutManager {

        public MyLinearLayoutManager(Context context) {
            super(context);
            setOrientation(LinearLayoutManager.VERTICAL);
        }
    }

    /**
     * Adapter that displays file list.
     */
    final class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Drawable cloudDrawable; // Synced icon
        /**
         * pushedView shows cloudDrawable for synced items and this grey-tinted copy of the same
         * icon for items with pushed 0. Both are created once and shared by every row.
         */
        private Bitmap bitmap; // Unsynced icon
        /**
         * Read once when the adapter is built and used to size grid cells.
         */
        private int screenWidth;

        public ListAdapter() {
            cloudDrawable = CompatUtil.getDrawable2(R.drawable.folder_cloud);
            bitmap = DrawableUtil.tintBitmap(R.drawable.folder_cloud, 0xFFE5E5E5);
            screenWidth = DeviceUtils.getScreenWidth();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            RecyclerView.ViewHolder viewHolder = null;
            StateListDrawable drawable;
            // Each view type inflates its own layout and gets its backgrounds, check-box selector
            // and text sizes here once, so onBindViewHolder only sets data and listeners.
            switch (viewType) {
                case 0: { // List file
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_folder_list, parent, false);
                    viewHolder = new ListFileHolder(view);
                    // List rows get a white background that turns light grey while pressed.
                    drawable = DrawableUtil.createPressedSelector(Color.WHITE, 0xFFF0F0F0, null, android.R.attr.state_pressed);
                    CompatUtil.setViewBackground(viewHolder.itemView, drawable);
                    int cr = DeviceUtils.dpToPx(8);
                    int bw = DeviceUtils.dpToPx(5);
                    float[] r = new float[]{cr, cr, cr, cr, cr, cr, cr, cr};
                    drawable = DrawableUtil.createRoundedSelector(0xFFF0F0F0, bw, 0x00FFFFFF, 0x00FFFFFF, r);
                    CompatUtil.setViewBackground(((ListFileHolder) viewHolder).edgeView, drawable);
                    drawable = DrawableUtil.createCheckSelector();
                    ((ListFileHolder) viewHolder).selectView.setImageDrawable(drawable);
                    boolean isLowDensity = DeviceUtils.isXxhdpi();
                    float textTitleSize = isLowDensity ? 13 : 14;
                    float textOtherSize = isLowDensity ? 10 : 11;
                    ((ListFileHolder) viewHolder).nameView.setTextSize(textTitleSize);
                    ((ListFileHolder) viewHolder).timeView.setTextSize(textOtherSize);

                    break;
                }
                case 1: { // Grid file
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_folder_grid, parent, false);
                    viewHolder = new GridFileHolder(view);
                    drawable = DrawableUtil.createRoundedSelector(Color.WHITE, DeviceUtils.dpToPx(5), 0xFFF0F0F0, 0xFFC8C8C8,
                            new float[]{DeviceUtils.dpToPx(8)});
                    CompatUtil.setViewBackground(viewHolder.itemView, drawable);
                    int cr = DeviceUtils.dpToPx(8);
                    int bw = DeviceUtils.dpToPx(5);
                    float[] r = new float[]{cr, cr, cr, cr, 0, 0, 0, 0};
                    drawable = DrawableUtil.createRoundedSelector(Color.WHITE, bw, 0x00FFFFFF, 0x00FFFFFF, r);
                    CompatUtil.setViewBackground(((GridFileHolder) viewHolder).edgeView, drawable);
                    drawable = DrawableUtil.createPressedSelector(0xFFF0F0F0, 0xFFC8C8C8,
                            new float[]{0}, android.R.attr.state_pressed);
                    CompatUtil.setViewBackground(((GridFileHolder) viewHolder).nameLayout, drawable);
                    // Cell width is a third of the screen minus the outer and inner gaps, the same
                    // numbers SpacingDecoration uses. Example: a 1080 px screen with 15 px outer
                    // gaps gives (1080 - 30 - 0) / 3 = 350 px, and the picture area is 350 / 1.2
                    // truncated, or 291 px.
                    int spacing = (int) ((screenWidth - spacingDecoration.outerGap * 2 - spacingDecoration.innerGap * 2) / (float) 3);
                    final double p = 1.2;
                    double w = spacing * 1.0D;
                    int h = (int) (w / p);
                    viewHolder.itemView.getLayoutParams().width = spacing;
                    ((GridFileHolder) viewHolder).layoutPic.getLayoutParams().height = h;
                    drawable = DrawableUtil.createCheckSelector();
                    ((GridFileHolder) viewHolder).selectView.setImageDrawable(drawable);
                    // Adjust text size, reduce size for high density screens
                    boolean isLowDensity = DeviceUtils.isXxhdpi();
                    float titleTextSize = isLowDensity ? 12 : 13;
                    float timeTextSize = isLowDensity ? 10 : 11;
                    ((GridFileHolder) viewHolder).nameView.setTextSize(titleTextSize);
                    ((GridFileHolder) viewHolder).timeView.setTextSize(timeTextSize);
                    break;
                }
                case 2: { // List folder
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_folder_list_dir, parent, false);
                    viewHolder = new ListDirHolder(view);
                    drawable = DrawableUtil.createPressedSelector(Color.WHITE, 0xFFF0F0F0, null, android.R.attr.state_pressed);
                    CompatUtil.setViewBackground(viewHolder.itemView, drawable);
                    drawable = DrawableUtil.createCheckSelector();
                    ((ListDirHolder) viewHolder).selectView.setImageDrawable(drawable);
                    // Adjust text size, reduce size for high density screens
                    boolean isLowDensity = DeviceUtils.isXxhdpi();
                    float textTitleSize = isLowDensity ? 13 : 14;
                    float textOtherSize = isLowDensity ? 10 : 11;
                    ((ListDirHolder) viewHolder).nameView.setTextSize(textTitleSize);
                    ((ListDirHolder) viewHolder).timeView.setTextSize(textOtherSize);
                    ((ListDirHolder) viewHolder).countView.setTextSize(textOtherSize);

                    break;
                }
                case 3: { // Grid folder
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_folder_grid_dir, parent, false);
                    viewHolder = new GridDirHolder(view);
                    drawable = DrawableUtil.createRoundedSelector(Color.WHITE, DeviceUtils.dpToPx(5), 0xFFF0F0F0, 0xFFC8C8C8,
                            new float[]{DeviceUtils.dpToPx(8)});
                    CompatUtil.setViewBackground(viewHolder.itemView, drawable);
                    // Folder cells use the same width and 1.2 ratio as file cells, so both kinds
                    // line up in the grid.
                    int spacing = (int) ((screenWidth - spacingDecoration.outerGap * 2 - spacingDecoration.innerGap * 2) / 3.0F);
                    final double p2 = 1.2;
                    double w2 = spacing * 1.0D; // Width proportional to screen width
                    int h2 = (int) (w2 / p2);
                    viewHolder.itemView.getLayoutParams().width = spacing;
                    ((GridDirHolder) viewHolder).picView.getLayoutParams().height = h2;
                    drawable = DrawableUtil.createCheckSelector();
                    ((GridDirHolder) viewHolder).selectView.setImageDrawable(drawable);
                    // Adjust text size, reduce size for high density screens
                    boolean isLowDensity = DeviceUtils.isXxhdpi();
                    float dirTitleTextSize = isLowDensity ? 12 : 13;
                    float dirOtherTextSize = isLowDensity ? 10 : 11;
                    ((GridDirHolder) viewHolder).nameView.setTextSize(dirTitleTextSize);
                    ((GridDirHolder) viewHolder).timeView.setTextSize(dirOtherTextSize);
                    ((GridDirHolder) viewHolder).countView.setTextSize(dirOtherTextSize);
                    break;
                }
            }
            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            // Maps layout mode and item kind to four types: list file 0, grid file 1, list folder
            // 2, grid folder 3. Any directory value other than 0 counts as a folder here.
            return layoutMode == 0 ? (scanProcesses.get(position).directory == 0 ? 1 : 3)
                    : (scanProcesses.get(position).directory == 0 ? 0 : 2);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ImageView picView = null;
            // The creation time is shown on two lines, the date in the pattern yyyy/MM/dd and the
            // time in HH:mm, each from DateFormatUtils.
            final ScanProcess process = scanProcesses.get(position);
            SimpleDateFormat dateFormat = DateFormatUtils.getChinaDateFormat("yyyy/MM/dd");
            SimpleDateFormat timeFormat = DateFormatUtils.getChinaDateFormat("HH:mm");
            Date date = new Date(process.createTime);
            String dateString = dateFormat.format(date);
            String timeString = timeFormat.format(date);
            switch (getItemViewType(position)) {
                case 0: { // List file
                    picView = ((ListFileHolder) holder).picView;
                    // pushed 0 picks the grey icon, and any other value picks the synced one.
                    if (process.pushed == 0) {
                        ((ListFileHolder) holder).pushedView.setImageBitmap(bitmap);
                    } else {
                        ((ListFileHolder) holder).pushedView.setImageDrawable(cloudDrawable);
                    }
                    ((ListFileHolder) holder).nameView.setText(process.name);
                    ((ListFileHolder) holder).timeView.setText(dateString + "\n" + timeString);
                    ((ListFileHolder) holder).selectView.setVisibility(selectIcon.isSelected() ? View.VISIBLE : View.GONE);
                    ((ListFileHolder) holder).selectView.setSelected(selectedProcesses.contains(process));
                    // A selected check box drops its 3 dp padding, so its image fills more of the
                    // box than an unselected one.
                    int padding = DeviceUtils.dpToPx(3);
                    // Adjust image padding according to selection status
                    if (selectedProcesses.contains(process)) {
                        ((ListFileHolder) holder).selectView.setPadding(0, 0, 0, 0);
                    } else {
                        ((ListFileHolder) holder).selectView.setPadding(padding, padding, padding, padding);
                    }
                    holder.itemView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The position is read from the view at click time, not from the bound
                            // position, because items can move after binding, for example when a
                            // new folder is inserted at index 0. A negative index means the view
                            // is no longer tied to an item.
                            int index = recyclerView.getChildAdapterPosition(v);
                            if (index < 0) { // Not bound to an adapter position
                                return;
                            }
                            if (selectIcon.isSelected()) {
                                ScanProcess process = scanProcesses.get(index);
                                if (selectedProcesses.contains(process)) { // Contains then remove
                                    selectedProcesses.remove(process);
                                } else {
                                    selectedProcesses.add(process);
                                }
                                // Only the tapped holder is updated instead of notifying the
                                // adapter, which avoids rebinding the row. Any of the four holder
                                // types can appear here, so each one is checked.
                                RecyclerView.ViewHolder itemHolder = recyclerView.findViewHolderForAdapterPosition(index);
                                if (itemHolder != null) {
                                    ImageView imageView = null;
                                    if (itemHolder instanceof GridDirHolder) {
                                        imageView = ((GridDirHolder) itemHolder).selectView;
                                    } else if (itemHolder instanceof ListDirHolder) {
                                        imageView = ((ListDirHolder) itemHolder).selectView;
                                    } else if (itemHolder instanceof GridFileHolder) {
                                        imageView = ((GridFileHolder) itemHolder).selectView;
                                    } else if (itemHolder instanceof ListFileHolder) {
                                        imageView = ((ListFileHolder) itemHolder).selectView;
                                    }
                                    if (imageView != null) {
                                        ScanProcess process2 = scanProcesses.get(index);
                                        imageView.setVisibility(selectIcon.isSelected() ? View.VISIBLE : View.GONE);
                                        imageView.setSelected(selectedProcesses.contains(process2));
                                        int padding2 = DeviceUtils.dpToPx(3);
                                        // Adjust image padding according to selection status
                                        if (selectedProcesses.contains(process2)) {
                                            imageView.setPadding(0, 0, 0, 0);
                                        } else {
                                            imageView.setPadding(padding2, padding2, padding2, padding2);
                                        }
                                    }
                                }
                            } else {
                                // Opening a file passes its id, this folder as dirId and this
                                // class name as origin. The page stays open behind HandleActivity.
                                Intent intent=new Intent(FolderActivity.this,HandleActivity.class);
                                intent.putExtra("origin", FolderActivity.class.getName());
                                intent.putExtra("id", process.id);
                                intent.putExtra("dirId", parentId);
                                startActivity(intent);
                            }
                        }
                    });
                    break;
                }
                case 1: { // Grid file
                    picView = ((GridFileHolder) holder).picView;
                    if (process.pushed == 0) {
                        ((GridFileHolder) holder).pushedView.setImageBitmap(bitmap);
                    } else {
                        ((GridFileHolder) holder).pushedView.setImageDrawable(cloudDrawable);
                    }
                    ((GridFileHolder) holder).nameView.setText(process.name);
                    ((GridFileHolder) holder).timeView.setText(dateString + "\n" + timeString);
                    ((GridFileHolder) holder).selectView.setVisibility(selectIcon.isSelected() ? View.VISIBLE : View.GONE);
                    ((GridFileHolder) holder).selectView.setSelected(selectedProcesses.contains(process));
                    int padding = DeviceUtils.dpToPx(3);
                    // Adjust image padding according to selection status
                    if (selectedProcesses.contains(process)) {
                        ((GridFileHolder) holder).selectView.setPadding(0, 0, 0, 0);
                    } else {
                        ((GridFileHolder) holder).selectView.setPadding(padding, padding, padding, padding);
                    }
                    // Same click handling as the list file row; only the holder type differs.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int index = recyclerView.getChildAdapterPosition(v); // Get index at that position
                            if (index < 0) { // Not bound to an adapter position
                                return;
                            }
                            if (selectIcon.isSelected()) { // Item selected status
                                ScanProcess process = scanProcesses.get(index);
                                if (selectedProcesses.contains(process)) { // Contains then remove
                                    selectedProcesses.remove(process);
                                } else {
                                    selectedProcesses.add(process);
                                }
                                RecyclerView.ViewHolder itemHolder = recyclerView.findViewHolderForAdapterPosition(index);
                                if (itemHolder != null) {
                                    ImageView imageView = null;
                                    if (itemHolder instanceof GridDirHolder) {
                                        imageView = ((GridDirHolder) itemHolder).selectView;
                                    } else if (itemHolder instanceof ListDirHolder) {
                                        imageView = ((ListDirHolder) itemHolder).selectView;
                                    } else if (itemHolder instanceof GridFileHolder) {
                                        imageView = ((GridFileHolder) itemHolder).selectView;
                                    } else if (itemHolder instanceof ListFileHolder) {
                                        imageView = ((ListFileHolder) itemHolder).selectView;
                                    }
                                    if (imageView != null) {
                                        ScanProcess process2 = scanProcesses.get(index);
                                        imageView.setVisibility(selectIcon.isSelected() ? View.VISIBLE : View.GONE);
                                        imageView.setSelected(selectedProcesses.contains(process2));
                                        int padding2 = DeviceUtils.dpToPx(3);
                                        // Adjust image padding according to selection status
                                        if (selectedProcesses.contains(process2)) {
                                            imageView.setPadding(0, 0, 0, 0);
                                        } else {
                                            imageView.setPadding(padding2, padding2, padding2, padding2);
                                        }
                                    }
                                }
                            } else {
                                Intent intent2 = new Intent(FolderActivity.this, HandleActivity.class);
                                intent2.putExtra("origin", FolderActivity.class.getName());
                                intent2.putExtra("id", process.id);
                                intent2.putExtra("dirId", parentId);
                                startActivity(intent2);
                            }
                        }

                    });
                    break;
                }
                case 2: { // List folder
                    ((ListDirHolder) holder).nameView.setText(process.name);
                    ScanDatabase scanDatabase = new ScanDatabase(FolderActivity.this);
                    scanDatabase.openDb();
                    // The count shown is the larger of the child rows counted in the database and
                    // syncState. Example: 3 local children and a syncState of 5 show 5.
                    int childCount = scanDatabase.countChildren(process.id);
                    scanDatabase.closeDb();
                    int syncCount = process.syncState;
                    ((ListDirHolder) holder).countView.setText(String.valueOf(Math.max(childCount, syncCount)));
                    ((ListDirHolder) holder).timeView.setText(dateString + "\n" + timeString);
                    ((ListDirHolder) holder).selectView.setVisibility(selectIcon.isSelected() ? View.VISIBLE : View.GONE);
                    ((ListDirHolder) holder).selectView.setSelected(selectedProcesses.contains(process));
                    int padding = DeviceUtils.dpToPx(3);
                    // Adjust image padding according to selection status
                    if (selectedProcesses.contains(process)) {
                        ((ListDirHolder) holder).selectView.setPadding(0, 0, 0, 0);
                    } else {
                        ((ListDirHolder) holder).selectView.setPadding(padding, padding, padding, padding);
                    }
                    holder.itemView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int index = recyclerView.getChildAdapterPosition(v);
                            if (index < 0) {
                                return;
                            }
                            if (selectIcon.isSelected()) {
                                ScanProcess process = scanProcesses.get(index);
                                if (selectedProcesses.contains(process)) { // Contains then remove
                                    selectedProcesses.remove(process);
                                } else {
                                    selectedProcesses.add(process);
                                }
                                RecyclerView.ViewHolder itemHolder = recyclerView.findViewHolderForAdapterPosition(index);
                                if (itemHolder != null) {
                                    ImageView imageView = null;
                                    if (itemHolder instanceof GridDirHolder) {
                                        imageView = ((GridDirHolder) itemHolder).selectView;
                                    } else if (itemHolder instanceof ListDirHolder) {
                                        imageView = ((ListDirHolder) itemHolder).selectView;
                                    } else if (itemHolder instanceof GridFileHolder) {
                                        imageView = ((GridFileHolder) itemHolder).selectView;
                                    } else if (itemHolder instanceof ListFileHolder) {
                                        imageView = ((ListFileHolder) itemHolder).selectView;
                                    }
                                    if (imageView != null) {
                                        ScanProcess process2 = scanProcesses.get(index);
                                        imageView.setVisibility(selectIcon.isSelected() ? View.VISIBLE : View.GONE);
                                        imageView.setSelected(selectedProcesses.contains(process2));
                                        int padding2 = DeviceUtils.dpToPx(3);
                                        // Adjust image padding according to selection status
                                        if (selectedProcesses.contains(process2)) {
                                            imageView.setPadding(0, 0, 0, 0);
                                        } else {
                                            imageView.setPadding(padding2, padding2, padding2, padding2);
                                        }
                                    }
                                }
                            } else {
                                ScanProcess clicked = scanProcesses.get(index);
                                // Entering a folder whose syncState is not 0 first writes subCount
                                // 0 for its row. The new page opens on that folder and this one
                                // finishes, so going back goes through onBackPressed's parent
                                // lookup.
                                if (clicked.syncState != 0) {
                                    ScanDatabase handleDatabase = new ScanDatabase(FolderActivity.this);
                                    handleDatabase.openDb();
                                    ContentValues values = new ContentValues();
                                    values.put("subCount", 0); // Reset the sub count on entering the folder
                                    handleDatabase.update(values, clicked.id);
                                    handleDatabase.closeDb();
                                }
                                Intent intent3 = new Intent(FolderActivity.this, FolderActivity.class);
                                intent3.putExtra("EXTRA_INT_PARENTID", clicked.id);
                                startActivity(intent3);
                                overridePendingTransition(0, R.anim.welcome_fade_away);
                                finish();
                            }
                        }
                    });
                    break;
                }
                case 3: { // Grid folder
                    ((GridDirHolder) holder).nameView.setText(process.name);
                    ScanDatabase scanDatabase = new ScanDatabase(FolderActivity.this);
                    scanDatabase.openDb();
                    int childCount = scanDatabase.countChildren(process.id);
                    scanDatabase.closeDb();
                    int syncCount = process.syncState;
                    ((GridDirHolder) holder).countView.setText(String.valueOf(Math.max(childCount, syncCount)));
                    ((GridDirHolder) holder).timeView.setText(dateString + "\n" + timeString);
                    ((GridDirHolder) holder).selectView.setVisibility(selectIcon.isSelected() ? View.VISIBLE : View.GONE);
                    ((GridDirHolder) holder).selectView.setSelected(selectedProcesses.contains(process));
                    int padding = DeviceUtils.dpToPx(3);
                    // Adjust image padding according to selection status
                    if (selectedProcesses.contains(process)) {
                        ((GridDirHolder) holder).selectView.setPadding(0, 0, 0, 0);
                    } else {
                        ((GridDirHolder) holder).selectView.setPadding(padding, padding, padding, padding);
                    }
                    // Same handling as the list folder row; only the holder type differs, and no
                    // fade transition is set when opening the folder.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int index = recyclerView.getChildAdapterPosition(v);
                            if (index < 0) {
                                return;
                            }
                            if (selectIcon.isSelected()) {
                                ScanProcess process = scanProcesses.get(index);
                                if (selectedProcesses.contains(process)) { // Contains then remove
                                    selectedProcesses.remove(process);
                                } else {
                                    selectedProcesses.add(process);
                                }
                                RecyclerView.ViewHolder itemHolder = recyclerView.findViewHolderForAdapterPosition(index);
                                if (itemHolder != null) {
                                    ImageView imageView = null;
                                    if (itemHolder instanceof GridDirHolder) {
                                        imageView = ((GridDirHolder) itemHolder).selectView;
                                    } else if (itemHolder instanceof ListDirHolder) {
                                        imageView = ((ListDirHolder) itemHolder).selectView;
                                    } else if (itemHolder instanceof GridFileHolder) {
                                        imageView = ((GridFileHolder) itemHolder).selectView;
                                    } else if (itemHolder instanceof ListFileHolder) {
                                        imageView = ((ListFileHolder) itemHolder).selectView;
                                    }
                                    if (imageView != null) {
                                        ScanProcess process2 = scanProcesses.get(index);
                                        imageView.setVisibility(selectIcon.isSelected() ? View.VISIBLE : View.GONE);
                                        imageView.setSelected(selectedProcesses.contains(process2));
                                        int padding2 = DeviceUtils.dpToPx(3);
                                        // Adjust image padding according to selection status
                                        if (selectedProcesses.contains(process2)) {
                                            imageView.setPadding(0, 0, 0, 0);
                                        } else {
                                            imageView.setPadding(padding2, padding2, padding2, padding2);
                                        }
                                    }
                                }
                            } else {
                                ScanProcess clicked = scanProcesses.get(index);
                                if (clicked.syncState != 0) {
                                    ScanDatabase handleDatabase = new ScanDatabase(FolderActivity.this);
                                    handleDatabase.openDb();
                                    ContentValues values = new ContentValues();
                                    values.put("subCount", 0); // Reset the sub count on entering the folder
                                    handleDatabase.update(values, clicked.id);
                                    handleDatabase.closeDb();
                                }
                                Intent intent4 = new Intent(FolderActivity.this, FolderActivity.class);
                                intent4.putExtra("EXTRA_INT_PARENTID", clicked.id);
                                startActivity(intent4);
                                finish();
                            }
                        }
                    });
                    break;
                }
            }
            // Bind long click event
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long-press menu is bound for all four view types and always consumes the
                    // event. The item is taken from the position at press time, and that same
                    // object is the one later deleted or renamed.
                    final int index = recyclerView.getChildAdapterPosition(v);
                    if (index < 0) {
                        return true;
                    }

                    final ScanProcess process = scanProcesses.get(index);
                    List<Integer> menuItemList = new ArrayList<>();
                    menuItemList.add(R.string.middlemenu_del);
                    menuItemList.add(R.string.middlemenu_rename);
                    // The workspace entry appears only for items not yet in the workspace; delete
                    // and rename are always offered.
                    if (!process.checked) { // Show workspace option if not in workspace
                        menuItemList.add(R.string.middlemenu_into_workspace);
                    }
                    MiddleMenuDialog middleMenuDialog = new MiddleMenuDialog(menuItemList, FolderActivity.this);
                    middleMenuDialog.show();
                    middleMenuDialog.listener = new MiddleMenuDialog.MiddleMenuListener() {

                        @Override
                        public void onItemSelected(int type) {
                            switch (type) {
                                case R.string.middlemenu_del: {
                                    WarningDialog dialog = new WarningDialog(FolderActivity.this, getString(R.string.warning_hint),
                                            getString(R.string.warning_del_pic), getString(R.string.warning_ok), getString(R.string.warning_cancel));
                                    dialog.showImmersive();
                                    dialog.listener = new WarningDialog.ButtonCallback() {
                                        @Override
                                        public void onConfirm() {
                                            // Deletes the pressed item's row and removes it from
                                            // the list. A refresh broadcast follows only when the
                                            // item was in the workspace.
                                            ScanDatabase scanDatabase = new ScanDatabase(FolderActivity.this);
                                            scanDatabase.openDb();
                                            scanDatabase.delete(process.id);
                                            scanProcesses.remove(process);
                                            scanDatabase.closeDb();
                                            adapter.notifyDataSetChanged();
                                            if (process.checked) {
                                                sendBroadcast(new Intent(CameraActivity.ACTION_REFRESH));
                                            }
                                        }

                                        @Override
                                        public void onCancel() {
                                        }
                                    };
                                    break;
                                }
                                case R.string.middlemenu_into_workspace: { // New thread to add to workspace
                                    new WorkspaceThread(process).start();
                                    break;
                                }
                                case R.string.middlemenu_rename: {
                                    InputDialog dialog = new InputDialog(FolderActivity.this, "", getString(R.string.input_name),
                                            process.name, getString(R.string.warning_cancel), getString(R.string.warning_ok));
                                    dialog.show();
                                    dialog.listener = new InputDialog.InputListener() {
                                        @Override
                                        public void onConfirm(String inputString) {
                                            // The item chosen at the long press is the one renamed
                                            // when the rename is confirmed.
                                            long time = System.currentTimeMillis();
                                            SimpleDateFormat sdf = DateFormatUtils.getChinaDateFormat("yyyy-MM-dd HH.mm.ss");
                                            if (TextUtils.isEmpty(inputString)) {
                                                inputString = (DeviceUtils.isChineseLanguage() ? "新文件 " : "New File ") + sdf.format(new Date(time));
                                            }
                                            ScanDatabase scanDatabase = new ScanDatabase(FolderActivity.this);
                                            scanDatabase.openDb();
                                            ContentValues values = new ContentValues();
                                            values.put("name", inputString); // Write new name
                                            values.put("pushed", 0); // Mark as not synced
                                            values.put("updateTime", System.currentTimeMillis());
                                            scanDatabase.update(values, process.id);
                                            scanDatabase.closeDb();
                                            process.name = inputString; // Write new name
                                            // The index is looked up again at confirm time,
                                            // because the list may have been reloaded while the
                                            // dialog was open. If the object is no longer in
                                            // scanProcesses, no row is redrawn.
                                            int position = scanProcesses.indexOf(process);
                                            if (position >= 0) {
                                                adapter.notifyItemChanged(position);
                                            }
                                            Intent intent = new Intent(FolderActivity.this, HandleService.class);
                                            intent.putExtra("type", 5);
                                            intent.putExtra("id", process.id);
                                            startService(intent);
                                        }
                                    };
                                    break;
                                }
                            }
                        }
                    };
                    return true;
                }
            });
            // Only file rows set picView. A new thumbnail thread starts unless the view's last
            // thread was for the same non-empty fileUrl, so a row rebound to an item with the same
            // file keeps its picture. Example: rebinding after a rename keeps the thumbnail, while
            // a different or empty URL loads again.
            if (picView != null) {
                boolean load = true;
                if (picView.getTag() != null) {
                    ThumbnailThread tag = (ThumbnailThread) picView.getTag();
                    String oldUrl = tag.process.fileUrl;
                    String newUrl = process.fileUrl;
                    if (!TextUtils.isEmpty(oldUrl) && !TextUtils.isEmpty(newUrl) && oldUrl.equals(newUrl)) {
                        load = false;
                    }
                }
                if (load) {
                    picView.setImageBitmap(null);
                    ThumbnailThread thread = new ThumbnailThread(picView, process);
                    // The tag is set before start, so ThumbnailThread's stale check sees this
                    // thread as the newest one for the view.
                    picView.setTag(thread);
                    thread.start();
                }
            }
        }

        @Override
        public int getItemCount() {
            // The count comes straight from scanProcesses, so every change to that list must be
            // reported to the adapter before the next layout.
            return scanProcesses.size();
        }

        /**
         * The holders only look up views. Styling happens in onCreateViewHolder and data in
         * onBindViewHolder.
         */
        final class ListFileHolder extends RecyclerView.ViewHolder {
            private ImageView picView;
            private ImageView pushedView; // Sync icon
            private TextView nameView;
            private TextView timeView;
            private ImageView selectView;
            private View edgeView; // Corner view

            public ListFileHolder(View view) {
                super(view);
                picView = (ImageView) view.findViewById(R.id.iv_pic);
                pushedView = (ImageView) view.findViewById(R.id.iv_pushed);
                selectView = (ImageView) view.findViewById(R.id.iv_select);
                nameView = (TextView) view.findViewById(R.id.tv_name);
                timeView = (TextView) view.findViewById(R.id.tv_time);
                edgeView = view.findViewById(R.id.v_edge);
            }
        }

        final class GridFileHolder extends RecyclerView.ViewHolder {
            private ImageView picView;
            private ImageView pushedView; // Sync icon
            private TextView nameView;
            private TextView timeView;
            private RelativeLayout layoutPic;
            private ImageView selectView;
            private View edgeView; // Corner view for file
            private LinearLayout nameLayout; // File name layout
            public GridFileHolder(View view) {
                super(view);
                layoutPic = (RelativeLayout) view.findViewById(R.id.rl_pic);
                picView = (ImageView) view.findViewById(R.id.iv_pic);
                pushedView = (ImageView) view.findViewById(R.id.iv_pushed);
                selectView = (ImageView) view.findViewById(R.id.iv_select);
                nameView = (TextView) view.findViewById(R.id.tv_name);
                timeView = (TextView) view.findViewById(R.id.tv_time);
                edgeView = view.findViewById(R.id.v_edge);
                nameLayout = (LinearLayout) view.findViewById(R.id.ll_name);
            }
        }

        final class ListDirHolder extends RecyclerView.ViewHolder {

            private TextView nameView;
            private ImageView picView;
            private TextView countView; // File count
            private TextView timeView;
            private ImageView selectView;

            public ListDirHolder(View view) {
                super(view);
                picView = (ImageView) view.findViewById(R.id.iv_pic);
                selectView = (ImageView) view.findViewById(R.id.iv_select);
                countView = (TextView) view.findViewById(R.id.tv_count);
                nameView = (TextView) view.findViewById(R.id.tv_name);
                timeView = (TextView) view.findViewById(R.id.tv_time);
            }
        }

        final class GridDirHolder extends RecyclerView.ViewHolder {

            private ImageView picView;
            private TextView nameView;
            private TextView countView; // File count
            private TextView timeView;
            private ImageView selectView;

            public GridDirHolder(View view) {
                super(view);
                picView = (ImageView) view.findViewById(R.id.iv_pic);
                selectView = (ImageView) view.findViewById(R.id.iv_select);
                countView = (TextView) view.findViewById(R.id.tv_count);
                nameView = (TextView) view.findViewById(R.id.tv_name);
                timeView = (TextView) view.findViewById(R.id.tv_time);
            }
        }
    }

    /**
     * Static, with only a weak reference to the page, so a queued message does not keep a finished
     * activity reachable. handleMessage drops messages once the activity is gone or destroyed.
     */
    public static final class UiHandler extends Handler {
        private WeakReference<FolderActivity> activityRef;

        private UiHandler(FolderActivity activity) {
            activityRef = new WeakReference<FolderActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FolderActivity activity = activityRef.get();
            if (CompatUtil.isActivityDestroyed(activity)) {
                return;
            }
            switch (msg.what) {
                // The list is cleared even when the query returns nothing. HandleService is then
                // started with type 3 and this folder's id.
                case 0: { // Reload the current directory
                    // Runs on the main thread, so the reload can change the list and the adapter
                    // directly.
                    ScanDatabase scanDatabase = new ScanDatabase(activity);
                    scanDatabase.openDb();
                    List<ScanProcess> result = scanDatabase.queryByParent(activity.parentId, true);
                    activity.scanProcesses.clear();
                    if (result != null) {
                        activity.scanProcesses.addAll(result);
                    }
                    activity.adapter.notifyDataSetChanged();
                    scanDatabase.closeDb();
                    Intent intent = new Intent(activity, HandleService.class);
                    intent.putExtra("type", 3);
                    intent.putExtra("parentId", activity.parentId);
                    activity.startService(intent);
                    break;
                }
            }
        }
    }

    /**
     * Receives broadcasts that require the list to be refreshed.
     */
    final class ActionReceiver extends BroadcastReceiver {

        /**
         * Registered on the application context without a handler, so onReceive runs on the main
         * thread and can update views directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (action.equals(HandleService.ACTION_CONBINE_OVER)) { // Refresh if it concerns the current directory
                // Broadcasts that name another folder, or that carry no parentId extra, are
                // ignored.
                int parentId = intent.getIntExtra("parentId", -1);
                if (parentId == -1 || parentId != FolderActivity.this.parentId) {
                    return;
                }
                // Holds the same lock as LoadThread's first fill. This reload always clears and
                // replaces the list, then schedules the same delayed scroll to parentPosition.
                synchronized (TextUtil.SYN_INIT_FOLD) {
                    ScanDatabase scanDatabase = new ScanDatabase(FolderActivity.this);
                    scanDatabase.openDb();
                    final List<ScanProcess> result = scanDatabase.queryByParent(FolderActivity.this.parentId, true);
                    scanProcesses.clear();
                    scanProcesses.addAll(result);
                    adapter.notifyDataSetChanged();
                    scanDatabase.closeDb();
                    recyclerView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (parentPosition != -1) {
                                for (int i = 0; i < scanProcesses.size(); i++) {
                                    if (scanProcesses.get(i).id == parentPosition) {
                                        recyclerView.scrollToPosition(i);
                                        break;
                                    }
                                }
                            }

                        }
                    }, 1000);
                }
                return;
            }
            // The handled action carries no folder check. It always triggers uiHandler's full
            // reload, which also starts HandleService with type 3.
            if (action.equals("ACTION_HAS_HANDLED")) {
                uiHandler.sendEmptyMessage(0);
            }

        }
    }
}
