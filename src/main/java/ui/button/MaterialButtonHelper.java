package ui.button;

import L.j_2;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import c0.c_2;

import com.google.android.material.button.MaterialButton;

import d0.b_2;

import f0.g_2;
import f0.k_2;
import f0.n_2;

/**
 * Helper class to create and update background and other properties on a {@link MaterialButton}.
 */
public class MaterialButtonHelper
{
	/**
	 * Both flags are constants fixed in the static block below. Every branch in this class that
	 * picks between the ripple layout and the plain layer layout reads them.
	 */
	public static final boolean IS_LOLLIPOP;
	public static final boolean IS_PRE_LOLLIPOP;
	
	
	public final MaterialButton button;
	
	public k_2 shapeAppearanceModel;
	public int insetStart;
	public int insetEnd;
	public int insetTop;
	public int insetBottom;
	public int cornerRadius;
	public PorterDuff.Mode backgroundTintMode;
	public ColorStateList backgroundTint;
	public ColorStateList strokeColor;
	public int strokeWidth;
	public ColorStateList rippleColor;
	public int rippleAlpha;
	public LayerDrawable layerDrawable;
	public Drawable tintLayer;
	public boolean checkable;
	public boolean checked = false;
	
	public boolean supportBackgroundTinted = false;
	public boolean backgroundSet = false;
	public boolean visible = true;
	
	
	static
	{
		IS_LOLLIPOP = true;
		IS_PRE_LOLLIPOP = false;
	}
	
	
	/**
	 * Only the stroke overlay depends on the checked state, so the stroke is refreshed rather than
	 * the whole background being rebuilt.
	 */
	public void setChecked(boolean checked)
	{
		this.checked  = checked;
		
		updateStroke();
	}
	
	/**
	 * Sets the stroke color of the given MaterialButton, backed on its current shape appearance.
	 *
	 * @param strokeColor the stroke color with given states.
	 */
	public void setStrokeColor(ColorStateList strokeColor)
	{
		// This compares references, not equals(). An equal but distinct ColorStateList still
		// triggers an update, and passing the same instance again does nothing.
		if(this.strokeColor != strokeColor)
		{
			this.strokeColor  = strokeColor;
			
			updateStroke();
		}
	}
	
	/**
	 * Sets the stroke width of the given MaterialButton, backed by its current shape appearance.
	 *
	 * @param strokeWidth the width of stroke in pixels.
	 */
	public void setStrokeWidth(int strokeWidth)
	{
		if(this.strokeWidth != strokeWidth)
		{
			this.strokeWidth  = strokeWidth;
			
			updateStroke();
		}
	}
	
	/**
	 * Sets the background tint of the given MaterialButton, backed by its current shape appearance.
	 *
	 * @param backgroundTint the background tint with given states.
	 */
	public void setBackgroundTintList(ColorStateList backgroundTint)
	{
		// The tint is always stored, but it is pushed only to a fill drawable that already exists.
		// Otherwise it takes effect the next time createBackground runs.
		if(this.backgroundTint != backgroundTint)
		{
			this.backgroundTint  = backgroundTint;
			
			if(getFillDrawable() != null)
			{
				DrawableCompat.setTintList(getFillDrawable(), this.backgroundTint);
			}
		}
	}
	
