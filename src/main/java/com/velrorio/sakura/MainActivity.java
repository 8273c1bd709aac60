/*
 * Hosts a web app inside a full-screen WebView. On create it shows a splash image and a
 * pull-to-refresh container, then requests a domain list keyed by the last segment of the package
 * name. It picks one host from that list and builds a WebView pointed at it, wiring in the bridge
 * clients, a download listener and a JavaScript interface. Clipboard text carrying a tagged Base64
 * path is offered as a page to open, checked after setup and whenever the window regains focus.
 * The back key stops a load, walks history within one page type, returns home, or asks for a
 * second press before exiting.
 */
package com.velrorio.sakura;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import app.activity.InstallHelper;
import app.activity.result.ActivityResultCallback;
import app.bridge.ClipboardListener;
import app.bridge.DownloadStarter;
import app.bridge.JsBridge;
import app.bridge.SakuraChromeClient;
import app.bridge.SakuraWebViewClient;
import app.bridge.url.UrlUtils;
import app.util.StringUtils;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {
	public Boolean clipboardListenerAdded = false; // 剪贴板变化监听器
	public BroadcastReceiver receiver;
	public Boolean webViewShown = false;
	public Boolean customViewShown = false;
	public SwipeRefreshLayout refreshLayout;    // 下拉刷新组件
	public String packageName;                  // 应用包名
	public WebView webView;                     // WebView 组件
	public String host;                         // 域名
	public String baseUrl;                      // 应用首页
	/**
	 * Set from UrlUtils.pageFromUrl(baseUrl) at setup and reset to "index" by returnToHome.
	 * onKeyUp compares it with "show", "index" and the previous history entry's type to decide
	 * between goBack and going home.
	 */
	public String pageType = "";                // 页面分类
	public Boolean historyCleared = false;      // 是否处于已清理历史的状态
	public Boolean quickExit = false;           // 快速退出标志
	/**
	 * Shared by two timing rules in onKeyUp: quick exit uses a 1500 ms window, and the
	 * double-press exit prompt uses 2000 ms.
	 */
	public long lastBackPressTime = 0;          // 最后一次按下后退按钮的时间 (用于二次确认退出)
	public Boolean firstLaunch = false;         // 首次打开检测
	public ImageView splashView;                // 启动画面组件
	public String lastUrl = null;
	/**
	 * The last dot-separated segment of the package name. For example, "com.velrorio.sakura" gives
	 * "sakura". It also becomes appTag, the config request key and the Mark/ part of the user
	 * agent.
	 */
	public String mark;                         // 发布源标记
	public String appTag;
	public String errorPage;
	public Activity hostActivity;               // 当前活动

	/**
	 * Returns without building anything while host is empty, so callers must set host first.
	 * refreshLayout must already exist, because the new WebView is added to it.
	 */
	public static void setupWebView(MainActivity instance) {
		if(StringUtils.isEmpty(instance.host)) {
			return;
		}
		// The chosen host is wrapped in an http scheme with a trailing slash and becomes the home
		// page used by returnToHome and the back-key logic.
		instance.baseUrl = "http://" + instance.host + "/";
		instance.pageType = UrlUtils.pageFromUrl(instance.baseUrl);
		instance.webView = new WebView(instance);
		instance.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		WebView.setWebContentsDebuggingEnabled(false);
		WebSettings webSettings = instance.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
		webSettings.setAppCachePath(instance.getApplicationContext().getCacheDir().getAbsolutePath());
		webSettings.setAllowFileAccess(false);
		webSettings.setUseWideViewPort(true);
		try {
			// A freshly built WebView normally has no layout params, so the else branch creates
			// them. Either way the view fills the refresh container.
			ViewGroup.LayoutParams webviewParams = instance.webView.getLayoutParams();
			if(webviewParams != null) {
				webviewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				webviewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			} else {
				webviewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			instance.webView.setLayoutParams(webviewParams);
		} catch(Exception ignored) {
		}
		webSettings.setAppCacheEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptThirdPartyCookies(instance.webView, true);
		instance.webView.setFocusable(true);
		// Appends " Ultra/<versionName> Mark/<mark>" to the default user agent. If the package
		// lookup fails, versionName falls back to "0".
		String ua = webSettings.getUserAgentString();
		PackageManager packageManager = instance.getPackageManager();
		PackageInfo packageInfo;
		String packageVersion;
		try {
			packageInfo = packageManager.getPackageInfo(instance.packageName, 0);
			packageVersion = packageInfo.versionName;
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			packageVersion = "0";
		}
		ua += " Ultra/" + packageVersion + " Mark/" + instance.mark;
		instance.webView.getSettings().setUserAgentString(ua);
		instance.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		instance.webView.setWebViewClient(new SakuraWebViewClient(instance));
		instance.webView.setWebChromeClient(new SakuraChromeClient(instance));
		// 下载支持
		instance.webView.setDownloadListener(new DownloadStarter(instance));
		// 注册 Js 交互
		instance.webView.addJavascriptInterface(new JsBridge(instance.hostActivity, instance.webView), "ultra");
		instance.webView.loadUrl(instance.baseUrl);
		// The WebView is added hidden. Nothing in this method makes it visible.
		instance.webView.setVisibility(View.INVISIBLE);
		instance.refreshLayout.addView(instance.webView);
		// 查看剪贴板中是否有注入的内容需要处理
		instance.checkClipboard();
	}

	// 检查剪贴板
	public void checkClipboard() {
		// Once JsBridge.clipboardCopied is true, polling gives way to a primary-clip change
		// listener. clipboardListenerAdded ensures it is registered only once, so repeated focus
		// changes don't stack listeners.
		if(JsBridge.clipboardCopied) {
			// 已经无需检查剪贴板内容, 这里改换成剪贴板内容变化监听
			if(!clipboardListenerAdded) {
				ClipboardManager cm = (ClipboardManager) hostActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.addPrimaryClipChangedListener(new ClipboardListener(
						MainActivity.this,
						cm
				));
				clipboardListenerAdded = true;
			}
			return;
		}
		ClipboardManager clipboardManager = (ClipboardManager) hostActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		if(!clipboardManager.hasPrimaryClip()) {
			return;
		}
		ClipData clipData = null;
		// Only plain-text clips are considered, and only the first item is read.
		if(clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
			clipData = clipboardManager.getPrimaryClip();
		} else {
			return;
		}
		String text;
		ClipData.Item item = clipData.getItemAt(0);
		if(item.getText() != null) {
			text = item.getText().toString();
		} else {
			return;
		}
		// Cheap rejection before running the regex: the text must contain "<appTag>:/!@" and some
		// "@" after position 0.
		int startStr = text.indexOf(appTag + ":/!@");
		int endStr = text.lastIndexOf("@");
		if(startStr < 0 || endStr <= 0) {
			return;
		}
		// Captures the non-@ characters between the tag prefix and the next "@". For example, with
		// appTag "sakura", the text "x sakura:/!@abc@ y" yields "abc".
		String pattern = (appTag + ":/!@([^@]+)@");
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(text);
		if(!m.find()) {
			return;
		}
		String jump = m.group(1);
		if(StringUtils.isEmpty(jump)) {
			return;
		}
		try {
			// 清除剪贴板
			clipboardManager.setPrimaryClip(ClipData.newPlainText(null, ""));
			if(clipboardManager.hasPrimaryClip()) {
				ClipData.Item clearItem = clipboardManager.getPrimaryClip().getItemAt(0);
				clearItem.getText();
			}
		} catch(Exception ignored) {
		}
		// The decoded value is appended directly after the host, so a result such as "/a" opens
		// the host's /a page. An empty decode aborts.
		final String path = StringUtils.decodeBase64(jump);
		if(StringUtils.isEmpty(path)) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("检测到一个内容分享，是否打开？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Loads in the existing WebView, so the shared page joins normal back history.
				webView.loadUrl("http://" + host + path);
			}
		});
		builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});
		builder.show();
	}

	// APK 安装
	public void installApk(String apkFilePath) {
		Activity activity = hostActivity;
		// The callback overrides nothing, so install results are not acted on here.
		InstallHelper.InstallResultCallback apkInstallListener = new InstallHelper.InstallResultCallback() {
		};
		File apkFile;
		Intent apkInstallIntent;
		try {
			apkFile = new File(apkFilePath);
			// The APK file is made readable before the install intent is built from its path.
			StringUtils.makeReadable(apkFile);
			apkInstallIntent = InstallHelper.installIntent(activity, apkFilePath);
			ActivityResultCallback callback = new InstallHelper.InstallResult(activity, apkInstallListener);

			// 跳转到安装意图
			InstallHelper.startForResult(activity, apkInstallIntent, callback);
		} catch(Exception ex) {
			Toast.makeText(hostActivity, "安装失败 请在官方网站手动下载更新", Toast.LENGTH_SHORT).show();
		}
	}

	// 监听返回键
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Runs only for the back key once a WebView exists. Any other key, or back before setup,
		// falls to the final two-press exit rule.
		if(keyCode == KeyEvent.KEYCODE_BACK && webView != null) {
			// A back press during refresh cancels the spinner and the load, and consumes the
			// event.
			if(refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
				// 直接停止加载
				webView.stopLoading();
				return true;
			}
			// With quickExit on, two back presses within 1500 ms exit straight away, whatever the
			// history. Otherwise the time is recorded and normal handling continues.
			if(quickExit) {
				if(System.currentTimeMillis() - lastBackPressTime < 1500) {
					return super.onKeyUp(keyCode, event);
				}
				lastBackPressTime = System.currentTimeMillis();
			}
			if(webView.canGoBack()) {
				if(!StringUtils.isEmpty(baseUrl) && !Objects.equals(baseUrl, "/")) {
					WebBackForwardList webBackForwardList = webView.copyBackForwardList();
					// Without a usable history list, a plain goBack is used.
					if(webBackForwardList == null || webBackForwardList.getSize() == 0) {
						webView.goBack();
						return true;
					}
					int currentIndex = webBackForwardList.getCurrentIndex();
					String url = null;
					// Index currentIndex - 1 is the entry goBack would land on. If it is missing,
					// plain goBack is used.
					WebHistoryItem item = webBackForwardList.getItemAtIndex(currentIndex - 1);
					if(item != null) {
						url = item.getUrl();
					} else {
						webView.goBack();
						return true;
					}
					// Going back stays within one page type. For example, with pageType "index"
					// and a previous URL of type "index", it goes back; if the previous URL is of
					// another type, it goes home. A current type of "show" always goes back.
					if(Objects.equals(pageType, "show") || Objects.equals(UrlUtils.pageFromUrl(url), pageType)) {
						// 去上一页
						webView.goBack();
						return true;
					}
					// 上一页属于其他页面分类时 返回首页
					returnToHome();
					return true;
				} else {
					// Exits only if the previous back press was under 2000 ms ago; otherwise it
					// records the time and shows the prompt.
					if(System.currentTimeMillis() - lastBackPressTime < 2000) {
						return super.onKeyUp(keyCode, event);
					}
					lastBackPressTime = System.currentTimeMillis();
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					return true;
				}
			} else {
				// With no history left, a non-index page first goes home, and only the index page
				// allows the two-press exit.
				if(!Objects.equals(pageType, "index")) {
					// 返回首页
					returnToHome();
					return true;
				}
				if(System.currentTimeMillis() - lastBackPressTime < 2000) {
					return super.onKeyUp(keyCode, event);
				}
				lastBackPressTime = System.currentTimeMillis();
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				return true;
			}
		} else {
			if(System.currentTimeMillis() - lastBackPressTime < 2000) {
				return super.onKeyUp(keyCode, event);
			}
			lastBackPressTime = System.currentTimeMillis();
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			return true;
		}
	}

	// 返回首页
	public void returnToHome() {
		// History is cleared after starting the home load and pageType is forced to "index", so
		// the next back press with no history takes the exit path.
		webView.loadUrl(baseUrl);
		webView.clearHistory();
		pageType = "index";
		historyCleared = true;
	}

	// 禁止系统字体大小影响显示效果
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		// Any fontScale other than 1 is replaced on every call by a default configuration.
		// setToDefaults also resets the configuration's other fields.
		if(res.getConfiguration().fontScale != 1) {
			Configuration newConfig = new Configuration();
			newConfig.setToDefaults();
			res.updateConfiguration(newConfig, res.getDisplayMetrics());
		}
		return res;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Guarded because receiver may be null.
		if(receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	// 程序继续执行时
	@Override
	public void onResume() {
		super.onResume();

	}

	// 窗口状态变为焦点或非焦点时
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// 界面可使用时的判断
		boolean webViewAvailable = (host != null || webView != null);
		if(!webViewAvailable) {
			return;
		}
		// 窗口切回焦点时
		if(hasFocus) {
			// Rechecks the clipboard on regaining focus, so share text copied in another app is
			// picked up on return.
			checkClipboard();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first because clipboard checks, installs, dialogs and the bridge all go through
		// hostActivity.
		hostActivity = this;
		// Must run before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SharedPreferences prefs = getSharedPreferences("UltraSakura", MODE_PRIVATE);
		// Defaults to true and is written false only when the install-count request succeeds, so a
		// failed request is retried on the next launch.
		firstLaunch = prefs.getBoolean("isFirstIn", true);
		FrameLayout layout = new FrameLayout(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		splashView = new ImageView(this);
		splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		splashView.setBackgroundColor(hostActivity.getResources().getColor(R.color.splash_background_color));
		splashView.setImageResource(R.drawable.splash);
		// The splash is added first, so the refresh container sits above it in the frame.
		layout.addView(splashView);
		refreshLayout = new SwipeRefreshLayout(this);
		refreshLayout.setColorSchemeColors(
				hostActivity.getResources().getColor(R.color.refresh_color),
				Color.parseColor("#f53851"),
				Color.parseColor("#f66361")
		);
		refreshLayout.setProgressBackgroundColorSchemeResource(R.color.refresh_background_color);
		// The spinner starts active while the config request is pending; a back press in that
		// state cancels it.
		refreshLayout.setRefreshing(true);
		refreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
			@Override
			public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
				if(webView == null) {
					return false;
				}
				return webView.canScrollVertically(-1);
			}
		});
		refreshLayout.setOnRefreshListener(new RefreshListener(this));
		layout.addView(refreshLayout);
		packageName = hostActivity.getPackageName();
		// Split on a literal dot, because split takes a regex.
		String[] array = packageName.split("\\.");
		mark = array[array.length - 1];

		appTag = mark;
		String apiUrl = "http://config.example/" + mark;
		// Tagged with the activity, cached under "release" and retried up to 3 times. The response
		// body is passed to UrlUtils.pickRandom to choose the host.
		Request<String, ?> configRequest = new GetRequest<>(apiUrl);
		configRequest.tag(this);
		configRequest.cacheKey("release");
		configRequest.retryCount(3);

		configRequest.execute(new StringCallback() {
			@Override
			public void onCacheSuccess(Response<String> response) {
				String body = response.body();
				if(!StringUtils.isEmpty(body)) {
					String domainVal = UrlUtils.pickRandom(body);
					if(!StringUtils.isEmpty(domainVal)) {
						host = domainVal;
						setupWebView(MainActivity.this);
						return;
					}
				}
				Toast.makeText(getApplicationContext(), "网络错误，请检查网络或稍后再试", Toast.LENGTH_SHORT).show();
				MainActivity.this.finish();
			}

			@Override
			public void onSuccess(Response<String> response) {
				// Stays -1 without a raw response, so only an actual HTTP 200 continues.
				int responseCode = -1;
				final okhttp3.Response raw = response.getRawResponse();
				if(raw != null) {
					responseCode = raw.code();
				}
				if(responseCode == 200) {
					String body = response.body();
					if(!StringUtils.isEmpty(body)) {
						String domainVal = UrlUtils.pickRandom(body);
						if(!StringUtils.isEmpty(domainVal)) {
							host = domainVal;
							// 首次打开检测
							if(firstLaunch) {
								try {
									String installCountUrl = "http://" + host + "/install";
									Request<String, ?> initGet = new GetRequest<String>(installCountUrl);
									initGet.tag(this);
									initGet.retryCount(2);
									initGet.execute(new StringCallback() {
										@Override
										public void onSuccess(Response<String> response) {
											SharedPreferences.Editor editor = prefs.edit();
											editor.putBoolean("isFirstIn", false);
											editor.apply();
										}
									});
								} catch(Exception ignored) {
								}
							}
							setupWebView(MainActivity.this);
							return;
						}
					}
				}
				Toast.makeText(getApplicationContext(), "网络错误，请检查网络或稍后再试", Toast.LENGTH_SHORT).show();
				MainActivity.this.finish();
			}

			@Override
			public void onError(Response<String> response) {
				super.onError(response);

				final AlertDialog.Builder dialog = new AlertDialog.Builder(hostActivity);
				dialog.setTitle("提示信息").setMessage("网络错误，请检查网络或稍后再试").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(getApplicationContext(), "网络错误，请检查网络或稍后再试", Toast.LENGTH_SHORT).show();
						MainActivity.this.finish();
					}
				}).show();
			}
		});
		// The content view is set after the request starts; the WebView is added to refreshLayout
		// later, from a callback.
		setContentView(layout);
	}
}
