/*
 * Shows the result of a cloud image recognition for one saved scan and keeps the raw response with
 * that scan. onCreate reads the record id, image path and recognition kind from the intent, then
 * loads the ScanProcess from ScanDatabase. parseResults turns any response already stored in
 * scanProcess.tag into the shared results list, which ResultAdapter shows below a picture header.
 * RecognizeThread posts the image, checks the response, writes it to a file and to the database,
 * and reports back through ResultHandler. On success the handler rebuilds results from the new
 * tag. The back button returns RESULT_OK only after a recognition has succeeded.
 */
package com.obvetro.scanner.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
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
import com.obvetro.scanner.model.ObjectResult;
import com.obvetro.scanner.model.RecognitionResult;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.util.AppException;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.JpegUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.WarningDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BDRecognizeActivity
        extends BaseActivity
        implements View.OnClickListener {

    public static final String EXTRA_ENUM_TYPE =
            BDRecognizeActivity.class.getName() + ".EXTRA_ENUM_TYPE";

    /**
     * Primary key of the scan in ScanDatabase; -1 means the intent carried no id, and onCreate
     * then finishes.
     */
    private int recordId;
    private String imagePath;
    private ObjectResult.ObjectKind recognizeType;
    private ScanProcess scanProcess;
    /**
     * Set by RecognizeThread after a successful recognition and checked in onBackPressed to decide
     * whether to return RESULT_OK.
     */
    private boolean hasChanged;

    private LoadingDialog loadingDialog;
    private ResultHandler resultHandler;
    /**
     * Filled by parseResults and cleared by ResultHandler before each re-parse; ResultAdapter and
     * SpacingDecoration read it with an offset of one, because adapter position 0 is the picture
     * header.
     */
    private List<RecognitionResult> results = new ArrayList<RecognitionResult>();
    private RecyclerView recyclerView;
    private RelativeLayout titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bd_recognize);

        Intent intent = getIntent();
        recordId = intent.getIntExtra("EXTRA_INT_ID", -1);
        imagePath = intent.getStringExtra("EXTRA_STR_PATH");
        String temp = intent.getStringExtra(EXTRA_ENUM_TYPE);
        // A missing extra (null) or an unknown constant name makes valueOf throw; the exception is
        // caught here, recognizeType stays null, and the check below finishes the activity.
        try {
            recognizeType = ObjectResult.ObjectKind.valueOf(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (recordId == -1 || TextUtils.isEmpty(DrawableUtil.resolvePath(this.imagePath))
                || recognizeType == null) {
            finish();
            return;
        }

        // The database is opened only for this one read and closed straight away; a missing row
        // also finishes the activity.
        ScanDatabase database = new ScanDatabase(this);
        database.open();
        scanProcess = database.getProcess(recordId);
        database.close();
        if (scanProcess == null) {
            finish();
            return;
        }

        loadingDialog = new LoadingDialog(this, false, false);
        resultHandler = new ResultHandler(this);

        titleBar = (RelativeLayout) findViewById(R.id.rl_title);
        // The title bar is 35dp tall when DeviceUtils.setStatusBarColor returns true, and 50dp
        // otherwise.
        if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
            titleBar.getLayoutParams().height = DeviceUtils.dpToPx(35.0F);
        } else {
            titleBar.getLayoutParams().height = DeviceUtils.dpToPx(50.0F);
        }
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        LinearLayout backButton = (LinearLayout) findViewById(R.id.ll_back);
        backButton.setOnClickListener(this);
        ImageView backIcon = (ImageView) findViewById(R.id.iv_back);
        AppUtils2.applyToolbarStyle(titleBar, titleView, backIcon);

        // Results from an earlier stored response are parsed before the adapter is attached, so
        // they show at once without a network call.
        parseResults();
        recyclerView = (RecyclerView) findViewById(R.id.rcv);
        recyclerView.addItemDecoration(new SpacingDecoration());
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);
        adapter = new ResultAdapter();
        recyclerView.setAdapter(adapter);

        // With stored results, a new recognition waits on the warning dialog; with none, it starts
        // straight away.
        if (this.results.size() > 0) {
            WarningDialog dialog = new WarningDialog(
                    this,
                    "",
                    getString(R.string.warning_ocr_again),
                    getString(R.string.warning_cancel),
                    getString(R.string.warning_ok));
            dialog.show();
            dialog.listener = new WarningDialog.ButtonCallback() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onCancel() {
                    new RecognizeThread().start();
                }
            };
        } else {
            new RecognizeThread().start();
        }
    }

    /**
     * Moves the outcome of RecognizeThread onto the thread this handler was created on (here the
     * UI thread, since onCreate builds it). It holds the activity only through a WeakReference, so
     * a pending message does not keep a finished activity alive. what 0 means success; what 1
     * carries an error text in obj.
     */
    public static final class ResultHandler extends Handler {
        private WeakReference<BDRecognizeActivity> activityRef;

        ResultHandler(BDRecognizeActivity activity) {
            super();
            this.activityRef = new WeakReference<BDRecognizeActivity>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);

            BDRecognizeActivity activity = activityRef.get();
            // Messages that arrive after the activity is gone or destroyed are dropped, so no
            // dialog or view is touched.
            if (CompatUtil.isActivityDestroyed(activity)) {
                return;
            }

            switch (msg.what) {
                case 0: {
                    activity.loadingDialog.hide();
                    ScanProcess process = activity.scanProcess;
                    // parseResults only appends to results, so the list must be emptied first;
                    // otherwise the old and new results would both be shown.
                    activity.results.clear();
                    activity.parseResults();
                    activity.adapter.notifyDataSetChanged();
                    break;
                }
                case 1: {
                    activity.loadingDialog.hide();
                    // obj holds the message of the AppException that ended RecognizeThread.run.
                    String result = (String) msg.obj;
                    WarningDialog dialog = new WarningDialog(
                            activity,
                            "",
                            result,
                            activity.getString(R.string.warning_i_know),
                            "");
                    dialog.show();
                    break;
                }
            }
        }
    }

    /**
     * Runs one recognition request off the UI thread. The constructor runs on the thread that
     * creates the object, so the loading dialog is shown before start(); the handler hides it
     * again for both outcomes.
     */
    final class RecognizeThread
            extends Thread {

        public RecognizeThread() {
            loadingDialog.show();
        }

        @Override
        public final void run() {
            super.run();
            // One message is taken up front, and the success and failure paths only fill in what
            // and obj before the single sendMessage at the end.
            Message msg = resultHandler.obtainMessage();
            try {
                final CloudApi api = CloudApi.getInstance();
                String imagePath = BDRecognizeActivity.this.imagePath;
                ScanProcess process = scanProcess;
                ObjectResult result = new ObjectResult(recognizeType);
                try {
                    // The image is decoded with the size limits passed to DrawableUtil, handed to
                    // JpegUtil together with the same path, and then the bytes now in that file
                    // are read and Base64-encoded for the request.
                    Bitmap bitmap = DrawableUtil.readCompressed(imagePath, 4096, 3686400);
                    JpegUtil.native_Compress(bitmap, 100, imagePath);
                    String base64 = DrawableUtil.encodeBase64(DrawableUtil.readBytes(imagePath));

                    StringBuilder sb = new StringBuilder();
                    sb.append("https://aip.baidubce.com/api/v1/solution/direct/imagerecognition/combination");
                    sb.append("?access_token=");
                    // The access token from CloudApi is added to the query string of the
                    // recognition endpoint.
                    sb.append(api.fetchBaiduToken("4"));
                    String urlString = sb.toString();

                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json;charset=utf-8");
                    JSONObject json = new JSONObject();
                    JSONArray array = new JSONArray();
                    // The scene name from ObjectResult is used twice: as the only entry of the
                    // request's scenes array, and later as the key of this scene's part of the
                    // response.
                    String kind = result.scene;
                    array.put(kind);
                    json.put("scenes", array);
                    json.put("image", base64);
                    // The body has the form {"scenes":["<scene>"],"image":"<base64>"} and is sent
                    // as UTF-8 JSON.
                    String data = json.toString();
                    String responseText = api.httpPost(urlString, data, headers, "utf-8");
                    AppLogger.logMessage(AppLogger.debugTag, data);
                    AppLogger.logMessage(AppLogger.debugTag, responseText);

                    String errorMessage;
                    json = new JSONObject(responseText);

                    // A resultCode of "-1" becomes an AppException with the text "-1,<reason>";
                    // any other resultCode is ignored.
                    if (json.has("resultCode")) {
                        errorMessage = json.optString("resultCode");
                        if (!TextUtils.isEmpty(errorMessage) && errorMessage.equals("-1")) {
                            String reason = json.optString("reason");
                            throw new AppException(errorMessage + "," + reason);
                        }
                    }

                    // When error_msg is present, error_code 282103 gets a fixed message, and any
                    // other non-empty error_msg is passed on as it stands; an empty error_msg lets
                    // checking continue.
                    if (json.has("error_msg")) {
                        int code = json.optInt("error_code", -1);
                        if (code == 282103) {
                            throw new AppException("识别失败~");
                        }
                        errorMessage = json.optString("error_msg");
                        if (!TextUtils.isEmpty(errorMessage)) {
                            throw new AppException(errorMessage);
                        }
                    }

                    // The valid response shape is result.<scene>; each missing level throws an
                    // AppException naming what was missing.
                    if (!json.has("result")) {
                        throw new AppException("no result");
                    }
                    json = json.optJSONObject("result");
                    if (json == null) {
                        throw new AppException("result is null");
                    }
                    json = json.optJSONObject(kind);
                    if (json == null) {
                        throw new AppException("no " + kind);
                    }

                    // For these three scenes the answer is a nested result object, and it must
                    // hold a non-empty name field (wineNameCn, currencyName or landmark). Every
                    // other scene must give a non-empty result array.
                    if (kind.equals("red_wine") || kind.equals("currency") || kind.equals("landmark")) {
                        json = json.optJSONObject("result");
                        if (json == null) {
                            throw new AppException("no result for " + kind);
                        }
                        if (kind.equals("red_wine")) {
                            if (TextUtils.isEmpty(json.optString("wineNameCn"))) {
                                throw new AppException("无法识别");
                            }
                        } else if (kind.equals("currency")) {
                            if (TextUtils.isEmpty(json.optString("currencyName"))) {
                                throw new AppException("无法识别");
                            }
                        } else if (kind.equals("landmark")) {
                            if (TextUtils.isEmpty(json.optString("landmark"))) {
                                throw new AppException("无法识别");
                            }
                        }
                    } else {
                        JSONArray jsonArray = json.optJSONArray("result");
                        if (jsonArray == null) {
                            throw new AppException(kind + " is null");
                        }
                        if (jsonArray.length() <= 0) {
                            throw new AppException(kind + " is empty");
                        }
                    }
                    // The raw response text is stored as the scan's tag; parseResults later reads
                    // it back from there.
                    process.tag = responseText;

                    ScanDatabase database = new ScanDatabase(MyApplication.getInstance());
                    database.open();
                    try {
                        int recordId = process.id;
                        String cloudData = process.tag;
                        String cloudPath = process.cloudPath;
                        // With no file path recorded yet, a new hidden file named "." plus the
                        // current millis plus ".regObj" is created in the .regObject directory.
                        // Its path is kept in process.cloudPath and in the regObjectPath column of
                        // the "file" row with this id. Otherwise the existing file is overwritten.
                        if (!TextUtils.isEmpty(cloudData)) {
                            if (TextUtils.isEmpty(cloudPath)) {
                                File fil = new File(FileUtil.getDirectory(".regObject"), "." + System.currentTimeMillis() + ".regObj");
                                process.cloudPath = fil.getAbsolutePath();
                                FileUtil.writeText(cloudData, fil);
                                ContentValues cv = new ContentValues();
                                cv.put("regObjectPath", fil.getAbsolutePath());
                                database.db.update("file", cv, "id=?", new String[]{String.valueOf(recordId)});
                            } else {
                                FileUtil.writeText(cloudData, new File(cloudPath));
                            }
                        }
                    } finally {
                        // The database is closed even when writing the file or the update throws.
                        database.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e instanceof AppException) {
                        throw (AppException) e;
                    } else {
                        String message = CloudApi.errorMessage(e, null);
                        throw new AppException(message);
                    }
                }
                // Reached only when every check and the save have passed.
                hasChanged = true;
                msg.what = 0;
            } catch (AppException e) {
                e.printStackTrace();
                msg.what = 1;
                msg.obj = e.getMessage();
            }
            resultHandler.sendMessage(msg);
        }
    }

    /**
     * Rebuilds results from the JSON kept in scanProcess.tag by appending to the list, so callers
     * clear it first when re-parsing. A null or malformed tag, or any missing level, throws inside
     * the try. The exception is only logged, and the list keeps whatever was added before the
     * failure.
     */
    private void parseResults() {
        try {
            JSONObject json = new JSONObject(scanProcess.tag);
            json = json.optJSONObject("result");
            if (json == null) {
                throw new AppException("result is null");
            }

            // Every scene key under result is read, not only the current recognizeType, and
            // results are appended in key order.
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject js = json.optJSONObject(key);
                if (js == null) {
                    throw new AppException("no " + key);
                }

                // The same split as in RecognizeThread: the three nested-object scenes go through
                // RecognitionResult.parseList, and the other scenes give one RecognitionResult per
                // array element.
                if (key.equals("red_wine") || key.equals("currency") || key.equals("landmark")) {
                    js = js.optJSONObject("result");
                    if (js == null) {
                        throw new AppException("no result for " + key);
                    }
                    List<RecognitionResult> list = RecognitionResult.parseList(js);
                    if (list.size() > 0) {
                        results.addAll(list);
                    }
                } else {
                    JSONArray jsonArray = js.optJSONArray("result");
                    if (jsonArray == null) {
                        throw new AppException(key + " is null");
                    }
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject item = jsonArray.optJSONObject(i);
                        RecognitionResult result = new RecognitionResult();
                        result.parseFrom(item);
                        results.add(result);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set only if a recognition succeeded during this visit; otherwise the caller
        // gets the default result.
        if (hasChanged) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back: {
                onBackPressed();
                break;
            }
        }
    }

    private ResultAdapter adapter;

    /**
     * Shows the picture at position 0 and one text row per entry of results at positions 1 to
     * results.size(); the screen size is read once when the adapter is built.
     */
    final class ResultAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private int screenWidth;
        private int screenHeight;

        public ResultAdapter() {
            super();
            screenWidth = DeviceUtils.getScreenWidth();
            screenHeight = DeviceUtils.getScreenHeight();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            RecyclerView.ViewHolder holder = null;
            switch (type) {
                case 0: {
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    View view = inflater.inflate(R.layout.recycler_bdrecognize_pic, parent, false);
                    PicViewHolder vh = new PicViewHolder(view);
                    holder = vh;
                    // The picture row is a third of the screen height, for example 1920 / 3 = 640
                    // pixels.
                    int height = (int) (screenHeight / 3f);
                    ViewGroup.LayoutParams lp = vh.imageView.getLayoutParams();
                    lp.height = height;
                    break;
                }
                case 1: {
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    View view = inflater.inflate(R.layout.recycler_bdrecognize_txt, parent, false);
                    TextViewHolder vh = new TextViewHolder(view);
                    holder = vh;
                    // The "more" text gets a two-color ColorStateList keyed on the pressed state.
                    ColorStateList cl = DrawableUtil.createColorStateList(Color.BLACK,
                            0x22000000, android.R.attr.state_pressed);
                    vh.moreView.setTextColor(cl);
                    DeviceUtils.isXxhdpi();
                    break;
                }
            }
            return holder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            switch (getItemViewType(position)) {
                case 0: {
                    PicViewHolder vh = (PicViewHolder) viewHolder;
                    // The bitmap is decoded again from imagePath on each bind, bounded by screen
                    // width and a third of the screen height.
                    Bitmap bitmap = DrawableUtil.decodeBitmap(imagePath, screenWidth, (int) (screenHeight / 3f));
                    vh.imageView.setImageBitmap(bitmap);
                    break;
                }
                case 1: {
                    final TextViewHolder vh = (TextViewHolder) viewHolder;
                    // position 0 is the picture header, results start at 1
                    RecognitionResult result = results.get(position - 1);
                    // INFO entries show only title and subtitle; the detail and more views are
                    // hidden because a holder can be reused from a result row.
                    if (result.kind == RecognitionResult.ResultKind.INFO) {
                        vh.nameView.setText(result.title);
                        vh.similarityView.setText(result.subtitle);
                        vh.detailView.setVisibility(View.GONE);
                        vh.moreView.setVisibility(View.GONE);
                    } else {
                        vh.nameView.setText(result.name);
                        double similarity = result.similarity;
                        // The similarity is shown as a percent with two decimals; for example
                        // 0.87654 × 10000 rounds to 8765, and 8765 / 100 gives 87.65%.
                        String similarityStr = getString(R.string.bdrecognize_similarity)
                                + Math.round(similarity * 10000) / 100f + "%";
                        vh.similarityView.setText(similarityStr);

                        String detail = result.description;
                        if (TextUtils.isEmpty(detail)) {
                            vh.detailView.setVisibility(View.GONE);
                        } else {
                            vh.detailView.setText(detail);
                            vh.detailView.setVisibility(View.VISIBLE);
                        }
                        String detailUrl = result.detailUrl;
                        if (TextUtils.isEmpty(detailUrl)) {
                            vh.moreView.setVisibility(View.GONE);
                        } else {
                            vh.moreView.setVisibility(View.VISIBLE);
                            // The clicked row is found again when the click happens instead of
                            // using the bound position, so the URL matches the row the view
                            // belongs to at that moment.
                            vh.moreView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    View parentView = null;
                                    View view = v;
                                    // walk up to the enclosing list item
                                    while (view.getParent() instanceof View) {
                                        parentView = (View) view.getParent();
                                        if (parentView.getId() == R.id.rl_parent) {
                                            break;
                                        }
                                        view = parentView;
                                        // parentView is reset after each step, so it is non-null
                                        // after the loop only when an rl_parent ancestor was
                                        // found.
                                        parentView = null;
                                    }
                                    if (parentView != null) {
                                        int pos = recyclerView.getChildAdapterPosition(parentView);
                                        // Position 0 is the picture, and -1 means no adapter
                                        // position, so only 1 and up maps to results[pos - 1].
                                        if (pos >= 1) {
                                            RecognitionResult clicked = results.get(pos - 1);
                                            String url = clicked.detailUrl;
                                            Intent intent = new Intent(BDRecognizeActivity.this, AgreementActivity.class);
                                            intent.putExtra("type", 4);
                                            intent.putExtra("title", getString(R.string.bdrecognize_detail));
                                            intent.putExtra("url", url);
                                            startActivity(intent);
                                        }
                                    }
                                }
                            });
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public final int getItemCount() {
            // The extra item is the picture header, which is shown even when results is empty.
            return results.size() + 1;
        }

        @Override
        public final int getItemViewType(int position) {
            // Only 0 and 1 are returned; the -1 start value is always overwritten.
            int type = -1;
            if (position == 0) {
                type = 0;
            } else {
                type = 1;
            }
            return type;
        }

        final class PicViewHolder
                extends RecyclerView.ViewHolder {

            private ImageView imageView;

            private PicViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.iv_pic);
            }
        }

        final class TextViewHolder
                extends RecyclerView.ViewHolder {

            private TextView nameView;
            private TextView similarityView;
            private TextView detailView;
            private TextView moreView;

            private TextViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
                similarityView = (TextView) itemView.findViewById(R.id.tv_similarity);
                detailView = (TextView) itemView.findViewById(R.id.tv_detail);
                moreView = (TextView) itemView.findViewById(R.id.tv_more);
            }
        }
    }

    /**
     * Adds vertical spacing of 10dp: a full gap above the picture, half a gap above each result,
     * and a full gap below the last result.
     */
    public final class SpacingDecoration
            extends RecyclerView.ItemDecoration {

        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int space = DeviceUtils.dpToPx(10.0F);
            int pos = parent.getChildAdapterPosition(view);
            if (pos == 0) {
                outRect.set(0, space, 0, 0);
            } else if (pos == results.size()) {
                outRect.set(0, (int) (space / 2f), 0, space);
            } else {
                outRect.set(0, (int) (space / 2f), 0, 0);
            }
        }
    }
}
