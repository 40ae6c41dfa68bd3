/*
 * Filters the entries held by the PinyinMatcher singleton as the user types and shows the matches
 * with the matched part highlighted. Each text change starts a SearchThread stamped with a new
 * generation number. The thread classifies every entry, sorts the matches and posts the list to
 * SearchHandler, which drops any result whose generation is no longer the latest before handing it
 * to the adapter. Tapping a row broadcasts the chosen name and code and closes the screen.
 */
package com.obvetro.scanner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.OcrResult;
import com.obvetro.scanner.model.TextBlock;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.PinyinMatcher;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.BroadcastActions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchActivity extends BaseActivity implements View.OnClickListener {
	private EditText searchInput;
	private RelativeLayout clearContainer;
	private TextView cancelButton;
	private ListView resultList;
	private SearchHandler handler;
	private SearchResultAdapter adapter;
	private List<OcrResult> results = new ArrayList<>();
	/**
	 * Counts the searches started; only the result carrying the latest value is shown, so an older
	 * search that finishes late can't overwrite a newer one.
	 */
	private int searchGeneration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		// When the status bar takes the theme color, the placeholder view is sized to the status
		// bar height so the content starts below it.
		if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
			View view = findViewById(R.id.v_status);
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = DeviceUtils.getStatusBarHeight(this);
		}

		handler = new SearchHandler(this);

		findViewById(R.id.ll_parent);

		searchInput = findViewById(R.id.et_search);
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// A search runs on every change, including clearing the field, and an empty query
				// lists all entries.
				new SearchThread().start();
				if (s.length() == 0) {
					clearContainer.setVisibility(View.GONE);
				} else {
					clearContainer.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		clearContainer = findViewById(R.id.rl_delete);
		clearContainer.setOnClickListener(this);
		clearContainer.setVisibility(View.GONE);
		ImageView clear = findViewById(R.id.iv_delete);
		CompatUtil.setViewBackground(clear, DrawableUtil.createColorSelector(0xff666666, 0x88666666, android.R.attr.state_pressed));
		clear.setImageBitmap(DrawableUtil.getTintedBitmap(R.drawable.warning_close, -1));

		cancelButton = findViewById(R.id.tv_cancel);
		cancelButton.setOnClickListener(this);

		resultList = findViewById(R.id.lv_searchResult);

		boolean isXxhdpi = DeviceUtils.isXxhdpi();

		searchInput.setTextSize(isXxhdpi ? 14 : 16);
		cancelButton.setTextSize(isXxhdpi ? 13 : 15);
	}

	final class SearchThread extends Thread {
		/**
		 * The generation is taken when the thread is constructed, which happens on the UI thread
		 * inside afterTextChanged, so the counter is only touched there and in the handler.
		 */
		private final int generation = ++searchGeneration;

		@Override
		public void run() {
			String content = searchInput.getText().toString();

			PinyinMatcher pinyinMatcher = PinyinMatcher.getInstance();
			List<OcrResult> matchResult = new ArrayList<>();
			List<OcrResult> firstMatch = new ArrayList<>();
			List<OcrResult> secondMatch = new ArrayList<>();
			if (content != null) {
				// A leading "00" or "+" is dropped before matching: "0086" searches "86", "+1"
				// searches "1", and "00" or "+" alone becomes an empty query.
				if (content.startsWith("00")) {
					if (content.length() > 2) {
						content = content.substring(2);
					} else {
						content = "";
					}
				} else if (content.startsWith("+")) {
					if (content.length() > 1) {
						content = content.substring(1);
					} else {
						content = "";
					}
				}
				for (int i = 0; i < pinyinMatcher.entries.size(); i++) {
					List<TextBlock> pinyin = pinyinMatcher.entries.get(i).blocks;
					StringBuffer stringBuffer = new StringBuffer();
					String countryName = pinyinMatcher.entries.get(i).languageCode;
					List<Integer> matchPositions = new ArrayList<>();
					// An empty query is contained in every string with indexOf 0, so every entry
					// lands here as a MODE_2 match at position 0.
					if (countryName.contains(content)) {
						OcrResult entry = new OcrResult(countryName, pinyinMatcher.entries.get(i).fileUrl);
						matchPositions.add(countryName.indexOf(content));
						// The mode and positions stored on the entry decide how the adapter
						// highlights it. Each search fills its own copies, so a later search
						// leaves the rows on screen as they are.
						entry.set(OcrResult.Adjustment.MODE_2, new StringBuffer(content), matchPositions);
						secondMatch.add(entry);
					} else if (pinyinMatcher.matchPinyin(pinyin, countryName, content, stringBuffer, matchPositions)) {
						OcrResult entry = new OcrResult(countryName, pinyinMatcher.entries.get(i).fileUrl);
						entry.set(OcrResult.Adjustment.MODE_4, stringBuffer, matchPositions);
						firstMatch.add(entry);
					} else {
						OcrResult entry = new OcrResult(countryName, pinyinMatcher.entries.get(i).fileUrl);
						String countryCode = entry.fileUrl;
						// As a last resort the fileUrl value, shown in the code row, is searched;
						// entries matching nothing are left out of the result.
						if (countryCode.contains(content)) {
							matchPositions.add(countryCode.indexOf(content));
							entry.set(OcrResult.Adjustment.MODE_3, new StringBuffer(content), matchPositions);
							secondMatch.add(entry);
						}
					}
				}
				if (firstMatch.size() > 0) {
					Collections.sort(firstMatch, OcrResult.byPosition);
				}
				if (secondMatch.size() > 0) {
					Collections.sort(secondMatch, OcrResult.byPosition);
				}
				// Each group is sorted on its own by OcrResult.byPosition, so sorting never moves
				// a pinyin match below a substring match.
				matchResult.addAll(firstMatch);
				matchResult.addAll(secondMatch);
			}
			Message msg = handler.obtainMessage();
			msg.what = 0;
			// arg1 carries the generation so the handler can tell which search this list belongs
			// to.
			msg.arg1 = generation;
			msg.obj = matchResult;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_delete:
			if (!TextUtils.isEmpty(searchInput.getText().toString())) {
				// Setting the text fires afterTextChanged, which starts a fresh search and hides
				// the clear button; an already empty field is left alone.
				searchInput.setTextKeepState("");
			}
			break;

		case R.id.tv_cancel:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	final class SearchResultViewHolder {
		TextView name, code;
	}

	final class SearchResultAdapter extends BaseAdapter {
		@Override
		public final int getCount() {
			return results.size();
		}

		@Override
		public final Object getItem(int position) {
			return null;
		}

		@Override
		public final long getItemId(int position) {
			return 0;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			SearchResultViewHolder resultViewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listview_search_item, parent, false);
				resultViewHolder = new SearchResultViewHolder();
				resultViewHolder.name = convertView.findViewById(R.id.tv_name);
				resultViewHolder.code = convertView.findViewById(R.id.tv_code);
				convertView.setTag(resultViewHolder);

				// Text sizes and the pressed background are set once, when a row is inflated,
				// because recycled rows keep them.
				boolean isXxhdpi = DeviceUtils.isXxhdpi();

				resultViewHolder.name.setTextSize(isXxhdpi ? 14 : 16);
				resultViewHolder.code.setTextSize(isXxhdpi ? 12 : 14);

				CompatUtil.setViewBackground(convertView, DrawableUtil.createStateBackground(0x00ffffff, 0x11000000, null, android.R.attr.state_pressed));

			} else {
				resultViewHolder = (SearchResultViewHolder) convertView.getTag();
			}

			final int color = ThemeColors.getThemeColor();

			final String code = results.get(position).fileUrl;
			final String name = results.get(position).languageCode;
			int type = results.get(position).type;
			new SpannableStringBuilder();
			// The stored mode picks what is highlighted: MODE_3 marks the query in the code row,
			// MODE_4 marks the pinyin positions in the name, and MODE_2 marks the query in the
			// name; any other mode shows both rows plain.
			if (type == OcrResult.Adjustment.MODE_3) {
				String english = results.get(position).text.toString();
				Spanned smsCode = PinyinMatcher.highlightMatch(code, english, color);
				resultViewHolder.name.setText(name);
				resultViewHolder.code.setText(smsCode);
			} else if (type == OcrResult.Adjustment.MODE_4) {
				List<Integer> matchPositions = results.get(position).positions;
				Spanned pinyin = PinyinMatcher.highlightIndices(name, matchPositions, color);
				resultViewHolder.name.setText(pinyin);
				resultViewHolder.code.setText(code);
			} else if (type == OcrResult.Adjustment.MODE_2) {
				String content = results.get(position).text.toString();
				Spanned country = PinyinMatcher.highlightMatch(name, content, color);
				resultViewHolder.name.setText(country);
				resultViewHolder.code.setText(code);
			} else {
				resultViewHolder.name.setText(name);
				resultViewHolder.code.setText(code);
			}
			// The listener is replaced on every bind, so a recycled row reports the name and code
			// of its current position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The selection leaves this screen only as a broadcast with country_name and
					// country_code extras; the activity then finishes.
					Intent intent = new Intent(BroadcastActions.ACTION_CODE_SELECTED);
					intent.putExtra("country_name", name);
					intent.putExtra("country_code", code);
					sendBroadcast(intent);
					onBackPressed();
				}
			});
			return convertView;
		}
	}

	static final class SearchHandler extends Handler {
		/**
		 * The weak reference keeps queued messages from holding the activity in memory;
		 * handleMessage returns early when CompatUtil reports the activity destroyed.
		 */
		private WeakReference<SearchActivity> activityRef;

		private SearchHandler(SearchActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public final void handleMessage(Message msg) {
			SearchActivity activity = activityRef.get();
			if (CompatUtil.isActivityDestroyed(activity)) {
				return;
			}
			if (msg.what == 0) {
				if (msg.arg1 != activity.searchGeneration) {
					return;
				}
				activity.results = (List<OcrResult>) msg.obj;
				// The adapter is created on the first result delivered, so the list has no adapter
				// until a search completes.
				if (activity.adapter == null) {
					activity.adapter = activity.new SearchResultAdapter();
					activity.resultList.setAdapter(activity.adapter);
				} else {
					activity.adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
