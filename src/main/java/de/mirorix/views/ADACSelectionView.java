/*
 * Builds a settings row from a title, an optional selection text and a square button, all chosen
 * from XML attributes. The constructor inflates the layout and sizes the button container to
 * ScreenUtils' button size. It then reads the texts and the button type, creates one of three
 * button kinds and adds it. Most setters act only when the button is a CyclingIconButton or an
 * ADACIconButton and do nothing otherwise. The row registers itself as a listener on a cycling
 * button, so a selection updates the selection text, and the image too when the button is an
 * ADACIconButton.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.deeplink.MenuItem2;
import de.mirorix.grid.ScreenUtils;
import de.mirorix.image.IconDrawable;

import com.outdooractive.framework.views.ContentView;

/**
 * This view represents a setting with a title, a current selectable value and some sort of button.
 */
public class ADACSelectionView extends FrameLayout implements CyclingIconButton.OnItemSelectedListener {

	private TextView titleView;
	private TextView selectionView;
	/**
	 * Set once in the constructor to an ADACTextButton or one of its subclasses ADACIconButton and
	 * CyclingIconButton.
	 */
	private ADACTextButton button;

	public ADACSelectionView(Context context) {
		this(context, null);
	}

	public ADACSelectionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ADACSelectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		ContentView content = ContentView.inflate(R.layout.adac_selection_view, context, this);
		titleView = (TextView) content.findView(R.id.adac_selection_view_textview_title);
		selectionView = (TextView) content.findView(R.id.adac_selection_view_textview_selection);
		FrameLayout btnLayout = (FrameLayout) content.findView(R.id.adac_selection_view_btn);

		// The container and the button added at the end both use btnSize, so the button fills a
		// square container.
		int btnSize = ScreenUtils.getButtonSize(context);
		btnLayout.getLayoutParams().width = btnSize;
		btnLayout.getLayoutParams().height = btnSize;

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, de.mirorix.library.R.styleable.Common, 0, 0);
		TypedArray b = context.getTheme().obtainStyledAttributes(attrs, de.mirorix.library.R.styleable.AdacView, 0, 0);

		try {
			// Index 6 of Common is the title and index 0 of AdacView the selection. A missing
			// value hides its view; setTitleText and setSelectionText can show it again.
			String title = a.getString(6);
			if (title != null) {
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}
			String selection = b.getString(0);
			if (selection != null) {
				selectionView.setText(selection);
			} else {
				selectionView.setVisibility(View.GONE);
			}

			Drawable image = a.getDrawable(2);
			// button type: 1 icon, 2 cycling icon, otherwise text
			switch (b.getInteger(1, 0)) {
			// Icon and text buttons are set non-clickable, so only the cycling button takes clicks
			// itself.
			case 1:
				button = new ADACIconButton(context);
				button.setClickable(false);
				if (image != null) {
					((ADACIconButton) button).setColoredImage(new IconDrawable(image));
				}
				break;
			case 2:
				button = new CyclingIconButton(context);
				if (image != null) {
					((CyclingIconButton) button).setColoredImage(new IconDrawable(image));
				}
				((CyclingIconButton) button).addOnItemSelectedListener(this);
				// A tap anywhere on the row is forwarded to the cycling button through
				// performClick.
				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						button.performClick();
					}
				});
				break;
			default:
				button = new ADACTextButton(context);
				button.setClickable(false);
				break;
			}

		} finally {
			a.recycle();
			b.recycle();
			// Runs after both TypedArrays are recycled; the button gets the same btnSize square as
			// its container.
			btnLayout.addView(button, new FrameLayout.LayoutParams(btnSize, btnSize));
		}
	}

	public void setNavigationMenu(MenuItem2 navigationMenu) {
		if (button instanceof CyclingIconButton) {
			((CyclingIconButton) button).setNavigationMenu(navigationMenu);
		}
	}

	public void setSelectedItemIndex(int selectedIndex) {
		if (button instanceof CyclingIconButton) {
			((CyclingIconButton) button).setSelectedItemIndex(selectedIndex);
		}
	}

	/**
	 * Returns -1 when the button is not a cycling button, since there is no selection then.
	 */
	public int getSelectedItemIndex() {
		if (button instanceof CyclingIconButton) {
			return ((CyclingIconButton) button).getSelectedItemIndex();
		}
		return -1;
	}

	/**
	 * This adds a listener rather than replacing one: the row stays registered, so its own
	 * onItemSelected still updates the texts.
	 */
	public void setSelectionListener(CyclingIconButton.OnItemSelectedListener selectionListener) {
		if (button instanceof CyclingIconButton) {
			((CyclingIconButton) button).addOnItemSelectedListener(selectionListener);
		}
	}

	/**
	 * Pressed state is copied to both texts and the button so the whole row looks pressed
	 * together.
	 */
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		selectionView.setPressed(pressed);
		titleView.setPressed(pressed);
		button.setPressed(pressed);
	}

	public void setButtonText(String text) {
		button.setText(text);
	}

	public void setTitleText(String text) {
		if (text != null) {
			titleView.setText(text);
			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.GONE);
		}
	}

	public void setSelectionText(String text) {
		if (text != null) {
			selectionView.setText(text);
			selectionView.setVisibility(View.VISIBLE);
		} else {
			selectionView.setVisibility(View.GONE);
		}
	}

	/**
	 * Null unless the button is an ADACIconButton.
	 */
	public ImageView getIconImageView() {
		if (button instanceof ADACIconButton) {
			return ((ADACIconButton) button).getIconImageView();
		}
		return null;
	}

	/**
	 * The selection text is replaced even when the new text is null, which hides the selection
	 * view. The icon changes only for an ADACIconButton whose item has a non-null colored image.
	 */
	@Override
	public void onItemSelected(int selectedIndex, MenuItem2 item) {
		setSelectionText(item.getSelectionText());
		if (button instanceof ADACIconButton && item.hasColoredImage()) {
			IconDrawable image = item.getColoredImage();
			if (image != null) {
				((ADACIconButton) button).setColoredImage(image);
			}
		}
	}
}
