/*
 * Robolectric tests that drive the app's screens against a local AppServer. Each test starts the
 * server on a free port with page size 3, seeded from the stubs folder. startServer points the
 * app's server_url at the server and makes paused AsyncTasks run on the calling thread, so idling
 * the main looper finishes a request, its dialog and its reply. Helpers open a screen, click, read
 * text, drag the refresh view and tap thumbnails; the tests check views, toasts, started intents
 * and the shares the server stores.
 */
package com.raltedex.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.raltedex.gunxueqiu.R;
import com.raltedex.stubs.AppServer;
import com.raltedex.utils.JSONReader;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private AppServer server;
	private RaltedexApp app;
	private Activity activity;
	private AbsoluteLayout thumbs;

	@Before
	public void startServer() throws Exception {
		server = new AppServer(0, 3);
		app = (RaltedexApp) RuntimeEnvironment.getApplication();
		// Confirms the bundled config still holds the default URL before it is replaced.
		assertEquals("http://localhost:8080/", app.getConfig().getProperty("server_url"));
		app.getConfig().setProperty("server_url", "http://localhost:" + server.getPort() + "/");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void open(Class<? extends Activity> screen, Intent intent) {
		// setup runs create, start and resume; idling then delivers whatever the screen posted
		// meanwhile, including any first request's reply.
		activity = Robolectric.buildActivity(screen, intent).setup().get();
		ShadowLooper.idleMainLooper();
		// This is null on screens without that view; only the waterfall tests read it.
		thumbs = view(R.id.thumbs_list);
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static int resource(Drawable drawable) {
		// The tests treat -1 as a drawable not made from a resource, such as a downloaded bitmap.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private JSONObject request(String json) {
		// Talks to the server directly, without the UI, to add or look up shares.
		return JSONReader.readJSON(app, app.getConfig().getProperty("server_url"), json, true);
	}

	private AbsoluteLayout.LayoutParams place(int index) {
		return (AbsoluteLayout.LayoutParams) thumbs.getChildAt(index).getLayoutParams();
	}

	private Intent tap(int index) {
		thumbs.getChildAt(index).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	private void drag(float fromY, float toY) {
		// Scrolls sv to its bottom for an upward drag (the large value is clamped) or to its top
		// for a downward one, so the edge checks pass.
		view(R.id.trymySv).scrollTo(0, toY < fromY ? 100000 : 0);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			view(R.id.trymyRV).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, action == 0 ? fromY : toY, 0));
		ShadowLooper.idleMainLooper();
	}

	private void openTagsDetails() {
		open(TagsDetails.class, new Intent().putExtra("keywords", "搭配"));
	}

	@Test
	public void tagsDetailsShowsWaterfallAndOpensTappedShare() {
		openTagsDetails();
		assertEquals("搭配", text(R.id.tagsText));
		assertTrue(view(R.id.layout_hotpage).isSelected());
		// With page size 3 the first page holds three matching shares, newest first while hot
		// counts are equal.
		assertEquals(3, thumbs.getChildCount());
		int width = place(0).width;
		// The third thumbnail starts the third column, two column widths across.
		assertEquals(2 * width, place(2).x);
		// share 8 has no picture; share 7's is 120x180
		assertEquals(R.drawable.nopic, resource(((ImageView) thumbs.getChildAt(0)).getDrawable()));
		assertEquals(-1, resource(((ImageView) thumbs.getChildAt(1)).getDrawable()));
		assertEquals(width * 180 / 120, place(1).height);
		// The layout is as tall as the tallest column, which here is share 7's.
		assertEquals(place(1).height, thumbs.getLayoutParams().height);
		Intent intent = tap(1);
		assertEquals(ShareListDetails.class.getName(), intent.getComponent().getClassName());
		// The tapped index 1 opens share 7, and the extra lists the page's share ids as strings.
		assertEquals("7 1 [8, 7, 6]", intent.getIntExtra("Tag", 0) + " " + intent.getIntExtra("ID", 0) + " " + intent.getStringArrayListExtra("sharelistitemSize"));
	}

	@Test
	public void tagsDetailsSwitchesBetweenHotAndNew() {
		// Viewing share 1 raises its hot count, so the hot listing shown first puts it at the
		// front.
		request("{act:'sharedetail',share_id:1}");
		openTagsDetails();
		assertEquals(1, tap(0).getIntExtra("Tag", 0));
		// Three toggles end on the new listing. The first is not idled, so its dialog, the second
		// one shown, is checked below to be dismissed once later idling delivers its reply.
		view(R.id.hotOrnew).performClick();
		click(R.id.hotOrnew);
		click(R.id.hotOrnew);
		assertFalse(ShadowDialog.getShownDialogs().get(1).isShowing());
		assertEquals(3, thumbs.getChildCount());
		// The new listing starts with share 8, the newest match.
		assertEquals(8, tap(0).getIntExtra("Tag", 0));
	}

	@Test
	public void tagsDetailsPullDownReloadsAndPullUpPages() {
		openTagsDetails();
		// A share added straight to the server becomes share 9, the newest, unseen by the screen
		// until it reloads.
		request("{act:'addshare',email:'demo@raltedex.com',pwd:'123456',content:'新的搭配'}");
		drag(10, 300);
		assertEquals(3, thumbs.getChildCount());
		assertEquals(9, tap(0).getIntExtra("Tag", 0));
		// Pull up appends page 2, giving six thumbnails.
		drag(300, 10);
		assertEquals(6, thumbs.getChildCount());
		// columns of shares 9, 8 (no pictures) and 7: the fourth goes below the first, the shortest
		assertEquals(0, place(3).x);
		assertEquals(place(0).height, place(3).y);
		drag(300, 10);
		// Seven shares match: the first pull loads the third page's single share, and the next
		// finds no page left.
		drag(300, 10);
		assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast());
		assertEquals(7, thumbs.getChildCount());
		assertEquals("上拉加载更多", text(R.id.tryrefresh_footer_text));
	}

	@Test
	public void tagsDetailsBackClosesAndServerDownShowsError() {
		openTagsDetails();
		// With the server gone, every later request fails.
		server.stop();
		drag(300, 10);
		assertEquals("上拉加载更多", text(R.id.tryrefresh_footer_text));
		drag(10, 300);
		// The failed pull down still leaves no thumbnails.
		assertEquals(0, thumbs.getChildCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("处理过程发生错误!", ShadowToast.getTextOfLatestToast());
		click(R.id.tagsdetails_back);
		assertTrue(activity.isFinishing());
	}

	private void publish(String content) {
		((EditText) view(R.id.content_editText)).setText(content);
		click(R.id.publish_button);
	}

	private void logIn(String email, String pwd) {
		((EditText) view(R.id.login_email)).setText(email);
		((EditText) view(R.id.login_pwd)).setText(pwd);
		click(R.id.login_button);
	}

	private JSONObject find(String keywords) throws Exception {
		// is_new:1 skips the hot sort, so item 0 is the newest share whose content contains the
		// keywords.
		return request("{act:'sharelist',is_new:1,page:1,keywords:'" + keywords + "'}").getJSONArray("item").getJSONObject(0);
	}

	@Test
	public void takePhotosLogsInThenPublishesInCategory() throws Exception {
		open(TakePhotos.class, null);
		Activity takePhotos = activity;
		publish("春日分享");
		assertEquals("请先登录再发表分享", ShadowToast.getTextOfLatestToast());
		// Publishing without a session starts the login screen, which is opened here with that
		// intent.
		open(LoginActivity.class, shadowOf(takePhotos).getNextStartedActivity());
		logIn("demo@raltedex.com", "wrong");
		assertEquals("邮箱或密码错误", ShadowToast.getTextOfLatestToast());
		// A wrong password keeps the login screen open; the right one closes it.
		assertFalse(activity.isFinishing());
		logIn("demo@raltedex.com", "123456");
		assertTrue(activity.isFinishing());
		activity = takePhotos;
		click(R.id.my_picture);
		assertEquals(R.drawable.radio_button_selected, resource(((RadioButton) view(R.id.my_picture)).getButtonDrawable()));
		assertEquals(R.drawable.radio_button_unselected, resource(((RadioButton) view(R.id.usual_picture)).getButtonDrawable()));
		publish("春日分享");
		assertTrue(activity.isFinishing());
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
		JSONObject share = find("春日");
		// The publish carried a category and source, which the server stored with the share.
		assertEquals("look 来自Android客户端", share.getString("cate_type") + " " + share.getString("source"));
	}

	@Test
	public void emptyFieldsAreNotSent() {
		open(LoginActivity.class, null);
		logIn("", "");
		assertEquals("请输入邮箱和密码", ShadowToast.getTextOfLatestToast());
		app.setUser_id(1);
		open(TakePhotos.class, null);
		// With a user_id set, the toast reports the empty content.
		publish("");
		assertEquals("请输入发布信息", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void takePhotosShowsAndUploadsPhoto() throws Exception {
		app.setUser_id(1);
		app.setEmail("demo@raltedex.com");
		app.setUser_pwd("123456");
		open(TakePhotos.class, null);
		click(R.id.album_imagebutton);
		Intent album = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		// Cancelling the album pick keeps the menu shown, and the next share is sent without a
		// picture, so its stored width is 0.
		shadowOf(activity).receiveResult(album, Activity.RESULT_CANCELED, null);
		assertTrue(view(R.id.select_menu).isShown());
		publish("t1");
		assertEquals(0, find("t1").getInt("width"));
		click(R.id.take_photos_imagebutton);
		Intent camera = shadowOf(activity).getNextStartedActivity();
		File photo = new File(Environment.getExternalStorageDirectory(), "camera_temp.jpg");
		assertEquals(Uri.fromFile(photo), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The camera was told to write to camera_temp.jpg, so the test puts a 300x200 JPEG there
		// as the photo.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		// take_close drops the photo, so the next share again has width 0.
		click(R.id.take_close);
		assertTrue(view(R.id.select_menu).isShown());
		publish("t2");
		assertEquals(0, find("t2").getInt("width"));
		click(R.id.take_photos_imagebutton);
		// A second capture reuses the same file and hides the menu; the server then decodes the
		// upload as 300x200.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		assertFalse(view(R.id.select_menu).isShown());
		publish("带照片的分享");
		JSONObject share = find("带照片");
		assertEquals("300x200", share.getInt("width") + "x" + share.getInt("height"));
		server.stop();
		publish("t3");
		assertEquals("处理过程发生错误!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void takePhotosInsertsTagsCountsCharactersAndGoesBack() {
		open(TakePhotos.class, null);
		EditText content = view(R.id.content_editText);
		content.setText("ab");
		content.setSelection(1);
		click(R.id.at);
		click(R.id.doubleJing);
		assertEquals("a@##b", content.getText().toString());
		// The counter shows characters left: five typed leave 135.
		assertEquals("135", text(R.id.textcounts));
		content.setText(new String(new char[140]).replace('\0', 'x'));
		content.setSelection(140);
		// An insertion beyond 140 characters is dropped, so the length stays 140.
		content.getText().insert(140, "y");
		assertEquals(140, content.length());
		click(R.id.takephotos_back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareListDetailsShowsShareOrError() {
		open(ShareListDetails.class, new Intent().putExtra("Tag", 1));
		assertEquals("春天的碎花连衣裙搭配", text(R.id.share_content));
		// Share 1's picture arrives as a bitmap, not the layout's resource.
		assertEquals(-1, resource(((ImageView) view(R.id.share_image)).getDrawable()));
		open(ShareListDetails.class, new Intent().putExtra("Tag", 99));
		// An unknown id gets return 0, and the reply's info becomes the toast.
		assertEquals("分享不存在", ShadowToast.getTextOfLatestToast());
	}
}
