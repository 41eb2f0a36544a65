/*
 * Serves WebView requests for game assets from local copies when their content hash matches the
 * newest known index, and otherwise lets them reach the network. A background init thread loads
 * the bundled, delta and saved remote indexes, then opens the ready latch. refreshRemote fetches a
 * newer remote index, prunes stale delta files and lists the paths to fetch, and downloadDelta
 * stores those paths after checking their SHA-1. intercept waits briefly on both latches, then
 * tries bundled, delta and the on-demand disk cache in that order. The on-demand cache is keyed by
 * a hash of the full URL and trimmed oldest-first when it grows too large.
 */
package it.renteria.mobile;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Indice unificato di asset {path -> (sha1, size)} con lookup veloce per
 * l'intercettazione di shouldInterceptRequest. Tre livelli di origine:
 * <ol>
 *   <li><b>bundled</b>: indice + file dentro l'APK (assets).</li>
 *   <li><b>delta</b>: file scaricati dal manifest remoto, dove sha bundled ≠ sha
 *       remoto. Persistiti in filesDir, indice su file.</li>
 *   <li><b>remote</b>: indice remoto, salvato su file e ricaricato all'avvio.
 *       "Changed" = paths nel remoto con sha diverso dal bundled e dal delta
 *       esistente.</li>
 * </ol>
 * Un ulteriore livello on-demand tiene in cache i path con prefissi in
 * ONDEMAND_PREFIX.
 */
public class AssetStore {
  private static final String TAG = "RPAssets";

  /** Prefissi di path serviti on-demand tramite cache su disco. */
  private static final String[] ONDEMAND_PREFIX = {
      "nitro-assets/bundled/",
      "swf/dcr/hof_furni/icons/",
      "swf/c_images/",
      "nitro-assets/images/",
  };

  /**
   * Index record holding the SHA-1 text a file must match and its byte size, which is used only
   * for progress totals. The sha is compared as plain text against the lower-case hex that hex()
   * produces.
   */
  public static final class Entry {
    public final String sha;
    public final long size;
    Entry(String sha, long size) { this.sha = sha; this.size = size; }
  }

  private final Context ctx;
  private final AssetManager am;

  /**
   * Filled only by init before the ready latch opens; concurrent because intercept may read it
   * from other threads while init is still filling it. Keys are normalized paths without a leading
   * slash.
   */
  private final Map<String, Entry> bundled = new ConcurrentHashMap<>();
  /**
   * Concurrent because downloadDelta and pruneDelta add and remove entries while intercept reads
   * them from other threads.
   */
  private final Map<String, Entry> delta = new ConcurrentHashMap<>();
  /**
   * Root under which delta files mirror their index paths; deltaFile refuses any path that
   * resolves outside it.
   */
  private final File deltaDir;
  private final File deltaIndex;
  private final File odDir;
  /**
   * Replaced as a whole map and never mutated after it is assigned, so readers copy the reference
   * into a local once and see one consistent index.
   */
  private volatile Map<String, Entry> remote = null;
  private final File remoteFile;

  /** Versione dell'indice bundled (riga "#version" di rp-index.tsv). */
  private volatile String bundledVersion = "";
  /** Versione dell'indice remoto attualmente caricato (se presente). */
  private volatile String remoteVersion = "";
  /**
   * Opened once init has tried all three indexes, whether or not they loaded.
   */
  private final CountDownLatch ready = new CountDownLatch(1);
  /**
   * Opened after the first refreshRemote attempt or markRemoteAttempted; until then intercept
   * holds requests for known paths for up to 3 seconds.
   */
  private final CountDownLatch remoteReady = new CountDownLatch(1);

  // ---- telemetria leggera -------------------------------------------------
  public volatile long hitsBundled;
  public volatile long hitsDelta;
  public volatile long hitsOndemandCache;
  public volatile long hitsOndemandNet;
  public volatile long misses;

