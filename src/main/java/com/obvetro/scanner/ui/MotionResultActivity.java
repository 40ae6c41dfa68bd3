package com.obvetro.scanner.ui;

import android.Manifest;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.PermissionHelper;
import com.obvetro.scanner.util.TextUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.ToastUtils;

import java.io.File;

/**
 * Plays the video at path in a SurfaceView sized to the video's aspect ratio. It also offers save,
 * share and finish actions, and all three require isAdAllowed to pass.
 */
public class MotionResultActivity extends BaseActivity implements OnClickListener {
	
	private MediaPlayer player;
	private String path;
	protected int position;
	public enum PlaybackSource {
		MotionActivity,
		GifHistory
	}
	private PlaybackSource type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_motion_result);
		
		Intent intent = getIntent();
		path = intent.getStringExtra("path");
		String typeName = intent.getStringExtra("type");
		// valueOf throws on a null or unknown name, and the catch then leaves type null. It falls
		// back to MotionActivity below.
		try {
			type = PlaybackSource.valueOf(typeName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (type == null) {
			type = PlaybackSource.MotionActivity;
		}
		final RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rl_title);
			ViewGroup.LayoutParams layoutParams = rlTitle.getLayoutParams();
			boolean isOpen = DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor());
			// The title bar is 35dp when setStatusBarColor returns true, otherwise 50dp.
			if (isOpen) {
			   layoutParams.height = DeviceUtils.dpToPx(35f);
			} else {
			   layoutParams.height = DeviceUtils.dpToPx(50f);
			}		
		final TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back);
		llBack.setOnClickListener(this);
		AppUtils2.applyToolbarStyle(rlTitle, tvTitle, (ImageView) findViewById(R.id.iv_back));
		
		ImageView ivFinish = (ImageView) findViewById(R.id.iv_finish);
		ivFinish.setImageDrawable(DrawableUtil.createIconStateDrawable(
				0xFFFFFFFF, 0x44FFFFFF,
				R.drawable.handle_ok, R.drawable.handle_ok, android.R.attr.state_pressed));
		LinearLayout llFinish = (LinearLayout) findViewById(R.id.ll_finish);
		llFinish.setOnClickListener(this);
		// Finishing returns RESULT_OK to the caller. It is hidden when the screen was opened from
		// GIF history.
		if (type == PlaybackSource.GifHistory) {
			llFinish.setVisibility(View.GONE);
		} else {
			llFinish.setVisibility(View.VISIBLE);
		}

		final TextView tvShare = (TextView) findViewById(R.id.tv_share);
		StateListDrawable shareBg;
		int themeColor = CompatUtil.getColor2(R.color.themeSub);
		shareBg = DrawableUtil.createRoundRectSelector(themeColor,
				ThemeColors.withAlpha(themeColor, .5f),
				new float[]{DeviceUtils.dpToPx(30f)},
				android.R.attr.state_pressed);
		CompatUtil.setViewBackground(tvShare, shareBg);
		ColorStateList shareColor = DrawableUtil.createColorStateList(
				0xEEFFFFFF, 0x22000000,
				android.R.attr.state_pressed);
		tvShare.setTextColor(shareColor);
		tvShare.setOnClickListener(this);
		
		final TextView tvSave = (TextView) findViewById(R.id.tv_save);
		StateListDrawable saveBg;
		saveBg = DrawableUtil.createRoundRectSelector(themeColor,
				ThemeColors.withAlpha(themeColor,.5f),
				new float[]{ DeviceUtils.dpToPx(30f)}, 
				android.R.attr.state_pressed);
		CompatUtil.setViewBackground(tvSave, saveBg);
		ColorStateList saveColor = DrawableUtil.createColorStateList(
				0xEEFFFFFF, 0x22000000,
				android.R.attr.state_pressed);
		tvSave.setTextColor(saveColor);
		tvSave.setOnClickListener(this);
		
		final SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		final RelativeLayout rlPic = (RelativeLayout) findViewById(R.id.rl_pic);
		ViewTreeObserver vto = rlPic.getViewTreeObserver();
		 vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			 private int lastHeight = DeviceUtils.getScreenHeight();
			@Override
			public void onGlobalLayout() {
				int height = rlPic.getHeight();
				// lastHeight starts at the screen height. The first layout therefore resizes only
				// if rlPic is shorter or taller than the screen, and later layouts resize only
				// when the height changes.
				if (lastHeight != height) {//高度有变化，按视频比例调整SurfaceView尺寸
					lastHeight = height;
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
					float vw = DeviceUtils.getScreenWidth() - lp.leftMargin - lp.rightMargin;
					float vh = height - lp.topMargin - lp.bottomMargin;
					// The size string is read as "width+height". An empty string gives 0 for both,
					// so the ratios below divide by zero in float arithmetic.
					String combiner = DrawableUtil.getImageSizeString(path);
					int iw = TextUtils.isEmpty(combiner) ? 0 : Integer.parseInt(combiner.split("\\+")[0]);
					int ih = TextUtils.isEmpty(combiner) ? 0 : Integer.parseInt(combiner.split("\\+")[1]);
					float imageWidth = iw;
					float imageHeight = ih;
					int newHeight;
					int newWidth;
					// The smaller scale factor wins, so the surface fits inside the area. With vw
					// 1080, vh 1500 and a 720x1280 video, 1.5 > 1.17, so the height is 1500 and
					// the width is 1500/1280*720 = 843.
					if (vw * 1f / imageWidth > vh * 1f / imageHeight) {//按高度适配
						newHeight = (int) vh;
						newWidth = (int) (newHeight * 1f / imageHeight * imageWidth);
					} else {//按宽度适配
						newWidth = (int) vw;
						newHeight = (int) (newWidth * 1f / imageWidth * imageHeight);
					}
					lp.width = newWidth; 
					lp.height = newHeight; 
					surfaceView.setLayoutParams(lp);
				}
			}
		});
        SurfaceHolder holder = surfaceView.getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.addCallback(new Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                    int height) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    if (player != null) {
                        player.release();
                    }
                    player = new MediaPlayer();
                    player.setDataSource(path);
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setDisplay(holder);
                    player.prepare();
                    int width = player.getVideoWidth();
                    int height = player.getVideoHeight();
                    // A zero size means no video track was found after prepare. The player is then
                    // kept but never started.
                    if (width != 0 && height != 0) {
                    	// position is 0 on the first surface. After surfaceDestroyed saved it,
                    	// playback resumes where it stopped.
                    	player.seekTo(position);
                        player.start();
                        player.setOnCompletionListener(new MediaCompletionListener());
                    }
                } catch (Exception e) {
					e.printStackTrace();
					if (player != null) {
						player.release();
						player = null;
					}
				}
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // TextUtil.SYN_PLAY serialises access to player across the surface callback,
                // onDestroy and the completion listener. Each of these may null it.
                synchronized (TextUtil.SYN_PLAY) {
                    if (player != null) {
                        if (player.isPlaying()) {
                            // The position is saved and the player released only while it is
                            // playing. A paused player survives this callback.
                            position = player.getCurrentPosition(); // 停止的时候把当前视频播放的位置记录下来
                            // 如果当前视频正在播放的话，停止并释放当前的视频。
                            player.stop();
                            player.release();
                            player = null;
                        }
                    }
                }
            }
        });
        
        CompatUtil.setViewBackground(findViewById(R.id.v_edge), DrawableUtil.createCornerDrawable(
				0xFFFFFFFF, 0, DeviceUtils.dpToPx(6f)));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		synchronized(TextUtil.SYN_PLAY) {
            // 退出当前Activity的时候释放资源。
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        }
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.tv_save:
		case R.id.tv_share:
		case R.id.ll_finish:
			// Without permission, every action opens MemberActivity tagged with the PHOTO_MOTION
			// feature instead.
			if (!AppUtils2.isAdAllowed("")) {
				Intent intent = new Intent(MotionResultActivity.this,
						MemberActivity.class);
				intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.PHOTO_MOTION.name());
				startActivity(intent);
				return;
			}
			if (view.getId() == R.id.tv_save) {
				String[] perms = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
				// Request code 0 must match the checks in onActivityResult and
				// onRequestPermissionsResult. If the permission is denied, nothing happens.
				PermissionHelper.requestPermissions(MotionResultActivity.this, 0, new Runnable() {
					@Override
					public void run() {
						handleAction(view);
					}
				}, new Runnable() {
					@Override
					public void run() {
					}
				}, perms );
			} else {
				handleAction(view);
			}
		break;
		default:
			break;
		}
	}
	
	private void handleAction(View view) {
		if (view.getId() == R.id.tv_save) {//保存
			File destDir = FileUtil.getVideoDirectory();
			// The file is named by the current time in milliseconds.
			File destFile = new File(destDir, System.currentTimeMillis() + ".mp4");
			FileUtil.copyFile(path, destFile.getAbsolutePath());
			// From API 19 only the new file is scanned. Older versions get a MEDIA_MOUNTED
			// broadcast for the whole external storage.
			if(Build.VERSION.SDK_INT >= 19) {
				Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
				Uri uri = Uri.fromFile(new File(destFile.getAbsolutePath()));
				scanIntent.setData(uri);
				sendBroadcast(scanIntent);
			}else {
				sendBroadcast(new Intent(  
						Intent.ACTION_MEDIA_MOUNTED,  
						Uri.parse("file://" +  Environment.getExternalStorageDirectory()))); 
			}
			ToastUtils.showToast(getString(R.string.customtoast_save_suc));
		} else if (view.getId() == R.id.tv_share) {
			startActivity(Intent.createChooser(AppUtils2.createShareVideoIntent(new File(path)), 
					getString(R.string.other_select_a_method_for_share)));
		} else if (view.getId() == R.id.ll_finish) {
			//给上级Activity返回数据
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			PermissionHelper.onSettingsResult(this, requestCode);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 0){
			PermissionHelper.onPermissionsResult(this, requestCode, permissions);
			return;
		}
	}

	/**
	 * Restarts the same player when playback completes, so the video loops until the player is
	 * released.
	 */
	public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {

		@Override
		public void onCompletion(MediaPlayer mp) {
			synchronized(TextUtil.SYN_PLAY) {
				if(player != null){
	                player.start();
				}
			}
		}
	}
}
