/*
 * Shows the phone's photos and videos in a grid, with a photos tab, an albums tab, a type filter,
 * text and smart search, multi-select bulk tag editing, and export and import of tag corrections
 * as JSON. onStart calls refreshAccess, which checks the media permission and starts reload;
 * reload runs MediaLoader on the single-thread executor and stores the list in all and
 * Shared.cache. refilter then builds grid rows on the same executor: month headers, album tiles,
 * or a ranked hybrid search through runSearch and publishSearch. applyRows hands the rows to
 * GridAdapter on the UI thread. The filterGen counter discards results that a newer refilter has
 * superseded. A content observer and a once-a-second check of the idx_gen preference trigger
 * debounced reloads and refresh the tag chips.
 */
package net.fenmeno.gallery;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends Activity {

  /**
   * Request codes. REQ_MEDIA and REQ_LOCATION come back through onRequestPermissionsResult.
   * REQ_TAGS_OUT and REQ_TAGS_IN come back through onActivityResult from the document pickers.
   */
  private static final int REQ_MEDIA = 41;
  private static final int REQ_LOCATION = 42;
  private static final int REQ_TAGS_OUT = 43;
  private static final int REQ_TAGS_IN = 44;

  // Export JSON held while the save picker is open.
  private String pendingTagsJson;
  /**
   * Each keystroke restarts this delay, so a burst of typing produces one refilter, 200 ms after
   * the last change.
   */
  private static final long SEARCH_DEBOUNCE_MS = 200;
  /**
   * Media observer callbacks and idx_gen changes restart this 600 ms window, so a batch of changes
   * causes a single load.
   */
  private static final long RELOAD_DEBOUNCE_MS = 600;

  // Saved instance state keys.
  private static final String S_TAB = "tab";
  private static final String S_ALBUM = "album";
  private static final String S_QUERY = "query";
  private static final String S_TYPE = "type";
  private static final String S_ASKED = "asked";
  private static final String S_TAGS = "tags";

  /**
   * Carries the debounce runnables, the tick and the undo bar timeout; onDestroy removes all of
   * its callbacks in one call.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  /**
   * Single thread for media loading, filtering, search ranking and tag lookups. Tasks run one at a
   * time in the order they were submitted.
   */
  private ExecutorService executor;

  private RecyclerView grid;
  private GridAdapter adapter;
  private EditText search;
  /**
   * msgPanel overlays the grid with status text and buttons; albumBar appears only inside an
   * opened album; limitedBar appears only with partial media access.
   */
  private LinearLayout msgPanel, albumBar, limitedBar;
  // Multi-select: photo ids, UI thread only.
  private final LinkedHashSet<Long> sel = new LinkedHashSet<>();
  /**
   * Visible exactly while sel is non-empty; toggleSel and clearSel keep it in step.
   */
  private LinearLayout selBar;
  private TextView selText;
  private TextView msgText, msgPrimary, msgSettings, albumTitle;
  private TextView tabPhotos, tabAlbums;
  /**
   * Its span count switches between itemSpan and albumSpan in applyRows, and the header span
   * lookup reads it back so that headers fill the whole row.
   */
  private GridLayoutManager layout;

  private int tab; // 0 photos, 1 albums
  private String album; // null = album list; else = inside that album

  /**
   * Whole library from the last successful load, or Shared.cache at creation. It is replaced
   * rather than edited, so a background task can keep iterating the reference it captured.
   */
  private List<Item> all = new ArrayList<>();
  /**
   * Items currently on screen. Row.index and the top-strip positions index into this list, so it
   * is swapped in the same UI-thread step as the rows in applyRows.
   */
  private List<Item> shown = new ArrayList<>();

  /**
   * chips[i] selects type filter i + 1, which leaves 0 for "all types".
   */
  private TextView[] chips;
  /**
   * One-line smart-search status under the chips; tapping it opens SmartPanel.
   */
  private TextView smartLine;
  // Ids of the last search's results that matched by text; they get a "T" badge.
  private volatile Set<Long> textHits = Collections.emptySet();
  /**
   * Copies the typed text into query only when the debounce fires, so query lags the field by up
   * to SEARCH_DEBOUNCE_MS.
   */
  private final Runnable searchRunnable = new Runnable() {
    @Override public void run() {
      query = pendingQuery;
      refilter();
    }
  };
  private int typeFilter; // 0 = all
  private String query = "";
  private String pendingQuery = "";
  /**
   * Persisted under the "group" preference. It only affects search results: sort order and month
   * headers in the "All results" list.
   */
  private boolean groupByDate = true;
  // Scroll the grid to top on the next apply (tab/album/filter change);
  // not on background reloads, which keep the position.
  private boolean scrollTopNext;

  // Smart search: the query vector is computed on its own single-thread executor.
  private SmartSearch smart;
  /**
   * Download card for the search model; updateSmartChrome shows it while the model is not
   * installed.
   */
  private LinearLayout modelCard;
  private TextView modelText;
  private ProgressBar modelBar;
  private TextView modelButton;
  private HorizontalScrollView tagBar;
  private LinearLayout tagRow;
  /**
   * Second single thread for computing query vectors, so a slow embedding does not hold up
   * filtering queued on executor.
   */
  private ExecutorService semExecutor;
  private long lastGen = -1; // idx_gen seen at the last tick
  /**
   * Fires after the reload debounce. It does nothing without media access, so a media change seen
   * while access is missing starts no query.
   */
  private final Runnable reloadRunnable = new Runnable() {
    @Override public void run() {
      if (accessState() != ACCESS_NONE) reload();
    }
  };

  // Once-a-second refresh of the smart-search chrome while the activity is started.
  private boolean ticking;
  /**
   * Reschedules itself every second. The ticking flag stops the loop between onStop and onStart,
   * and onStart removes any queued copy before posting, so only one loop runs.
   */
  private final Runnable tickRunnable = new Runnable() {
    @Override public void run() {
      if (!ticking || isDestroyed()) return;
      updateSmartChrome();
      main.postDelayed(this, 1000);
    }
  };

  /**
   * Registered in onCreate and unregistered in onDestroy; its callbacks run on the main handler.
   */
  private ContentObserver observer;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Both executors and SmartSearch are created before buildUi, whose listeners and adapters use
    // them.
    executor = Executors.newSingleThreadExecutor();
    semExecutor = Executors.newSingleThreadExecutor();
    smart = new SmartSearch(this);
    groupByDate = ModelState.prefs(this).getBoolean("group", true);
    // Keep the keyboard hidden when the activity opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    // Restores state before buildUi, so the search field and chips are built with the restored
    // query and type. The saved query is the typed text, so query and pendingQuery both take it.
    if (savedInstanceState != null) {
      tab = savedInstanceState.getInt(S_TAB, 0);
      album = savedInstanceState.getString(S_ALBUM);
      query = savedInstanceState.getString(S_QUERY, "");
      pendingQuery = query;
      typeFilter = savedInstanceState.getInt(S_TYPE, 0);
      askedForPermission = savedInstanceState.getBoolean(S_ASKED, false);
      pendingTagsJson = savedInstanceState.getString(S_TAGS);
    }
    // updateChrome styles views that buildUi creates, so it must come after it.
    buildUi();
    updateChrome();
    // Recreated inside an album: re-register the system back callback so that back leaves the
    // album on Android 13+.
    if (album != null) setAlbumBackCallback(true);

    // Media changes: debounced reload of the library and a hint to the indexer.
    observer = new ContentObserver(main) {
      @Override public void onChange(boolean selfChange) {
        scheduleReload();
        SmartIndex.onMediaChanged(MainActivity.this);
      }
    };
    // Three URIs are watched, each including descendants. Every change lands in onChange, and
    // scheduleReload collapses them into one load.
    ContentResolver cr = getContentResolver();
    cr.registerContentObserver(MediaStore.Files.getContentUri("external"), true, observer);
    cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);

    SmartIndex.schedule(this);
    SmartIndex.resume(this);
    // Handles the launching intent; later intents go through onNewIntent.
    testHooks(getIntent());

    // A list left in Shared.cache by an earlier instance is shown at once, before onStart's access
    // check. refreshAccess clears it if access has since been withdrawn.
    List<Item> cache = Shared.cache;
    if (cache != null) {
      all = cache;
      refilter();
    }
  }

  // Access state of the last load; -1 forces the next refreshAccess to load.
  private int lastAccess = -1;

  @Override protected void onStart() {
    super.onStart();
    // Returning from the settings screen is not a broadcast: check on start.
    refreshAccess();
    // While the media dialog is open the location request waits; onRequestPermissionsResult asks
    // for it after the media answer, so two dialogs are not requested together.
    if (!permissionPending) askLocationOnce();
    ticking = true;
    // Removing before posting keeps a single tick loop when onStart runs again without a full
    // stop.
    main.removeCallbacks(tickRunnable);
    main.post(tickRunnable);
  }

  @Override protected void onStop() {
    ticking = false;
    main.removeCallbacks(tickRunnable);
    // Calls releaseText on the shared ClipEngine while the activity is hidden. A RuntimeException
    // there is swallowed so onStop still reaches super.
    try { ClipEngine.get(this).releaseText(); } catch (RuntimeException e) { /* not fatal */ }
    super.onStop();
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putInt(S_TAB, tab);
    out.putString(S_ALBUM, album);
    // Save the typed text, not the debounced query.
    out.putString(S_QUERY, pendingQuery);
    out.putInt(S_TYPE, typeFilter);
    out.putBoolean(S_ASKED, askedForPermission);
    // Keeping the prepared export lets the REQ_TAGS_OUT result still find its JSON after the
    // activity was recreated while the save picker was open.
    out.putString(S_TAGS, pendingTagsJson);
  }

  /**
   * Set by requestAccess. Once true, refreshAccess shows the permission message instead of asking
   * again on its own. It is saved in the state, so a rotation does not ask twice.
   */
  private boolean askedForPermission;
  // Between firing the permission dialog and its answer.
  private boolean permissionPending;

  @Override protected void onDestroy() {
    // Drops every pending debounce, tick and undo close, so none of them runs against a destroyed
    // activity.
    main.removeCallbacksAndMessages(null);
    if (observer != null) getContentResolver().unregisterContentObserver(observer);
    setAlbumBackCallback(false);
    // After shutdown, bg's execute throws RejectedExecutionException, which bg swallows, so late
    // callers are dropped quietly.
    if (executor != null) executor.shutdownNow();
    if (semExecutor != null) semExecutor.shutdownNow();
    super.onDestroy();
  }

  // Level by level: album -> search text -> tab -> exit.
  @Override public void onBackPressed() {
    if (album != null) { leaveAlbum(); return; }
    // The null check covers a back press before buildUi. Clearing the text goes through the
    // TextWatcher, so the debounced search also resets query.
    if (search != null && search.getText().length() > 0) {
      search.setText("");
      return;
    }
    if (tab != 0) { setTab(0); return; }
    super.onBackPressed();
  }

  private boolean granted(final String perm) {
    return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
  }

  private boolean hasFullAccess() {
    // On Android 13+ either READ_MEDIA_IMAGES or READ_MEDIA_VIDEO counts as full access; older
    // versions use the single storage permission.
    if (Build.VERSION.SDK_INT >= 33)
      return granted(permission.READ_MEDIA_IMAGES) || granted(permission.READ_MEDIA_VIDEO);
    return granted(permission.READ_EXTERNAL_STORAGE);
  }

  // Android 14+ only: the user may allow just a selection of photos and videos.
  private boolean hasLimitedAccess() {
    return Build.VERSION.SDK_INT >= 34
        && granted(permission.READ_MEDIA_VISUAL_USER_SELECTED);
  }

  private static final int ACCESS_NONE = 0;
  private static final int ACCESS_FULL = 1;
  private static final int ACCESS_LIMITED = 2;

  /**
   * Full access is checked first, so a phone holding both full and user-selected grants reports
   * ACCESS_FULL.
   */
  private int accessState() {
    if (hasFullAccess()) return ACCESS_FULL;
    if (hasLimitedAccess()) return ACCESS_LIMITED;
    return ACCESS_NONE;
  }

  // Main thread. Decides what to show and starts a load when the access mode changed.
  private void refreshAccess() {
    final int access = accessState();

    // Without access the loaded list and the shared cache are dropped, so nothing from earlier
    // access stays on screen. The first time the dialog is requested automatically; after that the
    // message with buttons is shown.
    if (access == ACCESS_NONE) {
      lastAccess = ACCESS_NONE;
      all = new ArrayList<>();
      Shared.cache = null;
      refilter();
      if (!askedForPermission && !permissionPending) requestAccess();
      else showPermissionMessage();
      return;
    }

    // Runs on every start with access, so the limited-access banner follows a change made in the
    // settings screen.
    updateLimitedBar();

    // Already loaded in this mode: leave the user's place alone.
    if (loadedOnce && access == lastAccess) return;
    // Example: the user switches from selected photos to full access in the settings screen.
    // access changes from 2 to 1, so the library is loaded again.
    lastAccess = access;
    reload();
  }

  /**
   * Both flags are set before the dialog. permissionPending is cleared in
   * onRequestPermissionsResult. The "Pick more" button also calls this to widen a partial
   * selection.
   */
  private void requestAccess() {
    askedForPermission = true;
    permissionPending = true;
    final String[] perms;
    // On Android 14+ the user-selected permission is included, so the system dialog can offer a
    // partial selection.
    if (Build.VERSION.SDK_INT >= 34)
      perms = new String[] { permission.READ_MEDIA_IMAGES, permission.READ_MEDIA_VIDEO,
          permission.READ_MEDIA_VISUAL_USER_SELECTED };
    else if (Build.VERSION.SDK_INT >= 33)
      perms = new String[] { permission.READ_MEDIA_IMAGES, permission.READ_MEDIA_VIDEO };
    else
      perms = new String[] { permission.READ_EXTERNAL_STORAGE };
    requestPermissions(perms, REQ_MEDIA);
  }

  /**
   * Posts the toast to the UI thread, so export, import and apply threads can call it directly.
   */
  private void say(final String s) {
    runOnUiThread(() -> Toast.makeText(this, s, Toast.LENGTH_LONG).show());
  }

  // Content fingerprint of a file, used to match tag corrections across phones.
  // Files over 64 KB get a second stream.
  private String fp(final Item it) throws Exception {
    Uri uri = Uri.parse(it.uri);
    // The first stream is passed as the main input. A second stream is opened only when the size
    // exceeds TagSidecar.CHUNK, so a file of exactly CHUNK bytes uses one stream. Both streams are
    // closed on every path.
    try (InputStream in = getContentResolver().openInputStream(uri)) {
      InputStream first = null;
      boolean reopened = it.size > TagSidecar.CHUNK;
      if (reopened)
        first = getContentResolver().openInputStream(uri);
      try {
        return TagSidecar.fingerprint(in, first, it.size);
      } finally {
        if (first != null) first.close();
      }
    }
  }

  // ---- Export: tag corrections as JSON in a place the user picks. ----

  void exportTags() {
    // Copied on the UI thread, so the export thread iterates a stable list even if reload replaces
    // all meanwhile.
    final List<Item> snapshot = new ArrayList<>(all);
    new Thread(() -> {
      try {
        Map<Long, Item> byId = new HashMap<>();
        for (Item it : snapshot) byId.put(it.id, it);
        Map<Long, TagSidecar.Entry> entries = new LinkedHashMap<>();
        // Each row is read as a Long id, two Strings and a Long. Several rows for the same photo
        // are merged into one Entry, which keeps its insertion order in the LinkedHashMap.
        for (Object[] r : EmbedStore.get(this).fixRows()) {
          long id = (Long) r[0];
          Item it = byId.get(id);
          if (it == null) continue; // fixed photo no longer in the library
          TagSidecar.Entry e = entries.get(id);
          if (e == null) {
            // The fingerprint is computed once per photo, the first time its id appears; later
            // rows only add fixes.
            try { e = new TagSidecar.Entry(fp(it), it.name, it.size, it.dateMillis); }
            catch (Exception ex) { continue; } // unreadable file: skipped
            entries.put(id, e);
          }
          e.fixes.add(new TagSidecar.Fix((String) r[1], (String) r[2], (Long) r[3]));
        }
        if (entries.isEmpty()) {
          say("No tag corrections to export yet.");
          return;
        }
        // The JSON is parked in the field until the save picker returns under REQ_TAGS_OUT.
        pendingTagsJson = TagSidecar.toJson(new ArrayList<>(entries.values()),
            System.currentTimeMillis());
        runOnUiThread(() -> {
          // The picker suggests the file name; the chosen location comes back to onActivityResult.
          Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE)
              .setType("application/json")
              .putExtra(Intent.EXTRA_TITLE, "pgallery-tags.json");
          try { startActivityForResult(i, REQ_TAGS_OUT); }
          catch (RuntimeException e) { say("No place to save files on this phone."); }
        });
      } catch (RuntimeException e) {
        say("Export failed: " + e.getMessage());
      }
    }, "tags-export").start();
  }

  // ---- Import: pick file -> parse -> match by fingerprint -> plan -> confirm -> apply. ----

  void importTags() {
    // Any MIME type is accepted, so a file whose type the picker does not recognise can still be
    // chosen; parse decides whether it is valid.
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*");
    try { startActivityForResult(i, REQ_TAGS_IN); }
    catch (RuntimeException e) { say("No file picker on this phone."); }
  }

  @Override protected void onActivityResult(int req, int code, Intent data) {
    super.onActivityResult(req, code, data);
    // Only the two document-picker codes are handled here. A cancelled pick or a result with no
    // URI ends the flow without a message.
    if (req != REQ_TAGS_OUT && req != REQ_TAGS_IN) return;
    if (code != RESULT_OK || data == null || data.getData() == null) return;
    final Uri uri = data.getData();
    // Snapshot taken on the UI thread for the import matching below.
    final List<Item> snapshot = new ArrayList<>(all);

    if (req == REQ_TAGS_OUT) {
      // The JSON is taken and the field cleared before writing, so a repeated result finds null
      // and returns.
      final String json = pendingTagsJson;
      pendingTagsJson = null;
      if (json == null) return;
      new Thread(() -> {
        // Mode "wt" truncates the target, so overwriting a longer older export leaves no trailing
        // bytes.
        try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
          out.write(json.getBytes("UTF-8"));
          say("Tags saved. Import them on any phone with P-Gallery: "
              + "Smart search \u2192 Import tags.");
        } catch (Exception e) {
          say("Couldn't save: " + e.getMessage());
        }
      }, "tags-save").start();
      return;
    }

    new Thread(() -> {
      try {
        // Reads in 8 KB chunks. Once the buffer passes 20 × 1024 × 1024 = 20,971,520 bytes, it
        // throws; the outer catch turns that into "Import failed: file too big".
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
          byte[] b = new byte[8192];
          int n;
          while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
            if (buf.size() > 20 * 1024 * 1024)
              throw new IllegalArgumentException("file too big");
          }
        }
        List<TagSidecar.Entry> entries = TagSidecar.parse(buf.toString("UTF-8"));
        // Match by size first so only candidates get fingerprinted.
        Set<Long> sizes = new HashSet<>();
        for (TagSidecar.Entry e : entries) sizes.add(e.size);
        // Maps fingerprint to local id. Two identical local files give the same key, and the later
        // item in the snapshot wins.
        Map<String, Long> localFp = new HashMap<>();
        for (Item it : snapshot) {
          if (!sizes.contains(it.size)) continue;
          try { localFp.put(fp(it), it.id); } catch (Exception ignore) { /* skip */ }
        }
        EmbedStore store = EmbedStore.get(this);
        // The plan weighs the parsed entries against the local fingerprints and the fixes already
        // stored, grouped per photo, and returns the rows to apply plus a summary text.
        TagSidecar.Result result = TagSidecar.plan(entries, localFp, TagSidecar.group(store.fixRows()));
        runOnUiThread(() -> {
          // An empty plan still shows its summary, so the user learns why nothing changed.
          if (result.apply.isEmpty()) {
            new AlertDialog.Builder(this)
                .setTitle("Import tags")
                .setMessage("Nothing to change: " + result.summary)
                .setPositiveButton("OK", null).show();
            return;
          }
          new AlertDialog.Builder(this)
              .setTitle("Import tags?")
              .setMessage(result.summary)
              .setPositiveButton("Import", (d, w) -> new Thread(() -> {
                for (Object[] row : result.apply)
                  store.setFix((Long) row[0], (String) row[1], (String) row[2]);
                bumpIndexGen();
                say(result.apply.size() + " tag corrections imported.");
                runOnUiThread(this::refreshTagChips);
              }, "tags-apply").start())
              .setNegativeButton("Cancel", null).show();
        });
      } catch (Exception e) {
        say("Import failed: " + e.getMessage());
      }
    }, "tags-import").start();
  }

  @Override public void onRequestPermissionsResult(final int req, final String[] perms, final int[] res) {
    super.onRequestPermissionsResult(req, perms, res);
    // Any answer to the location request starts an indexing run; media results continue below.
    if (req == REQ_LOCATION) { SmartIndex.runNow(this); return; }
    if (req != REQ_MEDIA) return;
    permissionPending = false;
    // Force a load even if the access mode looks unchanged.
    lastAccess = -1;
    refreshAccess();
    // After the media answer the location request may follow; it returns early without media
    // access or if asked before.
    askLocationOnce();
  }

  // Asks for media location once; the flag is written whatever the answer.
  private void askLocationOnce() {
    // Without media access there is nothing whose location could be read.
    if (accessState() == ACCESS_NONE) return;
    if (granted(permission.ACCESS_MEDIA_LOCATION)) return;
    SharedPreferences p = ModelState.prefs(this);
    // The asked_loc flag lives in preferences, so the request happens at most once across
    // launches, whatever the user answers.
    if (p.getBoolean("asked_loc", false)) return;
    p.edit().putBoolean("asked_loc", true).apply();
    requestPermissions(new String[] { permission.ACCESS_MEDIA_LOCATION }, REQ_LOCATION);
  }

  private void openAppSettings() {
    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", getPackageName(), null));
    // Opens the app's system details page; if no activity handles it, the tap does nothing.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try { startActivity(i); } catch (RuntimeException ignored) { }
  }

  // Runs on the background executor; tasks after shutdown are dropped.
  private void bg(final Runnable r) {
    try { executor.execute(r); } catch (RejectedExecutionException ignored) { }
  }

  private boolean loading; // query in flight
  private boolean reloadAgain; // another load was requested while one ran
  // Whether a load has finished this run.
  private boolean loadedOnce;

  // Debounced reload: bursts of media changes become one load.
  private void scheduleReload() {
    // Each call removes the pending run and posts a new one. Example: changes at 0, 300 and 500 ms
    // give one reload at 1100 ms.
    main.removeCallbacks(reloadRunnable);
    main.postDelayed(reloadRunnable, RELOAD_DEBOUNCE_MS);
  }

  // Main thread only. One query in flight; requests during it produce exactly
  // one more pass at the end.
  private void reload() {
    // Example: three reload calls during a running load only set reloadAgain; one extra pass
    // follows when the load finishes.
    if (loading) { reloadAgain = true; return; }
    loading = true;
    // The loading message appears only for the first load with an empty list; otherwise the
    // current grid stays visible during the reload.
    if (!loadedOnce && all.isEmpty()) showMessage("Loading your photos...", false, false, null);

    final ContentResolver cr = getContentResolver();
    bg(new Runnable() {
      @Override public void run() {
        // If the store throws, exif becomes null and taken stays null unless takenAll had already
        // returned. The media load still runs with whatever was read.
        Map<Long, Long> taken = null;
        Map<Long, String> exif;
        try {
          EmbedStore embed = EmbedStore.get(MainActivity.this);
          taken = embed.takenAll();
          exif = embed.exifTextAll();
        } catch (RuntimeException e) {
          exif = null;
        }
        List<Item> fresh;
        try {
          fresh = MediaLoader.load(cr, taken);
          if (exif != null) {
            // exif text is attached by id; photos without an entry get null.
            for (Item it : fresh) it.exifText = exif.get(it.id);
          }
        } catch (RuntimeException e) {
          fresh = null;
        }

        // A null result marks a failed load, which shows the retry message instead of emptying the
        // grid.
        final List<Item> result = fresh;
        runOnUiThread(() -> {
          if (isDestroyed()) return;
          // loading is cleared only here on the UI thread, so the guard in reload covers the whole
          // load including applying it.
          loading = false;
          if (result == null) {
            showMessage("P-Gallery could not read your photos. Please try again.", true, false,
                "Try again");
          } else {
            all = result;
            // Also published to Shared.cache, so a new instance can show the list at once.
            Shared.cache = result;
            loadedOnce = true;
            updateLimitedBar();
            refilter();
          }
          // Runs the one queued pass after this result has been applied.
          if (reloadAgain) {
            reloadAgain = false;
            reload();
          }
        });
      }
    });
  }

  // Bumped by every refilter. Work whose generation is no longer current is
  // dropped and never touches the UI.
  private final AtomicInteger filterGen = new AtomicInteger();

  private void refilter() {
    // The generation and every input are captured on the UI thread, so the background work uses
    // one consistent set of values.
    final int gen = filterGen.incrementAndGet();
    final List<Item> src = all;
    final String q = query;
    final int type = typeFilter;
    final String alb = album;
    // Non-empty search outside the album list takes the hybrid path.
    final boolean albums = (tab == 1 && alb == null);
    // Example: tab 1 with no album is the album list and never uses hybrid search; tab 0 with
    // query " cat " takes the hybrid path with "cat". A query of only spaces takes the plain path.
    final boolean hybrid = !albums && !q.trim().isEmpty();
    bg(new Runnable() {
      @Override public void run() {
        if (gen != filterGen.get()) return; // superseded before we started
        if (hybrid) {
          runSearch(gen, src, q.trim(), type, alb);
          return;
        }
        final List<Item> out = new ArrayList<>();
        for (Item it : src) {
          // Inside an album only items whose bucket equals the album name pass.
          if (alb != null && !alb.equals(it.bucket)) continue;
          if (!SearchFilter.matchesType(it, type)) continue;
          if (!SearchFilter.matches(it, q)) continue;
          out.add(it);
        }

        final List<Row> rows = new ArrayList<>();
        if (albums) {
          // The album list groups the filtered items and makes one row per album.
          for (Album a : Album.group(out)) rows.add(Row.album(a));
        } else {
          // A month header is added each time an item's month key differs from the previous
          // item's, so a date-ordered list gets one header per month. Row.item(i) indexes into
          // out, which becomes shown.
          ZoneId zone = ZoneId.systemDefault();
          int last = Integer.MIN_VALUE;
          for (int i = 0; i < out.size(); i++) {
            Item it = out.get(i);
            int mk = Fmt.monthKey(it.dateMillis, zone);
            if (mk != last) {
              rows.add(Row.header(Fmt.monthTitle(it.dateMillis, zone)));
              last = mk;
            }
            rows.add(Row.item(i));
          }
        }

        runOnUiThread(new Runnable() {
          @Override public void run() {
            // Checked again on the UI thread: a newer refilter may have started while this one
            // ran.
            if (isDestroyed() || gen != filterGen.get()) return;
            shown = out;
            // The plain filter has no text hits, so "T" badges from an earlier search are cleared.
            textHits = Collections.emptySet();
            applyRows(rows, albums);
          }
        });
      }
    });
  }

  // Hybrid search on the executor: text matches, tags and, when the model is
  // installed, the cached query vector. A missing vector is computed afterwards
  // on the semantic executor and the results are published again.
  private void runSearch(final int gen, final List<Item> src, final String q,
                         final int type, final String alb) {
    // The pool applies only the album and type filters; whether an item matches the query is left
    // to the ranker.
    final List<Item> pool = new ArrayList<>();
    for (Item it : src) {
      if (alb != null && !alb.equals(it.bucket)) continue;
      if (!SearchFilter.matchesType(it, type)) continue;
      pool.add(it);
    }
    boolean installed = ModelState.isInstalled(this);
    Set<Long> raw;
    // OCR matches for the query; a store failure gives an empty set, so search still works on
    // names and tags.
    try { raw = EmbedStore.get(this).ocrMatch(q); } catch (RuntimeException e) { raw = new HashSet<>(); }
    final Set<Long> ocrHits = raw;
    SmartSearch.Snapshot snap = null;
    float[] qv = null;
    // Smart data is read only with the model installed. A failure falls back to null snapshot and
    // vector, which leaves ranking to text, name and OCR.
    if (installed) {
      try {
        snap = smart.snapshot();
        qv = smart.cachedEmbed(q);
      } catch (RuntimeException e) {
        snap = null;
        qv = null;
      }
    }

    // Results are published at once, before any embedding, so text and tag hits appear without
    // waiting for the model.
    publishSearch(gen, pool, q, qv, ocrHits, snap);

    // A second pass runs only when a snapshot exists but no cached vector did. The generation is
    // checked before and after embedding, so a superseded query neither computes nor publishes.
    if (snap != null && qv == null) {
      final SmartSearch.Snapshot snap2 = snap;
      try {
        semExecutor.execute(new Runnable() { @Override public void run() {
          if (gen != filterGen.get()) return;
          float[] v = smart.embed(q);
          if (v == null || gen != filterGen.get()) return;
          publishSearch(gen, pool, q, v, ocrHits, snap2);
        } });
      } catch (RejectedExecutionException ignore) { /* shut down */ }
    }
  }

  // Ranks the pool and builds the rows: top results, then all results.
  private void publishSearch(final int gen, final List<Item> pool, final String q,
                             final float[] qv, final Set<Long> ocrHits,
                             final SmartSearch.Snapshot snap) {
    List<HybridRanker.Cand> cands = new ArrayList<>(pool.size());
    Map<Long, Item> byId = new HashMap<>();
    for (Item it : pool) {
      byId.put(it.id, it);
      // Vectors and tags are looked up by id in the snapshot; without a snapshot both are null.
      float[] vec = snap == null ? null : snap.vecs.get(it.id);
      List<String> tg = snap == null ? null : snap.tags.get(it.id);
      // Text searched for each item: the lowercased album name, a space, then the exif text when
      // present.
      String hay = it.bucket.toLowerCase(Locale.ROOT) + " "
          + (it.exifText == null ? "" : it.exifText);
      HybridRanker.Cand cand = new HybridRanker.Cand(it.id, it.name, it.dateMillis, vec, tg,
          ocrHits.contains(it.id), hay);
      // Rejected and user tags are assigned only when the snapshot has entries for this id;
      // otherwise the candidate keeps the ranker's own defaults.
      if (snap != null && snap.rejected != null) {
        List<String> rejected = snap.rejected.get(it.id);
        if (rejected != null) cand.rejected = rejected;
      }
      if (snap != null && snap.userTags != null) {
        List<String> own = snap.userTags.get(it.id);
        if (own != null) cand.userTags = own;
      }
      cands.add(cand);
    }
    List<HybridRanker.Hit> hits = HybridRanker.rank(q, cands, qv,
        snap == null ? null : snap.prompts);
    // hits stay in rank order; the first top of them form the strip.
    final int top = HybridRanker.topCount(hits);
    // With date grouping the full list is newest first, otherwise in rank order.
    List<HybridRanker.Hit> rest = new ArrayList<>(hits);
    if (groupByDate) {
      // Newest first. Collections.sort is stable, so hits with equal dates keep their rank order.
      Collections.sort(rest, new Comparator<HybridRanker.Hit>() {
        @Override public int compare(HybridRanker.Hit a, HybridRanker.Hit b) {
          return Long.compare(b.dateMs, a.dateMs);
        }
      });
    }
    final List<Item> out = new ArrayList<>(rest.size());
    // Maps each id to its position in out, so a tile in the top strip opens the same index in
    // shown as the grid cell.
    Map<Long, Integer> posOf = new HashMap<>();
    final Set<Long> textFinal = new HashSet<>();
    for (HybridRanker.Hit h : rest) {
      posOf.put(h.id, out.size());
      out.add(byId.get(h.id));
      if (h.byText) textFinal.add(h.id);
    }
    final List<Row> rows = new ArrayList<>();
    // With no hits the rows stay empty and applyRows shows "No matches".
    if (!hits.isEmpty()) {
      int[] tIdx = new int[top];
      String[] tBadge = new String[top];
      for (int i = 0; i < top; i++) {
        HybridRanker.Hit h = hits.get(i);
        tIdx[i] = posOf.get(h.id);
        // The badge names the first reason that applies: text, then tag, then name, else visual.
        // Example: a tag hit on "dog" reads "Tag: dog".
        tBadge[i] = h.byText
            ? "Text"
            : h.byTag
                ? "Tag: " + h.tag
                : h.byName
                    ? "Name"
                    : "Visual";
      }
      rows.add(Row.header("Top results"));
      rows.add(Row.top(tIdx, tBadge));
      rows.add(Row.searchHead("All results  " + out.size() + " items"));
      ZoneId zone = ZoneId.systemDefault();
      int last = Integer.MIN_VALUE;
      for (int i = 0; i < out.size(); i++) {
        Item it = out.get(i);
        // Month headers appear only when grouping by date; otherwise the list runs in rank order
        // without headers.
        if (groupByDate) {
          int mk = Fmt.monthKey(it.dateMillis, zone);
          if (mk != last) {
            rows.add(Row.header(Fmt.monthTitle(it.dateMillis, zone)));
            last = mk;
          }
        }
        rows.add(Row.item(i));
      }
    }
    runOnUiThread(new Runnable() {
      @Override public void run() {
        if (isDestroyed() || gen != filterGen.get()) return;
        shown = out;
        // Ids found by text get the "T" badge in the grid.
        textHits = textFinal;
        applyRows(rows, false);
      }
    });
  }

  // Model card, index status line and, on an idx_gen change, reload and tag chips.
  private void updateSmartChrome() {
    SharedPreferences p = ModelState.prefs(this);
    final boolean installed = ModelState.isInstalled(this);
    boolean running = p.getBoolean("dl_running", false);
    boolean hidden = p.getBoolean("card_hidden", false);
    // The card is shown when the model is missing and either the card was not dismissed or a
    // download is running. A running download therefore stays visible after "Not now".
    if (!installed && (!hidden || running)) {
      modelCard.setVisibility(View.VISIBLE);
      if (running) {
        long total = p.getLong("dl_total", 0);
        long done = p.getLong("dl_done", 0);
        modelText.setText(SmartPanel.downloadText(p));
        modelBar.setVisibility(View.VISIBLE);
        modelBar.setMax(1000);
        // Progress in thousandths, computed in long. Example: 50 of 200 bytes gives 250, a quarter
        // of the bar; total 0 gives 0 instead of dividing by zero.
        modelBar.setProgress(total > 0 ? (int) (done * 1000 / total) : 0);
        modelButton.setVisibility(View.GONE);
      } else {
        String why = p.getString("dl_error", null);
        modelText.setText(why == null
            ? "Smart search: download the search model (~340 MB) to search photos by what is in them. Photos never leave your phone."
            : why);
        modelBar.setVisibility(View.GONE);
        modelButton.setVisibility(View.VISIBLE);
      }
    } else {
      modelCard.setVisibility(View.GONE);
    }

    String line = null;
    if (!installed) {
      // Without the model the hint appears only while a search is typed.
      if (!query.trim().isEmpty())
        line = "Search model not installed. Tap to download it to also find photos by what is in them.";
    } else {
      int total = p.getInt("idx_total", 0);
      int done = p.getInt("idx_done", 0);
      int skipped = p.getInt("idx_skipped", 0);
      // With the model the line appears only while indexing is incomplete and there is something
      // to index.
      if (total > 0 && !IndexGuard.complete(done, skipped, total)) {
        String note = p.getString("idx_note", null);
        line = "Smart search: " + IndexGuard.statusLine(done, skipped, total) + ". "
            + (note != null ? note + "." : "Results improve as indexing finishes.");
      }
    }
    if (line == null) {
      smartLine.setVisibility(View.GONE);
    } else {
      smartLine.setText(line);
      smartLine.setVisibility(View.VISIBLE);
    }

    // A change in idx_gen means the index or tags changed. The first tick of this instance only
    // loads the tag chips; later changes also reload the library.
    long gen = p.getLong("idx_gen", 0);
    if (gen != lastGen) {
      boolean first = lastGen < 0;
      lastGen = gen;
      if (!first) scheduleReload();
      refreshTagChips();
    }
  }

  // Common tags as chips; tapping one puts it into the search field.
  // Identical tag lists skip the UI work.
  private void refreshTagChips() {
    // Without the model the chip bar is hidden and no snapshot is read.
    if (!ModelState.isInstalled(this)) { tagBar.setVisibility(View.GONE); return; }
    bg(new Runnable() { @Override public void run() {
      List<String> fresh;
      // The snapshot is read on the executor; a failure gives an empty list, which hides the bar.
      try { fresh = smart.snapshot().commonTags; }
      catch (RuntimeException e) { fresh = new ArrayList<>(); }
      final List<String> tags = fresh;
      runOnUiThread(() -> {
        if (isDestroyed()) return;
        // Content comparison: an unchanged tag list leaves the existing chips as they are.
        if (tags.equals(shownTags)) return;
        shownTags = tags;
        tagRow.removeAllViews();
        for (String t : tags) {
          TextView chip = Ui.pill(MainActivity.this, t, false);
          chip.setOnClickListener(vv -> {
            // Setting the text goes through the TextWatcher, so the tapped tag is searched after
            // the usual debounce.
            search.setText(t);
            search.setSelection(t.length());
          });
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
          lp.rightMargin = Ui.dp(MainActivity.this, 8);
          tagRow.addView(chip, lp);
        }
        tagBar.setVisibility(tags.isEmpty() ? View.GONE : View.VISIBLE);
      });
    } });
  }

  /**
   * Last tag list drawn into tagRow, compared in refreshTagChips.
   */
  private List<String> shownTags = new ArrayList<>();

  private void applyRows(List<Row> rows, boolean forAlbums) {
    // Album tiles and photo cells use different column counts, chosen per apply and following the
    // current orientation.
    layout.setSpanCount(forAlbums ? albumSpan() : itemSpan());
    // Thumbnail edge = column width, at least 64 px.
    int col = Math.max(64, getResources().getDisplayMetrics().widthPixels / (forAlbums ? albumSpan() : itemSpan()));
    adapter.set(rows, col);
    // Consumed once, so background reloads that follow keep the scroll position.
    if (scrollTopNext) { grid.scrollToPosition(0); scrollTopNext = false; }

    // Without access the permission message wins over every other message.
    if (accessState() == ACCESS_NONE) { showPermissionMessage(); return; }
    if (rows.isEmpty()) {
      // Empty rows: still loading the first list, an empty library, or a filter that matched
      // nothing, in that order.
      if (loading && all.isEmpty()) {
        showMessage("Loading your photos...", false, false, null);
      } else if (all.isEmpty()) {
        showMessage("No photos or videos found on this phone yet.", false, false, null);
      } else {
        showMessage("No matches", false, false, null);
      }
    } else hideMessage();
  }

  private void setTab(int t) {
    // Tapping the current tab at top level does nothing; tapping it inside an album returns to the
    // album list.
    if (tab == t && album == null) return;
    tab = t;
    album = null;
    scrollTopNext = true;
    setAlbumBackCallback(false);
    updateChrome();
    refilter();
  }

  private void openAlbum(String name) {
    album = name;
    scrollTopNext = true;
    setAlbumBackCallback(true);
    updateChrome();
    refilter();
  }

  private void leaveAlbum() {
    album = null;
    scrollTopNext = true;
    setAlbumBackCallback(false);
    updateChrome();
    refilter();
  }

  // Android 13+: the back callback leaves an opened album.
  private void setAlbumBackCallback(boolean in) {
    if (Build.VERSION.SDK_INT < 33) return;
    OnBackInvokedDispatcher d = getOnBackInvokedDispatcher();
    // At most one callback is registered; leaving the album unregisters it. Below Android 13,
    // onBackPressed handles the same case.
    if (in && albumBackCallback == null) {
      albumBackCallback = new OnBackInvokedCallback() {
        @Override public void onBackInvoked() { leaveAlbum(); }
      };
      d.registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, albumBackCallback);
    } else if (!in && albumBackCallback != null) {
      d.unregisterOnBackInvokedCallback(albumBackCallback);
      albumBackCallback = null;
    }
  }
  private OnBackInvokedCallback albumBackCallback;

  private void setType(int t) {
    // Example: with Videos (2) active, tapping Videos clears the filter and tapping GIFs switches
    // to 3.
    typeFilter = (typeFilter == t) ? SearchFilter.TYPE_ALL : t; // tap again to clear
    styleChips();
    scrollTopNext = true;
    refilter();
  }

  private void showMessage(String s, boolean primary, boolean settings, String primaryText) {
    msgText.setText(s);
    msgPrimary.setVisibility(primary ? View.VISIBLE : View.GONE);
    // A null label keeps the button's previous text.
    if (primaryText != null) msgPrimary.setText(primaryText);
    msgSettings.setVisibility(settings ? View.VISIBLE : View.GONE);
    msgPanel.setVisibility(View.VISIBLE);
  }

  private void hideMessage() {
    msgPanel.setVisibility(View.GONE);
  }

  // No access: ask, and after the first ask also offer the settings screen.
  private void showPermissionMessage() {
    limitedBar.setVisibility(View.GONE);
    msgText.setText("P-Gallery needs permission to see your photos and videos. "
        + "They never leave this phone.");
    msgPrimary.setVisibility(View.VISIBLE);
    // The button is labelled by whether the dialog was already requested; the settings button
    // appears only after that first ask.
    msgPrimary.setText(askedForPermission ? "Try again" : "Allow access");
    msgSettings.setVisibility(askedForPermission ? View.VISIBLE : View.GONE);
    msgPanel.setVisibility(View.VISIBLE);
  }

  // Downsampled RGB_565 decode at the given edge.
  private void loadThumb(final ImageView into, final String uri, final int px) {
    // Decodes a square of px by px pixels, centre-cropped, with a solid placeholder while loading.
    Glide.with(this)
        .asBitmap()
        .load(Uri.parse(uri))
        .format(DecodeFormat.PREFER_RGB_565)
        .override(px, px)
        .centerCrop()
        .placeholder(new ColorDrawable(Ui.PLACEHOLDER))
        .into(into);
  }

  private boolean landscape() {
    return getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_LANDSCAPE;
  }

  /**
   * Portrait shows 4 photo columns and landscape 7; albums use 2 and 4.
   */
  private int itemSpan() { return landscape() ? 7 : 4; }

  private int albumSpan() { return landscape() ? 4 : 2; }

  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    // Clearing focus as well stops the field from reopening the keyboard.
    if (imm != null) imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    search.clearFocus();
  }

  // ---- UI construction ----

  private void buildUi() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Ui.BG);
    // Pad by system bars, display cutout and keyboard.
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout()
          | WindowInsets.Type.ime());
      v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      // Insets are consumed here, so children do not pad themselves a second time.
      return WindowInsets.CONSUMED;
    });

    LinearLayout tabs = new LinearLayout(this);
    tabs.setOrientation(LinearLayout.HORIZONTAL);
    tabs.setGravity(Gravity.CENTER_VERTICAL);
    tabs.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 4));
    tabPhotos = Ui.pill(this, "Photos", true);
    tabAlbums = Ui.pill(this, "Albums", false);
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    tp.rightMargin = Ui.dp(this, 8);
    tabs.addView(tabPhotos, tp);
    tabs.addView(tabAlbums, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    tabPhotos.setOnClickListener(v -> setTab(0));
    tabAlbums.setOnClickListener(v -> setTab(1));
    TextView smartBtn = Ui.pill(this, "Smart search\u2026", false);
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    sp.leftMargin = Ui.dp(this, 8);
    tabs.addView(smartBtn, sp);
    smartBtn.setOnClickListener(v -> SmartPanel.show(this));
    TextView mosaicBtn = Ui.pill(this, "Mosaic", false);
    LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    mp.leftMargin = Ui.dp(this, 8);
    tabs.addView(mosaicBtn, mp);
    mosaicBtn.setOnClickListener(v -> startActivity(
        new Intent(this, MosaicActivity.class)));

    // The tab pills sit in a horizontal scroller, so they remain reachable on narrow screens.
    HorizontalScrollView tabScroll = new HorizontalScrollView(this);
    tabScroll.setHorizontalScrollBarEnabled(false);
    tabScroll.addView(tabs);
    root.addView(tabScroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // Model download card.
    modelCard = new LinearLayout(this);
    modelCard.setOrientation(LinearLayout.VERTICAL);
    modelCard.setBackground(Ui.rounded(this, Ui.SURFACE, 12));
    modelCard.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
    modelText = new TextView(this);
    modelText.setTextColor(Ui.TEXT);
    modelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    modelCard.addView(modelText, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    modelBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    modelBar.setVisibility(View.GONE);
    modelCard.addView(modelBar, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout modelRow = new LinearLayout(this);
    modelRow.setOrientation(LinearLayout.HORIZONTAL);
    modelRow.setGravity(Gravity.CENTER_VERTICAL);
    modelButton = Ui.pill(this, "Download", true);
    // Starts the model download and refreshes the card at once instead of waiting for the next
    // tick.
    modelButton.setOnClickListener(v -> {
      SmartIndex.downloadModel(this);
      updateSmartChrome();
    });
    modelRow.addView(modelButton, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    CheckBox wifiOnly = new CheckBox(this);
    wifiOnly.setText("Wi-Fi only");
    wifiOnly.setTextColor(Ui.TEXT);
    wifiOnly.setChecked(ModelState.prefs(this).getBoolean("wifi_only", false));
    // The Wi-Fi-only choice is written to preferences as soon as it changes.
    wifiOnly.setOnCheckedChangeListener((b, on) ->
        ModelState.prefs(this).edit().putBoolean("wifi_only", on).apply());
    LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    wp.leftMargin = Ui.dp(this, 12);
    modelRow.addView(wifiOnly, wp);
    TextView notNow = Ui.pill(this, "Not now", false);
    // Dismisses the card by storing card_hidden; a running download still shows it.
    notNow.setOnClickListener(v -> {
      ModelState.prefs(this).edit().putBoolean("card_hidden", true).apply();
      updateSmartChrome();
    });
    LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    np.leftMargin = Ui.dp(this, 12);
    modelRow.addView(notNow, np);
    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rp.topMargin = Ui.dp(this, 6);
    modelCard.addView(modelRow, rp);
    modelCard.setVisibility(View.GONE);
    LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    cardLp.setMargins(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 4));
    root.addView(modelCard, cardLp);

    search = new EditText(this);
    search.setHint("Search name, date, camera or what is in the photo");
    search.setHintTextColor(Ui.MUTED);
    search.setTextColor(Ui.TEXT);
    search.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    search.setSingleLine(true);
    // The search action only collapses the keyboard; results follow the typing.
    search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    search.setBackground(Ui.rounded(this, Ui.SURFACE, 20));
    search.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
    // The restored query is set before the watcher is attached, so it does not fire another
    // debounced search.
    search.setText(query);
    search.setOnEditorActionListener((v, actionId, event) -> {
      hideKeyboard();
      return true;
    });
    search.addTextChangedListener(new TextWatcher() {
      @Override public void afterTextChanged(Editable e) {
        // Only pendingQuery changes right away; query follows when searchRunnable fires.
        pendingQuery = e.toString();
        main.removeCallbacks(searchRunnable);
        main.postDelayed(searchRunnable, SEARCH_DEBOUNCE_MS);
      }
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
    });
    LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    sp2.setMargins(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 4));
    root.addView(search, sp2);

    LinearLayout chipsRow = new LinearLayout(this);
    chipsRow.setOrientation(LinearLayout.HORIZONTAL);
    chipsRow.setPadding(Ui.dp(this, 12), Ui.dp(this, 2), Ui.dp(this, 12), Ui.dp(this, 6));
    String[] chipTexts = { "Photos", "Videos", "GIFs" };
    chips = new TextView[chipTexts.length];
    for (int i = 0; i < chipTexts.length; i++) {
      // Chip i sets filter i + 1, keeping 0 for all types.
      final int t = i + 1;
      chips[i] = Ui.pill(this, chipTexts[i], false);
      chips[i].setOnClickListener(v -> setType(t));
      LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      cp.rightMargin = Ui.dp(this, 8);
      chipsRow.addView(chips[i], cp);
    }
    root.addView(chipsRow, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    styleChips();

    // Tag chips, filled by refreshTagChips.
    tagBar = new HorizontalScrollView(this);
    tagBar.setHorizontalScrollBarEnabled(false);
    tagRow = new LinearLayout(this);
    tagRow.setOrientation(LinearLayout.HORIZONTAL);
    tagRow.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 6));
    tagBar.addView(tagRow);
    tagBar.setVisibility(View.GONE);
    root.addView(tagBar, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    smartLine = new TextView(this);
    smartLine.setTextColor(Ui.MUTED);
    smartLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    smartLine.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 6));
    smartLine.setVisibility(View.GONE);
    smartLine.setOnClickListener(v -> SmartPanel.show(this));
    root.addView(smartLine, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // Back bar inside an opened album.
    albumBar = new LinearLayout(this);
    albumBar.setOrientation(LinearLayout.HORIZONTAL);
    albumBar.setGravity(Gravity.CENTER_VERTICAL);
    albumBar.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 6));
    TextView back = Ui.pill(this, "\u2190 Back", false);
    back.setOnClickListener(v -> leaveAlbum());
    albumBar.addView(back, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    albumTitle = new TextView(this);
    albumTitle.setTextColor(Ui.TEXT);
    albumTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    albumTitle.setTypeface(albumTitle.getTypeface(), Typeface.BOLD);
    albumTitle.setSingleLine(true);
    albumTitle.setEllipsize(TextUtils.TruncateAt.END);
    albumTitle.setPadding(Ui.dp(this, 12), 0, 0, 0);
    albumBar.addView(albumTitle, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    root.addView(albumBar, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    limitedBar = new LinearLayout(this);
    limitedBar.setOrientation(LinearLayout.HORIZONTAL);
    limitedBar.setGravity(Gravity.CENTER_VERTICAL);
    limitedBar.setBackground(Ui.rounded(this, Ui.SURFACE, 12));
    limitedBar.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
    TextView limitedText = new TextView(this);
    limitedText.setText("Showing only the photos and videos you allowed.");
    limitedText.setTextColor(Ui.TEXT);
    limitedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    limitedBar.addView(limitedText, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    TextView more = Ui.pill(this, "Pick more", true);
    more.setOnClickListener(v -> requestAccess());
    limitedBar.addView(more, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout.LayoutParams lbp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lbp.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 6));
    limitedBar.setVisibility(View.GONE);
    root.addView(limitedBar, lbp);

    // FrameLayout keeps the grid filling; the message overlays it.
    FrameLayout gridHost = new FrameLayout(this);
    grid = new RecyclerView(this);
    layout = new GridLayoutManager(this, itemSpan());
    // Header rows span the full width.
    GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.SpanSizeLookup() {
      @Override public int getSpanSize(int pos) {
        // Headers, the search head and the top strip take the whole row; everything else takes one
        // column.
        return adapter.isHeader(pos) ? layout.getSpanCount() : 1;
      }
    };
    // Span indexes are cached; GridLayoutManager invalidates these caches when the adapter reports
    // changes.
    lookup.setSpanIndexCacheEnabled(true);
    lookup.setSpanGroupIndexCacheEnabled(true);
    layout.setSpanSizeLookup(lookup);
    grid.setLayoutManager(layout);
    adapter = new GridAdapter();
    grid.setAdapter(adapter);
    // The grid's own size does not depend on its contents, which spares a relayout on every data
    // change.
    grid.setHasFixedSize(true);
    grid.setItemViewCacheSize(20);
    grid.setClipToPadding(false);
    grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrollStateChanged(RecyclerView rv, int state) {
        // Dragging the grid hides the keyboard.
        if (state == RecyclerView.SCROLL_STATE_DRAGGING) hideKeyboard();
        if (isDestroyed()) return;
        // No new image requests while flinging.
        if (state == RecyclerView.SCROLL_STATE_SETTLING)
          Glide.with(MainActivity.this).pauseRequests();
        else
          Glide.with(MainActivity.this).resumeRequests();
      }
    });
    gridHost.addView(grid, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    msgPanel = new LinearLayout(this);
    msgPanel.setOrientation(LinearLayout.VERTICAL);
    msgPanel.setGravity(Gravity.CENTER);
    msgPanel.setPadding(Ui.dp(this, 32), Ui.dp(this, 32), Ui.dp(this, 32), Ui.dp(this, 32));
    msgText = new TextView(this);
    msgText.setTextColor(Ui.TEXT);
    msgText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    msgText.setGravity(Gravity.CENTER);
    msgPanel.addView(msgText, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    msgPrimary = Ui.pill(this, "Allow access", true);
    // With access already present the tap forces a fresh load; without it the permission dialog is
    // requested again.
    msgPrimary.setOnClickListener(v -> {
      if (accessState() != ACCESS_NONE) {
        lastAccess = -1;
        refreshAccess();
      } else
        requestAccess();
    });
    LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    pp.topMargin = Ui.dp(this, 16);
    msgPanel.addView(msgPrimary, pp);
    msgSettings = Ui.pill(this, "Open settings", false);
    msgSettings.setOnClickListener(v -> openAppSettings());
    pp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    pp.topMargin = Ui.dp(this, 8);
    msgPanel.addView(msgSettings, pp);
    msgPanel.setVisibility(View.GONE);
    gridHost.addView(msgPanel, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    root.addView(gridHost, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

    // Selection bar below the grid: X on the left stops selecting.
    selBar = new LinearLayout(this);
    selBar.setOrientation(LinearLayout.HORIZONTAL);
    selBar.setGravity(Gravity.CENTER_VERTICAL);
    // Solid bar color; selected cells use a translucent tint in onBindViewHolder.
    selBar.setBackgroundColor(0xFF3F7DFF);
    selBar.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4));
    TextView cancel = new TextView(this);
    cancel.setText("\u2715");
    cancel.setTextColor(0xFFFFFFFF);
    cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    cancel.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
    cancel.setContentDescription("Stop selecting");
    cancel.setOnClickListener(v -> clearSel());
    selBar.addView(cancel);
    selText = new TextView(this);
    selText.setTextColor(0xFFFFFFFF);
    selText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    selBar.addView(selText, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    TextView selTags = new TextView(this);
    selTags.setText("Tags\u2026");
    selTags.setTextColor(0xFFFFFFFF);
    selTags.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    selTags.setPadding(Ui.dp(this, 14), Ui.dp(this, 10),
        Ui.dp(this, 14), Ui.dp(this, 10));
    selTags.setContentDescription("Change tags of the selected photos");
    selTags.setOnClickListener(v -> askBulkTags());
    selBar.addView(selTags);
    selBar.setVisibility(View.GONE);
    root.addView(selBar);

    setContentView(root);
  }

  private void updateChrome() {
    // Only the active tab pill is styled selected; the album bar and its title follow whether an
    // album is open.
    Ui.stylePill(this, tabPhotos, tab == 0);
    Ui.stylePill(this, tabAlbums, tab == 1);
    albumBar.setVisibility(album == null ? View.GONE : View.VISIBLE);
    albumTitle.setText(album == null ? "" : album);
  }

  private void styleChips() {
    // A chip is highlighted when typeFilter equals its position plus one.
    for (int i = 0; i < chips.length; i++)
      Ui.stylePill(this, chips[i], typeFilter == i + 1);
  }

  private void updateLimitedBar() {
    // The banner is shown only with partial access; showPermissionMessage hides it when there is
    // none.
    limitedBar.setVisibility(accessState() == ACCESS_LIMITED ? View.VISIBLE : View.GONE);
  }

  /**
   * One grid entry. Each factory fills only the fields its type uses and leaves the rest -1 or
   * null.
   */
  private static final class Row {
    static final int HEADER = 0;
    static final int ITEM = 1;
    static final int ALBUM = 2;
    static final int SEARCH_HEAD = 3; // "All results N" + group-by-date pill
    static final int TOP = 4; // horizontal strip of top results

    final int type;
    final int index; // ITEM: into `shown`
    final String title; // HEADER, SEARCH_HEAD
    final Album album; // ALBUM
    final int[] topIdx; // TOP: positions into `shown`
    final String[] topLabels; // TOP: per-tile reason label

    private Row(int type, int index, String title, Album album,
                int[] topIdx, String[] topLabels) {
      this.type = type;
      this.index = index;
      this.title = title;
      this.album = album;
      this.topIdx = topIdx;
      this.topLabels = topLabels;
    }

    static Row header(String title) { return new Row(HEADER, -1, title, null, null, null); }
    static Row item(int index) { return new Row(ITEM, index, null, null, null, null); }
    static Row album(Album a) { return new Row(ALBUM, -1, null, a, null, null); }
    static Row searchHead(String title) { return new Row(SEARCH_HEAD, -1, title, null, null, null); }
    static Row top(int[] idx, String[] labels) {
      return new Row(TOP, -1, null, null, idx, labels);
    }
  }

  private static final class HeaderHolder extends RecyclerView.ViewHolder {
    final TextView title;
    HeaderHolder(TextView v) { super(v); title = v; }
  }

  private static final class SearchHeadHolder extends RecyclerView.ViewHolder {
    final TextView title, toggle;
    SearchHeadHolder(View v, TextView t, TextView g) { super(v); title = t; toggle = g; }
  }

  // Horizontal "Top results" strip for smart search.
  private static final class TopHolder extends RecyclerView.ViewHolder {
    final TopAdapter adapter;
    TopHolder(View v, TopAdapter a) { super(v); adapter = a; }
  }

  /**
   * Adapter for the horizontal top-results strip; its positions point into shown.
   */
  private final class TopAdapter extends RecyclerView.Adapter<TopTile> {
    private int[] idx = new int[0];
    private String[] labels = new String[0];

    /**
     * Both arrays are replaced and every tile rebinds.
     */
    void set(int[] i, String[] l) { idx = i; labels = l; notifyDataSetChanged(); }

    @Override public int getItemCount() { return idx.length; }

    @Override public TopTile onCreateViewHolder(ViewGroup parent, int viewType) {
      LinearLayout tile = new LinearLayout(MainActivity.this);
      tile.setOrientation(LinearLayout.VERTICAL);
      int w = Ui.dp(MainActivity.this, 130);
      RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(w,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      int m = Ui.dp(MainActivity.this, 4);
      lp.setMargins(m, m, m, m);
      tile.setLayoutParams(lp);
      ImageView img = new ImageView(MainActivity.this);
      img.setScaleType(ImageView.ScaleType.CENTER_CROP);
      tile.addView(img, new LinearLayout.LayoutParams(w, w));
      TextView lab = new TextView(MainActivity.this);
      lab.setTextColor(Ui.MUTED);
      lab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      lab.setSingleLine(true);
      lab.setEllipsize(TextUtils.TruncateAt.END);
      lab.setPadding(0, Ui.dp(MainActivity.this, 3), 0, 0);
      tile.addView(lab, new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
      TopTile h = new TopTile(tile, img, lab);
      tile.setOnClickListener(v -> {
        int p = h.getBindingAdapterPosition();
        // A tile tapped during a rebind, or after its position left the array, is ignored.
        if (p == RecyclerView.NO_POSITION || p >= idx.length) return;
        openViewer(idx[p]);
      });
      return h;
    }

    @Override public void onBindViewHolder(TopTile h, int pos) {
      int row = idx[pos];
      // A position outside shown leaves the tile as it was instead of throwing.
      if (row < 0 || row >= shown.size()) return;
      Item item = shown.get(row);
      loadThumb(h.img, item.uri, Ui.dp(MainActivity.this, 130));
      h.img.setContentDescription(item.name);
      h.label.setText(labels[pos]);
    }

    /**
     * Clearing cancels the tile's pending load and releases its image; skipped once the activity
     * is destroyed.
     */
    @Override public void onViewRecycled(TopTile h) {
      if (isDestroyed()) return;
      Glide.with(MainActivity.this).clear(h.img);
    }
  }

  private static final class TopTile extends RecyclerView.ViewHolder {
    final ImageView img;
    final TextView label;
    TopTile(View v, ImageView i, TextView l) { super(v); img = i; label = l; }
  }

  // ITEM cells use img + badge; ALBUM cells use img + name + count.
  private static final class ThumbHolder extends RecyclerView.ViewHolder {
    final ImageView img;
    final TextView badge;  // text hit / video duration / GIF
    final TextView name;    // ALBUM only
    final TextView count;   // ALBUM only

    ThumbHolder(View v, ImageView img, TextView badge, TextView name, TextView count) {
      super(v);
      this.img = img;
      this.badge = badge;
      this.name = name;
      this.count = count;
    }
  }

  private final class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Row> rows = new ArrayList<>();
    private int thumbPx = 256;  // thumbnail edge; set per apply

    /**
     * Rows and thumbnail size change together, followed by a full rebind.
     */
    void set(List<Row> rows, int px) {
      this.rows = rows;
      thumbPx = px;
      notifyDataSetChanged();
    }

    boolean isHeader(int pos) {
      // Out-of-range positions count as non-headers and so take a single span.
      if (pos < 0 || pos >= rows.size()) return false;
      int t = rows.get(pos).type;
      return t == Row.HEADER || t == Row.SEARCH_HEAD || t == Row.TOP;
    }

    @Override public int getItemCount() { return rows.size(); }

    /**
     * The row type is used as the view type; ALBUM falls through to the last branch of
     * onCreateViewHolder.
     */
    @Override public int getItemViewType(int position) { return rows.get(position).type; }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      if (viewType == Row.SEARCH_HEAD) {
        LinearLayout h = new LinearLayout(MainActivity.this);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 10),
            Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 6));
        RecyclerView.LayoutParams hlp = new RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        h.setLayoutParams(hlp);
        TextView t = new TextView(MainActivity.this);
        t.setTextColor(Ui.TEXT);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        h.addView(t, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView toggle = Ui.pill(MainActivity.this, "Group by date", groupByDate);
        // Flips grouping, stores it under "group" and re-runs the search without jumping to the
        // top.
        toggle.setOnClickListener(v -> {
          groupByDate = !groupByDate;
          ModelState.prefs(MainActivity.this).edit().putBoolean("group", groupByDate).apply();
          scrollTopNext = false;
          refilter();
        });
        h.addView(toggle, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new SearchHeadHolder(h, t, toggle);
      }
      if (viewType == Row.TOP) {
        RecyclerView rv = new RecyclerView(MainActivity.this);
        rv.setLayoutManager(new LinearLayoutManager(
            MainActivity.this, RecyclerView.HORIZONTAL, false));
        rv.setLayoutParams(new RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rv.setPadding(Ui.dp(MainActivity.this, 8), 0,
            Ui.dp(MainActivity.this, 8), Ui.dp(MainActivity.this, 6));
        rv.setClipToPadding(false);
        final TopAdapter ad = new TopAdapter();
        rv.setAdapter(ad);
        return new TopHolder(rv, ad);
      }
      if (viewType == Row.HEADER) {
        TextView h = new TextView(MainActivity.this);
        h.setTextColor(Ui.TEXT);
        h.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        h.setTypeface(h.getTypeface(), Typeface.BOLD);
        h.setPadding(Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 14),
            Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 6));
        h.setLayoutParams(new RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new HeaderHolder(h);
      }

      if (viewType == Row.ITEM) {
        SquareFrameLayout cell = new SquareFrameLayout(MainActivity.this);
        int margin = Ui.dp(MainActivity.this, 1);
        RecyclerView.LayoutParams clp = new RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.setMargins(margin, margin, margin, margin);
        cell.setLayoutParams(clp);

        ImageView img = new ImageView(MainActivity.this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.addView(img, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView badge = new TextView(MainActivity.this);
        badge.setTextColor(0xFFFFFFFF);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        badge.setSingleLine(true);
        badge.setBackground(Ui.rounded(MainActivity.this, Ui.SCRIM, 6));
        badge.setPadding(Ui.dp(MainActivity.this, 5), Ui.dp(MainActivity.this, 2),
            Ui.dp(MainActivity.this, 5), Ui.dp(MainActivity.this, 2));
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.START);
        int pad = Ui.dp(MainActivity.this, 4);
        blp.setMargins(pad, pad, pad, pad);
        cell.addView(badge, blp);

        // Tap and long press read the current position at event time.
        ThumbHolder h = new ThumbHolder(cell, img, badge, null, null);
        cell.setOnClickListener(v -> {
          int p = h.getBindingAdapterPosition();
          if (p == RecyclerView.NO_POSITION || p >= rows.size()) return;
          // While a selection exists a tap adds or removes the cell; otherwise it opens the viewer
          // at this index in shown.
          if (!sel.isEmpty()) toggleSel(rows.get(p).index, p);
          else openViewer(rows.get(p).index);
        });
        cell.setOnLongClickListener(v -> {
          int p = h.getBindingAdapterPosition();
          // Long press starts or extends a selection, and only on photo cells.
          if (p == RecyclerView.NO_POSITION || p >= rows.size()
              || rows.get(p).type != Row.ITEM) return false;
          toggleSel(rows.get(p).index, p);
          return true;
        });
        return h;
      }

      // Remaining view type: album tile with cover, name and item count.
      LinearLayout block = new LinearLayout(MainActivity.this);
      block.setOrientation(LinearLayout.VERTICAL);
      int margin = Ui.dp(MainActivity.this, 6);
      RecyclerView.LayoutParams alp = new RecyclerView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      alp.setMargins(margin, margin, margin, margin);
      block.setLayoutParams(alp);

      SquareFrameLayout cover = new SquareFrameLayout(MainActivity.this);
      ImageView img = new ImageView(MainActivity.this);
      img.setScaleType(ImageView.ScaleType.CENTER_CROP);
      cover.addView(img, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      block.addView(cover, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      TextView title = new TextView(MainActivity.this);
      title.setTextColor(Ui.TEXT);
      title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      title.setTypeface(title.getTypeface(), Typeface.BOLD);
      title.setSingleLine(true);
      title.setEllipsize(TextUtils.TruncateAt.END);
      title.setPadding(0, Ui.dp(MainActivity.this, 6), 0, 0);
      block.addView(title, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      TextView sub = new TextView(MainActivity.this);
      sub.setTextColor(Ui.MUTED);
      sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      block.addView(sub, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      ThumbHolder h = new ThumbHolder(block, img, null, title, sub);
      block.setOnClickListener(v -> {
        int p = h.getBindingAdapterPosition();
        if (p == RecyclerView.NO_POSITION || p >= rows.size()) return;
        Album a = rows.get(p).album;
        if (a != null) openAlbum(a.name);
      });
      return h;
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder vh, int pos) {
      Row row = rows.get(pos);
      if (row.type == Row.HEADER) {
        ((HeaderHolder) vh).title.setText(row.title);
        return;
      }
      if (row.type == Row.SEARCH_HEAD) {
        SearchHeadHolder sh = (SearchHeadHolder) vh;
        sh.title.setText(row.title);
        // A recycled holder must not keep an earlier toggle state.
        Ui.stylePill(MainActivity.this, sh.toggle, groupByDate);
        return;
      }
      if (row.type == Row.TOP) {
        ((TopHolder) vh).adapter.set(row.topIdx, row.topLabels);
        return;
      }
      ThumbHolder h = (ThumbHolder) vh;
      if (row.type == Row.ITEM) {
        Item it = shown.get(row.index);
        // Selected cells get a tint and others are cleared, because holders are reused across
        // positions.
        if (sel.contains(it.id)) h.img.setColorFilter(0x883F7DFF, PorterDuff.Mode.SRC_ATOP);
        else h.img.clearColorFilter();
        loadThumb(h.img, it.uri, thumbPx);
        h.img.setContentDescription(it.name);
        // Only one badge shows: text hit first, then video duration, then GIF.
        if (textHits.contains(it.id)) {
          h.badge.setText("T");
          h.badge.setVisibility(View.VISIBLE);
        } else if (it.isVideo()) {
          h.badge.setText("\u25B6 " + Fmt.duration(it.durationMs));
          h.badge.setVisibility(View.VISIBLE);
        } else if (it.isGif()) {
          h.badge.setText("GIF");
          h.badge.setVisibility(View.VISIBLE);
        } else {
          h.badge.setVisibility(View.GONE);
        }
      } else {
        Album a = row.album;
        loadThumb(h.img, a.cover.uri, thumbPx);
        h.name.setText(a.name);
        // Singular for exactly one item, for example "1 item" against "3 items".
        h.count.setText(a.count == 1 ? "1 item" : a.count + " items");
      }
    }

    @Override public void onViewRecycled(RecyclerView.ViewHolder vh) {
      if (vh instanceof ThumbHolder && !isDestroyed()) {
        Glide.with(MainActivity.this).clear(((ThumbHolder) vh).img);
      }
    }
  }

  private void toggleSel(int filteredIdx, int row) {
    // An index outside shown is ignored.
    if (filteredIdx < 0 || filteredIdx >= shown.size()) return;
    long id = shown.get(filteredIdx).id;
    // remove returns false when the id was absent, which then adds it; a second tap on the same
    // cell deselects it.
    if (!sel.remove(id)) sel.add(id);
    selText.setText(sel.size() + " selected");
    selBar.setVisibility(sel.isEmpty() ? View.GONE : View.VISIBLE);
    // Only the touched cell needs repainting.
    if (grid != null && grid.getAdapter() != null) grid.getAdapter().notifyItemChanged(row);
  }

  private void clearSel() {
    sel.clear();
    selBar.setVisibility(View.GONE);
    // Full rebind so the tint leaves every selected cell.
    if (grid != null && grid.getAdapter() != null) grid.getAdapter().notifyDataSetChanged();
  }

  // ---- Bulk tag editing for the selection, with a one-shot undo. ----

  private void askBulkTags() {
    // The ids are copied when the dialog opens, so later selection changes do not affect this
    // edit.
    final List<Long> ids = new ArrayList<>(sel);
    if (ids.isEmpty()) return;
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    int p = Ui.dp(this, 20);
    col.setPadding(p, Ui.dp(this, 8), p, 0);
    final EditText add = new EditText(this);
    final EditText del = new EditText(this);
    add.setHint("Add tags (comma between)");
    del.setHint("Remove tags (comma between)");
    add.setSingleLine(true);
    del.setSingleLine(true);
    TextView note = new TextView(this);
    note.setText("To replace a tag: remove the old one and add the new one.");
    note.setPadding(0, Ui.dp(this, 6), 0, 0);
    col.addView(add);
    col.addView(del);
    col.addView(note);
    new AlertDialog.Builder(this)
        .setTitle("Tags for " + ids.size() + (ids.size() == 1 ? " photo" : " photos"))
        .setView(col)
        .setPositiveButton("Preview", (d, w) -> previewBulk(ids,
            BulkTags.tags(add.getText().toString()),
            BulkTags.tags(del.getText().toString())))
        .setNegativeButton("Cancel", null).show();
  }

  private void previewBulk(final List<Long> ids, final List<String> adds,
                           final List<String> removes) {
    // With nothing to add or remove, no background work starts.
    if (adds.isEmpty() && removes.isEmpty()) {
      Toast.makeText(this, "Type a tag to add or remove.", Toast.LENGTH_SHORT).show();
      return;
    }
    bg(() -> {
      final EmbedStore store = EmbedStore.get(this);
      Map<Long, List<String>> ai = new HashMap<>();
      // Current fixes per photo; also the state restored by undo.
      Map<Long, Map<String, String>> fixesById = new HashMap<>();
      // AI tags and current fixes are read per photo on the executor. fixesById is also what undo
      // restores.
      for (long id : ids) { ai.put(id, store.aiTags(id)); fixesById.put(id, store.fixesFor(id)); }
      BulkTags.Plan plan = BulkTags.plan(ids, ai, fixesById, adds, removes);
      runOnUiThread(() -> {
        if (isDestroyed()) return;
        // An empty plan means every photo already matched, so no confirmation dialog is shown.
        if (plan.changes.isEmpty()) {
          Toast.makeText(this, "Nothing to change: every photo already matches.",
              Toast.LENGTH_LONG).show();
          return;
        }
        new AlertDialog.Builder(this)
            .setTitle("Change tags?")
            .setMessage(plan.preview)
            .setPositiveButton("Apply", (d, w) -> bg(() -> {
              // Apply and undo both run on the executor and bump idx_gen, so tag chips and results
              // catch up on the next tick.
              store.applyBulk(plan.changes);
              bumpIndexGen();
              runOnUiThread(() -> {
                clearSel();
                refilter();
                showUndo(plan.changes.size() + " photos retagged",
                    () -> bg(() -> {
                      // Undo writes back the fixes captured before the apply, for the same ids.
                      store.restoreFixes(fixesById);
                      bumpIndexGen();
                      runOnUiThread(this::refilter);
                    }));
              });
            }))
            .setNegativeButton("Cancel", null).show();
      });
    });
  }

  private void bumpIndexGen() { // tag chips and results react on the next tick
    // Read, add one, write back; preference watchers see a new value.
    SharedPreferences p = ModelState.prefs(this);
    p.edit().putLong("idx_gen", p.getLong("idx_gen", 0) + 1).apply();
  }

  private void showUndo(final String label, final Runnable undo) {
    // The bar is added to selBar's parent, after the selection bar.
    final ViewGroup host = (ViewGroup) selBar.getParent();
    final TextView bar = new TextView(this);
    bar.setText(label + "   UNDO");
    bar.setTextColor(0xFFFFFFFF);
    bar.setBackgroundColor(0xEE222222);
    bar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    int p = Ui.dp(this, 16);
    bar.setPadding(p, Ui.dp(this, 14), p, Ui.dp(this, 14));
    host.addView(bar);
    // close checks the parent, so the timed close after a tap, or a tap after the timeout, does
    // nothing harmful.
    final Runnable close = () -> { if (bar.getParent() != null) host.removeView(bar); };
    bar.setOnClickListener(v -> { close.run(); undo.run();
      Toast.makeText(this, "Undone.", Toast.LENGTH_SHORT).show(); });
    // The undo bar removes itself after 10 seconds.
    main.postDelayed(close, 10000);
  }

  private void openViewer(int filteredIdx) {
    List<Item> src = shown;
    if (filteredIdx < 0 || filteredIdx >= src.size()) return;
    // The viewer takes the current shown list through Shared.items and opens at the tapped index.
    Shared.items = src;
    startActivity(new Intent(this, ViewerActivity.class)
        .putExtra("index", filteredIdx));
  }

  // Test hooks driven by intent extras; any app can start this activity, so only a debuggable
  // build takes them.
  private void testHooks(Intent i) {
    // Builds without the debuggable flag return before reading any extra.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
    try {
      if (i != null && i.getBooleanExtra("gallery_dl", false)
          && !ModelState.isInstalled(this)) {
        Log.i("GALLERY-INDEX", "test hook: model download");
        SmartIndex.downloadModel(this);
      }
      if (i != null && i.getBooleanExtra("gallery_index", false)) {
        Log.i("GALLERY-INDEX", "test hook: index now");
        SmartIndex.runNow(this);
      }
      if (i != null && i.getBooleanExtra("gallery_tagtest", false)) {
        tagSelfTest();
      }
      String mosaicHook = i == null ? null : i.getStringExtra("mosaic_test");
      if (mosaicHook != null)
        startActivity(new Intent(this, MosaicActivity.class).putExtra("mosaic_test", mosaicHook));
      // Memory usage line in the log.
      if (i != null && i.getBooleanExtra("gallery_mem", false)) {
        Runtime r = Runtime.getRuntime();
        // Shifting right by 20 converts bytes to MiB: 52,428,800 >> 20 = 50.
        long java = (r.totalMemory() - r.freeMemory()) >> 20;
        long native_ = Debug.getNativeHeapAllocatedSize() >> 20;
        Log.i("GALLERY-MEM", "java=" + java + "MB max=" + (r.maxMemory() >> 20)
            + "MB native=" + native_ + "MB");
      }
    } catch (RuntimeException e) {
      // test hooks only; never fatal
    }
  }

  private void tagSelfTest() {
    new Thread(() -> {
      String result;
      try {
        EmbedStore store = EmbedStore.get(this);
        Map<Long, String> sets = store.tagsAll();
        Map<Long, float[]> vectors = store.loadAll();
        // Picks the first photo that has both a stored vector and a non-empty tag string.
        long id = -1; String aiTag = null;
        for (Map.Entry<Long, String> e : sets.entrySet()) {
          if (vectors.containsKey(e.getKey()) && !e.getValue().isEmpty()) {
            id = e.getKey();
            // The tag string is comma separated; its first entry becomes the tag to reject.
            aiTag = e.getValue().split(",")[0];
            break;
          }
        }
        if (id < 0) { Log.i("GALLERY-TAGS", "TAGTEST SKIP no tagged photo yet"); return; }

        // Reject the first AI tag and add a user tag.
        store.setFix(id, aiTag, "reject");
        store.setFix(id, "self test tag", "user");
        List<String> tags = store.aiTags(id);
        // Store the row again: the fixes must survive it.
        store.put(id, 0L, vectors.get(id), tags);
        tags = TagFix.effective(store.aiTags(id), store.fixesFor(id));

        HybridRanker.Cand cand = new HybridRanker.Cand(id, "x.jpg", 0L, null, tags, false, "");
        cand.rejected = TagFix.rejected(store.fixesFor(id));
        cand.userTags = TagFix.user(store.fixesFor(id));
        List<HybridRanker.Cand> list = Collections.singletonList(cand);
        // Ranks a single candidate by the rejected tag, expecting no hit, and by the user tag,
        // expecting a hit.
        boolean hiddenForRejected = HybridRanker.rank(aiTag, list, null, null).isEmpty();
        boolean foundByOwnTag = !HybridRanker.rank("self test tag", list, null, null).isEmpty();

        boolean pass = !tags.contains(aiTag) && tags.contains("self test tag")
            && hiddenForRejected && foundByOwnTag;
        result = (pass ? "TAGTEST PASS" : "TAGTEST FAIL")
            + " id=" + id + " rejected=" + aiTag
            + " effective=" + tags
            + " hiddenForRejected=" + hiddenForRejected
            + " foundByOwnTag=" + foundByOwnTag;
        // Remove the test fixes so repeated runs do not pile up.
        store.clearFix(id, aiTag);
        store.clearFix(id, "self test tag");
      } catch (RuntimeException e) {
        result = "TAGTEST FAIL " + e;
      }
      // The outcome is logged as one line whether the test passed, failed or threw.
      Log.i("GALLERY-TAGS", result);
    }).start();
  }

  @Override protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return the new intent before the hooks read it.
    setIntent(intent);
    testHooks(intent);
  }
}
