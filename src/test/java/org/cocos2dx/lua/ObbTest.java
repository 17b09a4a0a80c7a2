/*
 * Tests the OBB flow through an impl that claims OBB support. If the saved installed version
 * matches, done is reported at once; otherwise the main OBB on external storage is unzipped into
 * files/upd behind a progress view, after being fetched from the CDN first when it is missing,
 * resuming a .tmp part file with a Range request. A local HttpServer answers as the CDN, and each
 * failure ends in a dialog.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivivo.sdk.SdkInterface;
import cn.mivivo.sdk.SdkInterfaceImpl;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class ObbTest extends AppTestCase
{
	/**
	 * Lua line sent when extraction has finished or was not needed; its value part is empty.
	 */
	private static final String DONE = "platform_sdk_set_obb_extract_done ";

	/** A channel that ships its resources in an OBB, downloaded from mCdn when it is missing. */
	static class ObbImpl extends SdkInterfaceImpl
	{
		private final String mCdn;

		ObbImpl(Cocos2dxActivity activity, String cdn)
		{
			super(activity);
			mCdn = cdn;
		}

		@Override
		public boolean is_obb_supported()
		{
			// The default impl answers false, so these tests need this override to reach the OBB
			// flow.
			return true;
		}

		@Override
		public String get_obb_download_cdn()
		{
			return mCdn;
		}
	}

	private HttpServer mCdn;
	private final List<String> mRanges = new ArrayList<String>();
	private byte[] mZip;
	private File mObb;

	@Before
	public void startCdn() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The expected path is Android/obb/<package>/main.<version code>.<package>.obb, with
		// version code 3 as AppActivityTest checks.
		mObb = new File(Environment.getExternalStorageDirectory(), "Android/obb/org.cocos2dx.lua/main.3.org.cocos2dx.lua.obb");
		// A file, a directory and a file inside it; each file holds its own name as its content.
		mZip = zip("a.txt", "dir/", "dir/b.txt");
		mCdn = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mCdn.createContext("/cdn/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			// "bytes=N-…" gives N, since the prefix "bytes=" is 6 characters; for "bytes=10-…" the
			// body is sent from byte 10 with status 206.
			int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
			// Each request is recorded, with "null" when it carries no Range header.
			mRanges.add(String.valueOf(range));
			exchange.sendResponseHeaders(range == null ? 200 : 206, mZip.length - from);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(mZip, from, mZip.length - from);
			}
		});
		// Length 0 makes HttpServer send a chunked reply, and closing at once sends no body, so
		// the client has no length and no data.
		mCdn.createContext("/nolength/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.close();
		});
		mCdn.start();
	}

	@After
	public void stopCdn()
	{
		mCdn.stop(0);
	}

	private void check(String cdnPath)
	{
		// An empty path means no CDN at all, passed as an empty string.
		String cdn = cdnPath.isEmpty() ? "" : "http://127.0.0.1:" + mCdn.getAddress().getPort() + cdnPath;
		// Re-inits the bridge with ObbImpl in place of the impl set up in AppActivity.onCreate.
		SdkInterface.init(activity, activity.getGLSurfaceView(), new ObbImpl(activity, cdn));
		SdkInterface.check_and_extrac_obb_files();
	}

	private static byte[] zip(String... names) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			for (String name : names)
			{
				zip.putNextEntry(new ZipEntry(name));
				// Directory entries end in / and get no data.
				if (!name.endsWith("/"))
					zip.write(name.getBytes("UTF-8"));
			}
		}
		return bytes.toByteArray();
	}

	private void writeObb(File file, byte[] data) throws Exception
	{
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(data);
		}
	}

	private ViewGroup content()
	{
		return activity.findViewById(android.R.id.content);
	}

	private void assertExtracted() throws Exception
	{
		// Extraction runs on another thread: wait for done, then check the files under files/upd,
		// the installed version saved as 3, and that the progress view is gone, leaving only the
		// game view.
		waitFor(() -> logs("Lua").contains(DONE));
		File upd = new File(activity.getFilesDir(), "upd");
		assertArrayEquals("dir/b.txt".getBytes("UTF-8"), Files.readAllBytes(new File(upd, "dir/b.txt").toPath()));
		assertTrue(new File(upd, "a.txt").isFile());
		assertEquals(3, activity.getPreferences(0).getInt("installed_obb_ver", 0));
		assertEquals(1, content().getChildCount());
	}

	private String latestDialogTitle()
	{
		// Dialogs are shown through the main looper, so it is idled first.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private void swipe(ImageView view, float from, float to)
	{
		// Down and up share a timestamp and y, and only x moves: from 10 to 100 is a swipe to the
		// right.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to, 10, 0));
	}

	@Test
	public void installedVersionIsDoneAtOnce()
	{
		// The saved version 3 equals the current one, so no progress view is added and the CDN is
		// never asked.
		activity.getPreferences(0).edit().putInt("installed_obb_ver", 3).commit();
		check("/cdn/");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(DONE), logs("Lua"));
		assertEquals(1, content().getChildCount());
		assertTrue(mRanges.isEmpty());
	}

	@Test
	public void presentObbIsExtractedBehindTheProgressView() throws Exception
	{
		writeObb(mObb, mZip);
		check("");

		TextView desc = content().findViewById(SdkInterface.getIdByKey("ttfDesc"));
		assertEquals("正在解压游戏资源（不消耗流量）", desc.getText().toString());
		ImageView background = content().findViewById(SdkInterface.getIdByKey("imageView"));
		// Each swipe to the right changes the background; a swipe to the left after two to the
		// right brings back the image from the first, so swipes step through the images both ways.
		swipe(background, 10, 100);
		int right = shadowOf(background.getDrawable()).getCreatedFromResId();
		swipe(background, 10, 100);
		assertNotEquals(right, shadowOf(background.getDrawable()).getCreatedFromResId());
		swipe(background, 100, 10);
		assertEquals(right, shadowOf(background.getDrawable()).getCreatedFromResId());

		assertExtracted();
	}

	@Test
	public void missingObbIsDownloadedFromTheCdnResumingThePartFile() throws Exception
	{
		// A 10-byte part file exists: the CDN sees one request with no Range, then one starting at
		// byte 10, and the finished OBB must equal mZip byte for byte.
		writeObb(new File(mObb.getPath() + ".tmp"), Arrays.copyOf(mZip, 10));
		check("/cdn/");

		assertExtracted();
		assertEquals(Arrays.asList("null", "bytes=10-" + mZip.length), mRanges);
		assertArrayEquals(mZip, Files.readAllBytes(mObb.toPath()));
	}

	@Test
	public void failedDownloadOffersARetry() throws Exception
	{
		// The /nolength/ reply makes the download fail, and a retry dialog follows.
		check("/nolength/");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertEquals("资源下载失败，点击重试", latestDialogTitle());
	}

	@Test
	public void noObbAndNoCdnShowsTheMissDialog()
	{
		// No OBB and an empty CDN give a dialog at once, and no OBB file is created.
		check("");

		assertEquals("游戏资源包缺失，请重新安装", latestDialogTitle());
		assertFalse(mObb.exists());
	}

	@Test
	public void entryOutsideTheTargetIsRefused() throws Exception
	{
		// files/upd/../evil.txt would be files/evil.txt, outside upd; extraction stops with a
		// failure dialog, writes nothing there and never reports done.
		writeObb(mObb, zip("../evil.txt"));
		check("");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertEquals("游戏资源解压失败", latestDialogTitle());
		assertFalse(new File(activity.getFilesDir(), "evil.txt").exists());
		assertFalse(logs("Lua").contains(DONE));
	}
}
