/*
 * Tests the Social tab of BreweryActivity, where SocialTabFragment lists articles that
 * RSSArticleLoader reads from the feeds the AppServer serves. Tests wait for the support
 * ListFragment's progress container to hide before reading rows, and compare the list's order
 * through each article's source name. Sorting comes from options menu items and must survive
 * activity recreation. A stopped server yields an empty list whose text includes the loader's
 * error, and the last test calls the loader directly to check how enclosures and pubDate values
 * are read.
 */
package com.garsazo.apps.brewery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dormevo.utils.ArticleData;
import com.dormevo.utils.RSSArticleLoader;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import appserver.AppServer;

/** BreweryActivity's Social tab on the feed of the app server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SocialTabTest {
	/** support-v4 ListFragment's progress container. */
	private static final int PROGRESS_CONTAINER_ID = 0x00ff0002;
	/**
	 * The twelve source names of the shipped feed's articles in newest-first order.
	 */
	private static final String NEWEST_FIRST = "Twitter News Facebook Twitter YouTube Blog Twitter Facebook Blog YouTube News News";
	/**
	 * The same twelve names, sorted alphabetically by source.
	 */
	private static final String BY_SOURCE = "Blog Blog Facebook Facebook News News News Twitter Twitter Twitter YouTube YouTube";

	private AppServer fServer;
	/**
	 * Set by openSocialTab on first use and then kept, so recreate acts on the same controller.
	 */
	private ActivityController<BreweryActivity> fController;

	@After
	public void stopServer() throws Exception {
		TestSupport.waitForTasks();
		fServer.stop();
	}

	private SocialTabFragment openSocialTab() {
		// Only the first call builds the activity; after recreate, the existing controller's
		// current activity is used.
		if (fController == null) {
			fController = Robolectric.buildActivity(BreweryActivity.class).setup();
		}
		((TabHost) fController.get().findViewById(android.R.id.tabhost)).setCurrentTab(2);
		// Tab 2 is Social, and its fragment is found by the tag social.
		return (SocialTabFragment) fController.get().getSupportFragmentManager().findFragmentByTag("social");
	}

	private static SocialTabFragment loaded(SocialTabFragment social) throws Exception {
		// A hidden progress container means the loader has delivered its result, whether articles
		// or an error.
		TestSupport.waitUntil(() -> !social.getView().findViewById(PROGRESS_CONTAINER_ID).isShown());
		return social;
	}

	private static String sources(ListView list) {
		final StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Each list item is an ArticleData, and source names are joined with single spaces;
			// for example, three rows give "Blog Blog Facebook".
			s.append(i == 0 ? "" : " ").append(((ArticleData) list.getItemAtPosition(i)).getArticleSourceName());
		}
		return s.toString();
	}

	private static int resId(View row, int id) {
		// The shadow reports the drawable resource the image was set from, so placeholders can be
		// compared by id.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void loadShowsProgressThenOneRowPerArticle() throws Exception {
		final File data = TestSupport.copyData();
		// An extra feed file is written to a copy of the data; its one item is dated 15 Jun 2012,
		// which the expected order puts ahead of every shipped article.
		Files.write(new File(data, "feeds/Podcast.xml").toPath(), ("<rss version=\"2.0\"><channel><link>http://pod.example/</link>"
				+ "<item><title>Cask talk</title><link>http://pod.example/1</link><description>Episode 1</description>"
				+ "<pubDate>Fri, 15 Jun 2012 12:00:00 GMT</pubDate></item></channel></rss>").getBytes(StandardCharsets.UTF_8));
		fServer = TestSupport.startServer(data);

		final SocialTabFragment social = openSocialTab();
		// Right after the tab opens, before the load completes, the progress container is shown.
		assertTrue(social.getView().findViewById(PROGRESS_CONTAINER_ID).isShown());
		final ListView list = loaded(social).getListView();
		assertTrue(list.isShown());
		assertEquals("Podcast " + NEWEST_FIRST, sources(list));

		// An unknown source gets the placeholder icon, an article without image the default image.
		final View podcast = list.getChildAt(0);
		assertEquals("Cask talk", ((TextView) podcast.findViewById(R.id.ArticleTitleTextView)).getText().toString());
		assertEquals("Episode 1", ((TextView) podcast.findViewById(R.id.ArticleContentTextView)).getText().toString());
		// The date is shown in short numeric form: month/day/two-digit year.
		assertEquals("6/15/12", ((TextView) podcast.findViewById(R.id.ArticleDateTextView)).getText().toString());
		// Podcast is not a known source, so both its source icon and its missing image fall back
		// to no_image.
		assertEquals(R.drawable.no_image, resId(podcast, R.id.ArticleBrowserIcon));
		assertEquals(R.drawable.no_image, resId(podcast, R.id.ArticleImageView));
		// Row 1 is a Twitter article and shows that source's icon.
		assertEquals(R.drawable.twitter_newbird_blue, resId(list.getChildAt(1), R.id.ArticleBrowserIcon));
		// The News article's enclosure: the 48x48 image the replacement serves.
		assertEquals(48, ((BitmapDrawable) ((ImageView) list.getChildAt(2).findViewById(R.id.ArticleImageView))
				.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void sortBySourceAndDateSurvivesRecreation() throws Exception {
		fServer = TestSupport.startServer(TestSupport.DATA);
		final ListView list = loaded(openSocialTab()).getListView();
		assertEquals(NEWEST_FIRST, sources(list));

		RoboMenu menu = new RoboMenu(fController.get());
		// Calling onCreatePanelMenu for the options panel fills the RoboMenu as the activity's own
		// menu would be filled, so the sort items can be clicked.
		fController.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		((RoboMenuItem) menu.findItem(R.id.social_sort_source)).click();
		// Sorting reorders the list already shown, with no reload.
		assertEquals(BY_SOURCE, sources(list));

		// Recreated, the tab host starts on its first tab; the new fragment's list, refilled by
		// its loader, comes back in source order.
		fController.recreate();
		// After recreation openSocialTab switches the new tab host back to Social, and the
		// refilled list comes back in the chosen order.
		final ListView again = loaded(openSocialTab()).getListView();
		assertEquals(BY_SOURCE, sources(again));

		menu = new RoboMenu(fController.get());
		fController.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		((RoboMenuItem) menu.findItem(R.id.social_sort_date)).click();
		// Sorting by date restores the newest-first order on the recreated list.
		assertEquals(NEWEST_FIRST, sources(again));
	}

	@Test
	public void tappingAnArticleViewsItsLink() throws Exception {
		fServer = TestSupport.startServer(TestSupport.DATA);
		final ListView list = loaded(openSocialTab()).getListView();

		// Row 1 is the News article in newest-first order; tapping it starts ACTION_VIEW on that
		// article's link.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		final Intent intent = shadowOf(fController.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://news.example/brewery/2012/06/fresh-hop-season", intent.getDataString());
	}

	@Test
	public void unreachableFeedGivesEmptyListWithTheLoaderError() throws Exception {
		fServer = TestSupport.startServer(TestSupport.DATA);
		// Stopping the server before the tab opens makes the feed fetch fail.
		fServer.stop();
		final SocialTabFragment social = loaded(openSocialTab());

		// Loader 0 of the fragment is the RSSArticleLoader; the cast through Object gets past the
		// generic type that getLoader returns.
		final RSSArticleLoader loader = (RSSArticleLoader) (Object) social.getLoaderManager().getLoader(0);
		assertNotNull(loader.getErrorString());
		assertEquals(0, social.getListView().getCount());
		final TextView empty = (TextView) social.getListView().getEmptyView();
		assertTrue(empty.isShown());
		// The empty view shows a fixed first line, then the loader's error string followed by a
		// period.
		assertEquals("No articles to show\n" + loader.getErrorString() + ".", empty.getText().toString());
	}

	/** Enclosure types, the pubDate patterns and a feed without a channel. */
	@Test
	public void loaderRules() throws Exception {
		final File data = TestSupport.copyData();
		final String image = "http://appdata.example/data/wa-beer/feeds/images/news_harvest.png";
		// The three items differ only in pubDate form and enclosure type: image/png, video/mp4,
		// and no type at all.
		Files.write(new File(data, "rules.xml").toPath(), ("<rss version=\"2.0\"><channel>"
				+ "<item><pubDate>Tue, 12 Jun 2012 09:00:00 PDT</pubDate><enclosure url=\"" + image + "\" type=\"image/png\"/></item>"
				+ "<item><pubDate>Wed, 06 Jun 2012 08:30:00</pubDate><enclosure url=\"" + image + "\" type=\"video/mp4\"/></item>"
				+ "<item><pubDate>June 6, 2012</pubDate><enclosure url=\"" + image + "\"/></item>"
				+ "</channel></rss>").getBytes(StandardCharsets.UTF_8));
		// A feed that has an item but no channel element.
		Files.write(new File(data, "nochannel.xml").toPath(),
				"<rss version=\"2.0\"><item><title>Lost</title></item></rss>".getBytes(StandardCharsets.UTF_8));
		fServer = TestSupport.startServer(data);

		final List<ArticleData> articles = load("rules.xml");
		assertEquals(3, articles.size());
		// Only the enclosure typed as an image gives the article an image; the video and untyped
		// enclosures give none.
		assertNotNull(articles.get(0).getImage());
		assertNull(articles.get(1).getImage());
		assertNull(articles.get(2).getImage());
		// PDT is seven hours behind UTC, so 09:00 PDT is 16:00 UTC.
		assertEquals(Date.from(java.time.Instant.parse("2012-06-12T16:00:00Z")), articles.get(0).getDate());
		// A pubDate without a zone must come out as 08:30 UTC.
		assertEquals(Date.from(java.time.Instant.parse("2012-06-06T08:30:00Z")), articles.get(1).getDate());
		// June 6, 2012 matches none of the date patterns, so the date is null rather than an
		// error.
		assertNull(articles.get(2).getDate());

		final RSSArticleLoader noChannel = new RSSArticleLoader(RuntimeEnvironment.getApplication(),
				new URL("http://appdata.example/data/wa-beer/nochannel.xml"), "test");
		// Without a channel the loader returns null and sets an error string instead of returning
		// an empty list.
		assertNull(noChannel.loadInBackground());
		assertNotNull(noChannel.getErrorString());
	}

	private static List<ArticleData> load(String name) throws Exception {
		// The result is copied into an ArrayList, and the file name is appended to the server's
		// data path.
		return new ArrayList<ArticleData>(new RSSArticleLoader(RuntimeEnvironment.getApplication(),
				new URL("http://appdata.example/data/wa-beer/" + name), "test").loadInBackground());
	}
}
