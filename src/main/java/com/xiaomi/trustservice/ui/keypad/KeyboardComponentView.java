/*
 * An on-screen keypad built from three key layers inflated into one FrameLayout: letters, symbols
 * and numbers. The show and switch methods make one of them visible and hide the others.
 * onFinishInflate looks up the control keys and makes this view the click and touch listener of
 * every KeyButton. onLayout then places the keys row by row from the weight tables. Clicks either
 * change layer, shift or lock state, or are passed to the registered KeyboardListener objects as
 * delete, enter or text events. Touches drive a fading key preview and a held-delete repeat
 * through posted runnables.
 */
package com.xiaomi.trustservice.ui.keypad;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.common.DeviceUtils2;

import com.xiaomi.mirror.R;


public class KeyboardComponentView extends FrameLayout
  implements View.OnClickListener, View.OnTouchListener
{
  /**
   * Each inner array is one row and each value multiplies the base key width in layoutRows. The
   * value count must equal the number of KeyButton children in that row, in order, because
   * layoutRows takes children one after another. This table covers 10+10+9+9+6 = 44 keys.
   */
  public static final float[][] letterKeyWeights = { { 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F }, { 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F }, { 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F }, { 1.6F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.6F }, { 1.6F, 1.6F, 1.0F, 2.2F, 1.0F, 3.4F } };
  /**
   * The symbol layer uses the same first four rows as letters and a bottom row of three wide keys,
   * so it covers 41 keys.
   */
  public static final float[][] symbolKeyWeights = { { 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F }, { 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F }, { 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F }, { 1.6F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.6F }, { 3.4F, 4.6F, 3.4F } };
  /**
   * Four rows of three keys, each 3.8 base key widths wide, since onLayout reuses the letter key
   * width for the number layer.
   */
  public static final float[][] numberKeyWeights = { { 3.8F, 3.8F, 3.8F }, { 3.8F, 3.8F, 3.8F }, { 3.8F, 3.8F, 3.8F }, { 3.8F, 3.8F, 3.8F } };
  public static final float[][] compactKeyWeights = { { 3.7F, 3.7F, 3.7F }, { 3.7F, 3.7F, 3.7F }, { 3.7F, 3.7F, 3.7F }, { 3.7F, 3.7F, 3.7F } };
  /**
   * Set by showKeyPreview from a dimension resource and read by onLayout and animatePreview, which
   * puts the scale pivot at the preview's bottom edge.
   */
  public int previewHeight;
  /**
   * Both paddings start at 16 px in onFinishInflate and are reloaded from dimensions on
   * orientation change. verticalPadding is the top of the first row; horizontalPadding only
   * narrows the base key width.
   */
  public int verticalPadding;
  public int horizontalPadding;
  /**
   * Created in onFinishInflate, so addListener and the notify methods need inflation to have
   * finished first.
   */
  public ArrayList<KeyboardListener> listeners;
  public TextView keyPreview;
  public FrameLayout letterLayer;
  public FrameLayout symbolLayer;
  public FrameLayout numberLayer;
  public View shiftKey;
  public View letterDeleteKey;
  public View letterSpaceKey;
  public View symbolLockKey;
  public View toSymbolKey;
  public View toNumberKey;
  public View symbolDeleteKey;
  public View symbolToLetterKey;
  public View symbolSpaceKey;
  public View symbolEnterKey;
  public View letterEnterKey;
  public View numberDeleteKey;
  public View numberToLetterKey;
  public Context context;
  /**
   * previewX, previewY and previewWidth are computed by showKeyPreview but only applied when
   * onLayout next runs.
   */
  public int previewX;
  public int previewY;
  public int previewWidth;
  /**
   * Filled by the recursive walk in onFinishInflate; toggleShift and setKeyTextSize iterate it.
   */
  public final ArrayList<KeyButton> keyButtons = new ArrayList<>();
  public boolean shifted = false;
  public boolean symbolLocked = false;
  public boolean previewShowing = false;
  /**
   * Set when a show animation starts; onTouch uses it to keep the preview up for a minimum time.
   */
  public long previewShownTime = 0L;
  /**
   * One animator is reused for both show and hide, so starting one direction cancels the other.
   */
  public final ValueAnimator previewAnimator = new ValueAnimator();
  public Animation showAnimation = null;
  public Animation hideAnimation = null;
  /**
   * Starts as an empty Configuration, so the first updateFrom reports every field that differs
   * from it.
   */
  public Configuration lastConfiguration = new Configuration();

  // Repeats delete while a delete key is held down
  public final Runnable repeatDeleteRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      KeyboardComponentView.triggerDelete(KeyboardComponentView.this);
      // Reposts itself every 50 ms. onTouch schedules the first run 500 ms after a delete key goes
      // down and removes it on up or cancel, which ends the repeat.
      KeyboardComponentView.this.postDelayed(this, 50L);
    }
  };
  /**
   * Posted with a delay by onTouch. animatePreview removes any pending copy, so a new key press
   * cancels a hide that has not run yet.
   */
  public Runnable hidePreviewRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      KeyboardComponentView.triggerPreviewAnimation(KeyboardComponentView.this, false);
    }
  };

  public KeyboardComponentView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context);
  }

  /**
   * These static helpers let the anonymous runnables and the animator listener reach instance
   * members.
   */
  public static void triggerDelete(KeyboardComponentView view)
  {
    view.notifyDelete();
  }

  public static void triggerPreviewAnimation(KeyboardComponentView view, boolean show)
  {
    view.animatePreview(show);
  }

  public static TextView getPreviewView(KeyboardComponentView view)
  {
    return view.keyPreview;
  }

  /**
   * Depth-first walk: KeyButton children get both listeners and are recorded, and other ViewGroups
   * are searched in turn. onFinishInflate calls it once per layer; calling it again would add
   * duplicate entries to keyButtons.
   */
  private void setOnTouchAndClickListenerForKey(ViewGroup group)
  {
    int childCount = group.getChildCount();
    for (int index = 0; index < childCount; index++)
    {
      View child = group.getChildAt(index);
      if (child instanceof KeyButton)
      {
        child.setOnClickListener(this);
        child.setOnTouchListener(this);
        this.keyButtons.add((KeyButton) child);
      }
      else if (child instanceof ViewGroup)
      {
        setOnTouchAndClickListenerForKey((ViewGroup) child);
      }
    }
  }

  /**
   * Skips a listener equal to one already registered, so each listener gets every event at most
   * once.
   */
  public void addListener(KeyboardListener listener)
  {
    for (KeyboardListener existing : this.listeners)
    {
      if (listener.equals(existing))
        return;
    }
    this.listeners.add(listener);
  }

  /**
   * Only KeyButton views get a preview. The preview is centred over the key, for example with key
   * left 100, key width 60 and preview width 90: 100 + (60 - 90) / 2 = 85. It is then pulled 4 px
   * inside the letter layer's width if it would cross either edge.
   */
  public final void showKeyPreview(View view)
  {
    if (view instanceof KeyButton)
    {
      this.keyPreview.setText(((KeyButton) view).getText());
      this.keyPreview.setTypeface(Typeface.DEFAULT_BOLD);
      Resources resources = this.context.getResources();
      int sizeRes = R.dimen.key_preview_size;
      this.previewWidth = (int) resources.getDimension(sizeRes);
      this.previewHeight = (int) this.context.getResources().getDimension(sizeRes);
      this.keyPreview.setWidth(this.previewWidth);
      this.keyPreview.setHeight(this.previewHeight);
      float[] position = new float[2];
      // With applyTransform false the scale is just the key's own scaleX, and compensateScale
      // adjusts the position by half of the size lost to that scale.
      computeKeyPosition(view, position, false, true);
      float keyLeft = position[0];
      int keyWidth = view.getWidth();
      int width = this.previewWidth;
      // (keyWidth - width) / 2 is integer division, so an odd difference drops half a pixel.
      int left = (int) (keyLeft + (keyWidth - width) / 2);
      this.previewX = left;
      // Keep the preview inside the keyboard horizontally
      if (left < 0)
        this.previewX = 4;
      else if (left + width > this.letterLayer.getWidth())
        this.previewX = this.letterLayer.getWidth() - this.previewWidth - 4;
      // Places the preview's bottom 20% of the key height above the key's top.
      this.previewY = (int) (position[1] - this.previewHeight - view.getHeight() * 0.2F);
      animatePreview(true);
      this.keyPreview.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Gives the view's top-left in this keyboard's coordinates by adding the left and top of the
   * view and of each ancestor, minus scroll, until the walk reaches this view or a parent that is
   * not a View. It returns the product of the scaleX values used. With compensateScale, a 60 px
   * wide key at scale 0.9 has x reduced by 60 × 0.1 / 2 = 3.
   */
  public final float computeKeyPosition(View view, float[] position, boolean applyTransform, boolean compensateScale)
  {
    position[1] = 0.0F;
    position[0] = 0.0F;
    if (applyTransform)
      view.getMatrix().mapPoints(position);
    float scale = view.getScaleX() * 1.0F;
    position[0] += (float) view.getLeft();
    position[1] += (float) view.getTop();
    View ancestor;
    // Walk up to this view, accumulating offsets
    for (ViewParent parent = view.getParent(); parent instanceof View && parent != this; parent = ancestor.getParent())
    {
      ancestor = (View) parent;
      if (applyTransform)
      {
        ancestor.getMatrix().mapPoints(position);
        scale *= ancestor.getScaleX();
      }
      position[0] += (float) (ancestor.getLeft() - ancestor.getScrollX());
      position[1] += (float) (ancestor.getTop() - ancestor.getScrollY());
    }
    if (compensateScale)
    {
      float x = position[0];
      float width = view.getWidth();
      float shrink = 1.0F - scale;
      position[0] = x - width * shrink / 2.0F;
      position[1] -= view.getHeight() * shrink / 2.0F;
    }
    return scale;
  }

  /**
   * Inflation order sets child order: the letter layer comes first and the preview last, so the
   * FrameLayout draws the preview above every layer.
   */
  public final void init(Context context)
  {
    this.context = context;
    View.inflate(context, R.layout.keypad_letter, this);
    View.inflate(context, R.layout.keypad_symbol, this);
    View.inflate(context, R.layout.keypad_number, this);
    View.inflate(context, R.layout.keypad_preview, this);
    setFocusableInTouchMode(true);
  }

  /**
   * Assumes the group's direct children are KeyButtons listed row by row to match the weights; any
   * other child or a count mismatch makes the cast or getChildAt fail. For example, ten keys of
   * weight 1 at keyWidth 80 and gap 10 in a 1000 px width give left = (1000 − (800 + 90)) / 2 =
   * 55.
   */
  public void layoutRows(ViewGroup group, int totalWidth, int keyWidth, int keyGap, int keyHeight, int rowGap, float[][] weights)
  {
    int rowCount = weights.length;
    int top = this.verticalPadding;
    int childIndex = 0;
    for (float[] row : weights)
    {
      float rowWidth = 0.0F;
      for (float weight : row)
        rowWidth += weight * keyWidth;
      // Center the row horizontally
      int left = (int) ((totalWidth - (rowWidth + (row.length - 1) * keyGap)) / 2.0F);
      for (float weight : row)
      {
        KeyButton button = (KeyButton) group.getChildAt(childIndex);
        // A key whose text is "!" keeps its right edge but has its left edge moved right by
        // keyWidth × (weight − 1), so it draws one base width wide at the right end of its slot.
        // At weight 1.6 and keyWidth 80 the shift is 48 px.
        int keyLeft = "!".equals(button.getText()) ? (int) (left + keyWidth * (weight - 1.0F)) : left;
        float start = left;
        float width = keyWidth * weight;
        button.layout(keyLeft, top, (int) (start + width), top + keyHeight);
        // The next left is taken from the float start plus width and gap, then truncated once, so
        // rounding does not build up across a row.
        left = (int) (start + (width + keyGap));
        childIndex++;
      }
      top += rowGap + keyHeight;
    }
  }

  /**
   * The notify methods call every registered listener in the order it was added.
   */
  public final void notifyDelete()
  {
    for (KeyboardListener listener : this.listeners)
      listener.onDelete();
  }

  public final void notifyEnter()
  {
    for (KeyboardListener listener : this.listeners)
      listener.onEnter();
  }

  public final void notifyText(CharSequence text)
  {
    for (KeyboardListener listener : this.listeners)
      listener.onText(text);
  }

  public void removeListener(KeyboardListener listener)
  {
    this.listeners.remove(listener);
  }

  /**
   * Only keys whose tag is a single lowercase character change. Their text is set from the tag
   * using the state before the flip: tag "a" becomes "A" when unshifted and goes back to "a" on
   * the next call.
   */
  public final void toggleShift()
  {
    for (KeyButton button : this.keyButtons)
    {
      if (button.getTag() instanceof String)
      {
        String tag = (String) button.getTag();
        if (tag.length() == 1 && Character.isLowerCase(tag.toCharArray()[0]))
          button.setText(this.shifted ? tag.toLowerCase() : tag.toUpperCase());
      }
    }
    boolean wasShifted = this.shifted;
    this.shifted = !wasShifted;
    if (!wasShifted)
    {
      this.shiftKey.setBackgroundResource(R.drawable.shift_on);
      return;
    }
    this.shiftKey.setBackgroundResource(R.drawable.shift_off);
  }

  /**
   * Controls whether onClick returns to the letter layer after one symbol is typed.
   */
  public final void toggleSymbolLock()
  {
    boolean wasLocked = this.symbolLocked;
    this.symbolLocked = !wasLocked;
    if (!wasLocked)
    {
      this.symbolLockKey.setBackgroundResource(R.drawable.symbol_lock_on);
      return;
    }
    this.symbolLockKey.setBackgroundResource(R.drawable.symbol_lock_off);
  }

  /**
   * Brings back lowercase letters if shift was on, then plays the show animation on the whole
   * keyboard.
   */
  public void showLetterLayer()
  {
    this.letterLayer.setVisibility(View.VISIBLE);
    this.symbolLayer.setVisibility(View.INVISIBLE);
    if (this.shifted)
      toggleShift();
    startAnimation(this.showAnimation);
  }

  /**
   * Turning off clipping on the parent lets the preview, which sits above the pressed key and can
   * reach past this view's top, draw outside the keyboard's bounds.
   */
  @Override
  public void onAttachedToWindow()
  {
    if (getParent() != null)
      ((ViewGroup) getParent()).setClipChildren(false);
    super.onAttachedToWindow();
  }

  /**
   * Control keys are tested first. Any other view is cast to KeyButton and its current text is
   * sent, so shifted letters go out in upper case.
   */
  @Override
  public void onClick(View view)
  {
    if (isEnabled())
    {
      if (view == this.shiftKey)
      {
        toggleShift();
        return;
      }
      if (view == this.symbolLockKey)
      {
        toggleSymbolLock();
        return;
      }
      if (view == this.toSymbolKey)
      {
        showLetterOrSymbolLayer(false);
        return;
      }
      if (view == this.symbolToLetterKey)
      {
        showLetterOrSymbolLayer(true);
        return;
      }
      if (view == this.toNumberKey)
      {
        showNumberLayer();
        return;
      }
      if (view == this.numberToLetterKey)
      {
        showLetterOrSymbolLayer(true);
        return;
      }
      if (view == this.letterDeleteKey || view == this.symbolDeleteKey || view == this.numberDeleteKey)
      {
        notifyDelete();
        return;
      }
      if (view == this.symbolEnterKey || view == this.letterEnterKey)
      {
        notifyEnter();
        return;
      }
      if (view == this.symbolSpaceKey || view == this.letterSpaceKey)
      {
        notifyText(" ");
        return;
      }
      notifyText(((KeyButton) view).getText());
      // Return to letters after one symbol unless symbols are locked
      if (!this.symbolLocked && this.symbolLayer.getVisibility() == 0)
        showLetterOrSymbolLayer(true);
    }
  }

  /**
   * updateFrom copies the changed fields into lastConfiguration and returns a bitmask of them, so
   * only orientation changes reload the paddings and reapply the layout params that match the
   * visible layer. Devices where isTurnerDevice is true skip all of this.
   */
  @Override
  public void onConfigurationChanged(Configuration configuration)
  {
    super.onConfigurationChanged(configuration);
    if (DeviceUtils2.isTurnerDevice())
      return;
    if ((this.lastConfiguration.updateFrom(configuration) & ActivityInfo.CONFIG_ORIENTATION) != 0)
    {
      this.verticalPadding = getResources().getDimensionPixelSize(R.dimen.keyboard_padding_vertical);
      this.horizontalPadding = getResources().getDimensionPixelSize(R.dimen.keyboard_padding_horizontal);
      if (this.numberLayer.getVisibility() == 0)
      {
        applyNumberLayoutParams();
        return;
      }
      applyDefaultLayoutParams();
    }
  }

  @Override
  public void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
  }

  /**
   * Layers start with letters visible and symbols and numbers invisible. Control-key fields stay
   * null if an id is missing from the inflated layouts.
   */
  @Override
  public void onFinishInflate()
  {
    super.onFinishInflate();
    this.verticalPadding = 16;
    this.horizontalPadding = 16;
    this.showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.keyboard_show);
    this.hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.keyboard_hide);
    this.listeners = new ArrayList<>();
    setClipChildren(false);
    setClipToPadding(false);
    this.keyPreview = (TextView) findViewById(R.id.key_preview);
    this.letterLayer = (FrameLayout) findViewById(R.id.letter_layer);
    this.letterLayer.setVisibility(View.VISIBLE);
    this.shiftKey = findViewById(R.id.shift_key);
    this.letterDeleteKey = findViewById(R.id.letter_delete_key);
    this.toSymbolKey = findViewById(R.id.to_symbol_key);
    this.toNumberKey = findViewById(R.id.to_number_key);
    this.letterSpaceKey = findViewById(R.id.letter_space_key);
    this.letterEnterKey = findViewById(R.id.letter_enter_key);
    this.symbolLayer = (FrameLayout) findViewById(R.id.symbol_layer);
    this.symbolLayer.setVisibility(View.INVISIBLE);
    this.symbolDeleteKey = findViewById(R.id.symbol_delete_key);
    this.symbolLockKey = findViewById(R.id.symbol_lock_key);
    this.symbolToLetterKey = findViewById(R.id.symbol_to_letter_key);
    this.symbolSpaceKey = findViewById(R.id.symbol_space_key);
    this.symbolEnterKey = findViewById(R.id.symbol_enter_key);
    this.numberLayer = (FrameLayout) findViewById(R.id.number_layer);
    this.numberLayer.setVisibility(View.INVISIBLE);
    this.numberDeleteKey = findViewById(R.id.number_delete_key);
    this.numberToLetterKey = findViewById(R.id.number_to_letter_key);
    setOnTouchAndClickListenerForKey(this.letterLayer);
    setOnTouchAndClickListenerForKey(this.symbolLayer);
    setOnTouchAndClickListenerForKey(this.numberLayer);
  }

  /**
   * The base key width comes from the letter table's first row, for example width 1080 with
   * padding 16: (1080 − 32) / 10 / 1.14 = 91 px. Key height is the padded height split over the
   * row count, divided by 1.2. The number layer uses the same width but its own four-row height.
   * The preview is placed at its stored position, which is 0×0 at the origin until a preview has
   * been shown.
   */
  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    int width = right - left;
    int height = bottom - top;
    int contentWidth = width - this.horizontalPadding * 2;
    float[][] letterWeights = letterKeyWeights;
    int keyWidth = (int) (contentWidth / letterWeights[0].length / 1.14F);
    int keyHeight = (int) ((height - this.verticalPadding * 2) / letterWeights.length / 1.2F);
    int keyGap = app.mirror.util.DeviceUtils2.dpToPx(getContext(), 4.55F);
    int rowGap = app.mirror.util.DeviceUtils2.dpToPx(getContext(), 6.71F);
    this.letterLayer.layout(0, 0, width, height);
    this.symbolLayer.layout(0, 0, width, height);
    this.numberLayer.layout(0, 0, width, height);
    layoutRows(this.letterLayer, width, keyWidth, keyGap, keyHeight, rowGap, letterWeights);
    layoutRows(this.symbolLayer, width, keyWidth, keyGap, keyHeight, rowGap, symbolKeyWeights);
    int contentHeight = height - this.verticalPadding * 2;
    float[][] numberWeights = numberKeyWeights;
    int numberKeyHeight = (int) (contentHeight / numberWeights.length / 1.2F);
    layoutRows(this.numberLayer, width, keyWidth, keyGap, numberKeyHeight, rowGap, numberWeights);
    View preview = this.keyPreview;
    int x = this.previewX;
    int y = this.previewY;
    preview.layout(x, y, this.previewWidth + x, this.previewHeight + y);
  }

  /**
   * Returns false so the key still gets its click after the touch. On release the hide waits until
   * the preview has been up for 300 ms, for example 180 ms if the key is released 120 ms after the
   * preview appeared.
   */
  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    if (isEnabled())
    {
      int action = event.getAction();
      if (action != MotionEvent.ACTION_DOWN)
      {
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
          // Keep the preview visible for at least 300 ms
          long delay = 300L - (System.currentTimeMillis() - this.previewShownTime);
          if (this.previewShowing)
            postDelayed(this.hidePreviewRunnable, delay <= 0L ? 0L : delay);
          // Only the letter and symbol delete keys repeat while held.
          if (view == this.letterDeleteKey || view == this.symbolDeleteKey)
            removeCallbacks(this.repeatDeleteRunnable);
        }
      }
      else
      {
        if (view.getTag() instanceof String && ((String) view.getTag()).length() == 1)
          showKeyPreview(view);
        if (view == this.letterDeleteKey || view == this.symbolDeleteKey)
          postDelayed(this.repeatDeleteRunnable, 500L);
      }
    }
    return false;
  }

  /**
   * Also hides the number layer and restores the default height and margins, except where
   * isTurnerDevice is true.
   */
  public final void showLetterOrSymbolLayer(boolean showLetters)
  {
    this.letterLayer.setVisibility(showLetters ? View.VISIBLE : View.INVISIBLE);
    this.symbolLayer.setVisibility(showLetters ? View.INVISIBLE : View.VISIBLE);
    this.numberLayer.setVisibility(View.INVISIBLE);
    if (!DeviceUtils2.isTurnerDevice())
      applyDefaultLayoutParams();
  }

  /**
   * Switching to numbers applies the number keyboard's height and margins, except where
   * isTurnerDevice is true.
   */
  public final void showNumberLayer()
  {
    this.numberLayer.setVisibility(View.VISIBLE);
    this.letterLayer.setVisibility(View.INVISIBLE);
    this.symbolLayer.setVisibility(View.INVISIBLE);
    if (!DeviceUtils2.isTurnerDevice())
      applyNumberLayoutParams();
  }

  /**
   * Cancels any running fade and pending hide, and clears old listeners so only one update
   * listener drives alpha. The fade runs from 0 to 1 or 1 to 0 over 100 ms. The preview stays
   * VISIBLE even when hiding and simply ends at alpha 0.
   */
  public final void animatePreview(boolean show)
  {
    this.previewAnimator.cancel();
    removeCallbacks(this.hidePreviewRunnable);
    this.previewAnimator.removeAllListeners();
    this.previewAnimator.removeAllUpdateListeners();
    if (show)
      this.previewAnimator.setFloatValues(0.0F, 1.0F);
    else
      this.previewAnimator.setFloatValues(1.0F, 0.0F);
    this.previewAnimator.setDuration(100L);
    this.keyPreview.setVisibility(View.VISIBLE);
    this.keyPreview.setPivotX(this.previewWidth * 0.5F);
    this.keyPreview.setPivotY(this.previewHeight);
    this.previewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
    {
      @Override
      public void onAnimationUpdate(ValueAnimator animator)
      {
        float alpha = (Float) animator.getAnimatedValue();
        KeyboardComponentView.getPreviewView(KeyboardComponentView.this).setAlpha(alpha);
      }
    });
    this.previewAnimator.start();
    this.previewShowing = show;
    if (show)
      this.previewShownTime = System.currentTimeMillis();
  }

  public final void applyDefaultLayoutParams()
  {
    // The cast requires the parent to be a LinearLayout; with any other parent it throws
    // ClassCastException.
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
    layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.keyboard_height);
    layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.keyboard_margin_top);
    layoutParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.keyboard_margin_bottom);
    setLayoutParams(layoutParams);
  }

  /**
   * Size is in pixels and applies to every key found during inflation.
   */
  public void setKeyTextSize(float size)
  {
    for (KeyButton button : this.keyButtons)
      button.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
  }

  public final void applyNumberLayoutParams()
  {
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
    layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.number_keyboard_height);
    layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.number_keyboard_margin_top);
    layoutParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.number_keyboard_margin_bottom);
    setLayoutParams(layoutParams);
  }

  /**
   * Receives the keyboard's output, called on the thread that delivers clicks.
   */
  public interface KeyboardListener
  {
    void onDelete();

    void onEnter();

    void onText(CharSequence text);
  }

  /**
   * A key whose String tag is its unshifted character; toggleShift reads the tag to work out the
   * shifted text.
   */
  public static class KeyButton extends TextView
  {
    public KeyButton(Context context, AttributeSet attrs)
    {
      super(context, attrs);
    }

    @Override
    public void layout(int left, int top, int right, int bottom)
    {
      // Measuring to the exact bounds given by layoutRows keeps
      // text placement consistent with the key's final size.
      measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
      super.layout(left, top, right, bottom);
    }

    @Override
    public void onFinishInflate()
    {
      // The tag becomes the initial label, which overrides any text set in the layout.
      if (getTag() instanceof String)
        setText((String) getTag());
      super.onFinishInflate();
    }
  }
}
