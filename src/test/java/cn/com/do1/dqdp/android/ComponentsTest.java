/*
 * Robolectric tests that drive a FormActivity against a local test Server. They cover DictSpainer
 * binding from lists and from a dictionary URL, components wired by layout attributes to a data
 * source and bundler, MutexVisibility groups, and ViewHelper get and set on each kind of view.
 * setUp gives each test a fresh activity and server, and tearDown stops the server. layout()
 * advances the main looper so spinner selections and posted callbacks run before the asserts.
 */
package cn.com.do1.dqdp.android;

import static cn.com.do1.dqdp.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;

import cn.com.do1.dqdp.android.TestSupport.FormActivity;
import cn.com.do1.dqdp.android.TestSupport.Server;
import cn.com.do1.dqdp.android.common.ClassTypeUtil;
import cn.com.do1.dqdp.android.common.HttpMethodType;
import cn.com.do1.dqdp.android.common.ViewHelper;
import cn.com.do1.dqdp.android.component.DictSpainer;
import cn.com.do1.dqdp.android.component.MutexVisibility;
import cn.com.do1.dqdp.android.component.dqdp.DictItem;
import cn.com.do1.dqdp.android.data.HttpDataSource;
import cn.com.do1.dqdp.android.data.JSONBundler;
import cn.com.do1.dqdp.android.data.dqdp.DqdpDataParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Components: DictSpainer, layout attributes, MutexVisibility and ViewHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

	/**
	 * Keys k1 and k2 differ from the shown text A and B, so assertions can tell a value apart from
	 * its label.
	 */
	private static final List<DictItem> ITEMS = Arrays.asList(new DictItem("k1", "A"), new DictItem("k2", "B"));

	private Server server;
	private FormActivity activity;

	@Before
	public void setUp() throws Exception {
		// As on a device, a spinner reports a selection after layout and only when it changed.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// Cleared first so interface definitions loaded by another test do not carry over.
		TestSupport.resetInterfaces();
		server = new Server();
		activity = Robolectric.buildActivity(FormActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void layout() {
		// Runs main-looper tasks due within one second of fake time, enough for layout and the
		// spinner's selection callback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void dictSpainerShowsItemsAndTakesThePickedKey() throws Exception {
		DictSpainer dict = (DictSpainer) activity.findViewById(R.id.dict2);
		activity.bindDictList(R.id.dict2, new ArrayList<DictItem>(ITEMS));
		// The adapter shows the description, not the key.
		assertEquals("A", dict.getAdapter().getItem(0).toString());
		// setValue picks the item by key; the position is only checked after layout lets the
		// spinner settle.
		dict.setValue("k2");
		layout();
		assertEquals(1, dict.getSelectedItemPosition());
		dict.setSelection(0);
		layout();
		// Picking a position by hand makes the value that item's key.
		assertEquals("k1", dict.getValue());
		((ArrayAdapter<?>) dict.getAdapter()).clear();
		layout();
		// With the adapter emptied, no item matches k2; after the list is bound again the value
		// still reads k2, so a value set before its data arrives is kept.
		dict.setValue("k2");
		activity.bindDictList(R.id.dict2, ITEMS);
		assertEquals("k2", dict.getValue());

		// The reply holds, under data.sex, one object whose keys are item keys and whose desc
		// fields are the labels.
		server.answer("/dict", "{\"code\":0,\"data\":{\"sex\":[{\"m\":{\"desc\":\"男\"},\"f\":{\"desc\":\"女\"}}]}}");
		activity.bindDictSource(R.id.dict2, server.url("/dict"), "sex");
		// The request names the dict type sex as a URL-encoded form parameter.
		assertTrue(server.take().body().contains("searchValue%5B%27_dictType%27%5D=sex"));
		// The reply is applied off the test thread, so waitFor polls until both items are present,
		// with the label of m first.
		waitFor(() -> dict.getAdapter().getCount() == 2 && "男".equals(dict.getAdapter().getItem(0).toString()));
	}

	@Test
	public void layoutAttributesBindAComponentToSourceAndBundler() throws Exception {
		DictSpainer dict = (DictSpainer) activity.findViewById(R.id.dict);
		HttpDataSource ds = new HttpDataSource("dictForm", activity, server.url("/form"), HttpMethodType.POST);
		// With nothing selected the run fails validation: a toast shows the rule's message and no
		// request reaches the server.
		activity.runHttpReq(ds, new JSONBundler("dictForm", activity), new DqdpDataParser());
		assertEquals("类型不可为空", ShadowToast.getTextOfLatestToast());
		assertTrue(server.requests.isEmpty());

		// The reply sets dict to k1, which must flow back into the spinner through the bundler.
		server.answer("/form", "{\"code\":0,\"data\":{\"data\":{\"dict\":\"k1\"}}}");
		activity.bindDictList(R.id.dict, ITEMS);
		dict.setValue("k2");
		layout();
		activity.runHttpReq(ds, new JSONBundler("dictForm", activity), new DqdpDataParser());
		// The request carries the key currently selected, k2, not its label.
		assertTrue(server.take().body().contains("dict=k2"));
		waitFor(() -> "k1".equals(dict.getValue()));
		layout();
		// Position 0 holds k1, so the bundled value also moved the selection.
		assertEquals(0, dict.getSelectedItemPosition());

		// As the assertion shows, a six-character value comes back as its first three characters
		// followed by six dots.
		ViewHelper.setValue(dict, "abcdef", activity);
		assertEquals("abc......", dict.getValue());
		// Clickability comes from each spinner's layout attributes: dict has it and dict2 does
		// not, and the button has a click listener once the activity is set up.
		assertTrue(dict.getDqdpAttrs().isClickAble());
		assertFalse(((DictSpainer) activity.findViewById(R.id.dict2)).getDqdpAttrs().isClickAble());
		assertTrue(activity.findViewById(R.id.button).hasOnClickListeners());
	}

	@Test
	public void mutexVisibilityShowsOneGroupOfARuleAtATime() {
		View root = activity.getRootView();
		// Two rules: out2 and out1 against image, then check against button; within each rule only
		// one side is shown at a time.
		MutexVisibility mutex = new MutexVisibility(new int[] { R.id.out2, R.id.out1 }, new int[] { R.id.image });
		mutex.addMutexVisibility(new int[] { R.id.check }, new int[] { R.id.button });
		// Showing out1 also shows its group mate out2 and hides image, while button, under the
		// other rule, keeps its state.
		mutex.setViewVisbility(root, R.id.out1, View.VISIBLE);
		assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.VISIBLE), visibility(R.id.out2, R.id.image, R.id.button));
		// Hiding out1 reverses the rule: its group goes away and the opposite group appears.
		mutex.setViewVisbility(root, R.id.out1, View.GONE);
		assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.VISIBLE), visibility(R.id.out2, R.id.image, R.id.button));
		// A view of the second rule only touches that rule: button hides, and the first rule stays
		// as it was.
		mutex.setViewVisbility(root, R.id.check, View.VISIBLE);
		assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE), visibility(R.id.out2, R.id.image, R.id.button));
	}

	/**
	 * Reads visibilities in argument order so a whole state is compared in one assertEquals.
	 */
	private List<Integer> visibility(int... ids) {
		Integer[] states = new Integer[ids.length];
		for (int i = 0; i < ids.length; i++) {
			states[i] = activity.findViewById(ids[i]).getVisibility();
		}
		return Arrays.asList(states);
	}

	@Test
	public void viewHelperGetsAndSetsEachKindOfView() {
		// Text views round-trip the string set, e.g. t followed by the id.
		for (int id : new int[] { R.id.out1, R.id.name }) {
			ViewHelper.setValue(id, "t" + id, activity);
			assertEquals("t" + id, ViewHelper.getValue(id, activity));
		}
		ColorDrawable drawable = new ColorDrawable(0xFF000000);
		// An image view returns the very drawable that was set.
		ViewHelper.setValue(R.id.image, drawable, activity);
		assertEquals(drawable, ViewHelper.getValue(R.id.image, activity));

		// Radio buttons get their values from bindValue; setting b on the group checks the button
		// bound to b, and the group then reports b.
		activity.bindValue(R.id.radio1, "a");
		activity.bindValue(R.id.radio2, "b");
		ViewHelper.setValue(R.id.group, "b", activity);
		assertTrue(((RadioButton) activity.findViewById(R.id.radio2)).isChecked());
		assertEquals("b", ViewHelper.getValue(R.id.group, activity));
		// Setting a radio button's own value checks it directly.
		ViewHelper.setValue(R.id.radio1, "a", activity);
		assertTrue(((RadioButton) activity.findViewById(R.id.radio1)).isChecked());
		assertEquals("a", ViewHelper.getValue(R.id.radio1, activity));

		// The checkbox checks only for its bound value y and unchecks for anything else, yet
		// getValue still answers y while it is unchecked.
		activity.bindValue(R.id.check, "y");
		ViewHelper.setValue(R.id.check, "y", activity);
		assertTrue(((CheckBox) activity.findViewById(R.id.check)).isChecked());
		ViewHelper.setValue(R.id.check, "n", activity);
		assertFalse(((CheckBox) activity.findViewById(R.id.check)).isChecked());
		assertEquals("y", ViewHelper.getValue(R.id.check, activity));

		// A spinner made in code, bound to the activity and given data directly, takes and reports
		// a key like the inflated ones.
		DictSpainer made = new DictSpainer(activity);
		made.bindActivity(activity);
		made.setListData(ITEMS);
		ViewHelper.setValue(made, "k2", activity);
		assertEquals("k2", ViewHelper.getValue(made, activity));
		assertEquals(1, made.getSelectedItemPosition());
		// getTypes gives one type here and returns the same array instance on a second call, so
		// the result is reused.
		assertEquals(1, ClassTypeUtil.getTypes(made).length);
		assertTrue(ClassTypeUtil.getTypes(made) == ClassTypeUtil.getTypes(made));
	}
}
