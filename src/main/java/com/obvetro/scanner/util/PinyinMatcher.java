/*
 * Builds pinyin-annotated entries from string resources and matches typed pinyin or plain text
 * against them. buildEntries turns each resource string into an OcrResult holding one TextBlock
 * per character, with toneless readings for Chinese characters, fills a sort key and sorts the
 * shared entries list. matchPinyin walks such a block list with the recursive matchFrom, consuming
 * the typed key block by block and backtracking over reading prefixes and alternative readings,
 * and reports the matched characters and their indices. highlightMatch and highlightIndices turn a
 * match into HTML-coloured Spanned text.
 */
package com.obvetro.scanner.util;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.obvetro.scanner.model.OcrResult;
import com.obvetro.scanner.model.TextBlock;
import com.obvetro.scanner.model.TextPair;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class PinyinMatcher {
	/**
	 * Shared by every PinyinHelper call in buildEntries; getInstance sets it to WITHOUT_TONE, so
	 * readings come back as plain letters such as "zhong".
	 */
	public static HanyuPinyinOutputFormat pinyinFormat = new HanyuPinyinOutputFormat();

	/**
	 * Replaced by a new list on each buildEntries call, which also returns it; a caller holding
	 * the old list keeps the old entries.
	 */
	public List<OcrResult>                entries      = null;
    private static PinyinMatcher          instance     = null;

    /* 拼音输出的音调类型：
     * WITH_TONE_MARK:就是像拼音一样，带声调符号
     * WITH_TONE_NUMBER：用12345表示声调
     * WITHOUT_TONE:去掉声调，直接就是正常的字母
     */

    //PinyinMatcher 提供一个实例接口
    public static PinyinMatcher getInstance() {
        // Lazy singleton: the first call creates the instance and sets the tone type, later calls
        // return the same object; buildEntries relies on this having run because the tone type is
        // set nowhere else.
        if (null == instance) {
            instance = new PinyinMatcher();
            pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);  //设置不要音调
        }

        return instance;
    }


	/**
	 * 根据 keys 和对应的字符串资源 id 生成条目，并按拼音排序。
	 * 名字中带“/”时，按“/”拆分为多个条目。
     * List<OcrResult>中包含List<TextBlock> ，文字块
     * 一个文字块记录的是：字，编号，是否有拼音
     * 一个文字块里可能包含一个，也可能包含多个TextPair，分别存下每个读音
     */
    public final List<OcrResult> buildEntries(Context context, List<String> keys, HashMap<String, Integer> ids) {
        int       i;
        String    curField = null;
		TextBlock segment  = null;
		int       resId    = 0;

        entries = new ArrayList<OcrResult>();

        for (i = 0; i < keys.size(); i++) {
            String      oneField       = keys.get(i);
            OcrResult entry = null;

			// Every key must be present in ids: ids.get returns null for a missing key and
			// unboxing that into int throws NullPointerException. An id of 0 gives an empty
			// display string.
			resId = ids.get(oneField);
			if (0 != resId) {
                curField = context.getString(resId);
            } else {
                curField = "";
            }

			// A string such as "A/B" becomes two entries, "A" and "B", both carrying the same key;
			// an interior "//" yields an empty piece, while trailing empty pieces are dropped by
			// String.split.
			if (curField.contains("/")) {
				String[] extra = curField.split("/");

                for (int j = 0; j < extra.length; j++) {
					curField = extra[j];
					entry = new OcrResult(curField, String.valueOf(oneField));
					entries.add(entry);
                }
            } else {
				entry = new OcrResult(curField, String.valueOf(oneField));
                entries.add(entry);
            }
        }

		for (int entryIdx = 0; entryIdx < entries.size(); entryIdx++) {
			OcrResult entry       = entries.get(entryIdx);
			// Text from entry.languageCode is segmented; lowercasing with Locale.ENGLISH keeps
			// Latin letters locale-independent, and matchFrom later sees this lowercased form
			// through the blocks.
			String    textField   = entry.languageCode.toLowerCase(Locale.ENGLISH);
            String[]  pinyinArray = null;
			int       curTxtLen   = textField.length();
			// segmentEnd true means no run of non-Chinese characters is pending in segBuf;
			// segBegLine is where such a run started.
			boolean   segmentEnd  = true;
            StringBuffer segBuf     = new StringBuffer();
            int          segBegLine = -1;

			for (int charIdx = 0; charIdx < curTxtLen; charIdx++) {
				char oneChar = textField.charAt(charIdx);   //取出一个字

                try {
					// pinyin4j returns null for characters with no Chinese reading, such as Latin
					// letters and digits, and otherwise an array with one entry per reading.
					pinyinArray = PinyinHelper.toHanyuPinyinStringArray(oneChar, pinyinFormat);//将汉字转为拼音
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }

				// Non-Chinese character: open a new run if none is pending, then append the
				// character to it.
				if (null == pinyinArray) {// no pinyin
					if (segmentEnd) {
						segment = new TextBlock();
						segBuf.delete(0, segBuf.length());
						segBegLine = charIdx;
						segmentEnd = false; //开始新文字块
                    }

					segBuf.append(oneChar);
				} else if (null != pinyinArray) { // is pinyin
					if (false == segmentEnd) { // add current segment.
						String       strTemp = segBuf.toString();       //如果原来有记录的，先把这些转为字符串，然后放进文字块中，准备开始下个文字块
						String[] temArr = {segBuf.toString()};

						addSegment(entry.blocks, segment, false, strTemp, temArr, segBegLine);
						segBuf.delete(0, segBuf.length());
						segmentEnd = true;//至此，完成文字块的记录
                    }

				// Each Chinese character gets its own selected block whose lineCount is its index
				// in the text and whose pairs hold its readings.
				segment = new TextBlock();   //新开一个文字块

                    String strTemp = String.valueOf(oneChar);//新开始添加的文字块就只有一个字

					addSegment(entry.blocks, segment, true, strTemp, pinyinArray, charIdx);
					segBegLine = charIdx;
                }

				// The pending run is flushed at the end of every iteration, so a non-Chinese
				// character also ends up as a single-character block; for "ab中" the blocks are a
				// at 0, b at 1 and 中 at 2 with reading zhong.
				if (false == segmentEnd) { // add current segment
					String       strTemp = segBuf.toString();

					String[] temArr = {segBuf.toString()};

					addSegment(entry.blocks, segment, false, strTemp, temArr, segBegLine);
					segBuf.delete(0, segBuf.length());
					segmentEnd = true;
                }
            }

			// sort key, 排序的关键字
			entry.sortKey = joinPinyin(entry.blocks);
			// For "ab中" the sort key is "a b zhong 中 ", and source comes from
			// TextUtil.getInitialLetter applied to that string.
			entry.source = TextUtil.getInitialLetter(entry.sortKey);
        }

		// Sorting uses the OcrResult.byText comparator only after every sort key is filled, so the
		// returned order depends on that comparator, not on the order of keys.
		Collections.sort(entries, OcrResult.byText);
        return entries;
    }

	/**
	 *
	 * @param blocks  文字块列表
	 * @param block 文字块
	 * @param selected 是否有拼音
	 * @param strTemp 文字
	 * @param pinyinArray 拼音
	 * @param charIdx 第几个字
     */
	private static void addSegment(List<TextBlock> blocks, TextBlock block, boolean selected, String strTemp, String[] pinyinArray, int charIdx) {
		// Any null argument leaves blocks unchanged, so a null pinyinArray never produces a block.
		if (null == blocks || null == block || null == strTemp || null == pinyinArray) {
            return;
        }

		block.selected = selected;
		// lineCount stores the block's start index in the lowercased text; matchFrom uses it to
		// index into the pattern string.
		block.lineCount = charIdx;

		// Readings that differ only in tone become identical once tones are removed, so only the
		// first copy of each string is kept: ["zhong", "zhong"] yields a single pair.
		if (selected && pinyinArray.length > 1) {
			//多音字：去掉重复的读音后逐个保存
			TextPair pair = new TextPair();

			pair.setKeyValue(strTemp, pinyinArray[0]);
			block.pairs.add(pair);

			for (int j = 1; j < pinyinArray.length; j++) {
				int  startIdx = 0;
				int size     = block.pairs.size();

				for (startIdx = 0; startIdx < size; startIdx++) {
					// Linear scan over the pairs kept so far; startIdx equal to size afterwards
					// means the reading is new.
					if (block.pairs.get(startIdx).value.equals(pinyinArray[j])) {
						break;
					}
				}

				if (startIdx == size) { // not found
					pair = new TextPair();
					pair.setKeyValue(strTemp, pinyinArray[j]);
					block.pairs.add(pair);
				}
            }
		} else {
			// Single-reading Chinese characters and non-Chinese runs land here; for a run the
			// array holds just the run's text, giving one pair whose key and value are both that
			// text.
			for (int k = 0; k < pinyinArray.length; k++) {
				TextPair pair = new TextPair();

				pair.setKeyValue(strTemp, pinyinArray[k]);
				block.pairs.add(pair);
            }
        }

		blocks.add(block);
    }

	/*
		segments 代表一个单词的拼音列表
		pattern 是原文字
		key 是输入的拼音
		matchBuf 存放被匹配到的文字
		lineList 存放被匹配到的字符下标
	 */
    public final boolean matchPinyin(List<TextBlock>segments, String pattern, String key, StringBuffer matchBuf, List<Integer> lineList) {
        // A null key or segment list means no match; matchBuf and lineList are used without a null
        // check, so callers must pass real buffers.
        if (null == segments || null == key) {
            return false;
        }

        StringBuffer patternBuf  = new StringBuffer();

        patternBuf.delete(0, patternBuf.length());
        matchBuf.delete(0, matchBuf.length());
        lineList.clear();

		StringBuffer keyBuf = new StringBuffer();

		// Each block index is tried as the start of a match, so a key can match from the middle of
		// the text; the buffers are reset before each attempt so a failed one leaves nothing
		// behind. An empty key succeeds on the first attempt, but an empty segment list returns
		// false because no attempt runs.
		for (int i = 0; i < segments.size(); i++) {
			matchBuf.delete(0, matchBuf.length());
			lineList.clear();
			keyBuf.delete(0, keyBuf.length());
			keyBuf.append(key);

			// matchFrom consumes keyBuf from the front, hence the fresh copy of key for each start
			// position.
			boolean isMatch = matchFrom(segments, i, 0, pattern, keyBuf, matchBuf,
					lineList);

			if (true == isMatch) {
				return true;
			}
        }

        return false;
    }

	/**
	 * 找出来一个完全匹配的 key
	 *
	 * @param segments 文字块列表
	 * @param segBase 文字块位置
	 * @param pinyinBase 替换拼音位置
	 * @param pattern 原文字
	 * @param key 匹配拼音的缓存
	 * @param result 匹配的结果缓存
	 * @param path 匹配到的字符下标
	 * @return 是否匹配成功
	 */
    private boolean matchFrom(List<TextBlock> segments, int segBase, int pinyinBase, String pattern, StringBuffer key, StringBuffer result, List<Integer> path) {
		if (null == segments || null == pattern || null == key || null == result) {
            return false;
        }

        String keyStr = key.toString();

        // Base case: the whole key has been consumed, so the blocks walked so far form a match.
        if (keyStr.length() <= 0) {// 全部匹配完
            return true;
        }

		// Key left over but no blocks remain: this path fails and the caller backtracks.
		if (segBase >= segments.size()) {// match the end
			return false;
        }

		TextBlock block = segments.get(segBase);//拿到要遍历的文字块


		if (pinyinBase >= block.pairs.size()) // match the end,返回false让上一层尝试
			// 用别的TextPair来匹配
			return false;

		String pinyin = block.pairs.get(pinyinBase).value;// e.g. "xiao"

		// 递归拼音匹配算法
		if (block.selected) {
			// Each prefix of the current reading is tried from the shortest up, so "x", "xi",
			// "xia" and "xiao" can all stand for the character; with key "xm" and reading "xiao",
			// "x" is consumed and "m" must match the following blocks.
			for (int delta = 0; delta < pinyin.length(); delta++) {
                String pinyinstr = pinyin.substring(0, delta + 1);

				if (keyStr.startsWith(pinyinstr)) {
                    key.delete(0, pinyinstr.length()); // 匹配部分pinyin

					int line = block.lineCount;

					result.append(pattern.charAt(line));  //取出对应的原文字符
                    path.add(line);

					if (true == matchFrom(segments, segBase + 1, 0, pattern, key, result, path))//在下一层开始匹配
						return true;
					else {
						// Backtrack: put the consumed prefix back on the key and drop the
						// character appended for this block before a longer prefix is tried.
						key.insert(0, pinyinstr);
						result.deleteCharAt(result.length() - 1);
                        path.remove(path.size() - 1);
                    }
                } else { // not start with
					break; //更长的拼音前缀也不会匹配
                }
            }

			// Once every prefix of this reading fails, the next reading of the same character is
			// tried with the key unchanged; running out of pairs ends in false through the
			// pinyinBase check.
			if (matchFrom(segments, segBase, pinyinBase + 1, pattern, key,//尝试这个字的下一个读音
					result, path))
				return true;
			else
				return false;
		} else { // no pinyin ，无拼音字母
			// Non-Chinese block: pinyin holds the block text itself. If that text starts with the
			// whole remaining key the match ends inside this block, e.g. text "abc" with key "ab"
			// appends two pattern characters from base and returns true.
			if (pinyin.startsWith(keyStr)) {
				int base = block.lineCount + 0;  //匹配
				int end  = base + keyStr.length();

				result.append(pattern.substring(base, end));

				for (int i = 0 + base; i < 0 + base + keyStr.length(); i++) {
                    path.add(i);
                }

				key.delete(0, keyStr.length());

				return true;
            } else if (keyStr.startsWith(pinyin)) { //key以当前文字开头
				int line = block.lineCount;

				key.delete(0, pinyin.length());
				result.append(pattern.substring(line, pinyin.length() + line));

				for (int i = line; i < line + pinyin.length(); i++) {
                    path.add(i);
                }
                // current key is totally contained.
				if (true == matchFrom(segments, segBase + 1, 0, pattern, key, result, path)) {
					return true;
				} else {
					// On failure the key and result are restored before falling through to the
					// final return false.
					key.insert(0, pinyin);
					result.delete(result.length() - pinyin.length(), result.length());

					for (int i = path.size() - pinyin.length(); i < path.size(); i++) {
                        path.remove(i);
                    }
                }
            } else {

				if ((result.length() <= 0)) {     //尚未匹配任何字符时，允许从文字中间开始匹配
                    // Containment is accepted only for the first block of a match; text "abc" with
                    // key "bc" matches at offset 1 and records indices lineCount+1 and
                    // lineCount+2.
                    if (pinyin.contains(keyStr)) {

                        int base = block.lineCount + pinyin.indexOf(keyStr);

						result.append(pattern.substring(base, base + keyStr.length()));

						for (int i = base; i < base + keyStr.length(); i++) {
                            path.add(i);
                        }

                   key.delete(0, keyStr.length());

						return true;
                    }

                    // 用文字的后缀去匹配key的开头
                    for (int indexOfKey = 0; indexOfKey < pinyin.length(); indexOfKey++) {
                        // A suffix of the text that begins the key lets the match start inside
                        // this block and carry on in the next: text "abc" with key "cd" consumes
                        // "c" from offset 2 and asks the next block for "d".
                        String pinyinstr = pinyin.substring(indexOfKey);
                        if (keyStr.startsWith(pinyinstr)) {
							key.delete(0, pinyinstr.length());
                            int base = block.lineCount + indexOfKey;

							result.append(pattern.substring(base, base + pinyinstr.length()));

							for (int i = base; i < base + pinyinstr.length(); i++) {
                                path.add(i);
                            }
                            if (true == matchFrom(segments, segBase + 1, 0, pattern, key, result, path)) { //下一层匹配成功则返回
                                return true;
                            } else {
                                // Rolls back the consumed suffix and its characters so the next,
                                // shorter suffix starts from the same key.
                                key.insert(0, pinyin.substring(indexOfKey)); //否则回退本次匹配
								result.delete(result.length()
										- pinyinstr.length(),
										result.length());

								for (int i = path.size() - pinyinstr.length(); i < path.size(); i++) {
                                    path.remove(i);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached when no branch for a non-Chinese block succeeds.
        return false;
    }

    /**
     * Builds the sort key: for a Chinese block its first kept reading then the character, for
     * other blocks their text, each followed by a space; null or empty input gives an empty
     * string.
     */
    private static String joinPinyin(List<TextBlock> segments) {
        StringBuffer   sort          = new StringBuffer();

        sort.delete(0, sort.length());

        if (null != segments && segments.size() > 0) {
            for (TextBlock segment : segments) {
                if (segment.selected) { // is pinyin
                    sort.append(segment.pairs.get(0).value);
                    sort.append(" ");
                    sort.append(segment.pairs.get(0).key);
                    sort.append(" ");                           //拼音后面接原字
                } else { // is not pinyin
                    sort.append(segment.pairs.get(0).key);//就是字本身
                    sort.append(" ");
                }
            }
        }

        return sort.toString();
    }

    /*
        text是要显示的文字，keyword是用户输入的要匹配的值，color是高亮色
     */
    public static Spanned highlightMatch(String text, String encodedKeyword, int color) {//替换匹配出的内容的color
        int             pos = 0;
        Spanned         sp  = null;

        if (null == text || null == encodedKeyword) {
            return null;
        }

        // A literal occurrence is tried first, and only its first occurrence is coloured.
        pos = text.indexOf(encodedKeyword);

        if (pos >= 0) { // 完全匹配
			String start = text.substring(0, pos);
            String match = text.substring(pos, pos + encodedKeyword.length());
			String end   = text.substring(pos + encodedKeyword.length(), text.length());

            // The colour is concatenated into the font tag as a plain decimal int.
            sp = Html.fromHtml(start + "<font color=" + color + " >" + match + "</font>"
                    + end);
        } else { // 找出不完全匹配的部分
            // remove space chars
			List<Integer> ignoreIndices = new ArrayList<Integer>();
            // build ignoreIndices
			for (int k = 0; k < text.length();) {
				String oneChar = text.substring(k, k + 1);
                int    nextIdx = k + 1;

				if (oneChar.equals("-") || oneChar.equals(" ")) {
					ignoreIndices.add(k);
                }

                k = nextIdx;
            }

			String filteredStr = TextUtil.removeSpacesAndDashes(text);
			Map<Integer, Integer> globalIdxMap = new HashMap<Integer, Integer>(); // key: simplified text index, value:
                                           // original text index.
			int ignored = 0;

			// Each filtered index is paired with the next original index not in ignoreIndices; for
			// "a-b c" the ignored indices are 1 and 3, so filtered positions 0, 1 and 2 map to 0,
			// 2 and 4. This depends on removeSpacesAndDashes dropping exactly the characters
			// recorded above.
			for (int globalIdx = 0; globalIdx < filteredStr.length(); globalIdx++) {
				while (ignoreIndices.contains(ignored)) {
                    ignored++;
                }

				globalIdxMap.put(globalIdx, ignored);
                ignored++;
            }

			// A keyword absent even after filtering yields null rather than uncoloured text; "bc"
			// in "a-b c" is found at filtered index 1 and becomes original indices 2 and 4.
			int matchIdx = filteredStr.indexOf(encodedKeyword);

			if (matchIdx < 0) {
                return null;
            }

			List<Integer> definitiveIndices = new ArrayList<Integer>();

			for (int l = matchIdx; l < matchIdx + encodedKeyword.length(); l++) { // build
																	// definitiveIndices
				definitiveIndices.add(globalIdxMap.get(l));
            }

            // The mapped indices skip the separators, so a dash or space between matched
            // characters stays uncoloured.
            return highlightIndices(text, definitiveIndices, color);
        }

        return sp;
    }

    public static Spanned highlightIndices(String text, List<Integer> indices, int color) {
		Spanned       sp = new SpannableStringBuilder();
        StringBuffer str = new StringBuffer();

        if (null == text || null == indices) {
            return null;
        }

        // Null text or indices return null; otherwise the text is rebuilt one character at a time,
        // each listed index wrapped in its own font tag, and indices outside the text are never
        // visited.
        for (int lineCount = 0; lineCount < text.length(); lineCount++) {
            if (indices.contains(lineCount)) { // highlight the char
				str.append("<font color=" + color + " >" + text.substring(lineCount, lineCount + 1)
						+ "</font>");
            } else {
                str.append(text.substring(lineCount, lineCount + 1));
            }
        }

        sp = Html.fromHtml(str.toString());
        return sp;
    }

}
