/*
 * Shows a list of image files, each row with a decoded thumbnail and its file name. The paths come
 * from the launching intent's "paths" list or, when that extra is absent, from every entry of the
 * "process" folder. The adapter reads that one list for its count, its items and its rows.
 */
package com.obvetro.scanner.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResultActivity extends Activity {
	private List<String> paths;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);

		paths = getIntent().getStringArrayListExtra("paths");
		// An empty list passed in the intent is kept as it is; only a missing extra falls back to
		// the folder listing. listFiles returns null when the folder can't be read, which leaves
		// the list empty.
		if (paths == null) {
			File folder = FileUtil.getFolder("process");
			paths = new ArrayList<>();
			File[] listFiles = folder.listFiles();
			if (listFiles != null && listFiles.length > 0) {
				for (int i = 0; i < listFiles.length; i++) {
					paths.add(listFiles[i].getAbsolutePath());
				}
			}
		}

		ListView lv = findViewById(R.id.lv);
		lv.setAdapter(new ResultAdapter());
	}

	public final class ResultAdapter extends BaseAdapter {
		@Override
		public final int getCount() {
			return paths.size();
		}

		@Override
		public final Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			ResultViewHolder resultViewHolder;
			if (convertView == null) {
				resultViewHolder = new ResultViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.listview_pic, null);
				resultViewHolder.image = convertView.findViewById(R.id.iv);
				resultViewHolder.label = convertView.findViewById(R.id.tv);
				convertView.setTag(resultViewHolder);
			} else {
				resultViewHolder = (ResultViewHolder) convertView.getTag();
			}
			final String path = paths.get(position);
			Bitmap bitmap = DrawableUtil.decodeBitmap(path, 2.0f);
			resultViewHolder.image.setImageBitmap(bitmap);
			// The label is the text after the last separator, so "/a/b/c.jpg" shows "c.jpg"; a
			// path with no separator gives lastIndexOf -1 and shows the whole path.
			resultViewHolder.label.setText(path.substring(path.lastIndexOf(File.separator) + 1));
			return convertView;
		}
	}

	final class ResultViewHolder {
		ImageView image;
		TextView label;

		private ResultViewHolder() {
		}
	}
}