  /**
   * Lazily creates the single instance on the first call and keeps only the application context,
   * since the instance lives for the whole process.
   */
  public static synchronized AssetStore get(Context c) {
    if (INSTANCE == null) INSTANCE = new AssetStore(c.getApplicationContext());
    return INSTANCE;
  }
  private static AssetStore INSTANCE;

  private AssetStore(Context c) {
    this.ctx = c;
    this.am = c.getAssets();
    this.deltaDir = new File(c.getFilesDir(), "rpdelta");
    this.deltaIndex = new File(c.getFilesDir(), "rpdelta-index.tsv");
    this.odDir = new File(c.getCacheDir(), "rpod");
    this.remoteFile = new File(c.getFilesDir(), "rp-remote-index.tsv");
    // Index loading runs off the caller's thread; code that needs the indexes waits on ready.
    new Thread(this::init, "rp-assets-init").start();
  }

  private void init() {
    // Each index loads in its own try, so a missing or corrupt one leaves the others usable; only
    // the bundled load passes true to record bundledVersion.
    try { loadTsv(am.open("rp-index.tsv"), bundled, true); }
    catch (Throwable t) { Log.w(TAG, "no bundled index", t); }
    try { if (deltaIndex.exists()) loadTsv(new FileInputStream(deltaIndex), delta, false); }
    catch (Throwable t) { Log.w(TAG, "delta index", t); }
    // Reload remote index se presente: un cold start trova il file su filesDir.
    try {
      if (remoteFile.exists()) {
        Map<String, Entry> r = new HashMap<>();
        String v = loadTsv(new FileInputStream(remoteFile), r, false);
        // remote and remoteVersion are set together only after the whole file has parsed, so a
        // failed read leaves remote null.
        remote = r; remoteVersion = v;
      }
    } catch (Throwable t) { Log.w(TAG, "remote index", t); }
    // Counted down after all three loads even when they fail, so waiters never block longer than
    // their timeout.
    ready.countDown();
    // Housekeeping cache on-demand in background (se supera il limite)
    new Thread(this::trimOndemand, "rp-od-trim").start();
  }