	/**
	 * Sets the background tint mode of the given MaterialButton, backed by its current shape
	 * appearance.
	 *
	 * @param backgroundTintMode the background tint mode with given states.
	 */
	public void setBackgroundTintMode(PorterDuff.Mode backgroundTintMode)
	{
		if(this.backgroundTintMode != backgroundTintMode)
		{
			this.backgroundTintMode  = backgroundTintMode;
			
			// A null mode is stored but never applied, so an existing fill keeps its previous mode
			// until the background is rebuilt.
			if(getFillDrawable() != null && this.backgroundTintMode != null)
			{
				DrawableCompat.setTintMode(getFillDrawable(), this.backgroundTintMode);
			}
		}
	}
	
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}
	
	/**
	 * Padding is read before the background is replaced and written back afterwards, shifted by
	 * the change in each inset, so the content moves with the inset. For example, padding top 20,
	 * old inset 6 and new inset 10 give padding top 24.
	 */
	public final void updatePadding(int insetTop,int insetBottom)
	{
		int paddingStart = ViewCompat.getPaddingStart(button);
		int paddingTop = button.getPaddingTop();
		int paddingEnd = ViewCompat.getPaddingEnd(button);
		int paddingBottom = button.getPaddingBottom();
		
		int oldInsetTop = this.insetTop;
		int oldInsetBottom = this.insetBottom;
		this.insetBottom = insetBottom;
		this.insetTop = insetTop;
		// With support background tint in use, no layered background is built here, so a new inset
		// only changes the padding.
		if(!supportBackgroundTinted)
		{
			updateBackground();
		}
		
		ViewCompat.setPaddingRelative(button,paddingStart,paddingTop + insetTop - oldInsetTop,paddingEnd,paddingBottom + insetBottom - oldInsetBottom);
	}
	/**
	 * Builds a fresh drawable stack on every call. Copying the drawable state makes the new fill
	 * match the button's current pressed or checked state straight away.
	 */
	public final void updateBackground()
	{
		button.setInternalBackground(createBackground());
		
		g_2 materialShapeDrawable = getFillDrawable();
		if(materialShapeDrawable != null)
		{
			materialShapeDrawable.S(rippleAlpha);
			materialShapeDrawable.setState(button.getDrawableState());
		}
	}
	
	/**
	 * The pre-lollipop path rebuilds the whole background and restores the padding captured
	 * beforehand. The other path changes the existing layers in place.
	 */
	public final void updateShapeAppearance(k_2 newShapeAppearance)
	{
		if(IS_PRE_LOLLIPOP && !supportBackgroundTinted) // Reset padding for variable shaped background
		{
			int paddingStart = ViewCompat.getPaddingStart(button);
			int paddingTop = button.getPaddingTop();
			int paddingEnd = ViewCompat.getPaddingEnd(button);
			int paddingBottom = button.getPaddingBottom();
			
			updateBackground();
			ViewCompat.setPaddingRelative(button,paddingStart,paddingTop,paddingEnd,paddingBottom);
			
			return;
		}
		
		if(getFillDrawable() != null)
		{
			getFillDrawable().setShapeAppearanceModel(newShapeAppearance);
		}
		
		if(getBackgroundLayer() != null)
		{
			getBackgroundLayer().setShapeAppearanceModel(newShapeAppearance);
		}
		
		if(getStrokeDrawable() != null)
		{
			getStrokeDrawable().setShapeAppearanceModel(newShapeAppearance);
		}
	}
	
	/**
	 * Does nothing until a background exists. The fill takes the stroke width and color, and the
	 * overlay at layer index 0 takes the checked color, or 0 when unchecked.
	 */
	public final void updateStroke()
	{
		g_2 materialShapeDrawable = getFillDrawable();
		g_2 insetMaterialShapeDrawable = getBackgroundLayer();
		if(materialShapeDrawable != null)
		{
			materialShapeDrawable.Y(strokeWidth,strokeColor);
			if(insetMaterialShapeDrawable != null)
			{
				insetMaterialShapeDrawable.X(strokeWidth,checked ? T.a_2.d(button,L.a_2.k) : 0);
			}
		}
	}
	
	
	
	/**
	 * The insets shrink the visible background inside the view bounds. They match the inset
	 * amounts added to the padding.
	 */
	public final InsetDrawable createInsetDrawable(Drawable drawable)
	{
		return new InsetDrawable(drawable,insetStart,insetTop,insetEnd,insetBottom);
	}
	
	/**
	 * Layer order matters: the stroke overlay is at index 0 and the fill at index 1, and
	 * getLayerDrawable relies on these indices. The result is stored in layerDrawable, which the
	 * getters unwrap.
	 */
	public final Drawable createBackground()
	{
		
		 g_2 fillDrawable = new g_2(shapeAppearanceModel);
		
		fillDrawable.J(button.getContext());
	
		DrawableCompat.setTintList(fillDrawable,backgroundTint);
		
		if(backgroundTintMode != null)
		{
			DrawableCompat.setTintMode(fillDrawable,backgroundTintMode);
		}
		
		fillDrawable.Y(strokeWidth,strokeColor);
		
		g_2 strokeDrawable = new g_2(shapeAppearanceModel);
		strokeDrawable.setTint(Color.TRANSPARENT);
		strokeDrawable.X(strokeWidth,checked ? T.a_2.d(button,L.a_2.k) : Color.TRANSPARENT);
		
		if(IS_LOLLIPOP)
		{
			// The opaque white mask limits the ripple to the shape of the button.
			tintLayer = new g_2(shapeAppearanceModel);
			DrawableCompat.setTint(tintLayer,Color.WHITE);
			
			ColorStateList rippleColor = b_2.a(this.rippleColor);
			Drawable[] drawables = new Drawable[]{strokeDrawable,fillDrawable};
			
			
			return layerDrawable = new RippleDrawable(rippleColor,createInsetDrawable(new LayerDrawable(drawables)),tintLayer);
		}
		
		tintLayer = new d0.a_2(shapeAppearanceModel);
		DrawableCompat.setTintList(tintLayer,b_2.a(rippleColor));
		layerDrawable = new LayerDrawable(new Drawable[]{strokeDrawable,fillDrawable,tintLayer});
		
		return createInsetDrawable(layerDrawable);
	}
	
	
	public int getInsetBottom()
	{
		return insetBottom;
	}
	
	public int getInsetTop()
	{
		return insetTop;
	}
	
	/**
	 * With two layers this returns the second, and with three it returns the third. In both
	 * layouts built by createBackground, that layer is tintLayer.
	 */
	public n_2 getStrokeDrawable()
	{
		if(layerDrawable != null && layerDrawable.getNumberOfLayers() > 1)
		{
			if(layerDrawable.getNumberOfLayers() > 2)
			{
				return (n_2) layerDrawable.getDrawable(2);
			}
			return (n_2) layerDrawable.getDrawable(1);
		}
		return null;
	}
	
	public g_2 getFillDrawable()
	{
		return getLayerDrawable(false);
	}
	
	public final g_2 getBackgroundLayer()
	{
		return getLayerDrawable(true);
	}
	
	/**
	 * forBackground selects index 0, the stroke overlay; otherwise index 1, the fill. Returns null
	 * before any background is built.
	 */
	public final g_2 getLayerDrawable(boolean forBackground)
	{
		if(layerDrawable == null || layerDrawable.getNumberOfLayers() <= 0)
		{
			return null;
		}
		
		if(IS_LOLLIPOP) // The ripple's first layer is an InsetDrawable around the stroke and fill layers.
		{
			// Unwraps the ripple's content: ripple, then inset, then the stroke and fill layer
			// list.
			return (g_2) ((LayerDrawable) ((InsetDrawable) layerDrawable.getDrawable(0)).getDrawable()).getDrawable(forBackground?0:1);
		}
		
		return (g_2) layerDrawable.getDrawable(forBackground?0:1);
	}
	
	/**
	 * Returns the background tint as a {@link ColorStateList} set by {@link
	 * #setBackgroundTintList(ColorStateList)} or {@code null}.
	 *
	 * @see #setBackgroundTintList(ColorStateList)
	 */
	public ColorStateList getBackgroundTintList()
	{
		return backgroundTint;
	}
	
	/**
	 * Returns the ripple color as a {@link ColorStateList} set by {@link
	 * #setRippleColor(ColorStateList)} or {@code null}.
	 *
	 * @see #setRippleColor(ColorStateList)
	 */
	public ColorStateList getRippleColor()
	{
		return rippleColor;
	}
	
	/**
	 * Returns the shape appearance model assigned to the {@link MaterialButton}.
	 *
	 * @see #setShapeAppearanceModel2(k_2)
	 */
	public k_2 getShapeAppearanceModel()
	{
		return shapeAppearanceModel;
	}
	
	/**
	 * Returns the stroke color as a {@link ColorStateList} set by {@link
	 * #setStrokeColor(ColorStateList)} or {@code null}.
	 *
	 * @see #setStrokeColor(ColorStateList)
	 */
	public ColorStateList getStrokeColor()
	{
		return strokeColor;
	}
	
	/**
	 * Returns the background tint mode as a {@link PorterDuff.Mode} set by
	 * {@link #setBackgroundTintMode(PorterDuff.Mode)} or {@code null}.
	 *
	 * @see #setBackgroundTintMode(PorterDuff.Mode)
	 */
	public PorterDuff.Mode getBackgroundTintMode()
	{
		return backgroundTintMode;
	}
	
	/**
	 * Returns the stroke width of the given MaterialButton set by {@link #setStrokeWidth(int)}.
	 *
	 * @see #setStrokeWidth(int)
	 */
	public int getStrokeWidth()
	{
		return strokeWidth;
	}
	
	public boolean isSupportBackgroundTinted()
	{
		return supportBackgroundTinted;
	}
	
	public boolean isCheckable()
	{
		return checkable;
	}
	
	public boolean isVisible()
	{
		return visible;
	}
	
	public int getCornerRadius()
	{
		return cornerRadius;
	}
	
	/**
	 * Every field is read before the background is built, because createBackground uses them.
	 * Padding is captured before the background is set, and each inset is added to it afterwards.
	 * For example, padding top 12 and inset top 6 give 18.
	 */
	public void loadFromAttributes(TypedArray attributes)
	{
		insetStart = attributes.getDimensionPixelOffset(j_2.c2,0);
		insetEnd = attributes.getDimensionPixelOffset(j_2.d2,0);
		insetTop = attributes.getDimensionPixelOffset(j_2.e2,0);
		insetBottom = attributes.getDimensionPixelOffset(j_2.f2,0);
		
		if(attributes.hasValue(j_2.j2))
		{
			// The -1 default is never returned here, because hasValue was checked first.
			// backgroundSet marks the radius as explicitly applied.
			cornerRadius = attributes.getDimensionPixelSize(j_2.j2, -1);
			setShapeAppearanceModel2(shapeAppearanceModel.w(cornerRadius));
			backgroundSet = true;
		}
		
		strokeWidth = attributes.getDimensionPixelSize(j_2.t2, 0);
		
		backgroundTintMode = Y.n_2.h(attributes.getInt(j_2.i2, -1), PorterDuff.Mode.SRC_IN);
		backgroundTint = c_2.a(button.getContext(),attributes ,j_2.h2);
		strokeColor = c_2.a(button.getContext(),attributes , j_2.s2);
		rippleColor = c_2.a(button.getContext(),attributes , j_2.r2);
		checkable = attributes.getBoolean(j_2.g2, false);
		
		rippleAlpha = attributes.getDimensionPixelSize(j_2.k2, 0);
		visible = attributes.getBoolean(j_2.u2, true);
		
		int paddingStart = ViewCompat.getPaddingStart(button);
		int paddingTop = button.getPaddingTop();
		int paddingEnd = ViewCompat.getPaddingEnd(button);
		int paddingBottom = button.getPaddingBottom();
		
		// On the support-tint path no layered drawable is built, so the fill getters return null.
		// Tint and stroke setters then only store values until updateBackground runs.
		if(attributes.hasValue(j_2.b2))
		{
			applySupportBackgroundTint();
		}
		else
		{
			updateBackground();
		}
		
		ViewCompat.setPaddingRelative(button,paddingStart + insetStart,paddingTop + insetTop,paddingEnd + insetEnd,paddingBottom + insetBottom);
	}
	
	
	/**
	 * Overrides the tint list on the current fill only. The next rebuild reapplies backgroundTint.
	 */
	public void setFillColor(int color)
	{
		if(getFillDrawable() != null)
		{
			getFillDrawable().setTint(color);
		}
	}
	
	public void applySupportBackgroundTint()
	{
		supportBackgroundTinted = true;
		button.setSupportBackgroundTintList(backgroundTint);
		button.setSupportBackgroundTintMode(backgroundTintMode);
	}
	
	public void setCheckable(boolean checkable)
	{
		this.checkable = checkable;
	}
	
	public void setCornerRadius(int cornerRadius)
	{
		// Until backgroundSet is true, the first call always applies, even when the value equals
		// the current field.
		if(backgroundSet && this.cornerRadius == cornerRadius)
		{
			return;
		}
		
		this.cornerRadius  = cornerRadius;
		backgroundSet = true;
		setShapeAppearanceModel2(shapeAppearanceModel.w(cornerRadius));
	}
	
	public void setInsetBottom(int insetBottom)
	{
		// Routed through updatePadding so the padding shifts by the change in the inset.
		updatePadding(insetTop,insetBottom);
	}
	
	public void setInsetTop(int insetTop)
	{
		updatePadding(insetTop,insetBottom);
	}
	
	
	/**
	 * @param rippleColor the ripple color with given states.
	 */
	public void setRippleColor(ColorStateList rippleColor)
	{
		// Updates the live background in place without a rebuild, and only when the background is
		// of the expected type.
		if(this.rippleColor != rippleColor)
		{
			this.rippleColor  = rippleColor;
			if(IS_LOLLIPOP && (button.getBackground() instanceof RippleDrawable))
			{
				((RippleDrawable) button.getBackground()).setColor(b_2.a(rippleColor));
				
				return;
			}
			
			if(!IS_LOLLIPOP && button.getBackground() instanceof d0.a_2)
			{
				((d0.a_2) button.getBackground()).setTintList(b_2.a(rippleColor));
			}
		}
	}
	
	
	/**
	 * @param shapeAppearanceModel the specific set of shapes corresponding to the corners on a
	 *                             {@link k_2}.
	 */
	public void setShapeAppearanceModel2(k_2 shapeAppearanceModel)
	{
		// Stored first so that a later rebuild uses the same model.
		this.shapeAppearanceModel  = shapeAppearanceModel;
		updateShapeAppearance(shapeAppearanceModel);
	}
	
	
	
	/**
	 * No drawables exist until loadFromAttributes or updateBackground runs.
	 */
	public MaterialButtonHelper(MaterialButton btn, k_2 selectStateModel)
	{
		button = btn;
		shapeAppearanceModel = selectStateModel;
	}
}
