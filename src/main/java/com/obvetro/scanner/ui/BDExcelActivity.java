/*
 * Shows a table recognized from a scan image as an editable grid, lets the user change cell text,
 * saves those edits back into the JSON stored on the scan record and exports the stored forms to a
 * spreadsheet for sharing. On start it either parses the JSON already on the record or uploads the
 * image for recognition first. Both run on worker threads that build the grid under a lock on the
 * activity and post it to ActivityHandler, which swaps it into cellGrid and the number strips on
 * the UI thread. Long-pressing a cell records the change in modifiedCells or editedCells. Back and
 * share both offer to write those lists into the JSON using the section bounds of the grid on
 * screen. Export reads the stored JSON rather than the grid, so an edit reaches the file only
 * after it has been saved.
 */
package com.obvetro.scanner.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.Cell;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.model.Table;
import com.obvetro.scanner.model.UserProfile;
import com.obvetro.scanner.util.AppException;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.AppUtils;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.JpegUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.InputDialog;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.WarningDialog;
import com.obvetro.scanner.widget.excel.FormLayoutManager;
import com.obvetro.scanner.widget.excel.ScrollSync;
import com.obvetro.scanner.widget.zoom.PhotoScale;
import com.obvetro.scanner.widget.zoom.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Worker threads post parsed grids through handler and touch views only by message; the export
 * thread uses runOnUiThread instead, and the upload thread also sets dataChanged and
 * scanProcess.sourceUrl directly.
 */
