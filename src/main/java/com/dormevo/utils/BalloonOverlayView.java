/*
 * Builds a map balloon: a frame, padded by the given bottom offset, that holds an inner linear
 * layout into which a layout resource is inflated to supply a title, a snippet and a close button.
 * The constructor calls setupView once to wire those views, and setData later fills them from an
 * overlay item and makes the inner layout visible again. The close button hides only the inner
 * layout, so the balloon shows again on the next setData call.
 */
package com.dormevo.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

@Deprecated
public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout
{
	private LinearLayout	layout;

	private TextView		title;

	private TextView		snippet;

	public BalloonOverlayView(final Context context, final int balloonBottomOffset)
	{
		super(context);

		// Adds 10 pixels on each side, no top padding, and the caller's offset as bottom padding.
		this.setPadding(10, 0, 10, balloonBottomOffset);

		this.layout = new LinearLayout(context);
		this.layout.setVisibility(VISIBLE);

		// setupView can be overridden and runs inside the constructor, so an override runs before
		// the subclass's own fields are initialized.
		this.setupView(context, this.layout);

		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;

		this.addView(this.layout, params);
	}

	protected void setupView(final Context context, final ViewGroup parent)
	{
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the layout to parent and returns parent, so the
		// lookups below search inside the inner layout.
		final View v = inflater.inflate(R.layout.balloon_overlay, parent);
		this.title = (TextView) v.findViewById(R.id.balloon_item_title);
		this.snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
		final ImageView close = (ImageView) v.findViewById(R.id.balloon_close);
		close.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Hides the inner layout passed in, not this frame, and setData makes it visible
				// again.
				parent.setVisibility(GONE);
			}
		});
	}

	public void setData(final Item item)
	{
		this.layout.setVisibility(VISIBLE);
		this.setBalloonData(item, this.layout);
	}

	protected void setBalloonData(final Item item, final ViewGroup parent)
	{
		// A null title or snippet is blanked and set to INVISIBLE rather than GONE, so its view
		// still takes up space in the balloon.
		if (item.getTitle() != null)
		{
			this.title.setVisibility(View.VISIBLE);
			this.title.setText(item.getTitle());
		}
		else
		{
			this.title.setText("");
			this.title.setVisibility(View.INVISIBLE);
		}
		if (item.getSnippet() != null)
		{
			this.snippet.setVisibility(View.VISIBLE);
			this.snippet.setText(item.getSnippet());
		}
		else
		{
			this.snippet.setText("");
			this.snippet.setVisibility(View.INVISIBLE);
		}
	}
}
