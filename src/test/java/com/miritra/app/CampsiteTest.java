/*
 * Runs Robolectric tests of the campsite screens against a server whose seeded camps, cities and
 * reviews the expected names and ids reflect. Started screens are checked through the started
 * helper without being opened, while lists are read through names, which waits until a FlowLayout
 * holds a given number of camp tags. Tests that change data sign up their own mobile and log in
 * first, and the comment test creates its 21 reviews through ChApi calls before opening the
 * screen.
 */
package com.miritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritra.app.remote.ChApi;
import com.miritra.app.ui.CampsiteActivity;
import com.miritra.app.ui.CampsiteCommentMoreActivity;
import com.miritra.app.ui.CampsiteDateChooseActivity;
import com.miritra.app.ui.CampsiteDetailActivity;
import com.miritra.app.ui.CampsiteSearchActivity;
import com.miritra.app.ui.IndexActivity;
import com.miritra.app.ui.LikeActivity;
import com.miritra.app.ui.Service2Activity;
import com.miritra.app.widget.FlowLayout;
import com.miritra.app.widget.FlyBanner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Campsites, their search, detail, all comments, favourites. */
public class CampsiteTest extends UserSteps {

	@Test
	public void campsiteScreenShowsBannerAndHotCampsAndSearches() {
		IndexActivity index = open(IndexActivity.class);
		click(index, R.id.ll_campsite);
		CampsiteActivity camps = next(CampsiteActivity.class);
		// Child 0 of the FlyBanner is its ViewPager; the seed gives it 2 pages.
		ViewPager banner = (ViewPager) ((FlyBanner) camps.findViewById(R.id.fly_banner)).getChildAt(0);
		until("the banner", () -> banner.getAdapter() != null && banner.getAdapter().getCount() == 2);
		FlowLayout hot = (FlowLayout) camps.findViewById(R.id.flow_layout_hot);
		until("the hot camps", () -> hot.getChildCount() == 5);
		// The second hot camp is camp 2.
		hot.getChildAt(1).performClick();
		assertEquals("2", started(CampsiteDetailActivity.class).getStringExtra("camp_id"));
		ViewPager pager = (ViewPager) camps.findViewById(R.id.pager);
		for (int tab = 1; tab <= 2; tab++) {
			pager.setCurrentItem(tab);
			// Tabs 1 and 2 are found by the tag FragmentPagerAdapter gives its pages,
			// "android:switcher:<pager id>:<position>". Both show the same placeholder text.
			Fragment page = camps.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
			assertEquals("正在建设中，敬请期待", ((TextView) page.getView().findViewById(R.id.tv_item)).getText().toString());
		}

		// Enter (pressed and let go) opens one search, for the typed words.
		EditText search = (EditText) camps.findViewById(R.id.et_search);
		search.setText("湖");
		search.requestFocus();
		camps.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		camps.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals("湖", started(CampsiteSearchActivity.class).getStringExtra("keywords"));
		// The Enter press and its release together start the search only once.
		assertNull("the search opened twice", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// The city list comes from setup 0005; a chosen city opens the search of its camps.
		click(camps, R.id.tv_position);
		// With no cities cached yet the tap opens no dialog, so the test waits for the 4 cities
		// and taps again.
		if (ShadowAlertDialog.getLatestAlertDialog() == null) {
			until("the cities", () -> DataCache.LIST_CITY_CONTENT.size() == 4);
			click(camps, R.id.tv_position);
		}
		// Item 1 of the city dialog is 上海, which is shown as the position and searched at once.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("上海", text(camps, R.id.tv_position));
		CampsiteSearchActivity city = next(CampsiteSearchActivity.class);
		assertEquals(names("东方绿舟营地"), names(city, R.id.campsite_search_flow_layout, 1));
	}

	@Test
	public void searchListsTheMatchingCampsWithPicturesAndOpensOne() {
		// An empty city with the keyword 湖 matches three camps, listed in this order.
		CampsiteSearchActivity search = open(CampsiteSearchActivity.class, new Intent().putExtra("city", "").putExtra("keywords", "湖"));
		assertEquals(names("雁栖湖营地", "东方绿舟营地", "千岛湖房车营地"), names(search, R.id.campsite_search_flow_layout, 3));
		FlowLayout list = (FlowLayout) search.findViewById(R.id.campsite_search_flow_layout);
		until("the thumbnails", () -> {
			for (int i = 0; i < 3; i++) {
				ImageView img = (ImageView) list.getChildAt(i).findViewById(R.id.img_tag);
				// Each thumbnail counts as loaded once its drawable class has the simple name
				// PicassoDrawable.
				if (img.getDrawable() == null || !img.getDrawable().getClass().getSimpleName().equals("PicassoDrawable")) {
					return false;
				}
			}
			return true;
		});
		list.getChildAt(1).performClick();
		assertEquals("3", started(CampsiteDetailActivity.class).getStringExtra("camp_id"));
		// Back on the list, the same camp opens again.
		list.getChildAt(1).performClick();
		assertEquals("3", started(CampsiteDetailActivity.class).getStringExtra("camp_id"));
		assertFalse(search.isFinishing());

		// City "1" with no keywords lists that city's two camps.
		search = open(CampsiteSearchActivity.class, new Intent().putExtra("city", "1").putExtra("keywords", ""));
		assertEquals(names("白河湾露营地", "雁栖湖营地"), names(search, R.id.campsite_search_flow_layout, 2));
	}

	@Test
	public void searchForServicesOpensTheServicesAndForRentCarHandsTheCampBack() {
		CampsiteSearchActivity search = open(CampsiteSearchActivity.class, new Intent().putExtra("isService", true));
		names(search, R.id.campsite_search_flow_layout, 5);
		((FlowLayout) search.findViewById(R.id.campsite_search_flow_layout)).getChildAt(3).performClick();
		// In service mode card 3 is camp 4. Tapping it opens its services and closes the search.
		assertEquals("4", started(Service2Activity.class).getStringExtra("camp_id"));
		assertTrue(search.isFinishing());

		search = open(CampsiteSearchActivity.class, new Intent().putExtra("city", "3").putExtra("rent_car", true));
		names(search, R.id.campsite_search_flow_layout, 1);
		((FlowLayout) search.findViewById(R.id.campsite_search_flow_layout)).getChildAt(0).performClick();
		// In rent_car mode the tapped camp's id and name go back as an OK result, and no screen is
		// started.
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		assertEquals("4", shadowOf(search).getResultIntent().getStringExtra("id"));
		assertEquals("千岛湖房车营地", shadowOf(search).getResultIntent().getStringExtra("name"));
		assertTrue(search.isFinishing());
	}

	@Test
	public void detailShowsTheCampAndItsCommentsAndLeadsOn() {
		CampsiteDetailActivity detail = open(CampsiteDetailActivity.class, new Intent().putExtra("camp_id", "4"));
		// The address appears once the detail has loaded, so the checks below wait for it.
		until("the detail", () -> text(detail, R.id.tv_address).length() > 0);
		assertEquals("杭州市淳安县千岛湖镇1#码头", text(detail, R.id.tv_address));
		assertEquals("湖景房车营地，可以划船和烧烤。", text(detail, R.id.tv_detail_introduction));
		ViewPager photos = (ViewPager) ((FlyBanner) detail.findViewById(R.id.fly_banner)).getChildAt(0);
		assertEquals(2, photos.getAdapter().getCount());
		ViewGroup comments = (ViewGroup) detail.findViewById(R.id.fg_comment);
		until("the comments", () -> comments.getChildCount() > 0);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < comments.getChildCount(); i++) {
			rows.add(((TextView) comments.getChildAt(i).findViewById(R.id.tv_general_comment)).getText().toString());
		}
		assertTrue(rows.toString(), rows.contains("湖景很美，烧烤很方便。"));

		click(detail, R.id.ll_map);
		Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The map tap targets the com.baidu.BaiduMap package, with the camp's address as a query
		// parameter.
		assertEquals("com.baidu.BaiduMap", map.getPackage());
		assertEquals("杭州市淳安县千岛湖镇1#码头", map.getData().getQueryParameter("address"));
		click(detail, R.id.tv_comment_more);
		assertEquals("4", started(CampsiteCommentMoreActivity.class).getStringExtra("camp_id"));
		click(detail, R.id.btn_reserve);
		assertEquals("4", started(CampsiteDateChooseActivity.class).getStringExtra("camp_id"));

		// Camp 3 has no photos: its banner shows the default picture.
		CampsiteDetailActivity bare = open(CampsiteDetailActivity.class, new Intent().putExtra("camp_id", "3"));
		until("the detail", () -> text(bare, R.id.tv_address).length() > 0);
		ViewPager none = (ViewPager) ((FlyBanner) bare.findViewById(R.id.fly_banner)).getChildAt(0);
		until("the banner", () -> none.getChildCount() > 0);
		ImageView page = (ImageView) none.getChildAt(0);
		// The default banner picture is recognised by the resource id it was created from.
		assertEquals(R.drawable.index_banner_default, shadowOf(page.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void allCommentsPageByPullAndLoadMore() throws Exception {
		// 21 reviews of camp 5 (cabin 8), from paid orders of a new user: one full page and one more.
		logIn(signUp("13655500001"), PASSWORD);
		// One guest name and phone, matching the ordering user; names() is used only to build the
		// lists.
		ArrayList<String> name = new ArrayList<String>(names("A")), tel = new ArrayList<String>(names("13655500001"));
		for (int i = 0; i < 21; i++) {
			// One night each on 21 consecutive days, starting 2040-01-01.
			LocalDate day = LocalDate.of(2040, 1, 1).plusDays(i);
			String content = "review " + i;
			String order = call(a -> ChApi.orderCamper(app(), DataCache.token, 2, "8", day.toString(), day.plusDays(1).toString(),
					"5", 1, "", name, tel, a)).getString("order_id");
			// A 9000 result status marks the order paid, before the feedback call adds a rating of
			// 4 and the text.
			call(a -> ChApi.verifyPayResult(app(), DataCache.token, order, "resultStatus={9000}", a));
			call(a -> ChApi.feedbackOrder(app(), DataCache.token, order, 4, content, a));
		}
		CampsiteCommentMoreActivity more = open(CampsiteCommentMoreActivity.class, new Intent().putExtra("camp_id", "5"));
		ListView list = (ListView) more.findViewById(R.id.list_comment);
		// The first page holds 20 comments plus the load-more footer.
		until("the first page", () -> rows(list) == 20 && list.getFooterViewsCount() == 1);
		TextView footer = (TextView) more.findViewById(R.id.loadmore_default_footer_tv);
		assertEquals("点击加载更多", footer.getText().toString());
		footer.performClick();
		until("the second page", () -> rows(list) == 21);
		assertEquals("没有更多了", footer.getText().toString());
		// The last of the 21 rows is "review 0", the first one created, so the newest comments
		// come first.
		assertEquals("review 0", ((TextView) list.getAdapter().getView(20, null, list).findViewById(R.id.tv_general_comment)).getText().toString());

		// Pulling the list down past the header loads the first page again.
		View frame = (View) list.getParent();
		long t = SystemClock.uptimeMillis();
		// A finger put down near the top, dragged 390 px down in two moves and lifted.
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
		// The refresh reloads only the first 20 comments and offers more again.
		until("the refresh", () -> rows(list) == 20 && list.getFooterViewsCount() == 1);
		assertEquals("点击加载更多", footer.getText().toString());
	}

	@Test
	public void favouritesAreAddedOnTheDetailListedOpenedAndDeleted() throws Exception {
		logIn(signUp("13655500002"), PASSWORD);
		for (String camp : new String[] { "2", "4" }) {
			CampsiteDetailActivity detail = open(CampsiteDetailActivity.class, new Intent().putExtra("camp_id", camp));
			// btn_action adds the camp to the favourites.
			click(detail, R.id.btn_action);
			assertEquals("收藏成功", toast());
		}
		CampsiteDetailActivity again = open(CampsiteDetailActivity.class, new Intent().putExtra("camp_id", "4"));
		click(again, R.id.btn_action);
		// A camp already favourited is refused.
		assertEquals("已经收藏过该营地", toast());

		LikeActivity like = open(LikeActivity.class);
		assertEquals(names("雁栖湖营地", "千岛湖房车营地"), names(like, R.id.like_flow_layout, 2));
		FlowLayout list = (FlowLayout) like.findViewById(R.id.like_flow_layout);
		list.getChildAt(1).performClick();
		assertEquals("4", started(CampsiteDetailActivity.class).getStringExtra("camp_id"));
		// Clears earlier toasts, so the next toast() reads the delete's message.
		ShadowToast.reset();
		list.getChildAt(0).findViewById(R.id.ll_del).performClick();
		assertEquals("收藏删除成功", toast());
		assertEquals(names("千岛湖房车营地"), names(like, R.id.like_flow_layout, 1));
	}

	/** The screen started last, which must be the given one, without opening it. */
	private static Intent started(Class<? extends Activity> screen) {
		// Takes the next started intent off the application's record, so each call sees a new one.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The comments that the list holds, without its footer. */
	private static int rows(ListView list) {
		// The adapter's count includes the footer view, so it is subtracted to leave the comment
		// rows.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static List<String> names(String... names) {
		// Builds a fixed-size list from the given strings.
		return java.util.Arrays.asList(names);
	}

	/** Waits for a camp list of that many tags and reads their names. */
	private static List<String> names(Activity screen, int id, int count) {
		FlowLayout list = (FlowLayout) screen.findViewById(id);
		// Waits for exactly count tags, then reads the name on each.
		until(count + " camps", () -> list.getChildCount() == count);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_tag)).getText().toString());
		}
		return names;
	}

	private static android.app.Application app() {
		// The Robolectric application, used as the context argument for the ChApi calls.
		return RuntimeEnvironment.getApplication();
	}
}