public class BDExcelActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Scan record loaded by recordId in onCreate. Its sourceUrl holds the recognized table as
     * JSON; the upload thread and both save paths replace that string and write the record back.
     */
    private ScanProcess scanProcess;

    // 退出时，是否需要更新页面
    private boolean dataChanged;

    /**
     * Receives one message per parse. what 0 carries the grid in obj and the section bounds in
     * arg1 and arg2; what 1 carries error text in obj.
     */
    private ActivityHandler handler;
    private TextView titleView;
    private RelativeLayout titleBar;
    private LinearLayout menuLayout;
    private LinearLayout hintLayout;
    private PhotoView photoView;
    private RelativeLayout photoLayout;
    private LinearLayout contentLayout;
    private RotateAnimation expandRotate, collapseRotate;
    private ValueAnimator expandAnimator, collapseAnimator;
    /**
     * Height in pixels of the photo panel, and also the top margin the content is pushed down by
     * while the panel is open, so the panel and the content stay in step.
     */
    private int photoHeight = DeviceUtils.dpToPx(200.0f);
    /**
     * Cell grid view; its layout manager is a FormLayoutManager whose column count the handler
     * updates for each new grid.
     */
    RecyclerView formView;
    /**
     * Width of every grid row. It stays 0 until the first grid arrives, which keeps getItemCount
     * at 0, so onBindViewHolder never divides by it before then.
     */
    int columnCount = 0;
    /**
     * Row-major grid indexed [row][col]. Adapter position p maps to row p / columnCount and column
     * p % columnCount. This list object is kept for the life of the activity and refilled by the
     * handler, because the adapter reads this field directly.
     */
    List<List<Cell>> cellGrid = new ArrayList<>();
    /**
     * Number strips above and to the left of the grid. Their label lists are shared with the
     * adapters and refilled in place.
     */
    private RecyclerView topTitleView, leftTitleView;
    private List<String> topTitles, leftTitles;
    private TitleAdapter topTitleAdapter, leftTitleAdapter;
    ExcelCellAdapter formAdapter;
    private String imagePath;

    /**
     * Both come from the first form and are set on the UI thread when a parsed grid is shown, and
     * the save uses them to map grid rows back to sections.
     */
    private int headerRowCount; // 共有几行标题
    private int bottomRowStart; // 最下方表格行开始索引
    // Section bounds of the latest parse, read by the worker that ran it while it holds the lock.
    private int parsedHeaderRowCount, parsedBottomRowStart;

    /**
     * Cells taken from the JSON (origin cells) whose text the user changed, each held once by
     * identity. Saving copies their text onto the JSON cell that has the same top-left position.
     */
    List<Cell> modifiedCells = new ArrayList<>();
    /**
     * Gap cells that had no JSON cell and were given text. Saving appends each as a new
     * one-position JSON cell. Clearing a gap cell's text removes it from this list.
     */
    List<Cell> editedCells = new ArrayList<>();
    private LoadingDialog loadingDialog;
    /**
     * Scan record id from the intent; -1 means the extra was absent, and onCreate then finishes at
     * once.
     */
    private int recordId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bd_excel);

        Intent intent = getIntent();
        // Both extras are required. Without an id, or with an image path that does not resolve,
        // there is nothing to show, so the activity finishes before any view is set up.
        recordId = intent.getIntExtra("EXTRA_INT_ID", -1);
        imagePath = intent.getStringExtra("EXTRA_STR_PATH");
        if (recordId == -1 || TextUtils.isEmpty(DrawableUtil.resolveImagePath(imagePath))) {
            finish();
            return;
        }
        // The record is read synchronously on the UI thread and the database is closed straight
        // after; a missing record also ends the activity.
        ScanDatabase db = new ScanDatabase(this);
        db.open();
        scanProcess = db.getProcessById(recordId);
        db.close();
        if (scanProcess == null) {
            finish();
            return;
        }

        // One loading dialog is shared by all worker threads. Each thread's constructor shows it,
        // and either the handler or the export thread hides it.
        loadingDialog = new LoadingDialog(this, false, false);

        // Created before any worker thread starts, because every parse thread obtains its message
        // from it.
        handler = new ActivityHandler(this);

        // 设置标题栏样式
        titleBar = (RelativeLayout) findViewById(R.id.rl_title);
        // The title bar is 35dp tall when the status bar colour could be set and 50dp otherwise.
        boolean success = DeviceUtils.setStatusBarColor(BDExcelActivity.this, ThemeColors.getThemeColor());
        if (success) {
            ViewGroup.LayoutParams titleBarParams = titleBar.getLayoutParams();
            titleBarParams.height = DeviceUtils.dpToPx(35.0f);
        } else {
            ViewGroup.LayoutParams titleBarParams = titleBar.getLayoutParams();
            titleBarParams.height = DeviceUtils.dpToPx(50.0f);
        }
        titleView = (TextView) findViewById(R.id.tv_title);
        LinearLayout backButton = (LinearLayout) findViewById(R.id.ll_back);
        backButton.setOnClickListener(this);
        ImageView backView = (ImageView) findViewById(R.id.iv_back);
        menuLayout = (LinearLayout) findViewById(R.id.ll_menu);
        menuLayout.setOnClickListener(this);
        ImageView menuView = (ImageView) findViewById(R.id.iv_menu);
        Drawable menuDrawable = DrawableUtil.createStateDrawable(0xFFFFFFFF, 0x88FFFFFF, R.drawable.complete_share, R.drawable.complete_share, android.R.attr.state_pressed);
        menuView.setImageDrawable(menuDrawable);
        AppUtils2.applyToolbarStyle(titleBar, titleView, backView);

        hintLayout = (LinearLayout) findViewById(R.id.ll_hint);
        hintLayout.setOnClickListener(this);
        final TextView hintView = (TextView) findViewById(R.id.tv_hint);
        final ImageView iconView = (ImageView) findViewById(R.id.iv_hint);

        // 图片
        photoView = (PhotoView) findViewById(R.id.photoView);
        // The photo can be zoomed and is fitted to the screen width inside a view that is as wide
        // as the screen and photoHeight tall.
        photoView.zoomEnabled = true;
        photoView.setScaleType(PhotoScale.ScaleMode.FIT_WIDTH);
        int windowWidth = DeviceUtils.getScreenWidth();
        Bitmap bmp = DrawableUtil.loadBitmap(imagePath);
        ViewGroup.LayoutParams params = photoView.getLayoutParams();
        params.width = windowWidth;
        params.height = photoHeight;
        photoView.setImageDrawable(new BitmapDrawable(getResources(), bmp));

        // The panel starts hidden. The hint row toggles it through the animators below.
        photoLayout = (RelativeLayout) findViewById(R.id.rl_photoView);
        ViewGroup.LayoutParams photoLayoutParams = photoLayout.getLayoutParams();
        photoLayoutParams.height = photoHeight;
        photoLayout.setVisibility(View.GONE);

        // 展开图片动画
        expandRotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        expandRotate.setDuration(200);
        expandRotate.setRepeatCount(0);
        expandRotate.setFillAfter(true);

        // 折叠图片动画
        collapseRotate = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        collapseRotate.setDuration(200);
        collapseRotate.setRepeatCount(0);
        collapseRotate.setFillAfter(true);

        // 展开图片动画
        expandAnimator = ValueAnimator.ofFloat(1.0f);
        // contentLayout is assigned further down in onCreate. This listener reads it only when an
        // animation runs, and that can happen only after onCreate has returned.
        expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float time = animator.getAnimatedFraction();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                // The content's top margin grows with the fraction. For example, with photoHeight
                // 600 px, a fraction of 0.5 gives a margin of 300 px.
                params.topMargin = (int) (photoHeight * time);
                contentLayout.setLayoutParams(params);

            }

        });
        expandAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The panel is made visible as the slide starts, so it is already there while the
                // content moves down to uncover it.
                iconView.startAnimation(expandRotate);
                photoLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                // Sets the final margin outright when the slide ends, rather than relying on the
                // last update frame.
                params.topMargin = photoHeight;
                contentLayout.setLayoutParams(params);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        expandAnimator.setDuration(200);

        // 折叠动画
        collapseAnimator = ValueAnimator.ofFloat(1.0f);
        collapseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float time = animator.getAnimatedFraction();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                // The margin shrinks from photoHeight to 0 as the fraction grows. With photoHeight
                // 600 px, a fraction of 0.25 leaves 450 px.
                params.topMargin = (int) (photoHeight * (1.0f - time));
                contentLayout.setLayoutParams(params);

            }

        });
        collapseAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                iconView.startAnimation(collapseRotate);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // The panel is hidden only when the slide ends, so it stays visible while the
                // content moves up over it. onClick tests this visibility to pick the next
                // direction.
                photoLayout.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                params.topMargin = 0;
                contentLayout.setLayoutParams(params);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        collapseAnimator.setDuration(200);

        // 表格表视图
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        formView = (RecyclerView) findViewById(R.id.rv_form);
        topTitleView = (RecyclerView) findViewById(R.id.rv_top_title);
        leftTitleView = (RecyclerView) findViewById(R.id.rv_left_title);

        // 初始化左侧标题
        int rowCount = 0;
        // cellGrid and columnCount are still empty at this point, so both strips start with no
        // labels. The handler fills them from each parsed grid.
        leftTitleView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        leftTitles = new ArrayList<>();
        for (int i = 0; i < cellGrid.size(); i++) {
            leftTitles.add(String.valueOf(++rowCount));
        }
        leftTitleAdapter = new TitleAdapter(leftTitles, true);
        leftTitleView.setAdapter(leftTitleAdapter);

        // 初始化顶部标题
        topTitleView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        topTitles = new ArrayList<>();
        int columnNumber = 0;
        for (int j = 0; j < columnCount; j++) {
            topTitles.add(String.valueOf(++columnNumber));
        }
        topTitleAdapter = new TitleAdapter(topTitles, false);
        topTitleView.setAdapter(topTitleAdapter);

        // 初始化表格
        FormLayoutManager layoutManager = new FormLayoutManager(columnCount, formView);
        // The layout manager is built with columnCount 0. The handler sets the real column count
        // and calls relayout when a grid arrives.
        formView.setLayoutManager(layoutManager);
        formView.setItemAnimator(null); // FormLayoutManager places the cells itself; a change animation would keep a second holder of an edited cell and throw
        formAdapter = new ExcelCellAdapter();
        formView.setAdapter(formAdapter);

        // The grid and both number strips are registered with one ScrollSync instance.
        ScrollSync sync = new ScrollSync();
        sync.add(formView);
        sync.add(topTitleView);
        sync.add(leftTitleView);

        // An empty sourceUrl means no recognition result is stored yet, so the image is uploaded.
        // Otherwise the stored result is parsed at once, and the user is also asked whether to
        // recognize the image again.
        if (TextUtils.isEmpty(scanProcess.sourceUrl)) {
            new OcrUploadThread().start();
        } else {
            new TableParseThread().start();
            // 询问是否重新识别表格
            final WarningDialog warningDialog = new WarningDialog(this, "", getString(R.string.warning_ocr_again), getString(R.string.warning_cancel), getString(R.string.warning_ok));
            warningDialog.show();
            // onCancel starts a new upload alongside the parse already running. Both build the
            // grid under the activity lock, and whichever message the handler receives last
            // decides what is shown. onConfirm keeps the stored result.
            warningDialog.listener = new WarningDialog.ButtonCallback() {
                @Override
                public void onConfirm() {

                }

                @Override
                public void onCancel() {
                    new OcrUploadThread().start();
                }
            };
        }

        // setTextSize with a bare number uses sp: 13 sp on xxhdpi screens and 14 sp otherwise.
        int textSize = DeviceUtils.isXxhdpi() ? 13 : 14;
        hintView.setTextSize(textSize);
    }

    /**
     * Turns the stored JSON into a row-major grid in which every row holds columnCount cells. The
     * JSON gives 1-based rows and columns counted within the header, body or footer section. The
     * grid uses 0-based absolute rows: header first, then body, then footer. Only the first form
     * of the first page that has forms feeds the grid. Returns null when there are no cells or any
     * step throws. Also records the section bounds in parsedHeaderRowCount and
     * parsedBottomRowStart.
     */
    private List<List<Cell>> buildCellGrid() {
        // The local headerRowCount and bottomRowStart shadow the fields of the same names, so a
        // parse on a worker thread never writes the bounds the save paths use. The values reach
        // those fields only through parsedHeaderRowCount, parsedBottomRowStart and the handler.
        try {
            int headerRowCount = 0, bottomRowStart = 0;
            List<Table> excelData = new ArrayList<>();
            String jsonText = scanProcess.sourceUrl;
            // The JSON is an array of pages, each with an optional forms array. Every form is read
            // into a Table in page order, and a page without forms is skipped. A page element that
            // is not an object yields null, the next call then throws, and the outer catch turns
            // the whole parse into null.
            if (!TextUtils.isEmpty(jsonText)) {
                JSONArray jsonArray = new JSONArray(jsonText);
                if (jsonArray.length() > 0) {
                    for (int pageIndex = 0; pageIndex < jsonArray.length(); pageIndex++) {
                        JSONObject pageObject = jsonArray.optJSONObject(pageIndex);
                        JSONArray formsArray = pageObject.optJSONArray("forms");
                        if (formsArray != null && formsArray.length() > 0) {
                            for (int formIndex = 0; formIndex < formsArray.length(); formIndex++) {
                                JSONObject formObject = formsArray.optJSONObject(formIndex);

                                Table excel = new Table();
                                excel.fromJson(formObject);
                                excelData.add(excel);
                            }
                        }
                    }
                }
            }

            List<Cell> allCells = new ArrayList<>();
            // Only excelData.get(0) feeds the grid. Any other forms stay in the JSON but are not
            // shown.
            if (excelData.size() > 0) {
                Table excel = excelData.get(0);
                List<Cell> headerCells = excel.headerCells;
                headerRowCount = 0;
                if (headerCells != null) {
                    for (int headerIndex = 0; headerIndex < headerCells.size(); headerIndex++) {
                        Cell headerCell = headerCells.get(headerIndex);
                        List<Integer> rowsList = headerCell.rows;
                        List<Integer> colsList = headerCell.cols;

                        List<Integer> resultRows = new ArrayList<>();
                        List<Integer> resultCols = new ArrayList<>();
                        Cell mergeCell = new Cell();
                        // The two lists are handed to setRange while still empty, and are filled
                        // and sorted afterwards through the same references.
                        mergeCell.setRange(resultCols, resultRows, headerCell.text);
                        // A cell read from the JSON is its own origin. This is what sends a
                        // long-press on it down the modifiedCells path.
                        mergeCell.origin = mergeCell;
                        allCells.add(mergeCell);

                        // maxRow starts at the first listed row, and the loop raises it, so a cell
                        // whose rows are not listed in ascending order is still measured by its
                        // largest row.
                        int maxRow = rowsList.get(0) - 1; // 最后一行的索引值
                        for (int rowIndex = 0; rowIndex < rowsList.size(); rowIndex++) {
                            int row = rowsList.get(rowIndex) - 1;
                            if (row > maxRow) {
                                maxRow = row;
                            }
                            resultRows.add(row);
                        }
                        for (int colIndex = 0; colIndex < colsList.size(); colIndex++) {
                            int col = colsList.get(colIndex) - 1;
                            resultCols.add(col);
                        }

                        // headerRowCount ends one past the lowest 0-based header row. For example,
                        // a header whose cells reach JSON row 2 gives 2 header rows.
                        if (maxRow >= headerRowCount) {
                            headerRowCount = maxRow + 1;
                        }

                        // Rows and columns are sorted ascending so that index 0 is the top-left
                        // and the last index is the bottom-right of the span. Grid placement and
                        // border drawing both read the lists in that order.
                        Collections.sort(resultRows, new Comparator<Integer>() {
                            @Override
                            public int compare(Integer lhs, Integer rhs) {
                                return lhs - rhs;
                            }
                        });

                        Collections.sort(resultCols, new Comparator<Integer>() {
                            @Override
                            public int compare(Integer lhs, Integer rhs) {
                                return lhs - rhs;
                            }
                        });
                    }
                }

                List<Cell> bodyCells = excel.bodyCells;
                // Body rows are shifted down by the header height. bottomRowStart starts at that
                // height, so an empty body puts the footer directly after the header.
                bottomRowStart = headerRowCount;
                if (bodyCells != null) {
                    for (int bodyIndex = 0; bodyIndex < bodyCells.size(); bodyIndex++) {
                        Cell headerCell = bodyCells.get(bodyIndex);
                        List<Integer> rowsList = headerCell.rows;
                        List<Integer> colsList = headerCell.cols;

                        List<Integer> resultRows = new ArrayList<>();
                        List<Integer> resultCols = new ArrayList<>();
                        Cell mergeCell = new Cell();
                        mergeCell.setRange(resultCols, resultRows, headerCell.text);
                        mergeCell.origin = mergeCell;
                        allCells.add(mergeCell);

                        // Example: with 2 header rows, body row 1 becomes grid row 2. A body cell
                        // spanning body rows 2 to 3 becomes grid rows 3 to 4 and moves
                        // bottomRowStart to 5.
                        int maxRow = rowsList.get(0) - 1 + headerRowCount; // 最后一行的索引值
                        for (int rowIndex = 0; rowIndex < rowsList.size(); rowIndex++) {
                            int row = rowsList.get(rowIndex) - 1 + headerRowCount;
                            if (row > maxRow) {
                                maxRow = row;
                            }
                            resultRows.add(row);
                        }
                        for (int colIndex = 0; colIndex < colsList.size(); colIndex++) {
                            int col = colsList.get(colIndex) - 1;
                            resultCols.add(col);
                        }

                        if (maxRow >= bottomRowStart) {
                            bottomRowStart = maxRow + 1;
                        }

                        Collections.sort(resultRows, new Comparator<Integer>() {
                            @Override
                            public int compare(Integer lhs, Integer rhs) {
                                return lhs - rhs;
                            }
                        });

                        Collections.sort(resultCols, new Comparator<Integer>() {
                            @Override
                            public int compare(Integer lhs, Integer rhs) {
                                return lhs - rhs;
                            }
                        });
                    }
                }

                // Footer rows are shifted by bottomRowStart and change neither bound. With
                // bottomRowStart 5, footer row 1 becomes grid row 5.
                List<Cell> footerCells = excel.footerCells;
                if (footerCells != null) {
                    for (int footerIndex = 0; footerIndex < footerCells.size(); footerIndex++) {
                        Cell headerCell = footerCells.get(footerIndex);
                        List<Integer> rowsList = headerCell.rows;
                        List<Integer> colsList = headerCell.cols;

                        List<Integer> resultRows = new ArrayList<>();
                        List<Integer> resultCols = new ArrayList<>();
                        Cell mergeCell = new Cell();
                        mergeCell.origin = mergeCell;
                        mergeCell.setRange(resultCols, resultRows, headerCell.text);
                        allCells.add(mergeCell);

                        for (int rowIndex = 0; rowIndex < rowsList.size(); rowIndex++) {
                            int row = rowsList.get(rowIndex) - 1 + bottomRowStart;
                            resultRows.add(row);
                        }
                        for (int colIndex = 0; colIndex < colsList.size(); colIndex++) {
                            int col = colsList.get(colIndex) - 1;
                            resultCols.add(col);
                        }

                        Collections.sort(resultRows, new Comparator<Integer>() {
                            @Override
                            public int compare(Integer lhs, Integer rhs) {
                                return lhs - rhs;
                            }
                        });

                        Collections.sort(resultCols, new Comparator<Integer>() {
                            @Override
                            public int compare(Integer lhs, Integer rhs) {
                                return lhs - rhs;
                            }
                        });
                    }
                }
            }

            List<List<Cell>> result = new ArrayList<>();
            // matrix maps a grid row to a map of columns, so only positions covered by some cell
            // get entries. Gaps are filled in the final pass.
            Map<Integer, HashMap<Integer, Cell>> matrix = new HashMap<>();

            int maxRow = 0; // 行的最大索引
            int maxCol = 0; // 列的最大索引

            if (allCells.size() > 0) {
                // Sorting by top row, then by left column, fixes the order in which overlapping
                // cells overwrite one another in the matrix. A cell with an empty rows or cols
                // list makes get(0) throw, and the outer catch turns the whole parse into null.
                Collections.sort(allCells, new Comparator<Cell>() {
                    @Override
                    public int compare(Cell lhs, Cell rhs) {
                        int row = lhs.rows.get(0) - rhs.rows.get(0);
                        if (row == 0) {
                            int col = lhs.cols.get(0) - rhs.cols.get(0);
                            return col;
                        }
                        return row;
                    }
                });

                for (int index = 0; index < allCells.size(); index++) {
                    Cell cell = allCells.get(index);
                    List<Integer> rowsList = cell.rows;
                    List<Integer> colsList = cell.cols;
                    int bottomRow = rowsList.get(rowsList.size() - 1); // 最后一行
                    int topRow = rowsList.get(0); // 第一行
                    int rightCol = colsList.get(colsList.size() - 1); // 最右列
                    int leftCol = colsList.get(0); // 最左列

                    // Walks every position of the cell's bounding rectangle, from its first to its
                    // last row and column, so a span listed as rows 2 and 4 also covers row 3.
                    for (int rowIndex = 0; rowIndex <= (bottomRow - topRow); rowIndex++) {
                        for (int colIndex = 0; colIndex <= (rightCol - leftCol); colIndex++) {
                            HashMap<Integer, Cell> column = matrix.get(topRow + rowIndex);
                            if (column == null) {
                                column = new HashMap<>();
                                matrix.put(topRow + rowIndex, column);
                            }

                            // The top-left position holds the cell itself. Every other covered
                            // position holds a new placeholder with the same range lists, empty
                            // text and origin pointing back, so a long-press anywhere in a merged
                            // span edits the one origin cell. Example: a cell on rows 0 to 1 and
                            // columns 2 to 3 puts itself at (0,2) and placeholders at (0,3), (1,2)
                            // and (1,3). A later cell covering the same position replaces what is
                            // there.
                            if (colIndex == 0 && rowIndex == 0) {
                                column.put(leftCol + colIndex, cell);
                            } else {
                                Cell mergeCell = new Cell();
                                mergeCell.setRange(cell.cols, cell.rows, "");
                                mergeCell.origin = cell;
                                column.put(leftCol + colIndex, mergeCell);
                            }
                        }
                    }

                    // The grid size comes from the largest last row and the largest last column
                    // over all cells.
                    int rightBottomRow = rowsList.get(rowsList.size() - 1); // 最后一行
                    int rightBottomCol = colsList.get(colsList.size() - 1); // 最右列
                    if (rightBottomRow > maxRow) {
                        maxRow = rightBottomRow;
                    }
                    if (rightBottomCol > maxCol) {
                        maxCol = rightBottomCol;
                    }
                }

                // Stored before the dense pass. The callers read these while still holding the
                // activity lock, so a parse on the other worker thread cannot overwrite them in
                // between.
                parsedHeaderRowCount = headerRowCount;
                parsedBottomRowStart = bottomRowStart;

                // Builds a dense grid of (maxRow + 1) rows by (maxCol + 1) columns. For example, a
                // largest row of 4 and a largest column of 2 give 5 rows of 3 cells each, which is
                // the full rectangle the adapter and FormLayoutManager rely on.
                for (int rowIndex = 0; rowIndex <= maxRow; rowIndex++) {
                    for (int colIndex = 0; colIndex <= maxCol; colIndex++) {
                        Cell cell = null;
                        // A row with no covered positions has no map, so matrix.get returns null
                        // and the chained get throws. The catch leaves cell null, and the gap is
                        // filled below.
                        try {
                            cell = matrix.get(rowIndex).get(colIndex);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        List<Cell> rowList = null;
                        // result.get throws on the first column of each row, because rows are
                        // appended only here and in order. The catch leaves rowList null, so the
                        // new row is appended at exactly rowIndex.
                        try {
                            rowList = result.get(rowIndex);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (rowList == null) {
                            rowList = new ArrayList<>();
                            result.add(rowList);
                        }
                        // Gap cells get a one-position range and empty text, and no origin is
                        // assigned here. That routes a long-press on them to the editedCells path.
                        if (cell == null) {
                            cell = new Cell();

                            List<Integer> rowsList = new ArrayList<>();
                            rowsList.add(rowIndex);
                            List<Integer> colsList = new ArrayList<>();
                            colsList.add(colIndex);

                            cell.setRange(colsList, rowsList, "");
                        }
                        rowList.add(cell);
                    }
                }
            } else {
                // A parse with no cells at all, including an empty or absent JSON, gives null. The
                // worker threads report that as no data.
                return null;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logException(AppLogger.errorTag, e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // With no pending edits the activity just closes. It passes RESULT_OK only when a new
        // recognition result was stored during this visit.
        if (modifiedCells.size() == 0 && editedCells.size() == 0) {
            if (dataChanged) {
                setResult(RESULT_OK);
            }
            finish();
            return;
        }

        // 保存编辑
        WarningDialog warningDialog = new WarningDialog(this, "", getString(R.string.warning_save_edit), getString(R.string.warning_ok), getString(R.string.warning_cancel));
        // Both buttons close the activity. onConfirm first writes the edits into the record;
        // onCancel drops them.
        warningDialog.show();
        warningDialog.listener = new WarningDialog.ButtonCallback() {
            @Override
            public void onConfirm() {
                try {
                    // The stored JSON is reparsed from its string rather than rebuilt from the
                    // grid. The edits are then applied to each form in it, using the section
                    // bounds of the grid on screen, which came from the first form.
                    try {
                        List<Table> excelData = new ArrayList<>();
                        String jsonText = scanProcess.sourceUrl;
                        if (!TextUtils.isEmpty(jsonText)) {
                            JSONArray jsonArray = new JSONArray(jsonText);
                            if (jsonArray.length() > 0) {
                                for (int pageIndex = 0; pageIndex < jsonArray.length(); pageIndex++) {
                                    JSONObject pageObject = jsonArray.optJSONObject(pageIndex);
                                    JSONArray formsArray = pageObject.optJSONArray("forms");
                                    if (formsArray != null && formsArray.length() > 0) {
                                        for (int formIndex = 0; formIndex < formsArray.length(); formIndex++) {
                                            JSONObject formObject = formsArray.optJSONObject(formIndex);

                                            Table excel = new Table();
                                            excel.fromJson(formObject);

                                            // 1、新增编辑的内容
                                            for (int index = 0; index < editedCells.size(); index++) {
                                                // Each gap cell with text becomes a new one-position
                                                // cell in the section its grid row falls in,
                                                // converted back to 1-based section rows. Example:
                                                // with headerRowCount 2 and bottomRowStart 5, grid
                                                // row 1 becomes header row 2, grid row 3 becomes
                                                // body row 2 and grid row 6 becomes footer row 2;
                                                // column 0 becomes column 1.
                                                Cell cell = editedCells.get(index);
                                                int row = cell.rows.get(0);

                                                if (row < headerRowCount) { // 在标题中
                                                    List<Integer> resultRows = new ArrayList<>();
                                                    resultRows.add(row + 1);
                                                    List<Integer> resultCols = new ArrayList<>();
                                                    resultCols.add(cell.cols.get(0) + 1);

                                                    Cell mergeCell = new Cell();
                                                    mergeCell.setRange(resultCols, resultRows, cell.text);
                                                    List<Cell> headerCells = excel.headerCells;
                                                    if (headerCells == null) {
                                                        headerCells = new ArrayList<>();
                                                        excel.headerCells = headerCells;
                                                    }
                                                    headerCells.add(mergeCell);
                                                } else if (row < bottomRowStart) { // 在中间
                                                    List<Integer> resultRows = new ArrayList<>();
                                                    resultRows.add(row - headerRowCount + 1);
                                                    List<Integer> resultCols = new ArrayList<>();
                                                    resultCols.add(cell.cols.get(0) + 1);

                                                    Cell mergeCell = new Cell();
                                                    mergeCell.setRange(resultCols, resultRows, cell.text);
                                                    List<Cell> bodyCells = excel.bodyCells;
                                                    if (bodyCells == null) {
                                                        bodyCells = new ArrayList<>();
                                                        excel.bodyCells = bodyCells;
                                                    }
                                                    bodyCells.add(mergeCell);
                                                } else {
                                                    List<Integer> resultRows = new ArrayList<>();
                                                    resultRows.add(row - bottomRowStart + 1);
                                                    List<Integer> resultCols = new ArrayList<>();
                                                    resultCols.add(cell.cols.get(0) + 1);

                                                    Cell mergeCell = new Cell();
                                                    mergeCell.setRange(resultCols, resultRows, cell.text);
                                                    List<Cell> footerCells = excel.footerCells;
                                                    if (footerCells == null) {
                                                        footerCells = new ArrayList<>();
                                                        excel.footerCells = footerCells;
                                                    }
                                                    footerCells.add(mergeCell);
                                                }
                                            }

                                            // 2、更新修改的内容
                                            for (int index = 0; index < modifiedCells.size(); index++) {
                                                // Each changed origin cell is matched to the JSON
                                                // cell in its section whose smallest row and column
                                                // equal its top-left position, converted back to
                                                // 1-based section coordinates. Only the first match
                                                // gets the text, and a cell with no match changes
                                                // nothing.
                                                Cell cell = modifiedCells.get(index);
                                                int row = cell.rows.get(0);
                                                int col = cell.cols.get(0);

                                                if (row < headerRowCount) { // 在标题中
                                                    List<Cell> headerCells = excel.headerCells;
                                                    if (headerCells != null && headerCells.size() > 0) {
                                                        for (int i = 0; i < headerCells.size(); i++) {
                                                            Cell cellItem = headerCells.get(i);
                                                            // Sorting each candidate's lists in place makes
                                                            // get(0) its smallest row and column before the
                                                            // comparison.
                                                            Collections.sort(cellItem.rows, new Comparator<Integer>() {
                                                                @Override
                                                                public int compare(Integer lhs, Integer rhs) {
                                                                    return lhs - rhs;
                                                                }
                                                            });
                                                            Collections.sort(cellItem.cols, new Comparator<Integer>() {
                                                                @Override
                                                                public int compare(Integer lhs, Integer rhs) {
                                                                    return lhs - rhs;
                                                                }
                                                            });
                                                            // The Integer from the list is unboxed to compare
                                                            // with the int on the right, so this is a comparison
                                                            // of values.
                                                            if (cellItem.rows.get(0) == row + 1 && cellItem.cols.get(0) == col + 1) {
                                                                cellItem.text = cell.text;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                } else if (row < bottomRowStart) { // 在中间
                                                    List<Cell> bodyCells = excel.bodyCells;
                                                    if (bodyCells != null && bodyCells.size() > 0) {
                                                        for (int i = 0; i < bodyCells.size(); i++) {
                                                            Cell cellItem = bodyCells.get(i);
                                                            Collections.sort(cellItem.rows, new Comparator<Integer>() {
                                                                @Override
                                                                public int compare(Integer lhs, Integer rhs) {
                                                                    return lhs - rhs;
                                                                }
                                                            });
                                                            Collections.sort(cellItem.cols, new Comparator<Integer>() {
                                                                @Override
                                                                public int compare(Integer lhs, Integer rhs) {
                                                                    return lhs - rhs;
                                                                }
                                                            });
                                                            if (cellItem.rows.get(0) == row - headerRowCount + 1 && cellItem.cols.get(0) == col + 1) {
                                                                cellItem.text = cell.text;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    List<Cell> footerCells = excel.footerCells;
                                                    if (footerCells != null && footerCells.size() > 0) {
                                                        for (int i = 0; i < footerCells.size(); i++) {
                                                            Cell cellItem = footerCells.get(i);
                                                            Collections.sort(cellItem.rows, new Comparator<Integer>() {
                                                                @Override
                                                                public int compare(Integer lhs, Integer rhs) {
                                                                    return lhs - rhs;
                                                                }
                                                            });
                                                            Collections.sort(cellItem.cols, new Comparator<Integer>() {
                                                                @Override
                                                                public int compare(Integer lhs, Integer rhs) {
                                                                    return lhs - rhs;
                                                                }
                                                            });
                                                            if (cellItem.rows.get(0) == row - bottomRowStart + 1 && cellItem.cols.get(0) == col + 1) {
                                                                cellItem.text = cell.text;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // The form is collected after the edits are applied,
                                            // whether or not any of them landed in it.
                                            excelData.add(excel);
                                        }
                                    }
                                }
                            }
                        }

                        // Each collected form is written as a page whose forms array holds just
                        // that form, so the saved JSON has one page per form. A null toJson result
                        // leaves that page with an empty forms array.
                        JSONArray jsonArray = new JSONArray();
                        for (int index = 0; index < excelData.size(); index++) {
                            JSONObject pageObject = new JSONObject();
                            JSONArray formsArray = new JSONArray();
                            Table excel = excelData.get(index);
                            JSONObject formObject = excel.toJson();
                            if (formObject != null) {
                                formsArray.put(formObject);
                            }
                            pageObject.put("forms", formsArray);
                            jsonArray.put(pageObject);
                        }
                        String jsonString = jsonArray.toString();
                        // The record is updated in memory before the write, so a later parse or
                        // export in this activity sees the saved text.
                        scanProcess.sourceUrl = jsonString;
                        ScanDatabase db = new ScanDatabase(MyApplication.getInstance());
                        db.open();
                        db.updateProcess(scanProcess);
                        db.close();

                        // The lists are cleared only after the write succeeds. A failure is logged
                        // and the activity still closes.
                        editedCells.clear();
                        modifiedCells.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLogger.logException(AppLogger.errorTag, e.getMessage(), e);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (dataChanged) {
                    setResult(RESULT_OK);
                }
                finish();
            }

            @Override
            public void onCancel() {
                if (dataChanged) {
                    setResult(RESULT_OK);
                }
                finish();
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.ll_hint:
                // Panel visibility decides the direction: the panel becomes VISIBLE as an expand
                // starts and GONE only as a collapse ends.
                if (photoLayout.getVisibility() == View.VISIBLE) {
                    collapseAnimator.start();
                } else {
                    expandAnimator.start();
                }
                break;
            case R.id.ll_menu:
                // Sharing with no pending edits checks membership first. A loaded profile without
                // a valid membership expiry opens MemberActivity tagged with the TABLE feature. A
                // profile that cannot be loaded lets the export go ahead.
                if (modifiedCells.size() == 0 && editedCells.size() == 0) {
                    ArrayList<String> invalidFeatures = new ArrayList<>();
                    UserProfile profile = CloudApi.getInstance().loadAccount(invalidFeatures, false);
                    if (profile != null) {
                        String vipExpire = profile.getValidVipExpireDate();
                        if (TextUtils.isEmpty(vipExpire)) { // 非会员
                            Intent intent = new Intent(this, MemberActivity.class);
                            intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.TABLE.name());
                            startActivity(intent);
                            return;
                        }
                    }
                    new ExcelExportThread().start();
                    return;
                }

                // With pending edits the user is asked to save first, because the export reads the
                // stored JSON and would leave the edits out.
                final WarningDialog warningDialog = new WarningDialog(this, "", getString(R.string.warning_save_edit), getString(R.string.warning_ok), getString(R.string.warning_cancel));
                warningDialog.show();
                warningDialog.listener = new WarningDialog.ButtonCallback() {
                    @Override
                    public void onConfirm() {
                        // This save body is the same as the one in onBackPressed, including one
                        // page per form in the output and the use of the on-screen section bounds.
                        try {
                            try {
                                List<Table> excelData = new ArrayList<>();
                                String jsonText = scanProcess.sourceUrl;
                                if (!TextUtils.isEmpty(jsonText)) {
                                    JSONArray jsonArray = new JSONArray(jsonText);
                                    if (jsonArray.length() > 0) {
                                        for (int pageIndex = 0; pageIndex < jsonArray.length(); pageIndex++) {
                                            JSONObject pageObject = jsonArray.optJSONObject(pageIndex);
                                            JSONArray formsArray = pageObject.optJSONArray("forms");
                                            if (formsArray != null && formsArray.length() > 0) {
                                                for (int formIndex = 0; formIndex < formsArray.length(); formIndex++) {
                                                    JSONObject formObject = formsArray.optJSONObject(formIndex);

                                                    Table excel = new Table();
                                                    excel.fromJson(formObject);

                                                    // 1、新增编辑的内容
                                                    for (int index = 0; index < editedCells.size(); index++) {
                                                        Cell cell = editedCells.get(index);
                                                        int row = cell.rows.get(0);

                                                        if (row < headerRowCount) { // 在标题中
                                                            List<Integer> resultRows = new ArrayList<>();
                                                            resultRows.add(row + 1);
                                                            List<Integer> resultCols = new ArrayList<>();
                                                            resultCols.add(cell.cols.get(0) + 1);

                                                            Cell mergeCell = new Cell();
                                                            mergeCell.setRange(resultCols, resultRows, cell.text);
                                                            List<Cell> headerCells = excel.headerCells;
                                                            if (headerCells == null) {
                                                                headerCells = new ArrayList<>();
                                                                excel.headerCells = headerCells;
                                                            }
                                                            headerCells.add(mergeCell);
                                                        } else if (row < bottomRowStart) { // 在中间
                                                            List<Integer> resultRows = new ArrayList<>();
                                                            resultRows.add(row - headerRowCount + 1);
                                                            List<Integer> resultCols = new ArrayList<>();
                                                            resultCols.add(cell.cols.get(0) + 1);

                                                            Cell mergeCell = new Cell();
                                                            mergeCell.setRange(resultCols, resultRows, cell.text);
                                                            List<Cell> bodyCells = excel.bodyCells;
                                                            if (bodyCells == null) {
                                                                bodyCells = new ArrayList<>();
                                                                excel.bodyCells = bodyCells;
                                                            }
                                                            bodyCells.add(mergeCell);
                                                        } else {
                                                            List<Integer> resultRows = new ArrayList<>();
                                                            resultRows.add(row - bottomRowStart + 1);
                                                            List<Integer> resultCols = new ArrayList<>();
                                                            resultCols.add(cell.cols.get(0) + 1);

                                                            Cell mergeCell = new Cell();
                                                            mergeCell.setRange(resultCols, resultRows, cell.text);
                                                            List<Cell> footerCells = excel.footerCells;
                                                            if (footerCells == null) {
                                                                footerCells = new ArrayList<>();
                                                                excel.footerCells = footerCells;
                                                            }
                                                            footerCells.add(mergeCell);
                                                        }
                                                    }

                                                    // 2、更新修改的内容
                                                    for (int index = 0; index < modifiedCells.size(); index++) {
                                                        Cell cell = modifiedCells.get(index);
                                                        int row = cell.rows.get(0);
                                                        int col = cell.cols.get(0);

                                                        if (row < headerRowCount) { // 在标题中
                                                            List<Cell> headerCells = excel.headerCells;
                                                            if (headerCells != null && headerCells.size() > 0) {
                                                                for (int i = 0; i < headerCells.size(); i++) {
                                                                    Cell cellItem = headerCells.get(i);
                                                                    Collections.sort(cellItem.rows, new Comparator<Integer>() {
                                                                        @Override
                                                                        public int compare(Integer lhs, Integer rhs) {
                                                                            return lhs - rhs;
                                                                        }
                                                                    });
                                                                    Collections.sort(cellItem.cols, new Comparator<Integer>() {
                                                                        @Override
                                                                        public int compare(Integer lhs, Integer rhs) {
                                                                            return lhs - rhs;
                                                                        }
                                                                    });
                                                                    if (cellItem.rows.get(0) == row + 1 && cellItem.cols.get(0) == col + 1) {
                                                                        cellItem.text = cell.text;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        } else if (row < bottomRowStart) { // 在中间
                                                            List<Cell> bodyCells = excel.bodyCells;
                                                            if (bodyCells != null && bodyCells.size() > 0) {
                                                                for (int i = 0; i < bodyCells.size(); i++) {
                                                                    Cell cellItem = bodyCells.get(i);
                                                                    Collections.sort(cellItem.rows, new Comparator<Integer>() {
                                                                        @Override
                                                                        public int compare(Integer lhs, Integer rhs) {
                                                                            return lhs - rhs;
                                                                        }
                                                                    });
                                                                    Collections.sort(cellItem.cols, new Comparator<Integer>() {
                                                                        @Override
                                                                        public int compare(Integer lhs, Integer rhs) {
                                                                            return lhs - rhs;
                                                                        }
                                                                    });
                                                                    if (cellItem.rows.get(0) == row - headerRowCount + 1 && cellItem.cols.get(0) == col + 1) {
                                                                        cellItem.text = cell.text;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            List<Cell> footerCells = excel.footerCells;
                                                            if (footerCells != null && footerCells.size() > 0) {
                                                                for (int i = 0; i < footerCells.size(); i++) {
                                                                    Cell cellItem = footerCells.get(i);
                                                                    Collections.sort(cellItem.rows, new Comparator<Integer>() {
                                                                        @Override
                                                                        public int compare(Integer lhs, Integer rhs) {
                                                                            return lhs - rhs;
                                                                        }
                                                                    });
                                                                    Collections.sort(cellItem.cols, new Comparator<Integer>() {
                                                                        @Override
                                                                        public int compare(Integer lhs, Integer rhs) {
                                                                            return lhs - rhs;
                                                                        }
                                                                    });
                                                                    if (cellItem.rows.get(0) == row - bottomRowStart + 1 && cellItem.cols.get(0) == col + 1) {
                                                                        cellItem.text = cell.text;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }

                                                    excelData.add(excel);
                                                }
                                            }
                                        }
                                    }
                                }

                                JSONArray jsonArray = new JSONArray();
                                for (int index = 0; index < excelData.size(); index++) {
                                    JSONObject pageObject = new JSONObject();
                                    JSONArray formsArray = new JSONArray();
                                    Table excel = excelData.get(index);
                                    JSONObject formObject = excel.toJson();
                                    if (formObject != null) {
                                        formsArray.put(formObject);
                                    }
                                    pageObject.put("forms", formsArray);
                                    jsonArray.put(pageObject);
                                }
                                String jsonString = jsonArray.toString();
                                scanProcess.sourceUrl = jsonString;
                                ScanDatabase db = new ScanDatabase(MyApplication.getInstance());
                                db.open();
                                db.updateProcess(scanProcess);
                                db.close();

                                editedCells.clear();
                                modifiedCells.clear();
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppLogger.logException(AppLogger.errorTag, e.getMessage(), e);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // performClick runs onClick again. After a successful save the lists are
                        // empty and the export branch runs; if the save threw, the lists are still
                        // full and this dialog is shown again.
                        menuLayout.performClick();
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling discards the edits. Because edits changed the grid's cells
                        // directly, the stored JSON is parsed again to restore what is shown.
                        // performClick then takes the export branch, which reads the stored JSON
                        // in any case.
                        modifiedCells.clear();
                        editedCells.clear();
                        new TableParseThread().start();
                        menuLayout.performClick();
                    }
                };
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK for request code 0, the record is read again and only its uploadTag is
        // copied into scanProcess; the other fields of the in-memory record are left untouched.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            ScanDatabase scanDatabase = new ScanDatabase(this);
            scanDatabase.open();
            ScanProcess process = scanDatabase.getProcessById(scanProcess.id);
            scanProcess.uploadTag = process.uploadTag;
            scanDatabase.close();
        }
    }

    /**
     * Shows the 1-based row or column numbers of the grid. isLeft picks the vertical or the
     * horizontal label layout.
     */
    final class TitleAdapter extends RecyclerView.Adapter<TitleAdapter.TitleViewHolder> {
        private List<String> items;
        private boolean isLeft;

        public TitleAdapter(List<String> items, boolean isLeft) {
            // The list is kept by reference. The handler clears and refills this same list and
            // then calls notifyDataSetChanged.
            this.items = items;
            this.isLeft = isLeft;
        }

        @Override
        public TitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(isLeft ? R.layout.recycler_bdexcel_left_title : R.layout.recycler_bdexcel_top_title, parent, false);
            return new TitleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TitleViewHolder holder, int position) {
            String text = items.get(position);
            holder.titleText.setText(text);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public final class TitleViewHolder extends RecyclerView.ViewHolder {
            public TextView titleText;

            public TitleViewHolder(View itemView) {
                super(itemView);
                titleText = (TextView) itemView.findViewById(R.id.tv_txt);
            }
        }
    }

    /**
     * Binds one item per grid position in row-major order, reading cellGrid and columnCount from
     * the activity. It holds no data of its own, so those fields must change before
     * notifyDataSetChanged is called.
     */
    final class ExcelCellAdapter extends RecyclerView.Adapter<ExcelCellAdapter.CellViewHolder> {
        @Override
        public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(BDExcelActivity.this).inflate(R.layout.recycler_bdexcel_item, parent, false);
            return new CellViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final CellViewHolder holder, int position) {
            // Example: with columnCount 4, position 9 is row 2, column 1.
            int row = position / columnCount;
            int col = position % columnCount;

            Cell cell = cellGrid.get(row).get(col);
            String content = cell.text;
            holder.cellText.setText(content);

            // The range lists are sorted ascending, so their last entries are the span's bottom
            // row and right column. Placeholders share these lists with their origin.
            List<Integer> rowsList = cell.rows;
            List<Integer> colsList = cell.cols;

            int bottomRow = rowsList.get(rowsList.size() - 1); // 最后一行
            int rightCol = colsList.get(colsList.size() - 1); // 最右列
            // Only positions on the span's right edge draw a right border, and only those on its
            // bottom row draw a bottom border, so a merged span shows a single outline. Example: a
            // span on rows 2 to 3 and columns 0 to 1 draws nothing at (2,0), right at (2,1),
            // bottom at (3,0) and both at (3,1).
            if (row == bottomRow && col == rightCol) {
                holder.bottomBorder.setVisibility(View.VISIBLE);
                holder.rightBorder.setVisibility(View.VISIBLE);
            } else if (row == bottomRow) {
                holder.bottomBorder.setVisibility(View.VISIBLE);
                holder.rightBorder.setVisibility(View.GONE);
            } else if (col == rightCol) {
                holder.bottomBorder.setVisibility(View.GONE);
                holder.rightBorder.setVisibility(View.VISIBLE);
            } else {
                holder.bottomBorder.setVisibility(View.GONE);
                holder.rightBorder.setVisibility(View.GONE);
            }

            // A new listener is set on every bind because the holder is reused for other
            // positions.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The position is read when the press happens rather than captured at bind
                    // time, since items can move after binding. A negative value means the view no
                    // longer has an adapter position, and the press is not consumed.
                    int position = formView.getChildAdapterPosition(v);
                    if (position < 0) {
                        return false;
                    }
                    int row = position / columnCount;
                    int col = position % columnCount;

                    final Cell cell = cellGrid.get(row).get(col);
                    final Cell origin = cell.origin;
                    final String text;
                    final int rowIndex, colIndex;
                    // For a placeholder or a JSON cell, the dialog works on the origin, showing
                    // its text and its top-left position numbered from 1. A gap cell with no
                    // origin is edited directly.
                    if (origin != null) {
                        text = TextUtils.isEmpty(origin.text) ? "" : origin.text;
                        rowIndex = origin.rows.get(0);
                        colIndex = origin.cols.get(0);
                    } else {
                        text = TextUtils.isEmpty(cell.text) ? "" : cell.text;
                        rowIndex = cell.rows.get(0);
                        colIndex = cell.cols.get(0);
                    }

                    final InputDialog inputDialog = new InputDialog(BDExcelActivity.this,
                            getString(R.string.bdexcel_input_title, String.valueOf(rowIndex + 1), String.valueOf(colIndex + 1)),
                            getString(R.string.bdexcel_input_hint), text,
                            getString(R.string.warning_cancel), getString(R.string.warning_ok));
                    inputDialog.show();
                    inputDialog.listener = new InputDialog.InputListener() {
                        @Override
                        public void onConfirm(String text2) {
                            // Null or empty input is treated as an empty string, and unchanged
                            // text records nothing.
                            if (TextUtils.isEmpty(text2)) {
                                text2 = "";
                            }
                            if (text2.equals(text)) { // 文字没有变化
                                return;
                            }
                            // Changing an origin cell updates the shared object and lists it once
                            // in modifiedCells. It stays listed even if the text is later set
                            // back, and the save then writes whatever text it holds.
                            if (origin != null) { // 修改表格中已有的内容
                                origin.text = text2;
                                boolean contains = false;
                                for (int i = 0; i < modifiedCells.size(); i++) {
                                    if (modifiedCells.get(i) == origin) {
                                        contains = true;
                                        break;
                                    }
                                }
                                if (!contains) {
                                    modifiedCells.add(origin);
                                }
                            } else { // 对没有字的表格编辑
                                // A gap cell is listed in editedCells while it has text and
                                // removed when cleared, so saving appends only gap cells that
                                // still hold text.
                                cell.text = text2;
                                if (TextUtils.isEmpty(text2)) {
                                    for (int i = 0; i < editedCells.size(); i++) {
                                        Cell item = editedCells.get(i);
                                        if (item == cell) {
                                            editedCells.remove(item);
                                            break;
                                        }
                                    }
                                } else {
                                    boolean contains = false;
                                    for (int i = 0; i < editedCells.size(); i++) {
                                        if (editedCells.get(i) == cell) {
                                            contains = true;
                                            break;
                                        }
                                    }
                                    if (!contains) {
                                        editedCells.add(cell);
                                    }
                                }
                            }

                            // The visible text lives on the cell at the top-left of the span,
                            // which for an origin is the origin itself, so only that one item is
                            // refreshed. Its position is rowIndex * columnCount + colIndex; for
                            // example, row 1, column 2 of a 4-column grid is item 6.
                            Cell newCell = cellGrid.get(rowIndex).get(colIndex);
                            newCell.text = text2;
                            formAdapter.notifyItemChanged(rowIndex * columnCount + colIndex);
                        }
                    };
                    // Returning true consumes the long press.
                    return true;
                }
            });
        }

        @Override
        public void onViewRecycled(CellViewHolder holder) {
            super.onViewRecycled(holder);
        }

        @Override
        public int getItemCount() {
            // Zero until the first grid arrives, because columnCount is still 0 and cellGrid is
            // empty.
            return cellGrid.size() * columnCount;
        }

        final class CellViewHolder extends RecyclerView.ViewHolder {
            public TextView cellText;
            private View rightBorder, bottomBorder;

            public CellViewHolder(View itemView) {
                super(itemView);
                cellText = (TextView) itemView.findViewById(R.id.tv_txt);
                rightBorder = itemView.findViewById(R.id.v_right);
                bottomBorder = itemView.findViewById(R.id.v_bottom);
            }
        }
    }

    /**
     * Parses the stored JSON off the UI thread and posts either the grid or an error to the
     * handler.
     */
    final class TableParseThread extends Thread {
        public TableParseThread() {
            // Shows the loading dialog on the thread that constructs this object, before run
            // starts. Every construction here happens on the UI thread.
            loadingDialog.show();
        }

        @Override
        public void run() {
            super.run();

            Message message = handler.obtainMessage();
            try {
                message.what = 0;
                List<List<Cell>> result;
                // This lock on the activity is shared with OcrUploadThread, so the parse and the
                // copying of the parsed bounds into arg1 and arg2 happen as one step.
                synchronized (BDExcelActivity.this) {
                    result = buildCellGrid();
                    message.arg1 = parsedHeaderRowCount;
                    message.arg2 = parsedBottomRowStart;
                }
                // A null or empty grid is turned into an AppException with the text no data, so it
                // reaches the handler as what 1.
                if (result != null && result.size() > 0) {
                    message.obj = result;
                } else {
                    throw new AppException("no data");
                }
            } catch (Exception e) {
                e.printStackTrace();
                message.what = 1;
                String text = null;
                // AppException text is shown as it stands. Any other exception is turned into text
                // by CloudApi.errorMessage.
                if (e instanceof AppException) {
                    text = e.getMessage();
                } else {
                    text = CloudApi.getInstance().errorMessage(e, "");
                }
                message.obj = text;
            }
            // Exactly one message is sent per run, on success or failure, and the handler hides
            // the loading dialog in both cases.
            handler.sendMessage(message);
        }
    }

    /**
     * Sends the image for table recognition, stores the returned JSON on the record, then parses
     * it the same way TableParseThread does.
     */
    final class OcrUploadThread extends Thread {
        public OcrUploadThread() {
            loadingDialog.show();
        }

        @Override
        public void run() {
            super.run();
            Message message = handler.obtainMessage();
            try {
                final CloudApi cloudApi = CloudApi.getInstance();
                // process is the same object as scanProcess, so the sourceUrl set below is the
                // text buildCellGrid reads.
                final ScanProcess process = scanProcess;
                try {
                    String bdExcelPath = imagePath;

                    // The image is loaded scaled, written to a temporary file by
                    // JpegUtil.native_Compress, loaded back, and the temporary file is deleted
                    // before the bitmap is Base64-encoded. The temporary name is the current time
                    // in milliseconds.
                    Bitmap bmp = DrawableUtil.loadBitmapScaled(bdExcelPath, 4096, 3686400);
                    File png = new File(FileUtil.getAppDir(".excel"), System.currentTimeMillis() + ".png");
                    String destPath = png.getAbsolutePath();
                    JpegUtil.native_Compress(bmp, 100, destPath);
                    bmp = DrawableUtil.loadBitmap(destPath);
                    FileUtil.deleteFile(png, true);
                    String dataBase64 = DrawableUtil.encodeBase64(bmp);

                    // The request body is a JSON object whose data field holds the Base64 text of
                    // the image.
                    JSONObject params = new JSONObject();
                    params.put("data", dataBase64);

                    // The post is sent as UTF-8 with an explicit timeout, and the raw response is
                    // logged before it is parsed.
                    String responseText = cloudApi.httpPostWithTimeout("https://ocr.example/api/third/getExcel", params.toString(), null, "utf-8", 120000);
                    AppLogger.logMessage(AppLogger.infoTag, responseText);

                    // 保存解析结果
                    process.sourceUrl = CloudApi.parseResponse(responseText).optString("obj");
                    // sourceUrl was just replaced by the obj field of the parsed response;
                    // org.json optString gives an empty string when obj is missing. The record is
                    // written now, before any parse, so the result is kept even if parsing then
                    // fails.
                    ScanDatabase db = new ScanDatabase(MyApplication.getInstance());
                    db.open();
                    db.updateProcess(process);
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // An AppException passes through unchanged. Anything else becomes an
                    // AppException carrying CloudApi's message, so the outer catch shows that
                    // text.
                    if (e instanceof AppException) {
                        throw e;
                    }
                    throw new AppException(cloudApi.errorMessage(e, null));
                }

                // Set only after the new result is saved. It makes the exit paths return
                // RESULT_OK.
                dataChanged = true;

                // 重新加载页面
                message.what = 0;
                List<List<Cell>> result;
                // Same lock and bound hand-off as in TableParseThread, so this parse cannot
                // interleave with one started there.
                synchronized (BDExcelActivity.this) {
                    result = buildCellGrid();
                    message.arg1 = parsedHeaderRowCount;
                    message.arg2 = parsedBottomRowStart;
                }
                if (result != null && result.size() > 0) {
                    message.obj = result;
                } else {
                    throw new AppException("no data");
                }
            } catch (Exception e) {
                e.printStackTrace();
                message.what = 1;
                String text = null;
                if (e instanceof AppException) {
                    text = e.getMessage();
                } else {
                    text = CloudApi.getInstance().errorMessage(e, "");
                }
                message.obj = text;
            }
            handler.sendMessage(message);
        }
    }

    /**
     * Builds a spreadsheet from the stored JSON, one sheet per form, and opens a share chooser for
     * the file.
     */
    final class ExcelExportThread extends Thread {
        public ExcelExportThread() {
            loadingDialog.show();
        }

        @Override
        public void run() {
            FileOutputStream os = null;
            try {
                List<Table> excelData = new ArrayList<>();
                String jsonText = scanProcess.sourceUrl;
                // When sourceUrl is empty, no file is created and nothing is shared; the loading
                // dialog is still hidden at the end.
                if (!TextUtils.isEmpty(jsonText)) {
                    JSONArray jsonArray = new JSONArray(jsonText);
                    if (jsonArray.length() > 0) {
                        for (int pageIndex = 0; pageIndex < jsonArray.length(); pageIndex++) {
                            JSONObject pageObject = jsonArray.optJSONObject(pageIndex);
                            JSONArray formsArray = pageObject.optJSONArray("forms");
                            if (formsArray != null && formsArray.length() > 0) {
                                for (int formIndex = 0; formIndex < formsArray.length(); formIndex++) {
                                    JSONObject formObject = formsArray.optJSONObject(formIndex);

                                    Table excel = new Table();
                                    excel.fromJson(formObject);
                                    excelData.add(excel);
                                }
                            }
                        }
                    }

                    // The file goes into the app's .excel directory, named by the current time in
                    // milliseconds.
                    final File excelFile = new File(FileUtil.getAppDir(".excel"), System.currentTimeMillis() + ".xls");
                    jxl.WorkbookSettings stream = new jxl.WorkbookSettings();
                    os = new FileOutputStream(excelFile);
                    // The workbook writes through os, which the finally block closes whether or
                    // not writing succeeded.
                    WritableWorkbook workbook = Workbook.createWorkbook(os, stream);
                    if (excelData.size() > 0) {
                        for (int dataIndex = 0; dataIndex < excelData.size(); dataIndex++) {
                            Table excel = excelData.get(dataIndex);

                            // Sheets are named sheet1, sheet2 and so on in form order, each at its
                            // own index. Unlike the grid, every form is exported, not only the
                            // first.
                            WritableSheet sheet = workbook.createSheet("sheet" + (dataIndex + 1), dataIndex);
                            List<Cell> headerCells = excel.headerCells;
                            int headerRowCount = 0;
                            if (headerCells != null) {
                                for (int headerIndex = 0; headerIndex < headerCells.size(); headerIndex++) {
                                    Cell headerCell = headerCells.get(headerIndex);
                                    List<Integer> rowsList = headerCell.rows;
                                    List<Integer> colsList = headerCell.cols;

                                    // jxl's Label takes the column before the row. The text goes
                                    // at the first listed row and column of the JSON cell,
                                    // converted to 0-based.
                                    sheet.addCell(new jxl.write.Label(colsList.get(0) - 1, rowsList.get(0) - 1, headerCell.text));

                                    // The span's bounds are the smallest and largest of its listed
                                    // rows and columns.
                                    int minRow = rowsList.get(0) - 1, maxRow = rowsList.get(0) - 1; // 行范围
                                    int minCol = colsList.get(0) - 1, maxCol = colsList.get(0) - 1; // 列范围
                                    for (int rowIndex = 0; rowIndex < rowsList.size(); rowIndex++) {
                                        int row = rowsList.get(rowIndex) - 1;
                                        if (row > maxRow) {
                                            maxRow = row;
                                        }
                                        if (row < minRow) {
                                            minRow = row;
                                        }
                                    }
                                    for (int colIndex = 0; colIndex < colsList.size(); colIndex++) {
                                        int col = colsList.get(colIndex) - 1;
                                        if (col > maxCol) {
                                            maxCol = col;
                                        }
                                        if (col < minCol) {
                                            minCol = col;
                                        }
                                    }
                                    // Only cells covering more than one row or column are merged;
                                    // a single position needs no merge.
                                    if (minRow < maxRow || minCol < maxCol) {
                                        sheet.mergeCells(minCol, minRow, maxCol, maxRow);
                                    }

                                    // Header height is worked out as in buildCellGrid, but
                                    // separately for each form.
                                    if (maxRow >= headerRowCount) {
                                        headerRowCount = maxRow + 1;
                                    }
                                }
                            }

                            List<Cell> bodyCells = excel.bodyCells;
                            // bodyRowCount starts at the header height, so with no body cells the
                            // footer follows the header directly, matching bottomRowStart in
                            // buildCellGrid.
                            int bodyRowCount = headerRowCount;
                            if (bodyCells != null) {
                                for (int bodyIndex = 0; bodyIndex < bodyCells.size(); bodyIndex++) {
                                    Cell headerCell = bodyCells.get(bodyIndex);
                                    List<Integer> rowsList = headerCell.rows;
                                    List<Integer> colsList = headerCell.cols;

                                    // Only body cells get a style: wrapped text, centred both
                                    // ways, with a thin black border on all sides. A new format
                                    // object is made for each cell.
                                    jxl.write.WritableCellFormat style = new jxl.write.WritableCellFormat();
                                    style.setWrap(true);
                                    style.setAlignment(jxl.format.Alignment.CENTRE);
                                    style.setVerticalAlignment(jxl.format.VerticalAlignment.CENTRE);
                                    style.setBorder(jxl.format.Border.ALL, jxl.format.BorderLineStyle.THIN, jxl.format.Colour.BLACK);
                                    // Body rows are offset by headerRowCount. For example, with 2
                                    // header rows, body row 1 goes to sheet row 2.
                                    sheet.addCell(new jxl.write.Label(colsList.get(0) - 1, rowsList.get(0) - 1 + headerRowCount, headerCell.text, style));

                                    int minRow = rowsList.get(0) - 1 + headerRowCount, maxRow = rowsList.get(0) - 1 + headerRowCount; // 行范围
                                    int minCol = colsList.get(0) - 1, maxCol = colsList.get(0) - 1; // 列范围
                                    for (int rowIndex = 0; rowIndex < rowsList.size(); rowIndex++) {
                                        int row = rowsList.get(rowIndex) - 1 + headerRowCount;
                                        if (row > maxRow) {
                                            maxRow = row;
                                        }
                                        if (row < minRow) {
                                            minRow = row;
                                        }
                                    }
                                    for (int colIndex = 0; colIndex < colsList.size(); colIndex++) {
                                        int col = colsList.get(colIndex) - 1;
                                        if (col > maxCol) {
                                            maxCol = col;
                                        }
                                        if (col < minCol) {
                                            minCol = col;
                                        }
                                    }
                                    if (minRow < maxRow || minCol < maxCol) {
                                        sheet.mergeCells(minCol, minRow, maxCol, maxRow);
                                    }

                                    if (maxRow >= bodyRowCount) {
                                        bodyRowCount = maxRow + 1;
                                    }
                                }
                            }

                            List<Cell> footerCells = excel.footerCells;
                            if (footerCells != null) {
                                for (int footerIndex = 0; footerIndex < footerCells.size(); footerIndex++) {
                                    Cell headerCell = footerCells.get(footerIndex);
                                    List<Integer> rowsList = headerCell.rows;
                                    List<Integer> colsList = headerCell.cols;

                                    // Footer rows are offset by bodyRowCount. For example, with
                                    // bodyRowCount 5, footer row 1 goes to sheet row 5.
                                    sheet.addCell(new jxl.write.Label(colsList.get(0) - 1, rowsList.get(0) - 1 + bodyRowCount, headerCell.text));

                                    int minRow = rowsList.get(0) - 1 + bodyRowCount, maxRow = rowsList.get(0) - 1 + bodyRowCount; // 行范围
                                    int minCol = colsList.get(0) - 1, maxCol = colsList.get(0) - 1; // 列范围
                                    for (int rowIndex = 0; rowIndex < rowsList.size(); rowIndex++) {
                                        int row = rowsList.get(rowIndex) - 1 + bodyRowCount;
                                        if (row > maxRow) {
                                            maxRow = row;
                                        }
                                        if (row < minRow) {
                                            minRow = row;
                                        }
                                    }
                                    for (int colIndex = 0; colIndex < colsList.size(); colIndex++) {
                                        int col = colsList.get(colIndex) - 1;
                                        if (col > maxCol) {
                                            maxCol = col;
                                        }
                                        if (col < minCol) {
                                            minCol = col;
                                        }
                                    }
                                    if (minRow < maxRow || minCol < maxCol) {
                                        sheet.mergeCells(minCol, minRow, maxCol, maxRow);
                                    }
                                }
                            }
                        }
                    }

                    // The workbook is written and closed before sharing starts, so the file is
                    // complete when the chooser opens.
                    workbook.write();
                    workbook.close();
                    // Starting the chooser is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent shareIntent = AppUtils2.createShareAnyIntent(excelFile);
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.other_select_a_method_for_share)));
                        }
                    });
                }
            } catch (Exception e) {
                // Any failure, including a bad JSON string or a write error, is only logged; no
                // message is shown to the user.
                e.printStackTrace();
                AppLogger.logException(AppLogger.errorTag, e.getMessage(), e);
            } finally {
                FileUtil.closeQuietly(os);
            }

            // The loading dialog is hidden on every path, after success and after failure alike.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.hide();
                }
            });
        }
    }

    /**
     * Static and holding only a weak reference to the activity, so queued messages do not keep a
     * finished activity in memory. A message that arrives after the activity is destroyed is
     * dropped.
     */
    public static final class ActivityHandler extends Handler {
        private WeakReference<BDExcelActivity> activityRef;

        private ActivityHandler(BDExcelActivity activity) {
            this.activityRef = new WeakReference<BDExcelActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final BDExcelActivity activity = activityRef.get();
            if (CompatUtil.isActivityDestroyed(activity)) {
                return;
            }
            switch (msg.what) {
                case 0: // 解析成功
                    activity.loadingDialog.hide();
                    // Workers put a grid in obj only when what is 0, so this cast matches what
                    // they send.
                    List<List<Cell>> cellGrid = (List<List<Cell>>) msg.obj;
                    // Row labels run from 1 to the grid's row count.
                    List<String> leftNumbers = new ArrayList<>(); // 左侧序号
                    int rowCount = 0;
                    for (int i = 0; i < cellGrid.size(); i++) {
                        leftNumbers.add(String.valueOf(++rowCount));
                    }
                    // The shared label list is refilled in place, so the adapter built in onCreate
                    // sees the new labels.
                    activity.leftTitles.clear();
                    activity.leftTitles.addAll(leftNumbers);
                    activity.leftTitleAdapter.notifyDataSetChanged();

                    List<String> topNumbers = new ArrayList<>(); // 顶部序号
                    int columnCount = 0;
                    // Every row of the grid holds one cell per column, and the section bounds
                    // travel with the message, so all of them are set here on the UI thread.
                    activity.columnCount = cellGrid.get(0).size();
                    // The saves read these to map grid rows back to sections, so they always
                    // describe the grid currently on screen.
                    activity.headerRowCount = msg.arg1;
                    activity.bottomRowStart = msg.arg2;
                    for (int j = 0; j < activity.columnCount; j++) {
                        topNumbers.add(String.valueOf(++columnCount));
                    }
                    activity.topTitles.clear();
                    activity.topTitles.addAll(topNumbers);
                    activity.topTitleAdapter.notifyDataSetChanged();

                    // FormLayoutManager gets the new column count before the grid is swapped in.
                    FormLayoutManager layoutManager = (FormLayoutManager) activity.formView.getLayoutManager();
                    layoutManager.columns = activity.columnCount; // 更新列数
                    layoutManager.relayout();

                    // The grid is replaced last. columnCount and the layout width are already set,
                    // so the binds after notifyDataSetChanged map positions using the new width.
                    activity.cellGrid.clear();
                    activity.cellGrid.addAll(cellGrid);
                    activity.formAdapter.notifyDataSetChanged();
                    break;
                case 1: // 解析失败
                    activity.loadingDialog.hide();
                    final String errorMessage = (String) msg.obj;
                    // The text no TableDetections gets its own dialog, whose onConfirm runs
                    // onBackPressed; that either leaves the activity or first asks to save pending
                    // edits. Every other error, including no data, is shown as given in a plain
                    // dialog.
                    if (!TextUtils.isEmpty(errorMessage) && errorMessage.equals("no TableDetections")) {
                        final String warning = activity.getString(R.string.warning_excel_hint);
                        final WarningDialog warningDialog = new WarningDialog(activity, "", warning, activity.getString(R.string.warning_i_know), "");
                        warningDialog.show();
                        warningDialog.listener = new WarningDialog.ButtonCallback() {
                            @Override
                            public void onConfirm() {
                                activity.onBackPressed();
                            }

                            @Override
                            public void onCancel() {

                            }
                        };
                    } else {
                        WarningDialog dialog = new WarningDialog(activity, "", errorMessage,
                                activity.getString(R.string.warning_i_know), "");
                        dialog.show();
                    }
                    break;
            }
        }
    }
}
