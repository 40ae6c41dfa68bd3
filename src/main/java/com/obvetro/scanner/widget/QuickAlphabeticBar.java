/*
 * Turns vertical touches on a 27-slot bar (A to Z, then #) into list scrolling. Each down or move
 * event maps the touch height to a letter. If that letter has no entries, it falls back to the
 * nearest key in the letter-to-position map, scrolls the attached ListView to the mapped position
 * and briefly shows the touched letter in a popup. Letter highlighting works on TextViews looked
 * up in container: all are grayed while touching, and the chosen one is turned white shortly after
 * release, while a round indicator view slides between letter tops. setListView must be called,
 * indexEnabled set, and container assigned before touches do anything, because setHeight lazily
 * builds the indicator from container.
 */
package com.obvetro.scanner.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.CompatUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class QuickAlphabeticBar extends ImageButton {
    /**
     * Fill color of the oval indicator; it is read only when setHeight builds the indicator, so it
     * must be set before the first handled touch.
     */
    int indicatorColor;
    private BarHandler popupHandler;
    /**
     * Bar height captured on the first setHeight call only; each letter slot is height / 27 tall.
     */
    private float height;
    TextView popupLetter;
    TextView hintText;
    /**
     * Optional; when null, nothing turns the chosen letter white again after release.
     */
    Handler resetHandler;
    int extraState;
    private LinearLayout selectedLetterLayout;
    private ImageView indicator;
    TextView letterA, letterB, letterC, letterD, letterE, letterF, letterG, letterH, letterI, letterJ, letterK, letterL,
            letterM, letterN, letterO, letterP, letterQ, letterR, letterS, letterT, letterU, letterV, letterW, letterX,
            letterY, letterZ, letterPound;
    /**
     * Slot order for the bar: indexes 0 to 25 are A to Z and 26 is #, matching getLetterView and
     * setPressedTextColor.
     */
    String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
            "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    /**
     * Keys are compared against the letters above; values are list positions before header views
     * are added.
     */
    private HashMap<String, Integer> alphaIndexer = new HashMap<>();
    private ListView listView;
    /**
     * Slot last resolved by a touch; it starts at 0, so the first setHeight highlights A.
     */
    private int currentIndex = 0;
    boolean indexEnabled = false;
    private boolean listAttached = false;
    boolean indexVisible = false;
    Context context;

    public QuickAlphabeticBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        popupHandler = new BarHandler(this);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Ignores a press that arrives while the parent is already pressed, so the bar does not
        // mirror the parent's pressed state; unpressing always passes through.
        if (pressed && ((View) getParent()).isPressed()) {
            return;
        }
        super.setPressed(pressed);
    }

    /**
     * Required before touches are handled; this is the list scrolled on each down or move.
     */
    public void setListView(ListView _list) {
        listAttached = true;
        listView = _list;
    }

    RelativeLayout container;

    /**
     * The body runs only on the first call, while selectedLetterLayout is null; later calls,
     * including the one made on every touch, keep the first height.
     */
    public void setHeight(float height) {
        if (selectedLetterLayout == null) {
            this.height = height;
            selectedLetterLayout = (LinearLayout) container.findViewById(R.id.ll_showSelectedLetter);
            indicator = new ImageView(context);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            // Indicator diameter is one slot plus 1.5, truncated: height 540 gives 540 / 27 + 1.5
            // = 21.5, so 21 px.
            int size = (int) (height / 27f + 1.5);
            drawable.setSize(size, size);
            drawable.setColor(indicatorColor);
            CompatUtil.setViewBackground(indicator, drawable);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 0;
            selectedLetterLayout.addView(indicator, layoutParams);
            // Highlights the current slot once the indicator exists; on first setup this is A.
            setPressedTextColor(currentIndex);
        }
    }

    /**
     * Slot where the indicator's last animation ended; the next animation starts from that view's
     * top.
     */
    private int previousIndex;


    public void setAlphaIndexer(HashMap<String, Integer> alphaIndexer) {
        //记录位置和索引对应关系
        synchronized ("alphaIndexer") {
            this.alphaIndexer = alphaIndexer;
        }
    }

    /**
     * Set to -1 when the touched letter has list entries; otherwise it holds the slot of the
     * nearest key that was scrolled to instead.
     */
    private int targetIndex;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        synchronized ("alphaIndexer") {
            // Both setListView and indexEnabled are required; otherwise the event goes straight to
            // the ImageButton handling.
            if (listAttached && indexEnabled) {
                // Lazily builds the indicator on the first handled touch.
                setHeight(this.getHeight());
                int action = ev.getAction();
                switch (action) {
                    // Down and move share one path: every letter is grayed first, then the slot
                    // under the finger is resolved and scrolled to.
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_DOWN:
                        //变为灰色
                        ((TextView) container.findViewById(R.id.v_pound)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_a)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_b)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_c)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_d)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_e)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_f)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_g)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_h)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_i)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_j)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_k)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_l)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_m)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_n)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_o)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_p)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_q)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_r)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_s)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_t)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_u)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_v)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_w)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_x)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_y)).setTextColor(0xff999999);
                        ((TextView) container.findViewById(R.id.v_z)).setTextColor(0xff999999);
                        // Touches above the bar are clamped to slot 0.
                        float y = ev.getY();
                        if (y < 0) {
                            y = 0;
                        }
                        // The slot is y divided by the slot height, truncated. With height 540,
                        // each slot is 20 px, so y = 130 gives 6.5, which is slot 6 (G).
                        int newIndex = (int) (y / (height / 27f));
                        // Touches below the 27th slot skip the scroll and the popup.
                        if (newIndex < 27) {
                            String s = letters[newIndex];

                            if (alphaIndexer.containsKey(s)) {
                                currentIndex = newIndex;
                                targetIndex = -1;
                            } else {
                                // Finds the key nearest the touched letter by absolute
                                // compareToIgnoreCase distance; for # the distance is measured to
                                // z. The seed "0" gives a start distance of 51 for C. With keys A
                                // and D, A (distance 2) replaces the seed, then D (distance 1)
                                // replaces A. Only a strictly smaller distance replaces the
                                // current pick, so ties keep whichever key the HashMap yields
                                // first.
                                String temp = "0";
                                for (String k : alphaIndexer.keySet()) {
                                    int minus2 = 0;
                                    int minus3 = 0;

                                    if (!s.equals("#")) {
                                        minus2 = Math.abs(k.compareToIgnoreCase(s));
                                        minus3 = Math.abs(temp.compareToIgnoreCase(s));
                                    } else {
                                        minus2 = Math.abs(k.compareToIgnoreCase("z"));
                                        minus3 = Math.abs(temp.compareToIgnoreCase("z"));
                                    }

                                    if (minus2 < minus3) {
                                        currentIndex = newIndex;
                                        // For a single-letter key from A to Z, its distance from a
                                        // equals its slot index (D gives 3).
                                        targetIndex = k.compareToIgnoreCase("a");
                                        temp = k;
                                    }
                                }
                                // If no key beat the seed, s becomes "0"; unless the map holds
                                // that key, the lookup below returns null and handling stops.
                                s = temp;
                            }

                            Integer position = alphaIndexer.get(s);
                            // A missing position skips the scroll, the popup and the down
                            // animation.
                            if (position == null) {
                                break;
                            }
                            // Map positions exclude header views, so the header count is added
                            // before selecting.
                            if (listView.getHeaderViewsCount() > 0) {
                                listView.setSelectionFromTop(position + listView.getHeaderViewsCount(), -1);
                            } else {
                                listView.setSelectionFromTop(position, -1);
                            }
                            // The popup shows the letter under the finger, even when the list was
                            // scrolled to a substitute key.
                            popupLetter.setText(letters[newIndex]);
                            popupLetter.setVisibility(View.VISIBLE);
                            // Restarting the 1500 ms timer keeps the popup visible while the
                            // finger keeps moving; BarHandler hides it once touches pause.
                            popupHandler.removeMessages(0);
                            popupHandler.sendEmptyMessageDelayed(0, 1500);
                        }
                        // On down, the indicator slides from its last resting slot to the touched
                        // slot only when a substitute was chosen.
                        if (action == MotionEvent.ACTION_DOWN && targetIndex != -1) {
                            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, getLetterView(previousIndex).getTop(), Animation.ABSOLUTE, getLetterView(currentIndex).getTop());
                            animation.setDuration(100);
                            animation.setRepeatCount(0);//动画的反复次数
                            // Fill-after keeps the indicator at the end offset once the slide
                            // finishes.
                            animation.setFillAfter(true);
                            indicator.startAnimation(animation);
                        }
                        break;
                    // On release, the final slot (the substitute if any, else the touched one) is
                    // turned white 200 ms later.
                    case MotionEvent.ACTION_UP:
                        if (resetHandler != null) {
                            resetHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setPressedTextColor(targetIndex == -1 ? currentIndex : targetIndex);
                                }
                            }, 200);
                        }
                        // With a substitute, the indicator slides on from the touched slot to the
                        // substitute; otherwise it slides from the previous resting slot to the
                        // touched one over 200 ms.
                        if (targetIndex != -1) {
                            TranslateAnimation animation2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, getLetterView(currentIndex).getTop(), Animation.ABSOLUTE, getLetterView(targetIndex).getTop());
                            animation2.setDuration(100);
                            animation2.setRepeatCount(0);//动画的反复次数
                            animation2.setFillAfter(true);
                            indicator.startAnimation(animation2);
                        } else {
                            TranslateAnimation animation3 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, getLetterView(previousIndex).getTop(), Animation.ABSOLUTE, getLetterView(currentIndex).getTop());
                            animation3.setDuration(200);
                            animation3.setRepeatCount(0);//动画的反复次数
                            animation3.setFillAfter(true);
                            indicator.startAnimation(animation3);
                        }
                        // Records where the indicator came to rest, so the next animation starts
                        // there.
                        previousIndex = targetIndex == -1 ? currentIndex : targetIndex;
                        break;
                }
            }
            // The ImageButton handling runs for every event, handled or not.
            return super.onTouchEvent(ev);
        }
    }


    /**
     * Maps a slot to its letter view: 0 to 25 give A to Z, and 26 or any value outside 0 to 25,
     * including a negative one, gives the # view.
     */
    private TextView getLetterView(int position) {
        if (position == 26) {
            return letterPound;
        } else if (position == 0) {
            return letterA;
        } else if (position == 1) {
            return letterB;
        } else if (position == 2) {
            return letterC;
        } else if (position == 3) {
            return letterD;
        } else if (position == 4) {
            return letterE;
        } else if (position == 5) {
            return letterF;
        } else if (position == 6) {
            return letterG;
        } else if (position == 7) {
            return letterH;
        } else if (position == 8) {
            return letterI;
        } else if (position == 9) {
            return letterJ;
        } else if (position == 10) {
            return letterK;
        } else if (position == 11) {
            return letterL;
        } else if (position == 12) {
            return letterM;
        } else if (position == 13) {
            return letterN;
        } else if (position == 14) {
            return letterO;
        } else if (position == 15) {
            return letterP;
        } else if (position == 16) {
            return letterQ;
        } else if (position == 17) {
            return letterR;
        } else if (position == 18) {
            return letterS;
        } else if (position == 19) {
            return letterT;
        } else if (position == 20) {
            return letterU;
        } else if (position == 21) {
            return letterV;
        } else if (position == 22) {
            return letterW;
        } else if (position == 23) {
            return letterX;
        } else if (position == 24) {
            return letterY;
        } else if (position == 25) {
            return letterZ;
        } else {
            return letterPound;
        }
    }


    /**
     * Turns the text at one slot white by finding its view in container again; values outside 0 to
     * 26 change nothing. Only one slot is set per call, so clearing the others relies on the gray
     * pass in onTouchEvent.
     */
    public void setPressedTextColor(int newPosition) {
        if (newPosition == 26) {
            ((TextView) container.findViewById(R.id.v_pound)).setTextColor(0xffffffff);
        } else if (newPosition == 0) {
            ((TextView) container.findViewById(R.id.v_a)).setTextColor(0xffffffff);
        } else if (newPosition == 1) {
            ((TextView) container.findViewById(R.id.v_b)).setTextColor(0xffffffff);
        } else if (newPosition == 2) {
            ((TextView) container.findViewById(R.id.v_c)).setTextColor(0xffffffff);
        } else if (newPosition == 3) {
            ((TextView) container.findViewById(R.id.v_d)).setTextColor(0xffffffff);
        } else if (newPosition == 4) {
            ((TextView) container.findViewById(R.id.v_e)).setTextColor(0xffffffff);
        } else if (newPosition == 5) {
            ((TextView) container.findViewById(R.id.v_f)).setTextColor(0xffffffff);
        } else if (newPosition == 6) {
            ((TextView) container.findViewById(R.id.v_g)).setTextColor(0xffffffff);
        } else if (newPosition == 7) {
            ((TextView) container.findViewById(R.id.v_h)).setTextColor(0xffffffff);
        } else if (newPosition == 8) {
            ((TextView) container.findViewById(R.id.v_i)).setTextColor(0xffffffff);
        } else if (newPosition == 9) {
            ((TextView) container.findViewById(R.id.v_j)).setTextColor(0xffffffff);
        } else if (newPosition == 10) {
            ((TextView) container.findViewById(R.id.v_k)).setTextColor(0xffffffff);
        } else if (newPosition == 11) {
            ((TextView) container.findViewById(R.id.v_l)).setTextColor(0xffffffff);
        } else if (newPosition == 12) {
            ((TextView) container.findViewById(R.id.v_m)).setTextColor(0xffffffff);
        } else if (newPosition == 13) {
            ((TextView) container.findViewById(R.id.v_n)).setTextColor(0xffffffff);
        } else if (newPosition == 14) {
            ((TextView) container.findViewById(R.id.v_o)).setTextColor(0xffffffff);
        } else if (newPosition == 15) {
            ((TextView) container.findViewById(R.id.v_p)).setTextColor(0xffffffff);
        } else if (newPosition == 16) {
            ((TextView) container.findViewById(R.id.v_q)).setTextColor(0xffffffff);
        } else if (newPosition == 17) {
            ((TextView) container.findViewById(R.id.v_r)).setTextColor(0xffffffff);
        } else if (newPosition == 18) {
            ((TextView) container.findViewById(R.id.v_s)).setTextColor(0xffffffff);
        } else if (newPosition == 19) {
            ((TextView) container.findViewById(R.id.v_t)).setTextColor(0xffffffff);
        } else if (newPosition == 20) {
            ((TextView) container.findViewById(R.id.v_u)).setTextColor(0xffffffff);
        } else if (newPosition == 21) {
            ((TextView) container.findViewById(R.id.v_v)).setTextColor(0xffffffff);
        } else if (newPosition == 22) {
            ((TextView) container.findViewById(R.id.v_w)).setTextColor(0xffffffff);
        } else if (newPosition == 23) {
            ((TextView) container.findViewById(R.id.v_x)).setTextColor(0xffffffff);
        } else if (newPosition == 24) {
            ((TextView) container.findViewById(R.id.v_y)).setTextColor(0xffffffff);
        } else if (newPosition == 25) {
            ((TextView) container.findViewById(R.id.v_z)).setTextColor(0xffffffff);
        }
    }


    /**
     * Holds the bar weakly, so a pending delayed message does not keep the bar reachable; every
     * message, whatever its what, hides the popup letter.
     */
    static final class BarHandler extends Handler {
        private WeakReference<QuickAlphabeticBar> r;

        private BarHandler(QuickAlphabeticBar r) {
            this.r = new WeakReference<>(r);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            QuickAlphabeticBar alphabeticBar = r.get();
            // The bar may already be collected when the delayed message arrives.
            if (alphabeticBar == null) {
                return;
            }
            alphabeticBar.popupLetter.setVisibility(View.GONE);
        }

    }
}
