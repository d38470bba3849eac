/*
 * Writes the stack trace of any uncaught exception to a file in the app's files directory, then
 * passes the exception on to the handler it replaced. On a later run, sendPreviousReportsToServer
 * posts each report file to the crashReport interface's URL and deletes the files that were sent.
 * It is a singleton, and init must run with a context before either method uses it.
 */
package cn.com.do1.dqdp.android.exception;

import android.content.Context;
import android.util.Log;

import cn.com.do1.dqdp.android.common.HttpHelper;
import cn.com.do1.dqdp.android.common.HttpMethodType;
import cn.com.do1.dqdp.android.control.InterfaceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * 未捕获异常的处理: 将异常保存为报告文件, 下次启动时发送到id为crashReport的接口
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Only files with this ending are sent, so other files in the directory are left alone.
	 */
	private static final String REPORT_SUFFIX = ".cr";
	private static final CrashHandler instance = new CrashHandler();

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * Installs this as the default handler; the handler it replaces gets every exception after
	 * the report is written.
	 */
	public void init(Context ctx) {
		context = ctx;
		// Guards against a second init storing this handler as its own defaultHandler, which would
		// make uncaughtException call itself forever.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// The millisecond timestamp keeps successive reports from overwriting one another.
			PrintWriter out = new PrintWriter(new FileOutputStream(new File(context.getFilesDir(), "crash-" + System.currentTimeMillis() + REPORT_SUFFIX)));
			ex.printStackTrace(out);
			out.close();
		} catch (Exception e) {
			// A failed write is only logged, so the exception still reaches the previous handler.
			Log.e("dqdp-android", "保存错误报告失败", e);
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Posts each earlier report as the parameter "report" on a background thread and deletes the
	 * ones sent. Without a "crashReport" interface the reports stay.
	 */
	public void sendPreviousReportsToServer() {
		JSONObject cfg = InterfaceManager.getInterfaceById("crashReport");
		final File[] reports = context.getFilesDir().listFiles();
		if (cfg == null || reports == null) {
			return;
		}
		// Plain concatenation of target and path.
		final String url = cfg.optString("target") + cfg.optString("path");
		new Thread() {
			@Override
			public void run() {
				// Each report is tried on its own, so one failure does not stop the rest.
				for (File report : reports) {
					if (!report.getName().endsWith(REPORT_SUFFIX)) {
						continue;
					}
					try {
						// With the \A delimiter, next returns the whole file as one token; an
						// empty file has no token, hence the fallback.
						Scanner scanner = new Scanner(new FileInputStream(report), "UTF-8").useDelimiter("\\A");
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("report", scanner.hasNext() ? scanner.next() : "");
						scanner.close();
						new HttpHelper().sendHttp(url, params, HttpMethodType.POST);
						// Deleted only after sendHttp returns, which needs a 200 reply; any
						// failure keeps the file for the next start.
						report.delete();
					} catch (Exception e) {
						Log.e("dqdp-android", "发送错误报告失败", e);
					}
				}
			}
		}.start();
	}
}
