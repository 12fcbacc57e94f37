/*
 * Shows a bundled HTML calculator page in a locked-down WebView and lets the page's script copy
 * text or share it to WhatsApp. onCreate reads index.html from assets and turns on script and DOM
 * storage but turns off file, content and network loads. It also blocks navigation and registers
 * an Actions bridge named SirinAndroid. Each bridge method checks its text, then passes the work
 * to runAction. onDestroy detaches the bridge and destroys the view.
 */
package com.calnoto.ledboxlite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public final class MainActivity extends Activity {
  private WebView view;

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    final String html;
    try (InputStream in = getAssets().open("index.html")) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
      // The bytes are decoded only after the whole file is read, so a multi-byte UTF-8 character
      // split across two 8192-byte chunks still decodes correctly.
      html = out.toString("UTF-8");
    } catch (Exception e) {
      // A failed read or decode ends here. A plain text notice is shown and onCreate returns
      // before the WebView is created, so view stays null, which onDestroy checks.
      TextView fallback = new TextView(this);
      fallback.setText("Ledbox hesaplama ekranı yüklenemedi.");
      setContentView(fallback);
      return;
    }
    view = new WebView(this);
    // On API 35 and later, the decor view pads itself by the system bar, cutout and keyboard
    // insets and consumes them, which keeps the page clear of those areas.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      getWindow().getDecorView().setOnApplyWindowInsetsListener((v, i) -> {
        Insets b = i.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        v.setPadding(b.left, b.top, b.right, b.bottom);
        return WindowInsets.CONSUMED;
      });
    }
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setBlockNetworkLoads(true);
    view.setWebChromeClient(new WebChromeClient());
    // Every navigation away from the bundled page is blocked.
    view.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
      @Override @SuppressWarnings("deprecation") public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
    });
    view.addJavascriptInterface(new Actions(), "SirinAndroid");
    setContentView(view);
    // The page gets an https origin under the reserved .invalid domain, which gives it a fixed
    // origin for DOM storage while network loads stay blocked.
    view.loadDataWithBaseURL("https://ledboxlite.invalid/", html, "text/html", "UTF-8", null);
  }

  // Runs the action on the main thread and waits at most two seconds for its result.
  private boolean runAction(Callable<Boolean> action) {
    FutureTask<Boolean> task = new FutureTask<>(action);
    new Handler(Looper.getMainLooper()).post(task);
    // A timeout, an interruption or an exception thrown by the action all return false, and the
    // task is cancelled without interrupting it if it is still running.
    try { return task.get(2L, TimeUnit.SECONDS); } catch (Exception e) { task.cancel(false); return false; }
  }

  @Override
  protected void onDestroy() {
    if (view != null) {
      view.removeJavascriptInterface("SirinAndroid");
      view.destroy();
    }
    super.onDestroy();
  }

  public class Actions {
    @JavascriptInterface public boolean copyText(String text) {
      // Null, empty, or longer than 120,000 characters is rejected before any main-thread work;
      // text of 120,001 characters returns false at once.
      if (text == null || text.isEmpty() || text.length() > 120_000) return false;
      return runAction(() -> {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Ledbox", text));
        return true;
      });
    }

    @JavascriptInterface public boolean shareWhatsapp(String text) {
      if (text == null || text.isEmpty() || text.length() > 120_000) return false;
      return runAction(() -> {
        // Tries WhatsApp first, then WhatsApp Business.
        for (String packageName : new String[] {"com.whatsapp", "com.whatsapp.w4b"}) {
          try {
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(packageName);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // If a package is not installed, startActivity throws ActivityNotFoundException and
            // the loop tries the next one, so false means neither app accepted the text.
            startActivity(intent);
            return true;
          } catch (ActivityNotFoundException ignored) {}
        }
        return false;
      });
    }
  }
}