  /** Ritorna la versione letta dall'header "#version" (vuota se assente). */
  private String loadTsv(InputStream in, Map<String, Entry> into, boolean isBundled) throws IOException {
    // Header opzionale: riga "#version <id>"; righe: sha \t size \t path.
    String version = "";
    // Each data line is sha, tab, size, tab, path; for example "abc\t120\timg/a.png" maps
    // "img/a.png" to sha "abc" and size 120. Lines starting with "#" are skipped, except "#version
    // ", whose trimmed remainder becomes the version. A duplicate path keeps its last line.
    try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 65536)) {
      String line;
      while ((line = r.readLine()) != null) {
        if (line.startsWith("#")) {
          if (line.startsWith("#version ")) version = line.substring(9).trim();
          continue;
        }
        // t1 <= 0 rejects lines with no tab or an empty sha; t2 <= 0 rejects lines without a
        // second tab.
        int t1 = line.indexOf('\t'); if (t1 <= 0) continue;
        int t2 = line.indexOf('\t', t1 + 1); if (t2 <= 0) continue;
        // An unparsable size becomes 0, and the entry is still kept.
        long sz; try { sz = Long.parseLong(line.substring(t1 + 1, t2)); } catch (Exception e) { sz = 0; }
        into.put(line.substring(t2 + 1), new Entry(line.substring(0, t1), sz));
      }
    }
    if (isBundled) bundledVersion = version;
    return version;
  }

  public int bundledCount() { return bundled.size(); }
  public int deltaCount() { return delta.size(); }

  /**
   * Waits at most 4 seconds for init. After a timeout or interrupt, callers continue with whatever
   * indexes are loaded so far.
   */
  private void awaitReady() {
    try { ready.await(4, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
  }

  /** Scarica l'indice remoto solo se la versione cambia rispetto a quella
   *  attualmente nota. Ritorna la lista dei path che differiscono dal
   *  bundled e dal delta (= da scaricare). Lancia IOException in caso di
   *  errore di rete. */
  public List<String> refreshRemote(String manifestUrl, String lastKnownVersion) throws IOException {
    awaitReady();
    try {
      // Skips the network when the caller's last version equals the loaded one, for example "v7"
      // and "v7". It still returns changedFiles, because the delta may be incomplete.
      if (lastKnownVersion != null && lastKnownVersion.equals(remoteVersion) && remote != null) {
        return changedFiles();
      }
      // The index is downloaded gzip-compressed into a temp file and parsed before it replaces
      // rp-remote-index.tsv, so a bad download never overwrites the saved index. A non-200 status
      // or a network error propagates as IOException.
      File tmp = new File(ctx.getFilesDir(), "rp-remote-index.tmp");
      HttpURLConnection co = open(manifestUrl);
      try {
        if (co.getResponseCode() != 200) throw new IOException("HTTP " + co.getResponseCode());
        try (InputStream in = new GZIPInputStream(co.getInputStream());
             OutputStream out = new FileOutputStream(tmp)) { copy(in, out); }
      } finally { co.disconnect(); }
      Map<String, Entry> r = new HashMap<>();
      String v = loadTsv(new FileInputStream(tmp), r, false);
      // An empty index counts as an error, which keeps the previous remote map in use.
      if (r.isEmpty()) throw new IOException("indice vuoto");
      if (!tmp.renameTo(remoteFile)) {
        // Fallback copia
        copy(new FileInputStream(tmp), new FileOutputStream(remoteFile));
        tmp.delete();
      }
      // remote is assigned before pruneDelta and changedFiles run, because both read the field.
      remote = r;
      remoteVersion = v;
      // Pulisci delta non più necessario
      pruneDelta();
      return changedFiles();
    } finally {
      // Sempre: i lookup non devono più aspettare il refresh.
      remoteReady.countDown();
    }
  }

  /** Segnala che l'indice remoto non e' piu in caricamento anche se fallito:
   *  i lookup non devono aspettare 3 secondi un refresh del manifest andato
   *  in errore. */
  public void markRemoteAttempted() { remoteReady.countDown(); }

  /** Confronta remote vs bundled + delta esistente, ritorna path da scaricare. */
  public List<String> changedFiles() {
    // A path is listed unless bundled or delta already holds the remote sha. For example, remote B
    // with bundled A and delta B is skipped, while remote B with bundled A and no delta is listed.
    // A remote path absent locally is always listed, and the list is empty while no remote index
    // is loaded.
    List<String> out = new ArrayList<>();
    Map<String, Entry> remote = this.remote;
    if (remote == null) return out;
    for (Map.Entry<String, Entry> e : remote.entrySet()) {
      String sha = e.getValue().sha;
      Entry b = bundled.get(e.getKey());
      if (b != null && b.sha.equals(sha)) continue;
      Entry d = delta.get(e.getKey());
      if (d != null && d.sha.equals(sha)) continue;
      out.add(e.getKey());
    }
    return out;
  }

  /**
   * Paths missing from the remote index add 0 to the total, and with no remote index the total is
   * 0.
   */
  public long sizeOf(List<String> paths) {
    Map<String, Entry> remote = this.remote;
    if (remote == null) return 0L;
    long t = 0L;
    for (String p : paths) { Entry en = remote.get(p); if (en != null) t += en.size; }
    return t;
  }

  /** Download dei path in 'paths' alla cartella delta con persistenza
   *  atomica (temp -> rename) e verifica SHA-1.
   *  Ritorna il numero di file riusciti. Callback(done,total) opzionale. */
  public int downloadDelta(String base, List<String> paths, Progress cb) {
    // Reads remote once, so every path is checked against the same index even if refreshRemote
    // replaces it mid-run.
    Map<String, Entry> remote = this.remote;
    if (remote == null) return 0;
    long total = sizeOf(paths);
    long done = 0;
    deltaDir.mkdirs();
    int ok = 0;
    for (String rel : paths) {
      Entry e = remote.get(rel); if (e == null) continue;
      // Null means the path would resolve outside deltaDir, so it is skipped without a download.
      File dst = deltaFile(rel); if (dst == null) continue;
      File tmp = new File(dst.getPath() + ".part");
      try {
        dst.getParentFile().mkdirs();
        // The rpv query carries the expected sha, which gives each file version its own URL.
        HttpURLConnection co = open(base + encodePath(rel) + "?rpv=" + e.sha);
        try {
          // A continue here still runs the finally disconnect but skips the progress step below; a
          // hash mismatch does the same.
          if (co.getResponseCode() != 200) continue;
          MessageDigest md = MessageDigest.getInstance("SHA-1");
          try (InputStream in = co.getInputStream();
               OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[65536]; int n;
            // The digest covers exactly the bytes written to the .part file, so the check below
            // validates what is on disk.
            while ((n = in.read(buf)) > 0) { md.update(buf, 0, n); out.write(buf, 0, n); }
          }
          if (!hex(md.digest()).equals(e.sha)) { tmp.delete(); continue; }
          if (dst.exists()) dst.delete();
          // delta is updated only after the rename succeeds, so intercept never sees an entry
          // whose file is not yet in place.
          if (tmp.renameTo(dst)) { delta.put(rel, e); ok++; }
        } finally { co.disconnect(); }
      } catch (Throwable t) { Log.w(TAG, "delta " + rel, t); tmp.delete(); }
      // Progress counts index sizes, not bytes received; a failure that throws still adds its
      // size.
      done += e.size;
      if (cb != null) cb.on(done, total);
    }
    // Rewrites the index once per batch, even when nothing succeeded.
    saveDeltaIndex();
    return ok;
  }

  /** Rimuove voci delta non più allineate al remoto o che ora coincidono
   *  col bundled, per liberare spazio. */
  private void pruneDelta() {
    Map<String, Entry> remote = this.remote;
    if (remote == null) return;
    boolean changed = false;
    // Iterates over a copy of the keys. An entry is removed when the remote index dropped the
    // path, when its sha has changed, or when bundled now carries the remote sha; for example,
    // delta B with remote C deletes the file.
    for (String k : new ArrayList<>(delta.keySet())) {
      Entry rEn = remote.get(k);
      Entry dEn = delta.get(k);
      Entry bEn = bundled.get(k);
      if (rEn == null || !rEn.sha.equals(dEn.sha) || (bEn != null && bEn.sha.equals(rEn.sha))) {
        File f = deltaFile(k);
        if (f != null) f.delete();
        delta.remove(k);
        changed = true;
      }
    }
    if (changed) saveDeltaIndex();
  }

  /** File delta per il path indicato; null se il path esce dalla cartella delta. */
  private File deltaFile(String rel) {
    if (rel == null || rel.isEmpty()) return null;
    File f = new File(deltaDir, rel);
    try {
      // The trailing separator stops a sibling folder such as rpdelta2 from passing the prefix
      // test. A path like "../x" canonicalizes outside the folder and yields null, as does any
      // canonicalization error.
      String base = deltaDir.getCanonicalPath() + File.separator;
      if (!f.getCanonicalPath().startsWith(base)) return null;
    } catch (IOException e) { return null; }
    return f;
  }

  private synchronized void saveDeltaIndex() {
    // Writes the whole map to a temp file and renames it over the index. The "#version delta"
    // header is read back by init but not used. On a write error the method returns early, so the
    // previous index stays in place.
    File tmp = new File(deltaIndex.getPath() + ".tmp");
    try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
      w.write("#version delta\n");
      for (Map.Entry<String, Entry> e : delta.entrySet())
        w.write(e.getValue().sha + '\t' + e.getValue().size + '\t' + e.getKey() + '\n');
    } catch (IOException ignored) { return; }
    tmp.renameTo(deltaIndex);
  }

  // ---- Lookup shouldInterceptRequest -------------------------------------

  /**
   * Normalizza un path URL al formato indice (senza slash iniziale): rimuove
   * il rev-prefix ("play/r/<hash>/") e rifiuta tentativi di path
   * traversal. Ritorna null se path invalido.
   */
  static String normalize(String reqPath) {
    if (reqPath == null) return null;
    String p = reqPath;
    if (p.startsWith("/")) p = p.substring(1);
    // For example, "/play/r/abc/js/app.js" becomes "play/js/app.js", while "play/r/abc" with no
    // slash after the hash returns null.
    if (p.startsWith("play/r/")) {
      int idx = p.indexOf('/', 7); if (idx < 0) return null;
      p = "play/" + p.substring(idx + 1);
    }
    // Any ".." is refused, even inside a file name.
    if (p.contains("..") || p.isEmpty()) return null;
    return p;
  }

  private static boolean isOndemand(String p) {
    // Gli mp3 sono esclusi dall'on-demand
    if (p.endsWith(".mp3")) return false;
    for (String pre : ONDEMAND_PREFIX) if (p.startsWith(pre)) return true;
    return false;
  }

  /** Hook da shouldInterceptRequest. Ritorna la response locale (bundled,
   *  delta o cache on-demand) se disponibile; altrimenti null = lascia
   *  passare alla rete. */
  public WebResourceResponse intercept(WebResourceRequest req) {
    try {
      if (req == null || req.getUrl() == null) return null;
      Uri u = req.getUrl();
      // Blocked hosts are checked before the method test, so a request with any method gets the
      // empty 200.
      String host = u.getHost();
      // Le richieste verso host bloccati muoiono qui con 200 vuoto
      // (niente interruzioni al caricamento, niente rete).
      if (RpConfig.isAdHost(host)) return empty();
      // Only GET requests to hosts accepted by RpConfig.isRpHost can be served locally; everything
      // else returns null and goes to the network.
      if (!"GET".equalsIgnoreCase(req.getMethod())) return null;
      if (!RpConfig.isRpHost(host)) return null;
      // Header keys are matched by exact case, so both spellings are checked; a ranged request
      // always bypasses local serving.
      if (req.getRequestHeaders() != null) {
        Map<String, String> h = req.getRequestHeaders();
        if (h.containsKey("Range") || h.containsKey("range")) return null; // audio: lascia gestire alla webview
      }
      String path = normalize(u.getPath()); if (path == null) return null;

      // Takes a fast path with no waiting; only a path not yet found while init is still running
      // waits up to 4 seconds and is checked again.
      boolean fromPkg = bundled.containsKey(path) || delta.containsKey(path);
      if (!fromPkg && ready.getCount() > 0) { awaitReady(); fromPkg = bundled.containsKey(path) || delta.containsKey(path); }

      // Se il path è locale o nell'indice remoto, aspetta (max 3s) il
      // refresh: evita di servire una versione superata. Bundled e delta
      // si servono solo se allineati al remoto o se il remoto manca.
      boolean fromRemote = fromPkg || (remote != null && remote.containsKey(path));
      if (fromRemote) {
        if (remoteReady.getCount() > 0) {
          try { remoteReady.await(3, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        }
        Map<String, Entry> r = remote;
        Entry rEn = r != null ? r.get(path) : null;
        // bundled servito se: indice remoto mancante, o sha allineato.
        Entry bEn = bundled.get(path);
        // Bundled is served when no remote index is loaded or the remote sha matches. If a remote
        // index is loaded but lacks the path, bundled is not served. A missing asset under "rp/"
        // throws, and the catch passes the request to the network.
        if (bEn != null && (r == null || (rEn != null && rEn.sha.equals(bEn.sha)))) {
          hitsBundled++;
          return respond(path, am.open("rp/" + path));
        }
        Entry dEn = delta.get(path);
        // Delta follows the same rule; for example, bundled A, delta B and remote B is served from
        // delta. The isFile check lets a missing file fall through.
        if (dEn != null && (r == null || (rEn != null && rEn.sha.equals(dEn.sha)))) {
          File f = new File(deltaDir, path);
          if (f.isFile()) {
            hitsDelta++;
            return respond(path, new FileInputStream(f));
          }
        }
      }
      // Also reached by paths that matched nothing above; a miss outside the on-demand prefixes is
      // counted and passed through.
      if (isOndemand(path)) return ondemand(u, path);
      misses++;
    } catch (Throwable t) { Log.w(TAG, "intercept", t); }
    return null; // pass-through
  }

  /** Serve i path on-demand dalla cache persistente; se miss, scarica e salva. */
  private WebResourceResponse ondemand(Uri u, String path) {
    String fullUrl = u.toString();
    String sha;
    // The key is the SHA-1 of the whole URL including its query, so the same path with different
    // queries is cached separately.
    try { sha = hex(MessageDigest.getInstance("SHA-1").digest(fullUrl.getBytes(StandardCharsets.UTF_8))); }
    catch (Exception e) { return null; }
    // Files are spread into subfolders named by the first two hex digits, which is the two-level
    // layout that trimOndemand and ondemandBytes walk.
    File f = new File(odDir, sha.substring(0, 2) + "/" + sha);
    // A cached copy is served for ONDEMAND_MAX_AGE_MS (7 days) after its last write; an older one
    // is downloaded again.
    if (f.isFile() && System.currentTimeMillis() - f.lastModified() < RpConfig.ONDEMAND_MAX_AGE_MS) {
      hitsOndemandCache++;
      try { return respond(path, new FileInputStream(f)); } catch (Exception e) { return null; }
    }
    // Miss: scarica in file temp e poi rinomina
    HttpURLConnection co = null;
    try {
      co = open(fullUrl);
      int rc = co.getResponseCode();
      if (rc != 200) return null;
      f.getParentFile().mkdirs();
      File tmp = File.createTempFile(sha, ".part", f.getParentFile());
      try (InputStream in = co.getInputStream();
           OutputStream out = new FileOutputStream(tmp)) { copy(in, out); }
      // Writing to .part first and then renaming means a reader never opens a half-written cache
      // file.
      if (!tmp.renameTo(f)) { tmp.delete(); return null; }
      hitsOndemandNet++;
      return respond(path, new FileInputStream(f));
    } catch (Throwable t) { return null; }
    finally { if (co != null) co.disconnect(); }
  }

  /** Evita crescita illimitata della cache on-demand (limite 700MB, scende a 560MB). */
  private void trimOndemand() {
    try {
      List<File> all = new ArrayList<>();
      long tot = 0;
      File[] shByte = odDir.listFiles(); if (shByte == null) return;
      for (File bdir : shByte) { File[] fs = bdir.listFiles(); if (fs == null) continue;
        for (File f : fs) { all.add(f); tot += f.length(); } }
      // Trims only when the total exceeds 700 MiB, then deletes the oldest-modified files until at
      // most 560 MiB remain; for example, 750 MiB loses its oldest files until the sum drops to
      // 560 MiB or less.
      if (tot <= RpConfig.ONDEMAND_CACHE_MAX) return;
      final long TARGET = 560L * 1024 * 1024;
      // Cancella i più vecchi
      Collections.sort(all, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
      for (File f : all) { if (tot <= TARGET) break; tot -= f.length(); f.delete(); }
    } catch (Throwable ignored) {}
  }

  public long ondemandBytes() {
    // Walks the same two-level layout and returns 0 when the cache folder is missing.
    long t = 0; File[] s = odDir.listFiles(); if (s == null) return 0;
    for (File b : s) { File[] fs = b.listFiles(); if (fs == null) continue;
      for (File f : fs) t += f.length(); }
    return t;
  }

  /** Risposta 200 vuota per gli host bloccati. */
  private static WebResourceResponse empty() {
    // Allow-Origin "*" lets cross-origin page scripts read the empty body.
    Map<String, String> hv = new HashMap<>(); hv.put("Access-Control-Allow-Origin", "*");
    return new WebResourceResponse("text/plain", "utf-8", 200, "OK", hv,
        new ByteArrayInputStream(new byte[0]));
  }

  private static WebResourceResponse respond(String path, InputStream s) {
    Map<String, String> h = new HashMap<>();
    h.put("Access-Control-Allow-Origin", "*");
    // Niente cache HTTP: la pagina vede sempre la versione servita da qui.
    // "X-RenteRia-Local" marca le risposte servite localmente.
    h.put("Cache-Control", "no-store");
    h.put("X-RenteRia-Local", "1");
    String mt = mime(path);
    // Text, JSON and JavaScript types get utf-8 and all others get a null encoding; for example,
    // "img/a.PNG" is served as image/png with no encoding.
    String enc = (mt.startsWith("text/") || mt.contains("json") || mt.contains("javascript")) ? "utf-8" : null;
    return new WebResourceResponse(mt, enc, 200, "OK", h, s);
  }

  static String mime(String p) {
    // Matches on the lower-cased extension; unknown extensions fall back to
    // application/octet-stream.
    String s = p.toLowerCase();
    if (s.endsWith(".json")) return "application/json";
    if (s.endsWith(".js"))   return "application/javascript";
    if (s.endsWith(".css"))  return "text/css";
    if (s.endsWith(".png"))  return "image/png";
    if (s.endsWith(".gif"))  return "image/gif";
    if (s.endsWith(".jpg") || s.endsWith(".jpeg")) return "image/jpeg";
    if (s.endsWith(".webp")) return "image/webp";
    if (s.endsWith(".svg"))  return "image/svg+xml";
    if (s.endsWith(".mp3"))  return "audio/mpeg";
    if (s.endsWith(".ogg"))  return "audio/ogg";
    if (s.endsWith(".woff2")) return "font/woff2";
    if (s.endsWith(".woff")) return "font/woff";
    if (s.endsWith(".ttf"))  return "font/ttf";
    return "application/octet-stream";
  }

  static HttpURLConnection open(String url) throws IOException {
    HttpURLConnection co = (HttpURLConnection) new URL(url).openConnection();
    // Allows 15 seconds to connect and 30 seconds per read, and follows redirects; callers must
    // disconnect.
    co.setConnectTimeout(15000); co.setReadTimeout(30000);
    co.setRequestProperty("User-Agent", RpConfig.UA_TAG);
    co.setInstanceFollowRedirects(true);
    return co;
  }

  /* Encode solo i caratteri che richiedono escape (spazi, ?, # etc.) lasciando
     intatti separatori di directory; Uri.encode escapea `/` che sarebbe sbagliato. */
  static String encodePath(String p) {
    // Encodes each segment on its own, so "img/my file#1.png" becomes "img/my%20file%231.png". A
    // leading slash is lost, because the empty first segment adds nothing.
    StringBuilder sb = new StringBuilder();
    for (String seg : p.split("/")) {
      if (sb.length() > 0) sb.append('/');
      sb.append(Uri.encode(seg));
    }
    return sb.toString();
  }

  static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] b = new byte[65536]; int n;
    // Closes both streams in every case, so callers must not use them afterwards; errors on close
    // are ignored.
    try { while ((n = in.read(b)) > 0) out.write(b, 0, n); }
    finally { try { in.close(); } catch (IOException ignored) {} try { out.close(); } catch (IOException ignored) {} }
  }

  static String hex(byte[] d) {
    StringBuilder s = new StringBuilder(d.length * 2);
    // Writes two lower-case digits per byte, negative bytes included, so 0x0a gives "0a" and -1
    // gives "ff"; a SHA-1 digest becomes 40 characters.
    for (byte x : d) s.append(String.format("%02x", x));
    return s.toString();
  }

  /**
   * Receives the cumulative and total index sizes from downloadDelta after each path that reaches
   * its progress step.
   */
  public interface Progress { void on(long done, long total); }

  /** Versione dell'indice bundled (stringa vuota se assente). */
  public String getBundledVersion() { return bundledVersion; }
  /** Versione dell'indice remoto usato (stringa vuota se non caricato). */
  public String getRemoteVersion() { return remoteVersion; }
}
