package com.dormevo.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.List;

/** RSS Enabled List Fragment.  Automatically parses rss from subclasses provided url and
 * lays it out in a nice list view.  The abstract methods handle customizing the list
 * view on a subclass specific basis.
 */

public abstract class RSSListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<ArticleData>>
{
	protected RSSListAdapter fList;
	
	/**
	 * True only between createListFragmentView and onDestroyView. onLoadFinished touches list
	 * visibility only while it is true.
	 */
	private boolean fViewCreated = false;
	/**
	 * Kept so onRefreshButtonPressed restarts the loader with the same url and user agent.
	 */
	private Bundle fLoaderArgs = null;

	@Override public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// Setup the list
        fList = new RSSListAdapter(getActivity(), R.layout.article_list_row); 
        setListAdapter(fList);
        setEmptyText(getResources().getText(R.string.RSSNoContentText));
		// The list stays hidden, showing progress, until onLoadFinished.
		setListShown(false);
                
        // Build the loader arguments
		fLoaderArgs = new Bundle();
		fLoaderArgs.putString("rssURL", getRSSUrl());
		fLoaderArgs.putString("userAgent", getUserAgent());
		
		// Id 0 is shared with onRefreshButtonPressed. If a loader with this id already exists,
		// initLoader reuses it and ignores the new arguments.
		getLoaderManager().initLoader(0, fLoaderArgs, this);
	}

	/**
	 * Subclasses call this from onCreateView to make the default list view fill the parent below
	 * the view with id headerId.
	 */
	protected View createListFragmentView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, int headerId ) 
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.BELOW, headerId);
		view.setLayoutParams(lp);
		fViewCreated = true;
		return view;
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) { super.onViewCreated(view, savedInstanceState); }
	@Override public void onDestroyView() { fViewCreated = false; super.onDestroyView(); }
	
	@Override public void onListItemClick(ListView parent, View v, int position, long id) 
	{
		ArticleData article = (ArticleData) parent.getAdapter().getItem(position);
		// Opens the article link in whatever activity handles ACTION_VIEW for it.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(article.getURL()));
		startActivity(i);
	}
	
	@Override public Loader<List<ArticleData>> onCreateLoader(int id, Bundle args) 
	{ 
		Loader<List<ArticleData>> ret = null;
		try {
			// The url travels in the Bundle as a string and is parsed to a URL only here.
			ret = new RSSArticleLoader(getActivity(), new URL(args.getString("rssURL")), args.getString("userAgent"));
		} catch (MalformedURLException e) {
			Log.e(getClass().getSimpleName(), String.format("Error creating rss url object %s", args.getString("rssURL")), e);
		}
		return ret;
	}

	@Override public void onLoadFinished(Loader<List<ArticleData>> loader, List<ArticleData> data) 
	{ 
		// The cast holds because onCreateLoader only creates RSSArticleLoader. An error message is
		// appended to the empty text, and that text is rebuilt only in onActivityCreated.
		String errStr = ((RSSArticleLoader)loader).getErrorString();
		if(errStr != null)
			setEmptyText(String.format("%s\n%s.", getResources().getText(R.string.RSSNoContentText).toString(),
					errStr));

		// Change notifications are off while clearing and refilling, so the list redraws once,
		// after onListLoaded. notifyDataSetChanged turns them back on.
		fList.setNotifyOnChange(false);
		fList.clear();
		// Null data from a failed load leaves the adapter empty, so the empty text shows.
		if(data != null) for( ArticleData article : data ) fList.add(article);
		onListLoaded(); fList.notifyDataSetChanged();
		// Showing the list needs its view. The animation is used only while the fragment is
		// resumed.
		if(fViewCreated) // View created (in resume)
		{
			if(isResumed()) setListShown(true);
			else setListShownNoAnimation(true);
			getView();
		}
	}

	@Override public void onLoaderReset(Loader<List<ArticleData>> loader) { fList.clear(); }

	/* Called after the list has been filled, before it is redrawn */
	protected void onListLoaded() {}

	/**
	 * Binds article_list_row rows. The constructors only pass through to ArrayAdapter.
	 */
	protected class RSSListAdapter extends ArrayAdapter<ArticleData>
	{
		private DateFormat fDateFormatter;
	
		public RSSListAdapter(Context context, int textViewResourceId) {	super(context, textViewResourceId);	}
		public RSSListAdapter(Context context, int resource,
				int textViewResourceId) {				super(context, resource, textViewResourceId);	}
		public RSSListAdapter(Context context, int resource,
				int textViewResourceId, List<ArticleData> objects) {	super(context, resource, textViewResourceId, objects); }
		public RSSListAdapter(Context context, int resource,
				int textViewResourceId, ArticleData[] objects) {		super(context, resource, textViewResourceId, objects); }
		public RSSListAdapter(Context context, int textViewResourceId,
				List<ArticleData> objects) {							super(context, textViewResourceId, objects); }
		public RSSListAdapter(Context context, int textViewResourceId,
				ArticleData[] objects) {								super(context, textViewResourceId, objects); }
		
		
		{
			// This instance initializer runs for every constructor. Dates use the default locale's
			// short style.
			fDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT); }
	
		@Override public View getView(final int position, View convertView, ViewGroup parent) 
		{
			if(convertView == null) 
			{
				LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflating with no parent means the row root's layout_ attributes from XML are
				// not applied.
				convertView = li.inflate(R.layout.article_list_row, null);
			}
			
			ArticleData article = getItem(position);
			
			// Setup the image
			ImageView image = (ImageView)convertView.findViewById(R.id.ArticleImageView);
			// Recycled rows always have their image set, so a previous article's bitmap never
			// stays on a row.
			if(article.getImage() != null) image.setImageBitmap(article.getImage());
			else image.setImageDrawable(getDefaultArticleImage());
			
			// Setup the browser icon
			ImageView articleBrowserIcon = (ImageView)convertView.findViewById(R.id.ArticleBrowserIcon);
			articleBrowserIcon.setImageDrawable(getSourceIcon(article));
			
			// Setup the title text
			TextView title = (TextView)convertView.findViewById(R.id.ArticleTitleTextView);
			title.setText(article.getTitle());
			
			// Setup the Content text
			TextView content = (TextView)convertView.findViewById(R.id.ArticleContentTextView);
			content.setText(article.getText());
		
			// Setup the date
			TextView date = (TextView)convertView.findViewById(R.id.ArticleDateTextView);
			date.setText(fDateFormatter.format(article.getDate()));
			
			return convertView;
		}
	}

	/* Returns the rss url to parse for the list */
	protected abstract String getRSSUrl();
	
	/* Returns the user agent for the request */
	protected abstract String getUserAgent();
	
	/* Returns the drawable to show when an article doesn't have an image */
	protected abstract Drawable getDefaultArticleImage();
	
	/* Gets the source icon for the ArticleData item */
	protected abstract Drawable getSourceIcon(ArticleData article);

	/* Forces the loader to be run again. */
	public void onRefreshButtonPressed() { getLoaderManager().restartLoader(0, fLoaderArgs, this); }
}
