/*
 * Shows a navigation path as one line of text, " | A | B | C", with the last crumb in bold, and
 * scrolls its parent to the right end. A tap works out which crumb was hit from its text offset,
 * trims the list to end there, tells the listener about the new last crumb and redraws. The view
 * keeps the caller's list and removes items from it directly.
 */
package com.garlalia.chessstudio;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.garlalia.common.ContextTouchListener;

import java.util.ArrayList;
import java.util.List;

public class BreadcrumbView extends android.support.v7.widget.AppCompatTextView {
	/**
	 * This is the caller's own list, not a copy; taps remove entries from it.
	 */
	List breadcrumbs = null;
	BreadcrumbListener breadcrumbListener;

	public BreadcrumbView(Context context) {
		super(context);
	}

	public BreadcrumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BreadcrumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setMovementMethod(new ScrollingMovementMethod());
				
		setOnTouchListener(new ContextTouchListener(context) {
			@Override
			public void onTap(MotionEvent e) {
				Layout layout = BreadcrumbView.this.getLayout();
				int x = (int)e.getX();
				int y = (int)e.getY();
				int index = 0;
				if (layout != null) {
					// Maps the tap point to a character offset in the laid-out text.
					int line = layout.getLineForVertical(y);
					int offset = layout.getOffsetForHorizontal(line, x);
					String text = BreadcrumbView.this.getText().toString();
					// count the separators in front of the touched position
					index = text.indexOf(" | ");
					int crumbIndex = 0;
					// Example with " | A | B": separators sit at 0 and 4. A tap at offset 7 (on B)
					// counts 2, giving index 1 and keeping both crumbs. A tap at offset 3 (on A)
					// counts 1, giving index 0.
					while (index < offset & index >= 0) {
						index = text.indexOf(" | ", index + 3);
						crumbIndex++;
					}
					// Without a layout, index 0 keeps only the first crumb. A tap at offset 0,
					// before the first separator, also keeps it.
					index = Math.max(crumbIndex, 1) - 1;
				}
				int i;
				// Removes from the end until index + 1 crumbs remain. With an empty list, i ends
				// at -1 and no listener call is made.
				for (i = breadcrumbs.size() - 1; i > index; i--)
					breadcrumbs.remove(breadcrumbs.size() - 1);
				if (i >= 0) { 
					breadcrumbListener.onCrumbSelected(breadcrumbs.get(breadcrumbs.size() - 1));
					setBreadcrumbStack(breadcrumbs);
				}
			}
		});
		
	}

	public BreadcrumbListener getBreadcrumbListener() {
		return breadcrumbListener;
	}

	public void setBreadcrumbListener(BreadcrumbListener breadcrumbListener) {
		this.breadcrumbListener = breadcrumbListener;
	}

	/**
	 * spanPositions holds where each " | crumb" segment starts. For example, ["A","B"] gives " | A
	 * | B" with positions 0, 4 and 8, so A is normal over 0 to 4 and B is bold over 4 to 8.
	 */
	public void setBreadcrumbStack (List breadcrumbs) {
		this.breadcrumbs = breadcrumbs;
		List spanPositions = new ArrayList();
		spanPositions.add(0);
		String breadcrumbString = "";
		for (int i = 0; i < this.breadcrumbs.size(); i++) {
			breadcrumbString += " | " + this.breadcrumbs.get(i);
			spanPositions.add(breadcrumbString.length());
		}

		Spannable string = new SpannableStringBuilder(breadcrumbString);
		int i = 0;
		for (; i < this.breadcrumbs.size() - 1; i++)
			string.setSpan(new StyleSpan(Typeface.NORMAL), (Integer)spanPositions.get(i), (Integer)spanPositions.get(i + 1), 0);
		// the last crumb is shown in bold
		string.setSpan(new StyleSpan(Typeface.BOLD), (Integer)spanPositions.get(i), breadcrumbString.length(), 0);

		Rect bounds = new Rect();
		// Measures the full text width so the scroll target can put its right end at the right
		// edge of the view.
		getPaint().getTextBounds(string.toString(), 0, string.length(), bounds); 

		setText(string);
		// The parent must be a HorizontalScrollView, otherwise the cast throws.
		HorizontalScrollView scrollView = (HorizontalScrollView)getParent();
		scrollView.computeScroll();
		int scrollPos = bounds.right - scrollView.getWidth();
		final HorizontalScrollView fScrollView = scrollView;
		final int fScrollPos = scrollPos;
		Runnable scrollCommand = new Runnable() {
			@Override
			public void run() {
				fScrollView.scrollTo(fScrollPos, 0);
			}
		};
		// The scroll is delayed by 30 ms so that it runs after the new text is laid out.
		scrollView.postDelayed(scrollCommand, 30);
	}

	/**
	 * Receives the crumb that is last after a tap has trimmed the list.
	 */
	public static interface BreadcrumbListener {
		public void onCrumbSelected(Object crumb);
	}
}
