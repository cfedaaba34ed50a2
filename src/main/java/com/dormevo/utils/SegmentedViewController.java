/*
 * Hosts a row of segment buttons above a content area and shows one segment's content at a time.
 * Each segment is a SegViewInfo. It is either a support-library fragment, or, on the deprecated
 * path, a LocalActivityManager activity whose decor view goes into the content group. addSegView
 * registers segments and rebuilds the buttons. A click or selectView swaps content in one
 * FragmentTransaction: it detaches the previous segment, then creates, adds or attaches the next.
 * While the view is off-window, selectView only records the index, and onAttachedToWindow later
 * reconciles every segment against it. Button backgrounds are gradient state lists derived from
 * one colour.
 */
package com.dormevo.utils;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class SegmentedViewController extends RelativeLayout {	
	
	/**
	 * Taken from the context when it is a FragmentActivity, and replaced by setup; every
	 * transaction in this class is begun on it.
	 */
	private FragmentManager fFragManager;
	@Deprecated
	private LocalActivityManager fLocalActivityManager = null;

	private Drawable fCenterButtonDrawable;
	private Drawable fLeftButtonDrawable;
	private Drawable fRightButtonDrawable;

	private ArrayList<SegViewInfo> fSegViews = new ArrayList<SegViewInfo>();
	/**
	 * Index of the requested segment; -1 means nothing has been chosen yet, which makes the first
	 * addSegView select index 0.
	 */
	private int fCurSelection = -1;
	/**
	 * Tracks window attachment so that selectView and internalAddSegView only touch the fragment
	 * manager while the view is on screen.
	 */
	private boolean fIsAttached = false;
	/**
	 * The segment whose content is currently shown. It changes only while attached, so it can lag
	 * behind fCurSelection until onAttachedToWindow catches up.
	 */
	private SegViewInfo fLastSegView;

	private int fButtonColor = 0xffff00ff;
	private Typeface fButtonTypeface = null;


	public SegmentedViewController(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		// A plain Context leaves fFragManager null until setup supplies one.
		if (context instanceof FragmentActivity) {
			fFragManager = ((FragmentActivity)context).getSupportFragmentManager();
		}
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentedViewController, defStyle, R.style.Widget_SegmentedViewController);
		// 0xffff00ff is the fallback button colour.
		fButtonColor = a.getColor(R.styleable.SegmentedViewController_segmentedButtonColor, 0xffff00ff);
		// Drawables must exist before any segment is added, because updateButtons reads them
		// unconditionally.
		initButtonDrawables();
		
		setFocusableInTouchMode(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.segmented_view_controller_content, this, true);
		
		// Reads the background before recycle below, since the TypedArray cannot be used after
		// recycling.
		findViewById(R.id.segmented_control).setBackgroundDrawable(a.getDrawable(R.styleable.SegmentedViewController_segmentedControlBackground));
		
		a.recycle();
	}
	
	public SegmentedViewController(Context context) {
		this(context, null);
	}
	
	public SegmentedViewController(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Deprecated
	public void setup(LocalActivityManager activityGroup) {
		// Keeps whatever fragment manager the constructor found and only swaps in the activity
		// group.
		setup(fFragManager, activityGroup);
	}
	
	public void setup(FragmentManager fragManager) {
		setup(fragManager, null);
	}

	@Deprecated
	public void setup(FragmentManager fragManager, LocalActivityManager activityGroup) {
		fFragManager = fragManager;
		fLocalActivityManager = activityGroup;
	}
	
	/**
	 * Does nothing when index is already selected. An index outside fSegViews makes ArrayList.get
	 * throw before any state changes.
	 */
	public void selectView(int index) {
		if(fCurSelection != index) {
			SegViewInfo info = fSegViews.get(index);
	
			fCurSelection = index;
			// When detached, only fCurSelection is stored; onAttachedToWindow applies it once the
			// view is back on a window.
			if(fIsAttached) {
				FragmentTransaction ft = fFragManager.beginTransaction();
				
				if(fLastSegView != null) {
					if(fLastSegView.isCreated()) {
						fLastSegView.detach(ft);
					}
					if(fLastSegView.fButton != null) {
						fLastSegView.fButton.setSelected(false);
					}
				}
				// Picks the cheapest step for the new segment's state: create and add if it has no
				// instance, add and attach if it has one that is not in the manager, or just
				// attach if it is added but detached.
				if(info != null) {
					if(!info.isCreated()) {
						info.create();
						info.add(ft);
					}else{
						if(!info.isAdded()) {
							info.add(ft);
							info.attach(ft);
						}else{
							if(!info.isAttached()) {
								info.attach(ft);
							}
						}
					}
					if(info.fButton != null) {
						info.fButton.setSelected(true);
					}
				}
				fLastSegView = info;
				ft.commit();
			}
		}
	}
	
	/**
	 * Rebuilds all three state lists, then reapplies them to existing buttons through
	 * updateButtons.
	 */
	public void setButtonColor(int buttonColor) {
		fButtonColor = buttonColor;
		initButtonDrawables();
		updateButtons();
	}
	
	public void setButtonTypeface(Typeface typeface) {
		fButtonTypeface = typeface;
		for(SegViewInfo info : fSegViews) {
			if(info.fButton != null) {
				info.fButton.setTypeface(fButtonTypeface);
			}
		}
	}
	
	/**
	 * Takes a caller-owned transaction and leaves committing to the caller. Every created, added
	 * and attached segment is detached, not only the shown one.
	 */
	public void onDetach(FragmentTransaction ft) {
		for(SegViewInfo info : fSegViews) {
			if(info.isCreated() && info.isAttached() && info.isAdded()) {
				info.detach(ft);
			}
		}
	}
	
	/**
	 * Counterpart of onDetach, but only the last shown segment is reattached; the others stay
	 * detached.
	 */
	public void onAttach(FragmentTransaction ft) {
		if(fLastSegView != null && fLastSegView.isCreated() && !fLastSegView.isAttached()) {
			fLastSegView.attach(ft);
		}
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("super", super.onSaveInstanceState());
		// indexOf yields -1 when no segment has been shown, which onRestoreInstanceState then
		// ignores.
		bundle.putInt("curSelection", fSegViews.indexOf(fLastSegView));
	
		return bundle;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle)state;
		Parcelable p = bundle.getParcelable("super");
		if(p != null) {
			super.onRestoreInstanceState(p);
		}
		
		int sel = bundle.getInt("curSelection", -1);
		// The saved index only takes effect if segments have already been registered by the time
		// state is restored; otherwise the selection is silently dropped.
		if(sel >= 0 && sel < fSegViews.size()) {
			selectView(sel);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	
		// Set before the loop so that any selectView triggered later sees the attached state.
		fIsAttached = true;
		FragmentTransaction ft = null;
		int i = 0;
		// Walks every segment and brings its fragment state in line with fCurSelection. One
		// transaction is created lazily, only when some change is actually needed.
		for(SegViewInfo info : fSegViews) {
			if(i == fCurSelection) {
				// A reclaimed instance built with other arguments is thrown away and recreated
				// below with the current ones.
				if(info.isCreated() && info.instanceArgsDiffer()) {
					if(info.isAdded()) {
						if(ft == null) {
							ft = fFragManager.beginTransaction();
						}
						info.remove(ft);
					}
					info.destroy();
				}
				if(!info.isCreated()) {
					if(ft == null) {
						ft = fFragManager.beginTransaction();
					}
					info.create();
					info.add(ft);
				}else{
					if(!info.isAdded()) {
						if(ft == null) {
							ft = fFragManager.beginTransaction();
						}
						info.add(ft);
						info.attach(ft);
					}else{
						if(!info.isAttached()) {
							if(ft == null) {
								ft = fFragManager.beginTransaction();
							}
							info.attach(ft);
						}
					}
				}
				if(info.fButton != null) {
					info.fButton.setSelected(true);
				}
				fLastSegView = info;
			}else{
				// Non-selected segments are detached if showing, and discarded if their arguments
				// changed, so a stale instance never survives to the next selection.
				if(info.isCreated() && (info.isAttached() || info.instanceArgsDiffer())) {
					if(ft == null) {
						ft = fFragManager.beginTransaction();
					}
					if(info.isAttached()) {
						info.detach(ft);
					}
					if(info.instanceArgsDiffer()) {
						if(info.isAdded()) {
							info.remove(ft);
						}
						info.destroy();
					}
				}
				if(info.fButton != null) {
					info.fButton.setSelected(false);
				}
			}
			i += 1;
		}
		if(ft != null) {
			// Runs on the next message: this attach can come from inside a running transaction
			// (a tab switch attaching this controller's fragment), where executing is refused.
			ft.commit();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		fIsAttached = false;
	}
	
	/**
	 * Redirects single-argument addView into the inner content group, so activity decor views
	 * added by ActivitySegViewInfo.add land below the button row.
	 */
	@Override
	public void addView(View child) {
		((ViewGroup)findViewById(R.id.segmented_view_controller_content)).addView(child);
	}
	
	@Override
	public void removeView(View child) {
		((ViewGroup)findViewById(R.id.segmented_view_controller_content)).removeView(child);
	}
	
	/**
	 * Builds three gradients from fButtonColor, each fading top to bottom into the base colour.
	 * Normal zeroes saturation, giving a grey top at the same brightness. Selected sets brightness
	 * to 0.75, so a colour at full brightness starts a quarter darker. Pressed scales hue,
	 * saturation and brightness each by 1.3.
	 */
	private final void initButtonDrawables() {
		float[] normalBtnHSV = new float[3];
		Color.colorToHSV(fButtonColor, normalBtnHSV);
		normalBtnHSV[1] = 0.0f;
		float[] selectedBtnHSV = new float[3];
		Color.colorToHSV(fButtonColor, selectedBtnHSV);
		selectedBtnHSV[2] = 0.75f;
		float[] pressedBtnHSV = new float[3];
		Color.colorToHSV(fButtonColor, pressedBtnHSV);
		pressedBtnHSV[0] += pressedBtnHSV[0]*0.3f;
		pressedBtnHSV[1] += pressedBtnHSV[1]*0.3f;
		pressedBtnHSV[2] += pressedBtnHSV[2]*0.3f;
	
		int[] btnPressedColors = {
				Color.HSVToColor(pressedBtnHSV),
				fButtonColor 
		};
		int[] btnSelectedColors = {
				Color.HSVToColor(selectedBtnHSV),
				fButtonColor 
		};
		int[] btnNormalColors = {
				Color.HSVToColor(normalBtnHSV),
				fButtonColor 
		};
	
		GradientDrawable templateBtnPressedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, btnPressedColors);
		templateBtnPressedDrawable.setStroke(1, 0xff000000);
		GradientDrawable templateBtnSelectedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, btnSelectedColors);
		templateBtnSelectedDrawable.setStroke(1, 0xff000000);
		GradientDrawable templateBtnNoStateDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, btnNormalColors);
		templateBtnNoStateDrawable.setStroke(1, 0xff000000);
	
		// Order matters: StateListDrawable picks the first matching entry, so pressed wins over
		// selected, and the empty state set is the catch-all.
		StateListDrawable centerBtnDrawable = new StateListDrawable();
		centerBtnDrawable.addState(new int[]{ android.R.attr.state_pressed }, templateBtnPressedDrawable);
		centerBtnDrawable.addState(new int[]{ android.R.attr.state_selected }, templateBtnSelectedDrawable);
		centerBtnDrawable.addState(new int[]{ }, templateBtnNoStateDrawable);
		
		// The constant state is cloned and mutated so that setting corner radii does not change
		// the square centre drawables that share it.
		GradientDrawable leftBtnPressedDrawable = (GradientDrawable)templateBtnPressedDrawable.getConstantState().newDrawable().mutate();
		// Radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
		// the left corners are rounded by 10 pixels.
		leftBtnPressedDrawable.setCornerRadii(new float[]{10,10, 0,0, 0,0, 10,10});
		GradientDrawable leftBtnSelectedDrawable = (GradientDrawable)templateBtnSelectedDrawable.getConstantState().newDrawable().mutate();
		leftBtnSelectedDrawable.setCornerRadii(new float[]{10,10, 0,0, 0,0, 10,10});
		GradientDrawable leftBtnNoStateDrawable = (GradientDrawable)templateBtnNoStateDrawable.getConstantState().newDrawable().mutate();
		leftBtnNoStateDrawable.setCornerRadii(new float[]{10,10, 0,0, 0,0, 10,10});
	
		StateListDrawable leftBtnDrawable = new StateListDrawable();
		leftBtnDrawable.addState(new int[]{ android.R.attr.state_pressed }, leftBtnPressedDrawable);
		leftBtnDrawable.addState(new int[]{ android.R.attr.state_selected }, leftBtnSelectedDrawable);
		leftBtnDrawable.addState(new int[]{ }, leftBtnNoStateDrawable);
		
		GradientDrawable rightBtnPressedDrawable = (GradientDrawable)templateBtnPressedDrawable.getConstantState().newDrawable().mutate();
		// Mirror of the left shape: top-right and bottom-right rounded.
		rightBtnPressedDrawable.setCornerRadii(new float[]{0,0, 10,10, 10,10, 0,0});
		GradientDrawable rightBtnSelectedDrawable = (GradientDrawable)templateBtnSelectedDrawable.getConstantState().newDrawable().mutate();
		rightBtnSelectedDrawable.setCornerRadii(new float[]{0,0, 10,10, 10,10, 0,0});
		GradientDrawable rightBtnNoStateDrawable = (GradientDrawable)templateBtnNoStateDrawable.getConstantState().newDrawable().mutate();
		rightBtnNoStateDrawable.setCornerRadii(new float[]{0,0, 10,10, 10,10, 0,0});
	
		StateListDrawable rightBtnDrawable = new StateListDrawable();
		rightBtnDrawable.addState(new int[]{ android.R.attr.state_pressed }, rightBtnPressedDrawable);
		rightBtnDrawable.addState(new int[]{ android.R.attr.state_selected }, rightBtnSelectedDrawable);
		rightBtnDrawable.addState(new int[]{ }, rightBtnNoStateDrawable);
		
		
		fLeftButtonDrawable = leftBtnDrawable;
		fCenterButtonDrawable = centerBtnDrawable;
		fRightButtonDrawable = rightBtnDrawable;
	}

	/**
	 * findFragmentByTag reclaims an instance the manager still holds, such as one kept across
	 * recreation, so the segment starts out already created.
	 */
	public void addSegView(String tag, String title, Class<?> clss, Bundle args) {
		FragmentSegViewInfo info = new FragmentSegViewInfo(tag, title, clss, args);
		info.setFragment(fFragManager.findFragmentByTag(tag));
		internalAddSegView(info);
	}
	
	@Deprecated
	public void addSegView(String tag, String title, Intent intent) {
		ActivitySegViewInfo info = new ActivitySegViewInfo(tag, title, intent);
		Activity activity = fLocalActivityManager.getActivity(tag);
		if(activity != null) {
			Window w = activity.getWindow();
			if(w != null) {
				info.setLaunchedView(w.getDecorView());
				// A decor view parented by neither this controller nor its content group is
				// detached first, so it can be added here later.
				if(info.getLaunchedView().getParent() != null && // It already has a parent,
						info.getLaunchedView().getParent() != SegmentedViewController.this && // From somewhere other than here,
						info.getLaunchedView().getParent() != findViewById(R.id.segmented_view_controller_content)) { // And its parent isn't the content viewgroup
					// The transaction argument is unused by ActivitySegViewInfo.remove, so null is
					// passed.
					info.remove(null);
				}
			}
		}
	
		internalAddSegView(info);
	}
	
	private void internalAddSegView(SegViewInfo info) {
		// An incoming segment that already exists is hidden if showing, and discarded if its
		// arguments changed, before it joins the list, so only selectView decides what is shown.
		if(fIsAttached && info.isCreated() && (info.isAttached() || info.instanceArgsDiffer())) {
			FragmentTransaction ft = null;
			
			if(info.isAttached()) {
				ft = fFragManager.beginTransaction();
				info.detach(ft);
			}
			if(info.instanceArgsDiffer()) {
				if(info.isAdded()) {
					if(ft == null) {
						ft = fFragManager.beginTransaction();
					}
					info.remove(ft);
				}
				info.destroy();
			}
			if(ft != null) {
				ft.commit();
			}
		}
	
		fSegViews.add(info);
		// Buttons are rebuilt for the whole list, since adding a segment changes which one is the
		// rightmost.
		updateButtons();
		
		// The first added segment becomes the selection automatically.
		if(fCurSelection == -1) {
			selectView(0);
		}
	}

	/**
	 * Removes all buttons and re-adds them in fSegViews order, reusing each segment's Button. With
	 * three segments the backgrounds come out left, centre, right; a single segment ends with the
	 * right shape, because the last step overwrites its left one.
	 */
	private void updateButtons() {
		final ViewGroup segcontrol = (ViewGroup)findViewById(R.id.segmented_control);
		if(segcontrol != null) {
			segcontrol.removeViews(0, segcontrol.getChildCount());
			Button b = null;
			for(SegViewInfo info : fSegViews) {
				Drawable d;
				if(b == null) {
					d = fLeftButtonDrawable;
				}else{
					d = fCenterButtonDrawable;
				}
				if(info.fButton == null) {
					b = new Button(getContext());
					b.setPadding(b.getPaddingLeft(), 8, b.getPaddingRight(), 8);
					b.setText(info.getTitle());
					if(fButtonTypeface != null) {
						b.setTypeface(fButtonTypeface);
					}
					b.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					b.setTextColor(0xffffffff);
					b.setShadowLayer(1.0f, 0.0f, 1.0f, 0xff000000);
					b.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The child index equals the list index because buttons are added in
							// fSegViews order.
							onSegControlChanged(segcontrol.indexOfChild(v));
						}
					});
					
					info.fButton = b;
				}else{
					b = info.fButton;
				}
				b.setSelected(info == fLastSegView);
				// Each button gets its own drawable instance from the constant state, so the
				// buttons do not share drawable state.
				b.setBackgroundDrawable(d.getConstantState().newDrawable());
				segcontrol.addView(b);
			}
			// The last button gets the right-rounded background
			if(b != null) {
				b.setBackgroundDrawable(fRightButtonDrawable.getConstantState().newDrawable());
			}
		}
	}
	
	void onSegControlChanged(int index) {
		if(index >= 0 && index < fSegViews.size()) {
			selectView(index);
			findViewById(R.id.segmented_view_controller_content).requestFocus(FOCUS_FORWARD);
			// Runs the committed transaction now, so the new content is in place when the click
			// handler returns.
			fFragManager.executePendingTransactions();
		}
	}
	
	/**
	 * Common state machine for a segment: create/destroy manage the instance, add/remove its
	 * presence in the container, and attach/detach its visibility. Callers check isCreated before
	 * the other queries.
	 */
	private abstract class SegViewInfo {
		private Button fButton;
		private String fTag;
		private String fTitle;
		
		public SegViewInfo(String tag, String title) {
			this.fTag = tag;
			this.fTitle = title;
		}
		
		public String getTag() {
			return fTag;
		}
		public String getTitle() {
			return fTitle;
		}
		
		public abstract boolean create();
		public abstract void destroy();
		public abstract boolean instanceArgsDiffer();
		public abstract boolean isCreated();
		
		public abstract boolean isAdded();
		public abstract boolean add(FragmentTransaction ft);
		public abstract void remove(FragmentTransaction ft);
		
		public abstract boolean isAttached();
		public abstract boolean attach(FragmentTransaction ft);
		public abstract void detach(FragmentTransaction ft);
	}
	
	private class FragmentSegViewInfo extends SegViewInfo {
		private Bundle fArgs;
		private Class<?> fClass;
		private Fragment fFragment;
		
		public FragmentSegViewInfo(String tag, String title, Class<?> clss, Bundle args) {
			super(tag, title);
			this.fClass = clss;
			this.fArgs = args;
		}
		
		public Class<?> getClss() {
			return fClass;
		}
		public Bundle getArguments() {
			return fArgs;
		}
		public Fragment getFragment() {
			return fFragment;
		}
		public void setFragment(Fragment fragment) {
			this.fFragment = fragment;
		}

		@Override
		public boolean isCreated() {
			return getFragment() != null;
		}
		@Override
		public boolean create() {
			Fragment frag = Fragment.instantiate(getContext(), getClss().getName(), getArguments());
			setFragment(frag);
			return frag != null;
		}

		@Override
		public void destroy() {
			setFragment(null);
		}
		@Override
		public boolean instanceArgsDiffer() {
			// True when the saved arguments no longer match the fragment's own. Stored null
			// against fragment non-null counts as different, and both null as equal. Needs a
			// non-null fragment.
			return ((getArguments() != null && !sameContents(getArguments(), getFragment().getArguments()))
					|| (getArguments() == null && getFragment().getArguments() != null));
		}
		
		/**
		 * Bundle has no equals of its own, and a restored fragment holds a copy of its arguments,
		 * so they are compared key by key.
		 */
		private boolean sameContents(Bundle a, Bundle b) {
			// Key sets must match exactly. For {a=1} against {a=1, b=2} this returns false before
			// any value is compared.
			if (b == null || !a.keySet().equals(b.keySet())) {
				return false;
			}
			for (String key : a.keySet()) {
				// A null value matches only a null value; other values are compared with equals.
				if (a.get(key) == null ? b.get(key) != null : !a.get(key).equals(b.get(key))) {
					return false;
				}
			}
			return true;
		}
		
		@Override
		public boolean isAdded() {
			return isCreated() && getFragment().isAdded();
		}
		@Override
		public boolean add(FragmentTransaction ft) {
			// Uses this controller's view id as the container id, so the controller needs an id
			// for the fragment to be placed.
			ft.add(getId(), getFragment(), getTag());
			return true;
		}

		@Override
		public void remove(FragmentTransaction ft) {
			ft.remove(getFragment());
		}

		@Override
		public boolean isAttached() {
			// A created fragment that the manager has not detached counts as attached.
			return isCreated() && !getFragment().isDetached();
		}
		@Override
		public boolean attach(FragmentTransaction ft) {
			ft.attach(getFragment());
			return true;
		}
		@Override
		public void detach(FragmentTransaction ft) {
			ft.detach(getFragment());
		}
	}
		
	@Deprecated
	private class ActivitySegViewInfo extends SegViewInfo {
		private View fLaunchedView = null;
		private Intent fIntent;
		
		public ActivitySegViewInfo(String tag, String title, Intent intent) {
			super(tag, title);
			this.fIntent = intent;
		}
	
		public Intent getIntent() {
			return fIntent;
		}
		public View getLaunchedView() {
			return fLaunchedView;
		}
		public void setLaunchedView(View launchedView) {
			this.fLaunchedView = launchedView;
		}
		
		@Override
		public boolean isCreated() {
			return getLaunchedView() != null;
		}
		
		@Override
		public boolean create() {
			// Starting by tag either launches the activity or reuses a running one, and its decor
			// view becomes the segment's content.
			Window w = fLocalActivityManager.startActivity(getTag(), getIntent());
	
			View decorView;
			if(w != null) {
				decorView = w.getDecorView();
			}else{
				decorView = null;
			}
			// A previous view that differs from the new decor view is unparented so it does not
			// linger in the layout.
			if(getLaunchedView() != decorView && getLaunchedView() != null && getLaunchedView().getParent() != null) {
				((ViewGroup)getLaunchedView().getParent()).removeView(fLaunchedView);
			}
			setLaunchedView(decorView);
			
			if(isCreated()) {
				getLaunchedView().setVisibility(View.VISIBLE);
				getLaunchedView().setFocusableInTouchMode(true);
				((ViewGroup)getLaunchedView()).setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
			}
			return isCreated();
		}
		
		@Override
		public void destroy() {
			setLaunchedView(null);
			// Clears the view reference first, then finishes the activity held under the tag.
			fLocalActivityManager.destroyActivity(getTag(), true);
		}
		@Override
		public boolean instanceArgsDiffer() {
			// Compares intents with filterEquals, so a change only in extras does not count as a
			// difference.
			return !fLocalActivityManager.getActivity(getTag()).getIntent().filterEquals(getIntent());
		}
		
		@Override
		public boolean isAdded() {
			return isCreated() && getLaunchedView().getParent() != null;
		}
		/**
		 * Acts on views directly and ignores the transaction. The options menu refresh is posted
		 * so it runs after the current change completes.
		 */
		@Override
		public boolean add(FragmentTransaction ft) {
			addView(getLaunchedView());
			getLaunchedView().setVisibility(View.VISIBLE);
			post(new Runnable() { @Override public void run() { ((FragmentActivity)getContext()).supportInvalidateOptionsMenu(); }});
			return true;
		}

		@Override
		public void remove(FragmentTransaction ft) {
			((ViewGroup)getLaunchedView().getParent()).removeView(getLaunchedView());
			post(new Runnable() { @Override public void run() { ((FragmentActivity)getContext()).supportInvalidateOptionsMenu(); }});
		}

		@Override
		public boolean isAttached() {
			// Visibility stands in for attachment: only GONE counts as detached.
			return isCreated() && getLaunchedView().getVisibility() != View.GONE;
		}

		@Override
		public boolean attach(FragmentTransaction ft) {
			getLaunchedView().setVisibility(View.VISIBLE);
			post(new Runnable() { @Override public void run() { ((FragmentActivity)getContext()).supportInvalidateOptionsMenu(); }});
			return true;
		}

		@Override
		public void detach(FragmentTransaction ft) {
			getLaunchedView().setVisibility(View.GONE);
			post(new Runnable() { @Override public void run() { ((FragmentActivity)getContext()).supportInvalidateOptionsMenu(); }});
			return;
		}
	}
}
