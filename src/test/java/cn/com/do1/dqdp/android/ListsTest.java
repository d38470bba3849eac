/*
 * Exercises the list layer against a local test server: paged and plain list activities fetch rows
 * through the "list" interface, a DataReqListAdapter turns the answers into rows, and PageListView
 * pages on touch gestures. Each test starts an activity, queues an answer with page() or
 * server.answer, starts a load through the adapter, then waits for the row count. The holder
 * classes map row data onto views by field name, dotted path or array index, and later tests call
 * JSONHelper and ImageUtil directly. The static PlainActivity.pull flag is shared state, so
 * tearDown resets it.
 */
package cn.com.do1.dqdp.android;

import static cn.com.do1.dqdp.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.do1.common.annotation.bean.FormatMask;
import cn.com.do1.dqdp.android.TestSupport.Server;
import cn.com.do1.dqdp.android.common.DefaultPhoto;
import cn.com.do1.dqdp.android.common.IlistItem;
import cn.com.do1.dqdp.android.common.ImageUtil;
import cn.com.do1.dqdp.android.common.JSONHelper;
import cn.com.do1.dqdp.android.common.MapSize;
import cn.com.do1.dqdp.android.common.Pager;
import cn.com.do1.dqdp.android.common.ResultMap;
import cn.com.do1.dqdp.android.common.ViewID;
import cn.com.do1.dqdp.android.component.PageListView;
import cn.com.do1.dqdp.android.control.DataReqListActivity;
import cn.com.do1.dqdp.android.control.InterfaceManager;
import cn.com.do1.dqdp.android.control.PageListActivity;
import cn.com.do1.dqdp.android.data.dqdp.DataReqListAdapter;
import cn.com.do1.dqdp.android.data.dqdp.DqdpDataParser;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Lists: paged and plain list activities, PageListView, rows from holders and JSONHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	/** A row bean. */
	public static class Person {
		String name;
		String city;
		/**
		 * The mask turns the stored value into its text form: copying a JSON price of 12 yields
		 * "12元", as the last test asserts.
		 */
		@FormatMask("%s元")
		String price;
		List<String> tags;
	}

	/** The app's list parser: a pager of the rows in "data". */
	public static class PageParser extends DqdpDataParser {
		@Override
		@SuppressWarnings("unchecked")
		public <T> T getAvalibelData() throws Exception {
			// Reads the "data" object of the answer and builds a pager whose rows come from its
			// "rows" array as Person beans.
			return (T) JSONHelper.getDqdpPager(data.getJSONObject("data"), Person.class, "rows");
		}
	}

	/** Bean rows by field name. */
	public static class PersonItem implements IlistItem {
		@ViewID(R.id.row_name)
		@ResultMap(namePath = "name")
		TextView name;
		@ViewID(R.id.row_city)
		@ResultMap(namePath = "city")
		TextView city;

		public int getItemLayoutID() {
			return R.layout.row;
		}
	}

	/** Bean rows by a dotted path, then by field name. */
	public static class TagItem implements IlistItem {
		/**
		 * The tests bind this holder to a Person whose tags list is null, and the name row must
		 * still be filled.
		 */
		@ViewID(R.id.row_photo)
		@ResultMap(namePath = "tags.size")
		ImageView photo;
		@ViewID(R.id.row_name)
		@ResultMap(namePath = "name")
		TextView name;

		public int getItemLayoutID() {
			return R.layout.row;
		}
	}

	/** JSONObject rows by path, with a photo. */
	public static class JsonItem implements IlistItem {
		@ViewID(R.id.row_name)
		@ResultMap(namePath = "user.name")
		TextView name;
		/**
		 * Under the hdpi qualifier the 40 by 30 size comes out as a 60 by 45 drawable (40 × 1.5
		 * and 30 × 1.5); a row with an empty photo string keeps the default colour drawable.
		 */
		@ViewID(R.id.row_photo)
		@ResultMap(namePath = "photo")
		@MapSize(width = 40, height = 30)
		@DefaultPhoto(resId = R.color.default_photo)
		ImageView photo;

		public int getItemLayoutID() {
			return R.layout.row;
		}
	}

	/** Array rows by index. */
	public static class ArrayItem implements IlistItem {
		/**
		 * Index 1 picks the second element of an array row, so {"x", "丙"} shows "丙".
		 */
		@ViewID(R.id.row_name)
		@ResultMap(index = 1)
		TextView name;

		public int getItemLayoutID() {
			return R.layout.row;
		}
	}

	/** A list that loads the next page when scrolled up at its last row. */
	public static class PagedActivity extends DataReqListActivity {
		final DataReqListAdapter adapter = new DataReqListAdapter();
		ListView list;
		/**
		 * Counts calls to onEmptyResult so a test can wait until the empty case has happened.
		 */
		int empty;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.list);
			list = getListView(R.id.list);
			bindAdapter(adapter, this);
			list.setAdapter(adapter);
		}

		@Override
		public void onEmptyResult() {
			// The count goes up before super runs, so the waiting test sees it even if the
			// inherited handling is slow.
			empty++;
			super.onEmptyResult();
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}

		public void onClick(View view) {
		}
	}

	/** A list without paging; with pull set, its list is a PageListView. */
	public static class PlainActivity extends PageListActivity {
		/**
		 * Static because Robolectric builds the activity itself and no argument can be passed in;
		 * a test sets it before building, and tearDown clears it.
		 */
		static boolean pull;
		final DataReqListAdapter adapter = new DataReqListAdapter();
		ListView list;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (pull) {
				setContentView(new PageListView(this));
				// With a PageListView as the whole content, the root view is the list itself.
				list = (ListView) getRootView();
			} else {
				setContentView(R.layout.list);
				list = getListView(R.id.list);
			}
			bindAdapter(adapter, this);
			list.setAdapter(adapter);
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}

		public void onClick(View view) {
		}
	}

	private Server server;

	@Before
	public void setUp() throws Exception {
		// Interfaces are reset and reloaded for every test, and target runs after initManager, the
		// same order the crash test in RequestsTest uses.
		TestSupport.resetInterfaces();
		server = new Server();
		InterfaceManager.initManager(RuntimeEnvironment.getApplication(), R.xml.interfaces);
		TestSupport.target(server);
	}

	@After
	public void tearDown() {
		server.stop();
		// Clears the static flag so later tests get the plain layout.
		PlainActivity.pull = false;
	}

	private void page(int page, String... names) throws Exception {
		JSONArray rows = new JSONArray();
		for (String name : names) {
			rows.put(new JSONObject().put("name", name).put("city", "c-" + name));
		}
		// Paging totals stay fixed whatever rows are passed: with maxPage 2, an answer for page 1
		// leaves more data and one for page 2 leaves none.
		JSONObject data = new JSONObject().put("rows", rows).put("currPage", page).put("totalRows", 3).put("maxPage", 2);
		server.answer("/list", new JSONObject().put("code", 0).put("data", data).toString());
	}

	private static MotionEvent touch(int action, float y) {
		// Down time 0 and x 10 are fixed; only the action and y matter to the gestures under test.
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0);
	}

	/** Puts a finger down at the first y and moves it through the others. */
	private static void drag(PageListView pages, float... ys) {
		for (int i = 0; i < ys.length; i++) {
			// No ACTION_UP is sent here, so the caller decides when the finger lifts.
			pages.onTouch(pages, touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, ys[i]));
		}
	}

	private static String rowText(ListView list, int index, int id) {
		// Robolectric lays out no list children by itself; populateItems creates them so
		// getChildAt can return a row.
		shadowOf(list).populateItems();
		return ((TextView) list.getChildAt(index).findViewById(id)).getText().toString();
	}

	@Test
	public void scrollingUpAtTheLastRowAppendsTheNextPage() throws Exception {
		PagedActivity activity = Robolectric.buildActivity(PagedActivity.class).setup().get();
		page(1, "a", "b");
		// Besides the interface id and row holder, the adapter is told which request parameter
		// carries the page number, and the first request sends pageIndex=1.
		activity.adapter.updatePageData("list", PersonItem.class, "pageIndex");
		assertTrue(server.take().body().contains("pageIndex=1"));
		waitFor(() -> activity.adapter.getCount() == 2);
		assertTrue(activity.adapter.hasMoreData());

		page(2, "c");
		// The finger moves from y 300 to 250 (upward) while the scroll reports first row 0, 2
		// visible of 2 total, so the last row is showing; the touch-scroll state change then
		// requests page 2.
		activity.onTouch(activity.list, touch(MotionEvent.ACTION_MOVE, 300));
		activity.onScroll(activity.list, 0, 2, 2);
		activity.onTouch(activity.list, touch(MotionEvent.ACTION_MOVE, 250));
		activity.onScrollStateChanged(activity.list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		assertTrue(server.take().body().contains("pageIndex=2"));
		waitFor(() -> activity.adapter.getCount() == 3);
		assertEquals("c", rowText(activity.list, 2, R.id.row_name));
		// The answer says page 2 of maxPage 2, so there is nothing left to load.
		assertFalse(activity.adapter.hasMoreData());

		page(1);
		// The no-argument updatePageData reuses the interface, holder and page parameter from the
		// first call; page 1 with no rows is the empty case.
		activity.adapter.setPageIndex(1);
		activity.adapter.updatePageData();
		waitFor(() -> activity.empty == 1);
		assertEquals("没有找到相关数据", TestSupport.box());
	}

	@Test
	public void updateDataReplacesTheRows() throws Exception {
		PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
		page(1, "a", "b");
		// updateData has no page parameter; each answer replaces the rows, 2 then 1, rather than
		// appending.
		activity.adapter.updateData("list", PersonItem.class);
		waitFor(() -> activity.adapter.getCount() == 2);
		assertEquals("c-b", rowText(activity.list, 1, R.id.row_city));
		page(2, "z");
		activity.adapter.updateData();
		waitFor(() -> activity.adapter.getCount() == 1);
		assertEquals("z", rowText(activity.list, 0, R.id.row_name));
	}

	@Test
	public void pageListViewReloadsOnPullDownAndPagesOnPullUp() throws Exception {
		PlainActivity.pull = true;
		PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
		PageListView pages = (PageListView) activity.list;
		page(1, "a", "b");
		activity.adapter.updatePageData("list", PersonItem.class, "pageIndex");
		server.take();
		waitFor(() -> activity.adapter.getCount() == 2);
		// Advancing the main looper a second lets whatever the view posted after the load run
		// before the drag starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		page(2, "c");
		// An upward drag of 60 pixels (300 to 240) shows the footer, and lifting the finger there
		// loads the next page.
		drag(pages, 300, 270, 240);
		assertEquals(View.VISIBLE, pages.getFooterView().getVisibility());
		pages.onTouch(pages, touch(MotionEvent.ACTION_UP, 240));
		assertTrue(server.take().body().contains("pageIndex=2"));
		waitFor(() -> activity.adapter.getCount() == 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Once the page has loaded and the looper has idled, the view no longer reports an update
		// in progress.
		assertFalse(pages.isUpdateRunning());

		page(1, "x");
		// A downward drag (100 to 160) shows the header; lifting reloads page 1, which replaces
		// the three rows with one.
		drag(pages, 100, 130, 160);
		assertEquals(View.VISIBLE, pages.getHeaderView().getVisibility());
		pages.onTouch(pages, touch(MotionEvent.ACTION_UP, 160));
		assertTrue(server.take().body().contains("pageIndex=1"));
		waitFor(() -> activity.adapter.getCount() == 1);
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void rowsAreFilledFromTheirHolders() throws Exception {
		server.answer("/photo.png", 200, TestSupport.png(8, 8));
		PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
		activity.adapter.bindItemClass(JsonItem.class);
		activity.adapter.setDataList(Arrays.asList(
				new JSONObject("{\"user\":{\"name\":\"甲\"},\"photo\":\"" + server.url("/photo.png") + "\"}"),
				new JSONObject("{\"user\":{\"name\":\"乙\"},\"photo\":\"\"}")));
		assertEquals("甲", rowText(activity.list, 0, R.id.row_name));
		ImageView photo = (ImageView) activity.list.getChildAt(0).findViewById(R.id.row_photo);
		// The photo loads asynchronously; until then the row shows the ColorDrawable default, so
		// the wait skips it.
		waitFor(() -> photo.getDrawable() != null && !(photo.getDrawable() instanceof ColorDrawable));
		assertEquals(60, photo.getDrawable().getIntrinsicWidth());
		assertEquals(45, photo.getDrawable().getIntrinsicHeight());
		ImageView empty = (ImageView) activity.list.getChildAt(1).findViewById(R.id.row_photo);
		assertEquals(0xFF336699, ((ColorDrawable) empty.getDrawable()).getColor());

		activity.adapter.bindItemClass(ArrayItem.class);
		// The String[] is wrapped in an Object[] so Arrays.asList yields one row holding the
		// array, not a list of its strings.
		activity.adapter.setDataList(Arrays.asList(new Object[] { new String[] { "x", "丙" } }));
		assertEquals("丙", ((TextView) activity.adapter.getView(0, null, activity.list).findViewById(R.id.row_name)).getText().toString());

		Person person = new Person();
		person.name = "丁";
		person.city = "";
		activity.adapter.bindItemClass(PersonItem.class);
		activity.adapter.setDataList(Arrays.asList(person));
		assertEquals("丁", ((TextView) activity.adapter.getView(0, null, activity.list).findViewById(R.id.row_name)).getText().toString());
		activity.adapter.bindItemClass(TagItem.class);
		assertEquals("丁", ((TextView) activity.adapter.getView(0, null, activity.list).findViewById(R.id.row_name)).getText().toString());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aZoomedImageKeepsItsPixelSizeOnDenseScreens() {
		// Under xhdpi, dip2px turns 36 into 72, while the height of 48 is passed as pixels; the
		// NATIVE graphics mode makes the scaling run on a real bitmap.
		Drawable zoomed = ImageUtil.zoomDrawable(new ColorDrawable(0xFF336699), ImageUtil.dip2px(RuntimeEnvironment.getApplication(), 36), 48);
		// The drawable keeps these pixel sizes instead of being scaled again by the screen
		// density.
		assertEquals(Arrays.asList(72, 48), Arrays.asList(zoomed.getIntrinsicWidth(), zoomed.getIntrinsicHeight()));
	}

	@Test
	public void jsonHelperReadsPathsBeansListsAndPagers() throws Exception {
		JSONObject json = new JSONObject("{\"a\":{\"b\":{\"c\":1},\"s\":\"t\"}}");
		assertEquals(1, JSONHelper.getValueByPath("a.b.c", json));
		// A path that reaches a plain value before it ends returns that value: "a.s" is "t", so
		// the trailing ".x" is ignored.
		assertEquals("t", JSONHelper.getValueByPath("a.s.x", json));
		assertNull(JSONHelper.getValueByPath("a.z", json));

		Person person = new Person();
		// Unknown keys such as "other" are skipped, the price goes through its mask, and the JSON
		// array becomes a List.
		JSONHelper.copyProperties(new JSONObject("{\"name\":\"李\",\"price\":12,\"tags\":[\"x\",\"y\"],\"other\":1}"), person);
		assertEquals("李", person.name);
		assertEquals("12元", person.price);
		assertEquals(Arrays.asList("x", "y"), person.tags);

		JSONArray array = new JSONArray("[{\"name\":\"a\"},{\"name\":\"b\"}]");
		assertEquals("b", JSONHelper.getList(array, Person.class).get(1).name);
		assertEquals("a", ((JSONObject) JSONHelper.array2List(array).get(0)).getString("name"));

		Pager pager = JSONHelper.getDqdpPager(new JSONObject().put("rows", array).put("currPage", 2).put("totalRows", 12).put("maxPage", 3), Person.class, "rows");
		assertEquals(Arrays.asList(2, 12, 3, 2), Arrays.asList(pager.getCurrentPage(), pager.getTotalRows(), pager.getTotalPages(), pager.getPageData().size()));
		// Without the paging keys the pager reports 0 total pages but still holds both rows.
		pager = JSONHelper.getDqdpPager(new JSONObject().put("rows", array), Person.class, "rows");
		assertEquals(Arrays.asList(0, 2), Arrays.asList(pager.getTotalPages(), pager.getPageData().size()));
	}
}
