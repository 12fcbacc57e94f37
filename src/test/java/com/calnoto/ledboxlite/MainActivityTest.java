/*
 * Robolectric tests that set up MainActivity, take the WebView it shows as the first child of the
 * content view, and check how the page is loaded, the WebView settings, and the JavaScript bridge.
 * JUnit builds a new instance for each test, so the fields give every test a freshly set-up
 * activity. Bridge calls that need the activity's main thread go through call. The destroy test
 * ends its activity without affecting the others.
 */
package com.calnoto.ledboxlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  private final MainActivity activity = controller.get();
  /**
   * The cast expects the WebView as child zero of the content view; any other layout fails here
   * with a ClassCastException.
   */
  private final WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

  private MainActivity.Actions bridge() {
    // Gives null when nothing is registered under this name, which the destroy test relies on.
    return (MainActivity.Actions) shadowOf(view).getJavascriptInterface("SirinAndroid");
  }

  // The bridge is called off the main thread, as Android does, while this thread runs the main looper.
  private boolean call(Callable<Boolean> action) throws Exception {
    FutureTask<Boolean> task = new FutureTask<>(action);
    new Thread(task).start();
    while (!task.isDone()) shadowOf(Looper.getMainLooper()).idle();
    // Any exception thrown inside the bridge surfaces here wrapped in an ExecutionException.
    return task.get();
  }

  @Test public void opensTheBundledPageLockedDown() throws Exception {
    String html;
    try (InputStream in = activity.getAssets().open("index.html")) { html = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    ShadowWebView.LoadDataWithBaseURL load = shadowOf(view).getLastLoadDataWithBaseURL();
    // The asset is loaded as data under a base URL on the reserved invalid domain, not fetched by
    // address.
    assertEquals("https://ledboxlite.invalid/", load.baseUrl);
    assertEquals(html, load.data);
    WebSettings settings = view.getSettings();
    assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getBlockNetworkLoads());
    assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
    // A true result means the client refuses to navigate the page to an outside address.
    assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/"));
  }

  @Test public void copiesTextToTheClipboard() throws Exception {
    assertTrue(call(() -> bridge().copyText("2 m²")));
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("2 m²", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertFalse(bridge().copyText(null));
    assertFalse(bridge().copyText(""));
  }

  @Test public void sharesToWhatsappBusinessWhenOnlyItIsInstalled() throws Exception {
    // With activity checking on, starting an intent that no installed activity resolves fails, so
    // this first share must return false.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertFalse(call(() -> bridge().shareWhatsapp("2 m²")));
    ComponentName business = new ComponentName("com.whatsapp.w4b", "com.whatsapp.w4b.Share");
    IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("text/plain");
    // A fake share activity accepting plain-text sends is registered so the same call can now
    // resolve.
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(business);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(business, filter);
    assertTrue(call(() -> bridge().shareWhatsapp("2 m²")));
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("text/plain", sent.getType());
    assertEquals("com.whatsapp.w4b", sent.getPackage());
    assertEquals("2 m²", sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test public void detachesTheBridgeWhenDestroyed() {
    // Destroying the activity must also unregister the interface from the view.
    controller.destroy();
    assertNull(shadowOf(view).getJavascriptInterface("SirinAndroid"));
  }
}
