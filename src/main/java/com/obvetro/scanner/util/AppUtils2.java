/*
 * Static helpers for the scanner's screens. They walk up views, show the keyboard, style toolbars,
 * check runtime permissions together with AppOps, build share and email intents, and turn account
 * data into feature limits. The account-based methods start from CloudApi.loadAccount and treat a
 * loaded user whose valid VIP expiry date is empty as a non-VIP. Most of them then read limits
 * from the map returned by loadSysParams and usage counters from AppPrefs. The class keeps no
 * state of its own: persistent state lives in AppPrefs keys and in ScanDatabase rows, which
 * applyDocumentChanges rewrites after turning a scan's crop points and signatures.
 */
package com.obvetro.scanner.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.model.ShareContent;
import com.obvetro.scanner.model.Sign;
import com.obvetro.scanner.model.UserProfile;
import com.obvetro.scanner.ui.MyApplication;
import com.obvetro.scanner.widget.ShareDialog;
import com.obvetro.scanner.widget.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public final class AppUtils2 {
	
	
	
	/**
	 * 查找父布局
	 */
	public final static View findParentLayout(View view) {
		try {
			// Climbs one parent at a time, starting with the given view itself, and stops at the
			// first view whose id is R.id.ll_parent. If nothing matches, the result is null. A
			// detached chain ends when getParent returns null; at the top of an attached hierarchy
			// the parent is not a View, so the cast fails and the catch below clears view.
			while (view != null) {
				if (view.getId() == R.id.ll_parent) {
					break;
				}
				view = (View) view.getParent();
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.logException(AppLogger.errorTag, "id:" + R.id.ll_parent, e);
			view = null;
		}
		return view;
	}
	
	/**
	 * 判断当前设备是否显示广告
	 */
	public final static boolean isAdAllowed(String adPlatform) {
		ArrayList<String> tempList = new ArrayList<String>();
		// Only a loaded account can lead to false; when loadAccount returns null, the method falls
		// through to true. The list arguments given to CloudApi are fresh and are not read
		// afterwards.
		UserProfile user = CloudApi.getInstance().loadAccount(tempList, false);
		if (user != null) {
			String date = user.getValidVipExpireDate();
			ArrayList<String> list = new ArrayList<String>();
			HashMap<String, String> refMap = CloudApi.getInstance().loadSysParams(list, false);
			// This is the sys-param value stored under the key adPlatform. A null map or an empty
			// key gives the empty string, and a missing key gives null, which TextUtils.isEmpty
			// also treats as empty.
			String baiduMaxPlatform = null;
			if (refMap != null && !TextUtils.isEmpty(adPlatform))
				baiduMaxPlatform = refMap.get(adPlatform);
			else
				baiduMaxPlatform = "";
			String baiduChannel = AppUtils.getMetaDataString("BaiduMobAd_CHANNEL");
			// 非vip用户，且当前渠道不在配置列表中
			if (TextUtils.isEmpty(date) && (TextUtils.isEmpty(baiduMaxPlatform) || !TextUtils.isEmpty(baiduMaxPlatform) && !TextUtil.containsPathSegment(baiduChannel,
					baiduMaxPlatform))) {
				// Reached when the user is not a VIP and either no platform list is configured or
				// the BaiduMobAd_CHANNEL metadata value is not one of its entries, as judged by
				// TextUtil.containsPathSegment. A VIP user, or a channel found in the list, gets
				// true.
				return false;
			}
		}
		return true;
	}

	/**
	 * 动态获取焦点，并显示软键盘
	 */
	public static void showKeyboard(final EditText editText) {
		editText.requestFocus();
		// The soft input is requested 100 ms later from the Timer's own background thread, after
		// requestFocus has already run. Each call starts a new Timer for this single task.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(editText, 0);
			}
		}, 100);
	}
	
	/**
	 * 应用工具栏的风格
	 */
	public final static void applyToolbarStyle(View toolbar, TextView titleTextView, ImageView backImageButton) {
		toolbar.setBackgroundColor(ThemeColors.getThemeColor());

        if (backImageButton != null) {
            // The back button must already carry layout params, because they are changed in place.
            // The result is 26 dp square with 5 dp padding on every side, which leaves a 16 dp
            // area for the icon.
            ViewGroup.LayoutParams params = backImageButton.getLayoutParams();
            params.width = DeviceUtils.dpToPx(26);
            params.height = DeviceUtils.dpToPx(26);
            int padding = DeviceUtils.dpToPx(5);
            backImageButton.setPadding(padding, padding, padding, padding);

            backImageButton.setImageDrawable(DrawableUtil.createStateDrawable(Color.WHITE, 0xFFFFFF, R.drawable.back, R.drawable.back, android.R.attr.state_pressed));
        }

        boolean highDensity = DeviceUtils.isXxhdpi();

        if (titleTextView != null) {
            // setTextSize with one argument uses sp, so titles are 16 sp when DeviceUtils.isXxhdpi
            // reports true and 18 sp otherwise. In both cases they are white and drawn with fake
            // bold.
            titleTextView.setTextSize(highDensity ? 16 : 18);
            titleTextView.getPaint().setFakeBoldText(true);
            titleTextView.setTextColor(Color.WHITE);
        }
	}
	
	/**
	 * Android 6.0+ 运行时权限检查通过
	 * 
	 * @return	true 表示权限检查通过，false 表示权限检查未通过	
	 */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final static boolean hasPermissions(Activity context, String[] permissions) {
        boolean granted = true;
        // Below API 23 the loop is skipped and true is returned without any check. An empty array
        // also returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                // op stays empty for permissions that have no CompatUtil mapping, and those are
                // judged by checkSelfPermission alone.
                String op = "";
                if (permission.equals(Manifest.permission.CALL_PHONE)) {
                    op = CompatUtil.getCallPhonePermission();
                } else if (permission.equals(Manifest.permission.CAMERA)) {
                    op = CompatUtil.getCameraPermission();
                } else if (permission.equals(Manifest.permission.READ_CALL_LOG)) {
                    op = CompatUtil.getReadCallLogPermission();
                } else if (permission.equals(Manifest.permission.WRITE_CALL_LOG)) {
                    op = CompatUtil.getWriteCallLogPermission();
                } else if (permission.equals(Manifest.permission.READ_CONTACTS)) {
                    op = CompatUtil.getReadContactsPermission();
                } else if (permission.equals(Manifest.permission.WRITE_CONTACTS)) {
                    op = CompatUtil.getWriteContactsPermission();
                } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    op = CompatUtil.getReadExternalStoragePermission();
                } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    op = CompatUtil.getWriteExternalStoragePermission();
                } else if (permission.equals(Manifest.permission.READ_SMS)) {
                    op = CompatUtil.getReadSmsPermission();
                } else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                    op = CompatUtil.getReadPhoneStatePermission();
                } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                    op = CompatUtil.getRecordAudioPermission();
                } else if (permission.equals(Manifest.permission.USE_SIP)) {
                    op = CompatUtil.getUseSipPermission();
                }

                granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;

                // 同时检查 AppOps 的授权状态
                if (granted && !TextUtils.isEmpty(op)) {
                    // A runtime grant can still be overridden by the AppOps mode for the same
                    // operation. The permission therefore counts only when checkOp reports
                    // MODE_ALLOWED for this app's uid and package; any other mode counts as
                    // denied.
                    AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                    int mode = appOpsManager.checkOp(op, Process.myUid(), context.getPackageName());
                    granted = mode == AppOpsManager.MODE_ALLOWED;
                }

                // The loop stops at the first denied permission, so later entries are not checked.
                if (!granted) return false;
            }
        }
        return granted;
    }

    public final static Object getPrivateField(Object instance, String field) throws IllegalAccessException, NoSuchFieldException {
        Class clazz = instance.getClass();
        // getDeclaredField searches only the runtime class itself. A field declared in a
        // superclass throws NoSuchFieldException rather than being found.
        Field f = clazz.getDeclaredField(field);
        if (f != null) {
            // setAccessible lets f.get read a private field; a primitive value comes back boxed.
            f.setAccessible(true);
            return f.get(instance);
        }

        return null;
    }

    public final static Intent createShareTextIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context such as the
        // application. setFlags replaces any flags already set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    public final static Intent createShareImageIntent(File imageFile) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // From API 23 the file is exposed as a content URI through the FileProvider whose
        // authority is the package name plus .fileProvider. getUriForFile throws
        // IllegalArgumentException for a file outside that provider's configured paths. The read
        // grant lets the receiving app open the URI, and earlier releases get a plain file URI.
        if(Build.VERSION.SDK_INT>=23){
            Uri contentUri = FileProvider.getUriForFile(MyApplication.getInstance(), MyApplication.getInstance().getPackageName()+".fileProvider", imageFile);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        }else{
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
        }
        intent.setType("image/*");
        // addFlags is used here so that the read grant added above is kept.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }
    
    public final static Intent createShareAnyIntent(File anyFile) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if(Build.VERSION.SDK_INT>=23){
            Uri contentUri = FileProvider.getUriForFile(MyApplication.getInstance(), MyApplication.getInstance().getPackageName()+".fileProvider", anyFile);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        }else{
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(anyFile));
        }
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    public final static Intent createShareVideoIntent(File videoFile) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if(Build.VERSION.SDK_INT>=23){
            Uri contentUri = FileProvider.getUriForFile(MyApplication.getInstance(), MyApplication.getInstance().getPackageName()+".fileProvider", videoFile);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        }else{
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoFile));
        }
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    public final static Intent createShareMultipleIntent(List<File> imageFiles) {
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        Intent shareIntent = new Intent();
        // Here the switch to content URIs happens at API 24, not 23 as in the single-file intents.
        // URIs are added in the order of imageFiles, and an empty list yields an intent with an
        // empty stream list.
        if (Build.VERSION.SDK_INT >= 24) {
            Context context = MyApplication.getInstance();
            for (File imageFile : imageFiles) {
                // Same FileProvider authority and path rules as the single-file intents: from
                // Android 11 (target 30) on, MediaStore refuses rows given by file path.
                Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", imageFile);
                imageUris.add(contentUri);
            }
        }
        else {
            for (File imageFile : imageFiles) {
                Uri uri = Uri.fromFile(imageFile);
                imageUris.add(uri);
            }
        }
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        // setFlags leaves NEW_TASK as the only flag on this intent.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("image/*");

        return shareIntent;
    }

    /**
     * Copies file into the public Download folder under its own name (an earlier copy of that
     * name is replaced) and returns the copy.
     */
    public final static File saveToDownload(File file) {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The target name comes from the source file alone, so two sources with the same name map
        // to the same Download path.
        File target = new File(downloadDir, file.getName());
        FileUtil.copyFile(file.getAbsolutePath(), target.getAbsolutePath());
        return target;
    }

    /**
     * 获取图片文件对应的 Media uri，查询不到时插入一条记录
     */
    private static Uri getMediaUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        // Looks up the MediaStore images table by the DATA column, which holds the absolute path,
        // and asks only for _ID.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
            new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            // The row id is appended as the last path segment of the external images base URI to
            // form the item URI.
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            // With no matching row, a new row holding only the path is inserted, and only for a
            // file that exists; insert returns that row's URI. A missing file gives null.
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    public final static void sendEmail(final Context context, final File emailFile, String content, String subject, String[] to_email_addresses) {
        // An attachment is added only for a non-null file that exists and has a length above zero.
        // Otherwise the mail carries just the text and subject.
        boolean fileExists = emailFile != null && emailFile.exists() && emailFile.length() > 0;
        Intent intent = new Intent(Intent.ACTION_SEND);
        //set a list of email addresses.
        intent.putExtra(Intent.EXTRA_EMAIL, to_email_addresses);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        //set title of mail
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (fileExists) {
            // From API 24 the attachment goes through the same FileProvider authority as the share
            // intents, with a read grant for the chosen app. Older releases get a file URI.
            if (Build.VERSION.SDK_INT >= 24) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", emailFile);
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(emailFile));
            }
        }
        // The octet-stream type is set with or without an attachment. No NEW_TASK flag is added,
        // so the context must be able to start activities itself.
        intent.setType("application/octet-stream");
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.select_app_to_use)));
    }
    
    public final static boolean launchApp(Context context, String packageName, String appName) {
        boolean isPkgInstalled = true;

        try {
            // getPackageInfo serves only as an installed check. It throws NameNotFoundException
            // for an unknown package, which makes the result false.
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            isPkgInstalled = false;
            e.printStackTrace();
        }
        if (isPkgInstalled) {
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
        } else {
            // appName is formatted into the app_not_installed string. The return value tells the
            // caller which branch ran.
            ToastUtils.showToast(context.getString(R.string.app_not_installed, appName));
        }
        return isPkgInstalled;
    }

    public static void setSelectionDisabled(final EditText editText, boolean disabled) {
        // Passing false only restores long-click. The action-mode callback and touch listener
        // installed by an earlier true call remain on the EditText.
        if (!disabled) {
            editText.setLongClickable(true);
        } else {
            editText.setLongClickable(false);
            // Returning false from onCreateActionMode stops the text-selection action mode from
            // starting, so no copy or paste bar appears.
            editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });

            editText.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // On every ACTION_DOWN, reflection reaches the EditText's private Editor and
                    // turns off its insertion and selection controllers, which drive the cursor
                    // and selection handles. These are hidden framework fields; if one is missing,
                    // the exception is printed and the touch continues normally.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        try {
                            Field editorField = TextView.class.getDeclaredField("mEditor");
                            editorField.setAccessible(true);
                            Object editorObject = editorField.get(editText);

                            Class<?> editorClass = Class.forName("android.widget.Editor");
                            Field mInsertionControllerEnabledField = editorClass.getDeclaredField("mInsertionControllerEnabled");

                            mInsertionControllerEnabledField.setAccessible(true);
                            mInsertionControllerEnabledField.set(editorObject, false);

                            Field mSelectionControllerEnabledField = editorClass.getDeclaredField("mSelectionControllerEnabled");
                            mSelectionControllerEnabledField.setAccessible(true);
                            mSelectionControllerEnabledField.set(editorObject, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // Returning false leaves the touch to the EditText's own handling, so focus
                    // still works.
                    return false;
                }
            });
        }
    }

    public final static ShareDialog showShareDialog(View parent, String adsInfo,final Activity activity) {
        ShareDialog shareDlg;
        JSONObject json = null;
        try {
            // Unparsable or null adsInfo leaves json null. json is then passed as is to
            // TextUtil.getLocalizedText, with the string resources given as defaults.
            json = new JSONObject(adsInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String title = TextUtil.getLocalizedText(json, "ocrTitle", activity.getString(R.string.share_title));
        String content = TextUtil.getLocalizedText(json, "ocrContent", activity.getString(R.string.share_content));

        // Default link used for the title, the site and the origin; a url field in the JSON
        // replaces it.
        String titleUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.obvetro.scanner&ckey=YOUR_CKEY";

        if(json!=null){
            titleUrl = json.optString("url", titleUrl);
        }

        //加载分享图片
        File path_sdcard = FileUtil.getSubDir("pic");
        // The share image is written again on every call as a PNG of R.drawable.share at
        // pic/share.png, overwriting the last one. A write failure is only printed, and the dialog
        // still opens with that path.
        File file_pic = new File(path_sdcard, "share.png");
        try {
            FileOutputStream fos = new FileOutputStream(file_pic);
            Bitmap logo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share);
            logo.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ArrayList<String> tempList = new ArrayList<String>();
        HashMap<String, String> refMap = CloudApi.getInstance().loadSysParams(tempList, false);
        // This is the remote SHARE_IMG_URL parameter, which becomes shareUrl, while sc.imagePath
        // is the local PNG.
        String imagePath = refMap.get("SHARE_IMG_URL");
        ShareContent sc = new ShareContent();
        sc.title = title;
        sc.titleUrl = titleUrl;
        sc.originTitleUrl = titleUrl;
        sc.text = content;
        sc.siteUrl = titleUrl;
        sc.imagePath = file_pic.getAbsolutePath();
        sc.shareUrl = imagePath;

        shareDlg = new ShareDialog(activity, 1, sc);

        shareDlg.show(parent);
        return shareDlg;
    }

    public static int isFeatureEnabled(String json) {
        int result = 0;
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing status counts as 1.
            int status = jsonObject.optInt("status", 1);
            int canBan = 1;
            if (status == 1) {
                //检查是否屏蔽
                String ban = jsonObject.optString("ban");
                // The ban value is searched with three keys in turn, stopping at the first
                // non-empty hit: the BaiduMobAd_CHANNEL metadata, then the version code as text,
                // then channel and version code joined. For channel c1 and version 12 the keys are
                // c1, 12 and c112.
                int versionCode = AppUtils.getVersionCode();
                String baiduChannel = AppUtils.getMetaDataString("BaiduMobAd_CHANNEL");
                String deviceRate = TextUtil.getPathSegmentValue(baiduChannel, ban);
                if (TextUtils.isEmpty(deviceRate))
                    deviceRate = TextUtil.getPathSegmentValue("" + versionCode, ban);
                if (TextUtils.isEmpty(deviceRate))
                    deviceRate = TextUtil.getPathSegmentValue(baiduChannel + versionCode, ban);
                if (!TextUtils.isEmpty(deviceRate)) {
                    // The value found is the chance of staying enabled. With 0.3, Math.random
                    // exceeds it about 70% of the time, so the result is 1 for roughly three calls
                    // in ten. A value that is not a float throws and is caught, giving 0; no value
                    // found keeps 1.
                    float rate = Float.parseFloat(deviceRate);
                    if (Math.random() > rate)
                        canBan = 0;
                }
            }
            // canBan starts at 1 and is lowered only inside the status check. This step is what
            // turns a status other than 1 into 0.
            if (status == 1 && canBan == 1)
                canBan = 1;
            else
                canBan = 0;

            if (canBan == 1) {
                result = 1;
            } else {
                result = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logException(AppLogger.errorTag, "", e);
        }

        // Any failure, including invalid JSON, is logged and returns the initial 0.
        return result;

    }

    public final static int getRemainingOcrCount() {
        int remainCount = 0;

        ArrayList<String> tempList = new ArrayList<String>();
        // A null account leaves date empty, so an unknown user counts as non-VIP here. In
        // isVipUser and isAdAllowed a null account counts as VIP or allowed instead.
        UserProfile user = CloudApi.getInstance().loadAccount(tempList, false);
        String date = "";
        if (user != null) {
            date = user.getValidVipExpireDate();
        }
        //当前不为vip
        if (TextUtils.isEmpty(date)) {
            tempList.clear();
            try {
                HashMap<String, String> refMap = CloudApi.getInstance().loadSysParams(tempList, false);
                if (refMap != null) {
                    String countVal = refMap.get("ADR_OCR_TRIAL_TIMES_PER_MONTH");
                    int monthCount = 0;
                    try {
                        // A missing or non-numeric ADR_OCR_TRIAL_TIMES_PER_MONTH leaves the
                        // monthly allowance at 0.
                        monthCount = Integer.parseInt(countVal);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String lastDate = AppPrefs.getInstance().getString("KEY_STR_OCR_DATE");
                    String defFormatter = "yyyy-MM";
                    // Months are kept as yyyy-MM text. Zero padding makes string comparison follow
                    // calendar order, so a later month compares greater.
                    String currentDate = DateFormatUtils.getChinaDateFormat(defFormatter).format(new Date());
                    //如果为新月份，则重置之前月份的使用次数
                    if (!TextUtils.isEmpty(lastDate) && currentDate.compareTo(lastDate) > 0 ||  TextUtils.isEmpty(lastDate)) {
                        // The used count resets when no month is stored or the current month is
                        // later than the stored one. Calling this method is therefore enough to
                        // start a new month. A stored month later than now is left untouched.
                        AppPrefs.getInstance().putInt("KEY_INT_OCR_COUNT", 0);
                        AppPrefs.getInstance().putString("KEY_STR_OCR_DATE", currentDate);
                    }

                    int alreadyCount = AppPrefs.getInstance().getInt("KEY_INT_OCR_COUNT");
                    remainCount = monthCount - alreadyCount;
                    if(remainCount <=0) remainCount = 0;

                    // Shares earn extra uses: share credits granted minus those spent, floored at
                    // 0, are added to the floored monthly part. For example, allowance 5, used 3,
                    // credits 4 and spent 1 give 2 + 3 = 5.
                    int shareCount = AppPrefs.getInstance().getInt("KEY_INT_SHARE_COUNT_FOR_OCR") - AppPrefs.getInstance().getInt("KEY_INT_OCR_COUNT_FROM_SHARE");
                    if(shareCount < 0) shareCount = 0;

                    remainCount = remainCount + shareCount;

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // VIP users are reported as having Integer.MAX_VALUE uses left.
            remainCount = Integer.MAX_VALUE;
        }

        return remainCount;
    }

    public final static int getRemainingSnapshotCount() {
        int remainCount = 0;
        ArrayList<String> tempList = new ArrayList<String>();
        UserProfile user = CloudApi.getInstance().loadAccount(tempList, false);
        String date = "";
        if (user != null) {
            date = user.getValidVipExpireDate();
        }
        if (TextUtils.isEmpty(date)) {

            tempList.clear();
            try {
                HashMap<String, String> refMap = CloudApi.getInstance().loadSysParams(tempList, false);
                if (refMap != null) {
                    String countVal = refMap.get("ADR_SINGLESHOT_SHOWVIP");
                    int totalCount = 0;
                    try {
                        totalCount = Integer.parseInt(countVal);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Unlike the OCR quota, this one has no monthly reset and no share bonus. The
                    // ADR_SINGLESHOT_SHOWVIP total minus KEY_INT_SNAPSHOT_COUNT is floored at 0,
                    // and a negative used count reads as 0. A total of 10 with 12 used gives 0.
                    int alreadyCount = AppPrefs.getInstance().getInt("KEY_INT_SNAPSHOT_COUNT");
                    if(alreadyCount <0) alreadyCount = 0;
                    remainCount = totalCount - alreadyCount;
                    if(remainCount <=0 ) remainCount = 0;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            remainCount = Integer.MAX_VALUE;
        }

        return remainCount;
    }

    public static String pickAdPlatform(String baiduMaxRatio, String[] platformNames) {
        String name = "other";
        // The ratio text is split on slashes into name:weight items, such as a:1/b:3.
        String[] platformItemArray = baiduMaxRatio.split("/");
        HashMap<String, Float> name2Percent = new HashMap<String, Float>();
        float total = 0;
        for (int i = 0; i < platformItemArray.length; i++) {
            String item = platformItemArray[i];
            // Items that TextUtil.matchesRegex rejects for the name:digits pattern are skipped.
            // The name is the text before the first colon and the weight is the text after it.
            if (TextUtil.matchesRegex("[\\s\\S]+:\\d+", item)) {
                String platformName = item.substring(0, item.indexOf(":"));
                boolean matched = false;
                for (int j = 0; j < platformNames.length; j++) {
                    if (platformNames[j].equals(platformName)) {
                        // A name counts only when it appears in platformNames, and gdt also needs
                        // AdConfig.gdtEnabled. When that flag is off, the inner loop still stops
                        // at gdt without a match.
                        if (!platformName.equals("gdt") || AdConfig.gdtEnabled) {
                            matched = true;
                        }
                        break;
                    }
                }

                if (matched) {
                    float height = Float.valueOf(item.substring(item.indexOf(":") + 1)).floatValue();
                    total += height;
                    name2Percent.put(platformName, height);
                }
            }
        }
        AppLogger.logMessage("scanner", "OtherUtil--getAdPlatform--name2percent:" + name2Percent.toString());

        Float left = 0.0F;
        Float right = 0.0F;
        HashMap<String, String> name2Range = new HashMap<String, String>();
        // Each kept platform gets a slice of [0, 1) equal to its share of the total, laid end to
        // end in platformNames order. With a:1/b:3 and names a, b, the total is 4, a gets 0.0 to
        // 0.25 and b gets 0.25 to 1.0.
        for (int i = 0; i < platformNames.length; i++) {
            String platformName = platformNames[i];
            right = Float.valueOf(0.0F);
            if (name2Percent.containsKey(platformName)) {
                // Only names present in name2Percent advance left, so absent platforms get no
                // range. If nothing matched, the map stays empty and this division is never
                // reached.
                right = left + (Float) name2Percent.get(platformName) / total;
                name2Range.put(platformName, left.toString() + "," + right.toString());

                left = right;
            }
        }
        AppLogger.logMessage("scanner", "OtherUtil--getAdPlatform--name2range:" + name2Range.toString());

        // With no ranges the picker returns other.
        name = pickPlatformByRange(name2Range);
        return name;
    }

    private static String pickPlatformByRange(HashMap<String, String> name2Range) {
        // One random draw in [0, 1) is tested against each start-inclusive, end-exclusive range.
        // The ranges built by pickAdPlatform do not overlap, so HashMap order cannot change the
        // outcome. A draw in no range, as with an empty map, yields other.
        double random = Math.random();
        String name = "other";
        Iterator<Map.Entry<String, String>> iterator = name2Range.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            // The range was stored as left,right text and is parsed back to Float here.
            String[] range = entry.getValue().split(",");
            Float boundStart = Float.valueOf(range[0]);
            Float boundEnd = Float.valueOf(range[1]);
            if ((random >= boundStart) && (random < boundEnd)) {
                name = entry.getKey();
                break;
            }
        }
        AppLogger.logMessage("scanner", "OtherUtil--generatePlatform--name2range:" + name2Range.toString() + ",random:" + random + "," + name);
        return name;


    }

    public static boolean containsPathSegment(String segmentName, String resName) {
        // A trailing slash is appended so that a/b and a/b/ behave alike. The text must then pass
        // TextUtil.matchesRegex as slash-terminated segments, and resName must not be null.
        if (!resName.endsWith("/"))
            resName = resName + "/";
        if (TextUtils.isEmpty(resName) || !TextUtil.matchesRegex("([\\s\\S]+/)+", resName))
            return false;
        // Each segment is compared exactly: segmentName b against resName a/b checks a, then b,
        // and returns true, while b against a/bc returns false.
        String[] itemArr = resName.split("/");
        for (int i = 0; i < itemArr.length; i++) {
            if ((itemArr[i] != null) && (itemArr[i].equals(segmentName)))
                return true;
        }
        return false;

    }

    public static boolean isVipUser() {
        boolean isVip = true;
        // Only a loaded account with an empty valid expiry date is non-VIP; when no account loads,
        // the result is true.
        UserProfile user = CloudApi.getInstance().loadAccount(new ArrayList(), false);
        if (user != null && TextUtils.isEmpty(user.getValidVipExpireDate())) {
            isVip = false;
        }

        return  isVip;
    }

    /**
     * 普通用户，保存到相册每隔若干次提示一次
     *
     * @return false 不提示，true 提示
     */
    public static boolean shouldShowWatermarkTip() {
        boolean shouldShow=false;
        UserProfile user  = CloudApi.getInstance().loadAccount(new ArrayList(), false);
        if(user!=null && TextUtils.isEmpty(user.getValidVipExpireDate())){
            // The interval comes from WATERMARK_SHOW_TIP. A null map, a missing key or a
            // non-number throws inside the try and keeps the default of 5.
            HashMap <String,String> refMap= CloudApi.getInstance().loadSysParams(new ArrayList(), false);
            int showAdCount=5;
            try {
                showAdCount=Integer.valueOf(refMap.get("WATERMARK_SHOW_TIP"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With an interval of 5, the tip shows when the counter reads 0, 5, 10 and so on,
            // which is the first save and every fifth one after it.
            if (AppPrefs.getInstance().getInt("KEY_INT_SAVE_TO_ALBUM_COUNT") % showAdCount == 0) {
                shouldShow = true;
            }
        }
        // The counter advances on every call, for VIP and unknown users too, and wraps from 999 to
        // 0.
        int count = (AppPrefs.getInstance().getInt("KEY_INT_SAVE_TO_ALBUM_COUNT") + 1) % 1000;
        AppPrefs.getInstance().putInt("KEY_INT_SAVE_TO_ALBUM_COUNT", count);
        return shouldShow;
    }

    /**
     * 将旋转调整应用到裁剪点和签名上，并更新数据库
     */
    public final static void applyDocumentChanges(ScanProcess scanProcess) {
        // Each call turns the points and signatures exactly one quarter turn with rotatePoint,
        // mapping (x, y) to (y, width - x), so the new width is the old height. Afterwards it
        // clears rotate without reading its value first. Every database change for the row is
        // collected in values.
        final String path = scanProcess.originPath;
        double[][] points = scanProcess.getPoints();

        ContentValues values = new ContentValues();
        // Crop points are turned only when exactly four are present, using the size of the image
        // resolved from originPath.
        if (points != null && points.length == 4) {
            String imagePath = DrawableUtil.resolveImagePath(path);
            int imgWidth = DrawableUtil.getImageWidth(imagePath);
            int height = DrawableUtil.getImageHeight(imagePath);
            double[][] rotated_points =
                new double[4][2];
            for (int i = 0; i < points.length; i++) {
                // Each turned corner is written one slot after its source, with the last wrapping
                // to slot 0, so the corner order shifts along with the turn.
                rotatePoint(imgWidth, height, points[i], rotated_points[(i + 1) % 4]);
            }
            scanProcess.points = rotated_points;
            values.put("points", scanProcess.pointsToJson());
        }

        List<Sign> signs = scanProcess.signs;
        if (signs != null && signs.size() > 0) {
            //如果图片已经裁剪过，则无需再进行旋转
            String imagePath = "";
            int imgWidth = 0;
            int height = 0;
            // imagePath stays empty when crop points exist. That empty path sends the signatures
            // into the removal branch below instead of turning them.
            if (points != null && points.length == 4) {
                AppLogger.logMessage(AppLogger.traceTag,"对于裁剪后的图片，签名后，再旋转图片");
            } else {
                imagePath = DrawableUtil.resolveImagePath(path);
                imgWidth = DrawableUtil.getImageWidth(imagePath);
                height = DrawableUtil.getImageHeight(imagePath);
            }
            if (!TextUtils.isEmpty(imagePath)) {
                for (int i = 0; i < signs.size(); i++) {
                    Sign sign = signs.get(i);
                    double point[] = sign.pos;
                    double topLeft[] = new double[4];
                    rotatePoint(imgWidth, height, point, topLeft);
                    // topLeft has four entries: x and y come from rotatePoint, the third is copied
                    // from the old pos, and the fourth stays 0.
                    topLeft[2] = point[2];
                    sign.pos = topLeft;
                    float r = sign.rotate;
                    // The sign's own angle drops by 90 and is brought back into [0, 360): 30
                    // becomes 300, and 90 becomes 0.
                    r = r - 90;
                    while (r < 0) {
                        r += 360;
                    }
                    sign.rotate = r % 360;
                }
                // saveSigns writes the turned signs, and the row then records signFile as
                // signInfoPath.
                scanProcess.saveSigns();
                values.put("signInfoPath", scanProcess.signFile);
            } else {
                //对于已经裁剪的图片，把签名去掉
                AppLogger.logMessage(AppLogger.traceTag,"需要清空签名");
                String signFile = scanProcess.signFile;
                // The signature file is deleted and signs cleared, so a cropped scan loses its
                // signatures instead of having them turned.
                if (!TextUtils.isEmpty(signFile)) {
                    File file = new File(signFile);
                    FileUtil.deleteFile(file, true);
                }
                values.put("signInfoPath", "");
                scanProcess.signs = null;

                ScanImageUtil scanImageUtil=new ScanImageUtil();
                List<Float>imageScales=new ArrayList<>();
                imageScales.add(1.0F);
                // The crop is rebuilt at scale 1.0 and written as a quality-100 JPEG to cropPath,
                // or to a new timestamp-named file under .handle when there is none. setCrop then
                // records that path and the scale.
                Bitmap cropBitmap=scanImageUtil.loadScaledBitmap(scanProcess, imageScales,false);
                String tempPath=scanProcess.cropPath;
                if(TextUtils.isEmpty(tempPath)){
                    tempPath=new File(FileUtil.getSubDir(".handle"), System.currentTimeMillis()+".jpg").getAbsolutePath();
                }
                if(cropBitmap!=null && cropBitmap.getWidth()>0) {
                    JpegUtil.native_Compress(cropBitmap, 100, tempPath);
                }
                scanProcess.setCrop(tempPath, imageScales.get(0));
                // This branch saves the whole process through saveProcess, and the row is updated
                // again through values below.
                ScanDatabase scanDb=new ScanDatabase(MyApplication.getInstance());
                scanDb.open();
                scanDb.saveProcess(scanProcess);
                scanDb.close();
            }
        }

        // rotate is written only when it was non-zero. With no points and no signs, values can
        // stay empty, and then the database is not touched.
        if (scanProcess.rotate != 0) {
            scanProcess.rotate = 0;
            values.put("rotate", 0);
        }
        //更新数据库中的裁剪点、签名和旋转角度
        if (values.size() > 0) {
            ScanDatabase scanDb = new ScanDatabase(MyApplication.getInstance());
            scanDb.open();
            scanDb.updateProcess(values, scanProcess.id);
            scanDb.close();
        }
    }

    /**
     * The net effect is x' = y and y' = width - x. With width 100 and height 200,
     * (10, 20) becomes (20, 90).
     */
    private static void rotatePoint(int imgWidth, int height, double points[], double topLeft[]) {
        // The work happens about centres: off is the old centre and newOff the centre of the
        // turned image, with its halves swapped. newPoint swaps the offsets, and the last two
        // lines shift the result back. Only the first two entries of topLeft are written.
        double off[] = {imgWidth / 2.0f, height / 2.0f};
        double newOff[] = {off[1], off[0]};
        double delta[] = {points[0] - off[0], newOff[1] - points[1]};
        double newPoint[] = {-delta[1], delta[0]};
        topLeft[0] = newPoint[0] + off[0];
        topLeft[1] = newOff[1] - newPoint[1];
    }
}
