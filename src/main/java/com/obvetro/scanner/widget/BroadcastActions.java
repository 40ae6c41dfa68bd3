/*
 * Shows a nearly full-screen picker dialog that lists entries under alphabetic index headers and
 * passes the chosen entry's name and code to an OnCountrySelectListener. The constructor lays out
 * the window, styles the QuickAlphabeticBar and starts an IndexLoadThread. That thread builds
 * OcrResult rows off the main thread and sends them to a DialogHandler. The handler derives a
 * first-letter position map on another thread, then installs a CountryAdapter on the main thread,
 * but only while the dialog is shown. A selection comes either from a list tap or from an
 * ACTION_CODE_SELECTED broadcast received while the dialog is visible.
 */
package com.obvetro.scanner.widget;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.OcrResult;
import com.obvetro.scanner.ui.SearchActivity;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.PinyinMatcher;
import com.obvetro.scanner.util.Singleton;
import com.obvetro.scanner.util.TextUtil;
import com.obvetro.scanner.util.ThemeColors;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BroadcastActions {
	private Dialog dialog;
	/**
	 * True from onShow until onDismiss; DialogHandler reads it to drop loaded rows once the dialog
	 * is gone.
	 */
	protected boolean shown;

	public interface OnCountrySelectListener {
		void onCountrySelected(Map<String, String> items);
	}

	/**
	 * Non-null only while the dialog is shown: created and registered in onShow, unregistered and
	 * cleared in onDismiss.
	 */
	private CountryCodeReceiver receiver;
	/**
	 * May be null; the list-tap path still dismisses without a callback, while the broadcast path
	 * then does nothing at all.
	 */
	public OnCountrySelectListener listener;
	private Context context;
	/**
	 * Stays null until the background load finishes; it is assigned at most once, because showList
	 * checks for null first.
	 */
	private CountryAdapter adapter;
	private ListView listView;
	private TextView currentAlphaView;
	private QuickAlphabeticBar alphabeticBar;
	private IVProgressBar progress;

	/**
	 * The receiver compares incoming actions to this exact string, so senders must use this
	 * constant.
	 */
	public static final String ACTION_CODE_SELECTED = BroadcastActions.class.getName() + ".ACTION_CODE_SELECED";

	/**
	 * The handler field initializer runs before this body, so the DialogHandler already exists
	 * when the thread started below sends its message; items and map go unchanged to
	 * PinyinMatcher.buildEntries.
	 */
	public BroadcastActions(Context context, List<String> items, final HashMap<String, Integer> map) {
		this.context = context;
		dialog = new Dialog(context, R.style.MyDialog);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_search);
		window.setWindowAnimations(R.style.DialogWindowAnim);

		WindowManager.LayoutParams p = window.getAttributes();
		// Leaves 40dp of width and 80dp of height uncovered; where 40dp is 120px, a 1080px-wide
		// screen gives a 960px-wide dialog.
		p.width = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(40);
		p.height = DeviceUtils.getScreenHeight() - DeviceUtils.dpToPx(80);

		window.setAttributes(p);
		// Lets the window appear above the lock screen.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		progress = (IVProgressBar) window.findViewById(R.id.customProgress);
		// Stays visible until the loaded rows arrive; handleMessage and showList both hide it.
		progress.setVisibility(View.VISIBLE);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				shown = false;
				// The null check means a second dismissal does not unregister again; unregistering
				// a receiver that is not registered throws IllegalArgumentException.
				if (receiver != null) {
					context.unregisterReceiver(receiver);
					receiver = null;
				}
			}
		});
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				shown = true;
				receiver = new CountryCodeReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(ACTION_CODE_SELECTED);
				// From API 33 the export flag is passed explicitly; RECEIVER_NOT_EXPORTED keeps
				// broadcasts from other apps from reaching this receiver.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					context.registerReceiver(receiver, filter);
				}
			}
		});
		final RelativeLayout rl_parent = (RelativeLayout) window.findViewById(R.id.rl_parent);
		CompatUtil.setViewBackground(rl_parent,
				DrawableUtil.createRoundedRectDrawable(Color.WHITE, new float[]{DeviceUtils.dpToPx(context, 10)}));
		alphabeticBar = (QuickAlphabeticBar) window.findViewById(R.id.fast_scroller);
		// Hidden until the CountryAdapter constructor hands it the index map and makes it visible.
		alphabeticBar.setVisibility(View.GONE);

		// 标题部分
		TextView tv_title = (TextView) window.findViewById(R.id.tv_title);

		int searchIconSize = DeviceUtils.dpToPx(context, 13f);

		// 搜索标签右侧图标
		Bitmap bmp = DrawableUtil.loadBitmap(R.drawable.search, 1);
		BitmapDrawable bmpDrawable = new BitmapDrawable(context.getResources(), bmp);
		// setCompoundDrawables draws with the bounds already set on the drawable, so without this
		// 13dp square the icon would have empty bounds.
		bmpDrawable.setBounds(0, 0, searchIconSize, searchIconSize);
		tv_title.setCompoundDrawables(bmpDrawable, null, null, null);

		ColorStateList csl = DrawableUtil.createColorStateList(Color.BLACK, Color.TRANSPARENT, android.R.attr.state_pressed);
		tv_title.setTextColor(csl);

		tv_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SearchActivity.class);
				// Opens SearchActivity without dismissing this dialog.
				context.startActivity(intent);
			}
		});

		// 中间控件
		currentAlphaView = (TextView) window.findViewById(R.id.tv_currentAlpha);
		currentAlphaView.setVisibility(View.GONE);
		listView = (ListView) window.findViewById(R.id.lv_menu);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismisses before reading the row. Name and code come from the tapped row's views
				// through its CountryItemHolder tag, because the adapter's getItem returns null.
				dismiss();
				if (listener != null) {
					Map<String, String> map = new HashMap<String, String>();
					CountryAdapter.CountryItemHolder holder = (CountryAdapter.CountryItemHolder) view.getTag();
					map.put("country_name", holder.nameView.getText().toString());
					map.put("country_code", holder.codeView.getText().toString());
					listener.onCountrySelected(map);
				}
			}
		});
		listView.setOnScrollListener(new CountryScrollListener());

		// 初始化字母索引条
		QuickAlphabeticBar bar = alphabeticBar;
		bar.indexEnabled = true;
		bar.container = rl_parent;
		bar.popupLetter = (TextView) rl_parent.findViewById(R.id.tv_showSelectedLetter);
		bar.popupLetter.setTypeface(Typeface.createFromAsset(bar.context.getAssets(), "zimu.ttf"));
		bar.indicatorColor = ThemeColors.getThemeColor();
		int themeColor = bar.indicatorColor;
		// 按主题色给选中字母背景着色
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap letterBg = BitmapFactory.decodeResource(bar.getResources(),
				R.drawable.quickalphabeticbar_pressed_letter_bg, options);
		// Tinting: extractAlpha yields an alpha-only copy, and drawing an alpha bitmap paints with
		// the Paint's colour, so every opaque pixel of the letter background becomes the theme
		// colour while its shape is kept.
		Bitmap tintedBg = Bitmap.createBitmap(letterBg.getWidth(), letterBg.getHeight(), letterBg.getConfig());
		Canvas canvas = new Canvas(tintedBg);
		Paint paint = new Paint();
		paint.setColor(themeColor);
		Matrix matrix = new Matrix();
		canvas.drawBitmap(letterBg.extractAlpha(), matrix, paint);
		CompatUtil.setViewBackground(bar.popupLetter, new BitmapDrawable(bar.context.getResources(), tintedBg));
		bar.popupLetter.setVisibility(View.GONE);
		bar.letterPound = (TextView) rl_parent.findViewById(R.id.v_pound);
		bar.letterA = (TextView) rl_parent.findViewById(R.id.v_a);
		bar.letterB = (TextView) rl_parent.findViewById(R.id.v_b);
		bar.letterC = (TextView) rl_parent.findViewById(R.id.v_c);
		bar.letterD = (TextView) rl_parent.findViewById(R.id.v_d);
		bar.letterE = (TextView) rl_parent.findViewById(R.id.v_e);
		bar.letterF = (TextView) rl_parent.findViewById(R.id.v_f);
		bar.letterG = (TextView) rl_parent.findViewById(R.id.v_g);
		bar.letterH = (TextView) rl_parent.findViewById(R.id.v_h);
		bar.letterI = (TextView) rl_parent.findViewById(R.id.v_i);
		bar.letterJ = (TextView) rl_parent.findViewById(R.id.v_j);
		bar.letterK = (TextView) rl_parent.findViewById(R.id.v_k);
		bar.letterL = (TextView) rl_parent.findViewById(R.id.v_l);
		bar.letterM = (TextView) rl_parent.findViewById(R.id.v_m);
		bar.letterN = (TextView) rl_parent.findViewById(R.id.v_n);
		bar.letterO = (TextView) rl_parent.findViewById(R.id.v_o);
		bar.letterP = (TextView) rl_parent.findViewById(R.id.v_p);
		bar.letterQ = (TextView) rl_parent.findViewById(R.id.v_q);
		bar.letterR = (TextView) rl_parent.findViewById(R.id.v_r);
		bar.letterS = (TextView) rl_parent.findViewById(R.id.v_s);
		bar.letterT = (TextView) rl_parent.findViewById(R.id.v_t);
		bar.letterU = (TextView) rl_parent.findViewById(R.id.v_u);
		bar.letterV = (TextView) rl_parent.findViewById(R.id.v_v);
		bar.letterW = (TextView) rl_parent.findViewById(R.id.v_w);
		bar.letterX = (TextView) rl_parent.findViewById(R.id.v_x);
		bar.letterY = (TextView) rl_parent.findViewById(R.id.v_y);
		bar.letterZ = (TextView) rl_parent.findViewById(R.id.v_z);
		// Handler() binds to the constructing thread's Looper and throws on a thread without one,
		// so this class must be built on a Looper thread such as the main thread.
		bar.resetHandler = new Handler();
		int letterCount = bar.letters.length;
		currentAlphaView = (TextView) rl_parent.findViewById(R.id.tv_currentAlpha);
		bar.letterPound.setTextSize(!DeviceUtils.isXxhdpi() ? 15f : 13f);
		currentAlphaView.setTextSize(DeviceUtils.isXxhdpi() ? 15f : 18f);
		bar.popupLetter.setTextSize(DeviceUtils.isXxhdpi() ? 17f : 20f);
		// Index letters are 10sp on xxhdpi devices and 12sp otherwise.
		float letterSize = DeviceUtils.isXxhdpi() ? 10 : 12;
		bar.letterA.setTextSize(letterSize);
		bar.letterB.setTextSize(letterSize);
		bar.letterC.setTextSize(letterSize);
		bar.letterD.setTextSize(letterSize);
		bar.letterE.setTextSize(letterSize);
		bar.letterF.setTextSize(letterSize);
		bar.letterG.setTextSize(letterSize);
		bar.letterH.setTextSize(letterSize);
		bar.letterI.setTextSize(letterSize);
		bar.letterJ.setTextSize(letterSize);
		bar.letterK.setTextSize(letterSize);
		bar.letterL.setTextSize(letterSize);
		bar.letterM.setTextSize(letterSize);
		bar.letterN.setTextSize(letterSize);
		bar.letterO.setTextSize(letterSize);
		bar.letterP.setTextSize(letterSize);
		bar.letterQ.setTextSize(letterSize);
		bar.letterR.setTextSize(letterSize);
		bar.letterS.setTextSize(letterSize);
		bar.letterT.setTextSize(letterSize);
		bar.letterU.setTextSize(letterSize);
		bar.letterV.setTextSize(letterSize);
		bar.letterW.setTextSize(letterSize);
		bar.letterX.setTextSize(letterSize);
		bar.letterY.setTextSize(letterSize);
		bar.letterZ.setTextSize(letterSize);
		alphabeticBar.setListView(listView);
		// Loading starts before show() is called. The result comes back through handler on the
		// constructing thread's looper and is then filtered by the shown check.
		new IndexLoadThread(items, map).start();

		boolean isXxhdpi = DeviceUtils.isXxhdpi();
		tv_title.setTextSize(!isXxhdpi ? 17f : 15f);
		// This call runs after the one above, so currentAlphaView ends at 14sp on xxhdpi devices
		// and 16sp otherwise.
		currentAlphaView.setTextSize(isXxhdpi ? letterSizeCn : letterSizeEn);

	}

	/**
	 * Any exception from Dialog.show is only logged, so a caller gets no sign that the dialog
	 * failed to appear.
	 */
	public final void show() {
		try {
			if (dialog != null) {
				dialog.show();
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Both selection paths call this before the listener runs; failures are logged and not
	 * rethrown.
	 */
	public final void dismiss() {
		try {
			if (dialog != null){
				dialog.dismiss();
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Each row is an OcrResult: languageCode is shown as the name, fileUrl as the code, and source
	 * as the index letter. Headers and dividers compare each row with its neighbours, so rows with
	 * the same source must be adjacent in items.
	 */
	final class CountryAdapter extends BaseAdapter {

		private Context context;
		private List<OcrResult> items = new ArrayList<OcrResult>();

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CountryItemHolder holder;
			if (convertView == null) {
				holder = new CountryItemHolder();
				convertView = View.inflate(context,  R.layout.listview_country, null);
				holder.firstLetterView = (TextView) convertView.findViewById(R.id.tv_firNum);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.codeView = (TextView) convertView.findViewById(R.id.tv_code);
				holder.divider = convertView.findViewById(R.id.view_divider);
				convertView.setTag(holder);
			} else {
				holder = (CountryItemHolder) convertView.getTag();
			}

			// A new pressed-state background, white with a 0x11000000 pressed tint, is built on
			// every bind, including when a view is recycled.
			StateListDrawable bg = DrawableUtil.createStateListDrawable(Color.WHITE, 0x11000000, new float[]{0}, android.R.attr.state_pressed);
			CompatUtil.setViewBackground(convertView, bg);


			OcrResult item = items.get(position);
			String name = item.languageCode;
			String code = item.fileUrl;
			String firstName = item.source;

			// A single space stands in for the row before position 0, so the first row shows its
			// header unless its source is itself a single space.
			String prevLetter = " ";
			int prevPos = position - 1;
			if (prevPos >= 0) {
				OcrResult pre = items.get(prevPos);
				prevLetter = pre.source;
			}
			// 字母索引的显示
			if (!prevLetter.equals(firstName)) {
				holder.firstLetterView.setVisibility(View.VISIBLE);
				holder.firstLetterView.setText(firstName);
			} else {
				holder.firstLetterView.setVisibility(View.GONE);
			}
			// 显示分割线
			if (position + 1 <= items.size() - 1) {
				OcrResult firValueNext = items.get(position + 1);
				if (firValueNext.source.equals(firstName)) {
					holder.divider.setVisibility(View.VISIBLE);
				} else {
					holder.divider.setVisibility(View.GONE);
				}
			} else {
				holder.divider.setVisibility(View.GONE);
			}
			holder.nameView.setText(name);
			holder.codeView.setText(code);

			boolean isXxhdpi = DeviceUtils.isXxhdpi();
			// letterSizeCn and letterSizeEn (14 and 16) are widened to float sizes in sp.
			float textSize = isXxhdpi ? letterSizeCn : letterSizeEn;
			holder.firstLetterView.setTextSize(textSize);
			textSize = isXxhdpi ? 13.7f : 15.7f;
			holder.nameView.setTextSize(textSize);
			holder.codeView.setTextSize(isXxhdpi ? 13.7f : 15.7f);
			return convertView;
		}

		/**
		 * Called only from showList on the main thread; it also gives the index bar its map and
		 * shows the bar.
		 */
		private CountryAdapter(Context context, List<OcrResult> items, HashMap<String, Integer> map) {
			super();
			this.items = items;
			this.context = context;
			alphabeticBar.setAlphaIndexer(map);
			alphabeticBar.setVisibility(View.VISIBLE);
		}

		final class CountryItemHolder {
			TextView firstLetterView;
			TextView nameView;
			TextView codeView;
			View divider;
		}

	}

	/**
	 * Ignores intents with no action or a different action, and acts only when a listener is set
	 * and both extras are non-empty; it then dismisses and forwards the same two keys as a list
	 * tap.
	 */
	final class CountryCodeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			if (action.equals(ACTION_CODE_SELECTED)) {
				if (listener != null) {
					String name = intent.getStringExtra("country_name");
					String code = intent.getStringExtra("country_code");
					if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(code)) {
						dismiss();
						Map<String, String> map = new HashMap<String, String>();
						map.put("country_name", name);
						map.put("country_code", code);
						listener.onCountrySelected(map);
					}
				}
			}
		}

	}

	public final class CountryScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// onScroll can fire before the adapter is installed, so a missing adapter or header
			// view returns early.
			if (adapter == null || adapter.items == null || currentAlphaView == null) {
				return;
			}
			if (adapter.items.size() > 0) {
				currentAlphaView.setVisibility(View.VISIBLE);
				// firstVisibleItem indexes adapter.items directly, which matches list positions
				// only while the ListView has no header views.
				String letter = adapter.items.get(firstVisibleItem).source;
				currentAlphaView.setText(letter);
			} else {
				currentAlphaView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Field initializers run before the constructor body, so these values are already set when the
	 * constructor reads them.
	 */
	private int letterSizeCn = 14;
	private int letterSizeEn = 16;

	/**
	 * Created during construction, so the handler is bound to the constructing thread's Looper.
	 */
	private DialogHandler handler = new DialogHandler(this);
	final class IndexLoadThread extends Thread {
		private List<String> items;
		private HashMap<String, Integer> map;

		public IndexLoadThread(List<String> names, HashMap<String, Integer> map) {
			this.items = names;
			this.map = map;
		}

		@Override
		public void run() {
			// Builds the rows off the main thread, then sends them as message 1 with the list in
			// obj.
			List<OcrResult> list = PinyinMatcher.getInstance().buildEntries(context, items, map);
			Message message = handler.obtainMessage();
			message.what = 1;
			message.obj = list;
			handler.sendMessage(message);
		}
	}

	/**
	 * Static, and holds its owner through a WeakReference, so a pending message does not keep the
	 * picker alive; if the owner has been collected, the message is dropped.
	 */
	static final class DialogHandler extends Handler {
		private WeakReference<BroadcastActions> ref;

		private DialogHandler(BroadcastActions owner) {
			ref = new WeakReference<BroadcastActions>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final BroadcastActions owner = ref.get();
			if (owner == null) {
				return;
			}
			// Results are applied only while the dialog shows. shown is set in onShow and cleared in
			// onDismiss; a result that comes between show() and onShow counts as shown too.
			if (!owner.shown && !owner.dialog.isShowing()){
				return;
			}

			if (msg.what == 1) {
				owner.progress.setVisibility(View.GONE);
				final List<OcrResult> list = (List<OcrResult>) msg.obj;
				// 异步后处理
				new Thread() {
					@Override
					public void run() {
						// 生成map
						final HashMap<String, Integer> map = new HashMap<String, Integer>();
						// Keeps only the first index for each initial letter; for names with
						// initials A, A, B the map is {A=0, B=2}.
						for (int i = 0; i < list.size(); i++) {
							String first = TextUtil.getInitialLetter(list.get(i).languageCode);
							if (!map.containsKey(first)) {
								map.put(first, i);
							}
						}
						Singleton.getInstance();
						Runnable showList = new Runnable() {
							@Override
							public void run() {
								owner.progress.setVisibility(View.GONE);

								if (owner.adapter == null) {
									// This derived map, not the one passed to the outer
									// constructor, is what the index bar receives.
									owner.adapter = owner.new CountryAdapter(owner.context, list, map);
									owner.listView.setAdapter(owner.adapter);
								}
							}
						};
						// 在主线程中显示列表
						if (Looper.myLooper() == Looper.getMainLooper()) {
							showList.run();
							return;
						}
						// Views may only be touched on the main thread, so the adapter setup is
						// posted to the main Looper; any exception from post is ignored.
						Handler mainHandler = new Handler(Looper.getMainLooper());
						try {
							mainHandler.post(showList);
						} catch (Exception ex) {
						}
					}
				}.start();

			}
		}
	}

}
