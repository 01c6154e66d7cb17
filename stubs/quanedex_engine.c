/*
 * STAND-IN for the QuaneDex native engine (libquanedex.so).
 *
 * The real engine runs the desktop game on the activity's surface; it is not part of this
 * repository and is not rebuilt here. This stand-in gives the app's JNI calls (QuaneDexJni) the
 * engine-side bookkeeping they rely on: the launch check, the startup stages, a frame loop paced
 * by the fps cap and the app's focus with its perf counters, the live settings, the game-variable
 * overrides, the input state and the engine log. It renders nothing.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <sched.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <sys/types.h>
#include <time.h>
#include <unistd.h>

#define EXE "Cyberpunk2077.app/Contents/MacOS/Cyberpunk2077"   /* GameFiles.EXE */
#define KEY_ESCAPE 0x35                                        /* MacKeys.ESCAPE */
#define LOG_LINES 512
#define LOG_LEN 512
#define MAX_VARS 256

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;

/* Engine log: a ring of the newest lines, copied to the run's log file. */
static char log_ring[LOG_LINES][LOG_LEN];
static long log_total;
static FILE *log_file;

/* Settings, as last received. */
static int fps_limit, low_latency, present_unlocked, frame_gen, fg_flow = 50, fg_perf = 1;
static int game_fg, mtlfx, adpf = 1, gpu_turbo, memory_mb, focused = 1, surface_ok = 1;
static int render_w, render_h, surface_w, surface_h, lsfg_loaded;
static float display_hz = 60.0f;
static char soc_name[128];
static jlong cpu_mask;

/* The game run. */
static pid_t run_tid;
static int running, shutdown_req, phase, phase_done, phase_total, menu_open;
static jlong frames, fg_frames, fps_x10, gpu_busy_ns, gpu_queue_ns;

/* Input state. */
static unsigned char keys_down[128];
static int mouse_buttons, pad_buttons;
static float cursor_x = -1, cursor_y = -1, look_x, look_y, pad_axes[6];

/* Game-variable overrides by group and name (mode 0 = value, 1 = scale). */
struct game_var { char group[64]; char name[96]; int type, mode; float value; };
static struct game_var vars[MAX_VARS];
static int var_count;

/* Appends one line to the log; the lock is held. */
static void log_locked(const char *fmt, ...) {
    char *line = log_ring[log_total % LOG_LINES];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, LOG_LEN, fmt, ap);
    va_end(ap);
    log_total++;
    if (log_file) { fprintf(log_file, "%s\n", line); fflush(log_file); }
}

#define LOG(...) do { pthread_mutex_lock(&mu); log_locked(__VA_ARGS__); pthread_mutex_unlock(&mu); } while (0)

static void copy_str(JNIEnv *env, jstring s, char *out, size_t n) {
    out[0] = 0;
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return;
    snprintf(out, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static jlong now_ns(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (jlong)t.tv_sec * 1000000000LL + t.tv_nsec;
}

/* Waits up to ns on the condition (woken early by shutdown or a setting); the lock is held. */
static void wait_locked(jlong ns) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    jlong total = (jlong)t.tv_nsec + ns;
    t.tv_sec += total / 1000000000LL;
    t.tv_nsec = total % 1000000000LL;
    pthread_cond_timedwait(&cv, &mu, &t);
}

/* Applies the affinity mask to the run's thread: 0, or the error. The lock is held. */
static int apply_affinity_locked(void) {
    if (!run_tid || !cpu_mask) return 0;
    cpu_set_t set;
    CPU_ZERO(&set);
    for (int i = 0; i < 64; i++) if ((cpu_mask >> i) & 1) CPU_SET(i, &set);
    return sched_setaffinity(run_tid, sizeof(set), &set) == 0 ? 0 : errno;
}

/* One startup stage: total steps of step_ms each. False when a shutdown came. The lock is held. */
static int stage_locked(int p, int total, int step_ms) {
    phase = p; phase_done = 0; phase_total = total;
    while (phase_done < total) {
        if (shutdown_req) return 0;
        wait_locked((jlong)step_ms * 1000000LL);
        phase_done++;
    }
    return !shutdown_req;
}

static int end_run_locked(int code) {
    log_locked("Engine: run ended with code %d after %lld frames", code, (long long)frames);
    running = 0;
    run_tid = 0;
    if (log_file) { fclose(log_file); log_file = NULL; }
    pthread_cond_broadcast(&cv);
    return code;
}

JNIEXPORT jint JNICALL Java_com_quanedex_android_QuaneDexJni_nativeRunGame(
        JNIEnv *env, jclass cls, jobject surface, jint width, jint height, jstring gameRoot,
        jstring dataDir, jstring logPath, jint alarmSeconds, jboolean debugLog, jboolean shaderDebug,
        jboolean psoWarmupOnly, jstring vkDriverDir, jstring vkDriverLib, jstring tuDebug,
        jint gpuTurbo, jboolean psoWarmup, jboolean perfDiagnostics, jstring tuAutotuneAlgo,
        jstring ir3ShaderDebug, jstring lsfgDll, jint frameGen, jint fgFlowPercent,
        jboolean fgPerformance, jfloat displayHz, jint abFlags, jboolean gpuBreadcrumbs) {
    char root[1024], data[1024], logp[1024], drvdir[512], drvlib[256], tu[256], autotune[64],
        ir3[128], lsfg[512], exe[1200];
    copy_str(env, gameRoot, root, sizeof root);
    copy_str(env, dataDir, data, sizeof data);
    copy_str(env, logPath, logp, sizeof logp);
    copy_str(env, vkDriverDir, drvdir, sizeof drvdir);
    copy_str(env, vkDriverLib, drvlib, sizeof drvlib);
    copy_str(env, tuDebug, tu, sizeof tu);
    copy_str(env, tuAutotuneAlgo, autotune, sizeof autotune);
    copy_str(env, ir3ShaderDebug, ir3, sizeof ir3);
    copy_str(env, lsfgDll, lsfg, sizeof lsfg);

    pthread_mutex_lock(&mu);
    running = 1; shutdown_req = 0; menu_open = 0; var_count = 0;
    phase = 0; phase_done = 0; phase_total = 0;
    frames = fg_frames = fps_x10 = gpu_busy_ns = gpu_queue_ns = 0;
    render_w = width; render_h = height;
    if (!surface_w) { surface_w = width; surface_h = height; }
    gpu_turbo = gpuTurbo; frame_gen = frameGen; fg_flow = fgFlowPercent; fg_perf = fgPerformance;
    display_hz = displayHz > 0 ? displayHz : 60.0f;
    lsfg_loaded = lsfg[0] != 0;
    run_tid = (pid_t)syscall(SYS_gettid);
    if (logp[0]) log_file = fopen(logp, "a");
    log_locked("Engine: launch %dx%d, game %s, data %s, log %s, alarm %d s, surface %s", width, height,
               root, data, logp[0] ? logp : "(none)", alarmSeconds, surface ? "given" : "none");
    log_locked("Engine: debug log %s, shader debug %s, PSO warm-up %s%s, perf diagnostics %s, "
               "GPU breadcrumbs %s, A/B flags 0x%x", debugLog ? "on" : "off", shaderDebug ? "on" : "off",
               psoWarmup ? "on" : "off", psoWarmupOnly ? " (warm-up only)" : "",
               perfDiagnostics ? "on" : "off", gpuBreadcrumbs ? "on" : "off", abFlags);
    log_locked("Engine: Vulkan driver %s%s%s, TU_DEBUG '%s', autotune '%s', ir3 '%s', GPU turbo %d",
               drvdir[0] ? drvdir : "system", drvdir[0] ? "/" : "", drvlib, tu, autotune, ir3, gpuTurbo);
    log_locked("Engine: frame generation x%d, flow %d %%, performance %s, LSFG %s, display %.1f Hz",
               frameGen, fgFlowPercent, fgPerformance ? "on" : "off", lsfg[0] ? lsfg : "none", display_hz);
    int err = apply_affinity_locked();
    if (err) log_locked("Engine: CPU affinity 0x%llx not applied: %s", (long long)cpu_mask, strerror(err));

    snprintf(exe, sizeof exe, "%s/%s", root, EXE);
    struct stat st;
    if (stat(exe, &st) != 0 || !S_ISREG(st.st_mode)) {
        log_locked("Engine: no game in %s: %s is missing", root, EXE);
        int code = end_run_locked(2);
        pthread_mutex_unlock(&mu);
        return code;
    }

    /* Startup: shader warm-up (preparing, compiling) when on, then loading and starting. */
    int warm = psoWarmup || psoWarmupOnly;
    if (warm && (!stage_locked(1, 40, 10) || !stage_locked(2, 120, 5))) {
        int code = end_run_locked(0);
        pthread_mutex_unlock(&mu);
        return code;
    }
    if (warm) log_locked("Engine: shader warm-up done, %d pipelines compiled", phase_total);
    if (psoWarmupOnly) {
        int code = end_run_locked(0);
        pthread_mutex_unlock(&mu);
        return code;
    }
    if (!stage_locked(3, 40, 10) || !stage_locked(4, 30, 10)) {
        int code = end_run_locked(0);
        pthread_mutex_unlock(&mu);
        return code;
    }
    log_locked("Engine: game started, presenting frames");

    /* Frame loop: one present per interval of the fps cap (the display rate when uncapped),
     * paused while the app has no focus or no surface. */
    jlong window_start = now_ns(), window_frames = 0, next = now_ns();
    while (!shutdown_req) {
        if (!focused || !surface_ok) {
            wait_locked(50000000LL);
            next = window_start = now_ns(); window_frames = 0;
            continue;
        }
        float hz = fps_limit > 0 ? (float)fps_limit : display_hz;
        jlong interval = (jlong)(1e9 / hz);
        jlong now = now_ns();
        if (now < next) { wait_locked(next - now); continue; }
        jlong work = now_ns();
        frames++;
        window_frames++;
        if (frame_gen >= 2) fg_frames += frame_gen - 1;
        work = now_ns() - work;
        gpu_busy_ns += work;
        gpu_queue_ns += work;
        next += interval;
        if (next < now) next = now + interval;
        jlong span = now_ns() - window_start;
        if (span >= 500000000LL) {
            fps_x10 = window_frames * 10000000000LL / span;
            window_start = now_ns(); window_frames = 0;
        }
    }
    int code = end_run_locked(0);
    pthread_mutex_unlock(&mu);
    return code;
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeShutdown(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mu);
    log_locked("Engine: shutdown requested");
    shutdown_req = 1;
    pthread_cond_broadcast(&cv);
    /* Waits (up to 5 s) for the run to end. */
    for (int i = 0; running && i < 100; i++) wait_locked(50000000LL);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeGetStartupProgress(
        JNIEnv *env, jobject thiz, jintArray out) {
    if (!out || (*env)->GetArrayLength(env, out) < 3) return;
    pthread_mutex_lock(&mu);
    jint v[3] = { phase, phase_done, phase_total };
    pthread_mutex_unlock(&mu);
    (*env)->SetIntArrayRegion(env, out, 0, 3, v);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeGetPerfStats(
        JNIEnv *env, jclass cls, jlongArray out) {
    if (!out) return;
    pthread_mutex_lock(&mu);
    /* fps×10, presented frames, (unused), GPU busy ns, frame-gen presents, stubbed shaders, queue busy ns */
    jlong v[7] = { fps_x10, frames, 0, gpu_busy_ns, fg_frames, 0, gpu_queue_ns };
    pthread_mutex_unlock(&mu);
    jsize n = (*env)->GetArrayLength(env, out);
    (*env)->SetLongArrayRegion(env, out, 0, n < 7 ? n : 7, v);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeLogLine(
        JNIEnv *env, jobject thiz, jstring text) {
    char line[LOG_LEN];
    copy_str(env, text, line, sizeof line);
    LOG("%s", line);
}

JNIEXPORT jstring JNICALL Java_com_quanedex_android_QuaneDexJni_nativeGetRecentLog(
        JNIEnv *env, jclass cls, jint maxLines) {
    static char buf[LOG_LINES * LOG_LEN];
    pthread_mutex_lock(&mu);
    long n = maxLines < 0 ? 0 : maxLines;
    if (n > LOG_LINES) n = LOG_LINES;
    if (n > log_total) n = log_total;
    size_t len = 0;
    buf[0] = 0;
    for (long i = log_total - n; i < log_total; i++) {
        len += snprintf(buf + len, sizeof buf - len, "%s%s", i > log_total - n ? "\n" : "",
                        log_ring[i % LOG_LINES]);
    }
    jstring s = (*env)->NewStringUTF(env, buf);
    pthread_mutex_unlock(&mu);
    return s;
}

/* ───────── settings ───────── */

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeSetFpsLimit(JNIEnv *env, jclass cls, jint fps) {
    pthread_mutex_lock(&mu);
    fps_limit = fps < 0 ? 0 : fps;
    log_locked("Setting: fps limit %d%s", fps_limit, fps_limit ? "" : " (off)");
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeSetLowLatency(JNIEnv *env, jclass cls, jboolean on) {
    pthread_mutex_lock(&mu); low_latency = on; log_locked("Setting: low latency %s", on ? "on" : "off"); pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeSetPresentUnlocked(JNIEnv *env, jclass cls, jboolean on) {
    pthread_mutex_lock(&mu); present_unlocked = on; log_locked("Setting: unlocked refresh %s", on ? "on" : "off"); pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeSetFrameGen(
        JNIEnv *env, jclass cls, jint multiplier, jint flowPercent, jboolean performance) {
    pthread_mutex_lock(&mu);
    frame_gen = multiplier; fg_flow = flowPercent; fg_perf = performance;
    log_locked("Setting: frame generation x%d, flow %d %%, performance %s", multiplier, flowPercent,
               performance ? "on" : "off");
    pthread_mutex_unlock(&mu);
}

static const char *game_fg_name(int e) {
    switch (e) { case 0: return "MetalFX"; case 1: return "camera"; case 2: return "vectors"; case 3: return "LSFG"; }
    return "unknown";
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeSetGameFg(JNIEnv *env, jclass cls, jint engine) {
    pthread_mutex_lock(&mu); game_fg = engine; log_locked("Setting: in-game frame generation %s", game_fg_name(engine)); pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeSetMtlfxUpscaler(JNIEnv *env, jclass cls, jint impl) {
    pthread_mutex_lock(&mu); mtlfx = impl; log_locked("Setting: upscaler %s", impl == 1 ? "SGSR 2" : "ours"); pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeSetAdpf(JNIEnv *env, jclass cls, jint mode) {
    pthread_mutex_lock(&mu); adpf = mode; log_locked("Setting: ADPF mode %d", mode); pthread_mutex_unlock(&mu);
}

JNIEXPORT jboolean JNICALL Java_com_quanedex_android_QuaneDexJni_nativeSetGpuTurbo(JNIEnv *env, jclass cls, jint mode) {
    pthread_mutex_lock(&mu);
    int ok = mode >= 0 && mode <= 2;
    if (ok) gpu_turbo = mode;
    log_locked("Setting: GPU turbo %d%s", mode, ok ? "" : " refused (unknown mode)");
    pthread_mutex_unlock(&mu);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeSetReportedMemoryMb(JNIEnv *env, jclass cls, jint mb) {
    pthread_mutex_lock(&mu); memory_mb = mb; log_locked("Setting: memory reported to the game %d MB%s", mb, mb ? "" : " (the device's)"); pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeSetDisplaySize(JNIEnv *env, jclass cls, jint w, jint h) {
    pthread_mutex_lock(&mu); render_w = w; render_h = h; log_locked("Setting: game size %dx%d", w, h); pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeSetDisplayRate(JNIEnv *env, jclass cls, jfloat hz) {
    pthread_mutex_lock(&mu);
    if (hz > 0) display_hz = hz;
    log_locked("Setting: display rate %.1f Hz", hz);
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeSetSocName(JNIEnv *env, jclass cls, jstring name) {
    char n[128];
    copy_str(env, name, n, sizeof n);
    pthread_mutex_lock(&mu); snprintf(soc_name, sizeof soc_name, "%s", n); log_locked("Setting: SoC %s", soc_name); pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeSetAppFocused(JNIEnv *env, jclass cls, jboolean f) {
    pthread_mutex_lock(&mu);
    focused = f;
    log_locked("App focus: %s", f ? "in the foreground" : "left");
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeTrimMemory(JNIEnv *env, jclass cls, jint level) {
    LOG("Memory trim: level %d", level);
}

JNIEXPORT jint JNICALL Java_com_quanedex_android_QuaneDexJni_nativeSetCpuAffinity(JNIEnv *env, jclass cls, jlong mask) {
    pthread_mutex_lock(&mu);
    cpu_mask = mask;
    int err = apply_affinity_locked();
    log_locked("Setting: CPU affinity 0x%llx%s%s", (long long)mask, err ? ": " : "", err ? strerror(err) : "");
    pthread_mutex_unlock(&mu);
    return err;
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeSurfaceAvailable(JNIEnv *env, jclass cls, jobject surface) {
    pthread_mutex_lock(&mu);
    surface_ok = surface != NULL;
    log_locked("Surface: %s", surface ? "new surface handed over" : "none given");
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeSurfaceResized(JNIEnv *env, jclass cls, jint w, jint h) {
    pthread_mutex_lock(&mu); surface_w = w; surface_h = h; log_locked("Surface: resized to %dx%d", w, h); pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeSurfaceLost(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mu); surface_ok = 0; log_locked("Surface: lost, presenting paused"); pthread_mutex_unlock(&mu);
}

/* ───────── status ───────── */

JNIEXPORT jstring JNICALL Java_com_quanedex_android_QuaneDexJni_nativeGetFrameGenStatus(JNIEnv *env, jclass cls) {
    char s[256];
    pthread_mutex_lock(&mu);
    if (frame_gen < 2) snprintf(s, sizeof s, "frame generation off");
    else if (!frames) snprintf(s, sizeof s, "x%d, flow %d %%%s: waiting for the game's frames", frame_gen, fg_flow,
                               fg_perf ? ", performance" : "");
    else snprintf(s, sizeof s, "x%d, flow %d %%%s: %lld generated frames", frame_gen, fg_flow,
                  fg_perf ? ", performance" : "", (long long)fg_frames);
    pthread_mutex_unlock(&mu);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring JNICALL Java_com_quanedex_android_QuaneDexJni_nativeGetGameFgStatus(JNIEnv *env, jclass cls) {
    char s[256];
    pthread_mutex_lock(&mu);
    if (game_fg == 3 && !lsfg_loaded) snprintf(s, sizeof s, "LSFG chosen, but no LSFG library was given: not in use");
    else snprintf(s, sizeof s, "%s%s", game_fg_name(game_fg), frames ? ", in use" : ", waiting for the game");
    pthread_mutex_unlock(&mu);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeGetMtlfxState(JNIEnv *env, jclass cls, jintArray out) {
    if (!out) return;
    pthread_mutex_lock(&mu);
    int in_w = render_w, in_h = render_h, out_w = surface_w ? surface_w : render_w, out_h = surface_h ? surface_h : render_h;
    int active = running && frames > 0 && (out_w > in_w || out_h > in_h);
    jint v[6] = { mtlfx, active, in_w, in_h, out_w, out_h };
    pthread_mutex_unlock(&mu);
    jsize n = (*env)->GetArrayLength(env, out);
    (*env)->SetIntArrayRegion(env, out, 0, n < 6 ? n : 6, v);
}

/* ───────── game variables ───────── */

static int ready_locked(void) { return running && frames > 0; }

static int find_var_locked(const char *group, const char *name) {
    for (int i = 0; i < var_count; i++)
        if (!strcmp(vars[i].group, group) && !strcmp(vars[i].name, name)) return i;
    return -1;
}

JNIEXPORT jboolean JNICALL Java_com_quanedex_android_QuaneDexJni_nativeGameVarsReady(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&mu);
    int r = ready_locked();
    pthread_mutex_unlock(&mu);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_quanedex_android_QuaneDexJni_nativeGameVarSet(
        JNIEnv *env, jobject thiz, jstring group, jstring name, jint type, jint mode, jfloat value) {
    char g[64], n[96];
    copy_str(env, group, g, sizeof g);
    copy_str(env, name, n, sizeof n);
    pthread_mutex_lock(&mu);
    int ok = ready_locked();
    if (ok) {
        int i = find_var_locked(g, n);
        if (i < 0 && var_count < MAX_VARS) i = var_count++;
        ok = i >= 0;
        if (ok) {
            snprintf(vars[i].group, sizeof vars[i].group, "%s", g);
            snprintf(vars[i].name, sizeof vars[i].name, "%s", n);
            vars[i].type = type; vars[i].mode = mode; vars[i].value = value;
            log_locked("Game variable %s/%s %s %g", g, n, mode == 1 ? "scaled by" : "set to", value);
        }
    }
    pthread_mutex_unlock(&mu);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_quanedex_android_QuaneDexJni_nativeGameVarReset(
        JNIEnv *env, jobject thiz, jstring group, jstring name) {
    char g[64], n[96];
    copy_str(env, group, g, sizeof g);
    copy_str(env, name, n, sizeof n);
    pthread_mutex_lock(&mu);
    int ok = ready_locked();
    if (ok) {
        int i = find_var_locked(g, n);
        if (i >= 0) {
            vars[i] = vars[--var_count];
            log_locked("Game variable %s/%s reset to the game's value", g, n);
        }
    }
    pthread_mutex_unlock(&mu);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ───────── input ───────── */

JNIEXPORT jint JNICALL Java_com_quanedex_android_QuaneDexJni_nativeGetCursorMode(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mu);
    int m = ready_locked() && !menu_open ? 2 : 1;
    pthread_mutex_unlock(&mu);
    return m;
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeKey(JNIEnv *env, jclass cls, jint code, jboolean down) {
    pthread_mutex_lock(&mu);
    if (code >= 0 && code < 128 && keys_down[code] != (down ? 1 : 0)) {
        keys_down[code] = down ? 1 : 0;
        log_locked("Input: key 0x%02x %s", code, down ? "down" : "up");
        if (code == KEY_ESCAPE && down && ready_locked()) {
            menu_open = !menu_open;
            log_locked("Game: menu %s", menu_open ? "opened" : "closed");
        }
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeMouseButton(JNIEnv *env, jclass cls, jint button, jboolean down) {
    pthread_mutex_lock(&mu);
    int bit = 1 << (button & 31);
    if (((mouse_buttons & bit) != 0) != (down != 0)) {
        mouse_buttons = down ? (mouse_buttons | bit) : (mouse_buttons & ~bit);
        log_locked("Input: mouse button %d %s", button, down ? "down" : "up");
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeMouseMove(JNIEnv *env, jclass cls, jfloat dx, jfloat dy) {
    pthread_mutex_lock(&mu);
    look_x += dx; look_y += dy;
    if (dx != 0 || dy != 0) log_locked("Input: mouse move %.2f %.2f", dx, dy);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeMouseMoveTo(JNIEnv *env, jclass cls, jfloat nx, jfloat ny) {
    pthread_mutex_lock(&mu);
    if (nx != cursor_x || ny != cursor_y) log_locked("Input: cursor at %.3f %.3f", nx, ny);
    cursor_x = nx; cursor_y = ny;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeMouseScroll(JNIEnv *env, jclass cls, jfloat dx, jfloat dy) {
    LOG("Input: wheel %.1f %.1f", dx, dy);
}

JNIEXPORT void JNICALL Java_com_quanedex_android_QuaneDexJni_nativeSetGamepadState(
        JNIEnv *env, jclass cls, jint buttons, jfloat lx, jfloat ly, jfloat rx, jfloat ry, jfloat lt, jfloat rt) {
    float a[6] = { lx, ly, rx, ry, lt, rt };
    pthread_mutex_lock(&mu);
    if (buttons != pad_buttons || memcmp(a, pad_axes, sizeof a)) {
        pad_buttons = buttons;
        memcpy(pad_axes, a, sizeof a);
        log_locked("Input: gamepad buttons 0x%04x, left %.2f %.2f, right %.2f %.2f, triggers %.2f %.2f",
                   buttons, lx, ly, rx, ry, lt, rt);
    }
    pthread_mutex_unlock(&mu);
}
