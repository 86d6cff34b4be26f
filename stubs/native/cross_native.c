/*
 * Stand-in for the app's native audio engine (libcross_native). It plays no sound. It implements every
 * native method of com.evlevan.crossdj.CrossNativeInterface (and the recorder's), keeps the values it is
 * given per player, mixer, effect unit and sampler slot, answers the getters from them (zero where nothing
 * set them), and calls back the listeners registered through registerListener for the path whose value
 * changed, with the JNI signature they registered, on the calling thread.
 * Tracks: setPlayerTrack accepts a readable file or an http(s) URL; an http:// URL's body is fetched (a plain
 * HTTP GET) and read as a file, an https:// one loads with no analysis. WAV files (PCM or float) are decoded
 * to give the duration, the peak arrays (one byte per 5 ms: index 0 peak level, index 1 RMS level, 0..127),
 * the BPM (autocorrelation of the level's onsets) and the downbeat (first strongest beat). Other formats
 * load with no analysis data. A deck's load reports its analysis to the ANALYSER and ANALYSER_PLAYER_x
 * listeners before returning; analyseTrack runs on its own thread, as its caller waits for the result.
 * The position moves by seek, jog and cue, and by a clock: while a deck plays, its position moves on with
 * the elapsed time times its pitch ratio (within its loop while one is on), reported on the deck's "position"
 * from the engine's own thread every CLOCK_MS; at the track's end the deck stops. Loading a track reports the
 * old track's locators as cleared on "locator_state". MIDI: a fixed map turns control changes on channel 1
 * into the collection commands (CC 16 browse, 17 load_in_deck, 18 enter_back, 19 change_tab;
 * values 64..127 count as negative steps) and note 11 on channel 1/2 into play/pause of deck A/B, which
 * answers with the play button's light on "msg_to_send". Recording writes a 16-bit PCM WAV of silence
 * lasting the recorded (wall clock) time, whatever format is asked, and reports the RECORDER "state".
 */
#include <jni.h>
#include <math.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define MAX_PLAYERS 64
#define MAX_LISTENERS 512
#define MAX_LOCATORS 16
#define MS_PER_POINT 5
#define CLOCK_MS 20

enum { T_PLAYER_A, T_PLAYER_B, T_ANALYSER, T_ANALYSER_PLAYER_A, T_ANALYSER_PLAYER_B, T_SAMPLER_A, T_SAMPLER_B,
       T_MIXER, T_FX_A, T_FX_B, T_RECORDER, T_MIDI, T_COLLECTION_COMMAND, T_COUNT };
static const char *TARGET_NAMES[T_COUNT] = {"PLAYER_A", "PLAYER_B", "ANALYSER", "ANALYSER_PLAYER_A",
    "ANALYSER_PLAYER_B", "SAMPLER_A", "SAMPLER_B", "MIXER", "FX_A", "FX_B", "RECORDER", "MIDI", "COLLECTION_COMMAND"};

/* Paths a target can be listened on (getListenableParam). */
static const char *PLAYER_PATHS[] = {"play_state", "cue_state", "cue_pos", "position", "caching_progress", "pitch", "loop",
    "loop_mode", "locator_state", "beatgrid_bpm", "beatgrid_end", "master_down_beat", NULL};
static const char *ANALYSER_PATHS[] = {"position", "end", NULL};
static const char *SAMPLER_PATHS[] = {"play_state", "loop_mode", NULL};
static const char *MIXER_PATHS[] = {"master_vol", "volumeA", "volumeB", "bassA", "bassB", "midA", "midB", "trebleA", "trebleB",
    "cueMonitorA", "cueMonitorB", "cross_fader", "vu_meters", "samplerA_gain", "samplerB_gain", NULL};
static const char *FX_PATHS[] = {"xy", "selected_fx", "fx_enabled", NULL};
static const char *RECORDER_PATHS[] = {"state", NULL};
static const char *MIDI_PATHS[] = {"msg_to_send", NULL};
static const char *COLLECTION_PATHS[] = {"browse", "load_in_deck", "enter_back", "change_tab", NULL};

static const char *FX_NAMES[] = {"Low-Pass", "Bi-Filter", "Hi-Pass", "Delay", "Echo", "Brake", "Roll", "Chopper", "Cut",
    "Phaser", "X-Phaser", "Jet", "Flanger", "Crush", "Bliss"};
#define FX_COUNT 15

typedef struct {
    int target;
    char path[64];
    char sig[16];
    jobject obj;
    jmethodID mid;
} Listener;

typedef struct {
    unsigned char *peaks[2];
    int length;
    double durationMs;
    float bpm;
    double downBeat;
} Analysis;

typedef struct {
    int loaded;
    char path[1024];
    char trackId[256];
    char error[1100];
    Analysis analysis;
    double positionMs, cuePosMs, clockMs;
    int playing, cueOn, cuePlaying, loopMode;
    double pitchValue, pitchRange, bend;
    int pitchMode;
    int loopActive, loopLengthId;
    double loopStartMs, loopEndMs;
    double locators[MAX_LOCATORS];
    double dbParams[8];
} Player;

static JavaVM *jvm = NULL;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Listener listeners[MAX_LISTENERS];
static int listenerCount = 0;
static Player players[MAX_PLAYERS];
static Analysis analysed;
static double mixer[32];
static int fxSelected[2], fxEnabled[2];
static double fxXY[2][2];
static int snapAndQuantize, samplerQuantize, autoGain, analyseKey, syncMode = 4, masterLimiter;
static char midiDeviceName[256];
static volatile int analysisCancelled = 0;
static FILE *recordFile = NULL;
static int recordRate = 44100, recordChannels = 2;
static struct timespec recordStart;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

/* ---------------------------------------------------------------- enums and strings */

static int enumName(JNIEnv *env, jobject e, char *buf, int size) {
    buf[0] = 0;
    if (e == NULL) return 0;
    jclass cls = (*env)->GetObjectClass(env, e);
    jmethodID name = (*env)->GetMethodID(env, cls, "name", "()Ljava/lang/String;");
    jstring s = (jstring) (*env)->CallObjectMethod(env, e, name);
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return 1;
}

static int targetOf(JNIEnv *env, jobject e) {
    char n[64];
    enumName(env, e, n, sizeof n);
    for (int i = 0; i < T_COUNT; i++)
        if (strcmp(n, TARGET_NAMES[i]) == 0) return i;
    return -1;
}

static void copyString(JNIEnv *env, jstring s, char *buf, int size) {
    buf[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static Player *player(int idx) {
    return (idx >= 0 && idx < MAX_PLAYERS) ? &players[idx] : NULL;
}

/* ---------------------------------------------------------------- listeners */

typedef struct {
    jobject obj;
    jmethodID mid;
    char sig[16];
} Call;

/* Calls every listener of target/path. kind: 'D' double, 'I' int, 'F' float array, 'B' byte array. */
static void notifyAll(JNIEnv *env, int target, const char *path, char kind, double d, const float *fa, const unsigned char *ba, int n) {
    Call calls[64];
    int count = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < listenerCount && count < 64; i++) {
        if (listeners[i].target == target && strcmp(listeners[i].path, path) == 0) {
            calls[count].obj = (*env)->NewLocalRef(env, listeners[i].obj);
            calls[count].mid = listeners[i].mid;
            strcpy(calls[count].sig, listeners[i].sig);
            count++;
        }
    }
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < count; i++) {
        if (!(*env)->ExceptionCheck(env)) {
            const char *sig = calls[i].sig;
            if (strcmp(sig, "(D)V") == 0) {
                (*env)->CallVoidMethod(env, calls[i].obj, calls[i].mid, (jdouble) (kind == 'D' || kind == 'I' ? d : 0));
            } else if (strcmp(sig, "(I)V") == 0) {
                (*env)->CallVoidMethod(env, calls[i].obj, calls[i].mid, (jint) d);
            } else if (strcmp(sig, "([FI)V") == 0) {
                jfloatArray arr = (*env)->NewFloatArray(env, n);
                if (fa != NULL) (*env)->SetFloatArrayRegion(env, arr, 0, n, fa);
                (*env)->CallVoidMethod(env, calls[i].obj, calls[i].mid, arr, (jint) n);
                (*env)->DeleteLocalRef(env, arr);
            } else if (strcmp(sig, "([BI)V") == 0) {
                jbyteArray arr = (*env)->NewByteArray(env, n);
                if (ba != NULL) (*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *) ba);
                (*env)->CallVoidMethod(env, calls[i].obj, calls[i].mid, arr, (jint) n);
                (*env)->DeleteLocalRef(env, arr);
            }
        }
        (*env)->DeleteLocalRef(env, calls[i].obj);
    }
}

static void notifyD(JNIEnv *env, int target, const char *path, double v) { notifyAll(env, target, path, 'D', v, NULL, NULL, 0); }
static void notifyI(JNIEnv *env, int target, const char *path, int v) { notifyAll(env, target, path, 'I', v, NULL, NULL, 0); }
static void notifyF(JNIEnv *env, int target, const char *path, const float *v, int n) { notifyAll(env, target, path, 'F', 0, v, NULL, n); }

JNIEXPORT jboolean JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_registerListener(JNIEnv *env, jobject self,
        jobject targetObj, jstring path, jstring classPath, jstring method, jstring sig, jobject obj) {
    int target = targetOf(env, targetObj);
    if (target < 0 || obj == NULL || path == NULL || method == NULL || sig == NULL) return JNI_FALSE;
    char cpath[64], cclass[256], full[300], cmethod[128], csig[16];
    copyString(env, path, cpath, sizeof cpath);
    copyString(env, classPath, cclass, sizeof cclass);
    copyString(env, method, cmethod, sizeof cmethod);
    copyString(env, sig, csig, sizeof csig);
    snprintf(full, sizeof full, "com/evlevan/crossdj/%s", cclass);
    jclass cls = (*env)->FindClass(env, full);
    if (cls == NULL || !(*env)->IsInstanceOf(env, obj, cls)) {
        (*env)->ExceptionClear(env);
        cls = (*env)->GetObjectClass(env, obj);
    }
    jmethodID mid = (*env)->GetMethodID(env, cls, cmethod, csig);
    if (mid == NULL) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    pthread_mutex_lock(&lock);
    for (int i = 0; i < listenerCount; i++) {
        Listener *l = &listeners[i];
        if (l->target == target && l->mid == mid && strcmp(l->path, cpath) == 0 && (*env)->IsSameObject(env, l->obj, obj)) {
            pthread_mutex_unlock(&lock);
            return JNI_TRUE;
        }
    }
    if (listenerCount == MAX_LISTENERS) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    Listener *l = &listeners[listenerCount++];
    l->target = target;
    strcpy(l->path, cpath);
    strcpy(l->sig, csig);
    l->obj = (*env)->NewGlobalRef(env, obj);
    l->mid = mid;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_unRegisterListener(JNIEnv *env, jobject self,
        jobject targetObj, jobject obj) {
    int target = targetOf(env, targetObj);
    int removed = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < listenerCount;) {
        if (listeners[i].target == target && (*env)->IsSameObject(env, listeners[i].obj, obj)) {
            (*env)->DeleteGlobalRef(env, listeners[i].obj);
            listeners[i] = listeners[--listenerCount];
            removed = 1;
        } else i++;
    }
    pthread_mutex_unlock(&lock);
    return removed ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- WAV reading and analysis */

static uint32_t le32(const unsigned char *p) { return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t) p[3] << 24); }
static uint16_t le16(const unsigned char *p) { return p[0] | (p[1] << 8); }

static void freeAnalysis(Analysis *a) {
    free(a->peaks[0]);
    free(a->peaks[1]);
    memset(a, 0, sizeof *a);
}

/* Onset autocorrelation over 60..200 BPM, folded into 70..180; the downbeat is the phase with the most onset. */
static void detectTempo(Analysis *a, const float *level) {
    int n = a->length;
    a->bpm = 0;
    a->downBeat = 0;
    if (n < 400) return;
    float *onset = calloc(n, sizeof(float));
    for (int i = 1; i < n; i++) onset[i] = level[i] > level[i - 1] ? level[i] - level[i - 1] : 0;
    int minLag = 60, maxLag = 200, best = 0;
    double bestScore = 0, scores[202] = {0};
    for (int lag = minLag; lag <= maxLag && lag < n / 2; lag++) {
        double s = 0;
        for (int i = 0; i + lag < n; i++) s += onset[i] * onset[i + lag];
        scores[lag] = s / (n - lag);
        if (scores[lag] > bestScore) { bestScore = scores[lag]; best = lag; }
    }
    if (best > 0 && bestScore > 1e-6) {
        double lag = best;
        if (best > minLag && best < maxLag) {
            double l = scores[best - 1], c = scores[best], r = scores[best + 1], den = l - 2 * c + r;
            if (den < 0) lag += 0.5 * (l - r) / den;
        }
        double bpm = 60000.0 / (lag * MS_PER_POINT);
        while (bpm < 70) bpm *= 2;
        while (bpm > 180) bpm /= 2;
        a->bpm = (float) (round(bpm * 100) / 100);
        double beatPoints = 60000.0 / bpm / MS_PER_POINT, bestPhase = 0;
        int phaseScoreBest = -1;
        for (int p = 0; p < (int) beatPoints; p++) {
            double s = 0;
            for (double k = p; k < n; k += beatPoints) s += onset[(int) k];
            if (s > phaseScoreBest) { phaseScoreBest = (int) s; bestPhase = p; }
        }
        a->downBeat = bestPhase * MS_PER_POINT;
    }
    free(onset);
}

/* Fetches an http:// URL (HTTP/1.0 GET) into a temporary file positioned at the body; NULL unless it answers 200. */
static FILE *fetchUrl(const char *url) {
    char host[256], port[8] = "80", request[2300], buf[8192], line[1024];
    const char *path = strchr(url + 7, '/');
    size_t hostLength = path != NULL ? (size_t) (path - url - 7) : strlen(url + 7);
    if (hostLength >= sizeof host) return NULL;
    memcpy(host, url + 7, hostLength);
    host[hostLength] = 0;
    char *colon = strchr(host, ':');
    if (colon != NULL) {
        *colon = 0;
        snprintf(port, sizeof port, "%s", colon + 1);
    }
    struct addrinfo hints = {0}, *addr;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &addr) != 0) return NULL;
    int s = socket(addr->ai_family, addr->ai_socktype, addr->ai_protocol);
    struct timeval timeout = {10, 0};
    setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    int n = snprintf(request, sizeof request, "GET %s HTTP/1.0\r\nHost: %s\r\n\r\n", path != NULL ? path : "/", host);
    FILE *f = NULL;
    if (s >= 0 && connect(s, addr->ai_addr, addr->ai_addrlen) == 0 && send(s, request, n, 0) == n && (f = tmpfile()) != NULL) {
        ssize_t got;
        while ((got = recv(s, buf, sizeof buf, 0)) > 0) fwrite(buf, 1, got, f);
        rewind(f);
        int status = 0;
        if (fgets(line, sizeof line, f) == NULL || sscanf(line, "HTTP/%*s %d", &status) != 1 || status != 200) {
            fclose(f);
            f = NULL;
        }
        while (f != NULL && fgets(line, sizeof line, f) != NULL && strcmp(line, "\r\n") != 0 && strcmp(line, "\n") != 0);
    }
    if (s >= 0) close(s);
    freeaddrinfo(addr);
    return f;
}

/* Reads a WAV file or http:// body into an analysis. Returns 1 for a WAV, 0 for another format or an https://
 * stream, -1 when unreadable. */
static int analyseFile(const char *path, Analysis *a) {
    memset(a, 0, sizeof *a);
    if (strncmp(path, "https://", 8) == 0) return 0;
    FILE *f = strncmp(path, "http://", 7) == 0 ? fetchUrl(path) : fopen(path, "rb");
    if (f == NULL) return -1;
    unsigned char h[12];
    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) != 0 || memcmp(h + 8, "WAVE", 4) != 0) {
        fclose(f);
        return 0;
    }
    int format = 0, channels = 0, rate = 0, bits = 0;
    long dataPos = -1;
    uint32_t dataSize = 0;
    unsigned char ch[8];
    while (fread(ch, 1, 8, f) == 8) {
        uint32_t size = le32(ch + 4);
        if (memcmp(ch, "fmt ", 4) == 0 && size >= 16) {
            unsigned char fmt[40] = {0};
            if (fread(fmt, 1, size < 40 ? size : 40, f) < 16) break;
            if (size > 40) fseek(f, size - 40, SEEK_CUR);
            format = le16(fmt);
            channels = le16(fmt + 2);
            rate = le32(fmt + 4);
            bits = le16(fmt + 14);
            if (format == 0xFFFE && size >= 26) format = le16(fmt + 24);
        } else if (memcmp(ch, "data", 4) == 0) {
            dataPos = ftell(f);
            dataSize = size;
            break;
        } else {
            fseek(f, size + (size & 1), SEEK_CUR);
        }
    }
    int bytes = bits / 8;
    if (dataPos < 0 || channels <= 0 || rate <= 0 || bytes <= 0 || (format != 1 && format != 3)) {
        fclose(f);
        return 0;
    }
    long frames = dataSize / (bytes * channels);
    a->durationMs = frames * 1000.0 / rate;
    int framesPerPoint = rate * MS_PER_POINT / 1000;
    a->length = (int) ((frames + framesPerPoint - 1) / framesPerPoint);
    a->peaks[0] = calloc(a->length + 1, 1);
    a->peaks[1] = calloc(a->length + 1, 1);
    float *level = calloc(a->length + 1, sizeof(float));
    unsigned char *buf = malloc((size_t) framesPerPoint * bytes * channels);
    for (int p = 0; p < a->length; p++) {
        size_t got = fread(buf, bytes * channels, framesPerPoint, f);
        double peak = 0, sum = 0;
        for (size_t i = 0; i < got * channels; i++) {
            const unsigned char *s = buf + i * bytes;
            double v;
            if (format == 3 && bytes == 4) { float fl; memcpy(&fl, s, 4); v = fl; }
            else if (bytes == 1) v = (s[0] - 128) / 128.0;
            else if (bytes == 2) v = (int16_t) le16(s) / 32768.0;
            else if (bytes == 3) v = ((int32_t) ((s[0] << 8) | (s[1] << 16) | ((uint32_t) s[2] << 24))) / 2147483648.0;
            else v = (int32_t) le32(s) / 2147483648.0;
            v = fabs(v);
            if (v > peak) peak = v;
            sum += v * v;
        }
        double rms = got > 0 ? sqrt(sum / (got * channels)) : 0;
        a->peaks[0][p] = (unsigned char) (fmin(peak, 1.0) * 127);
        a->peaks[1][p] = (unsigned char) (fmin(rms, 1.0) * 127);
        level[p] = (float) peak;
    }
    free(buf);
    fclose(f);
    detectTempo(a, level);
    free(level);
    return 1;
}

static void copyAnalysis(Analysis *to, const Analysis *from) {
    freeAnalysis(to);
    *to = *from;
    for (int i = 0; i < 2; i++) /* an https stream has no peaks */
        to->peaks[i] = from->peaks[i] ? memcpy(malloc(from->length + 1), from->peaks[i], from->length + 1) : NULL;
}

static jbyteArray peakArray(JNIEnv *env, const Analysis *a, int which) {
    int n = (which == 0 || which == 1) && a->peaks[which] ? a->length : 0;
    jbyteArray arr = (*env)->NewByteArray(env, n);
    if (n > 0) (*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *) a->peaks[which]);
    return arr;
}

/* ---------------------------------------------------------------- players */

static int deckTarget(int idx) { return idx == 0 ? T_PLAYER_A : T_PLAYER_B; }
static int isDeck(int idx) { return idx == 0 || idx == 1; }
/* Sampler slot = deck + (pad << 1) + 2. */
static int samplerTarget(int idx) { return ((idx - 2) & 1) ? T_SAMPLER_B : T_SAMPLER_A; }
static int samplerPad(int idx) { return (idx - 2) >> 1; }

static double pitchOf(Player *p) {
    return (1 + (0.5 - p->pitchValue) * 2 * p->pitchRange) * (1 + p->bend);
}

static double loopLengthMs(Player *p) {
    double bpm = p->analysis.bpm > 0 ? p->analysis.bpm : 120;
    return pow(2, p->loopLengthId - 5) * 60000.0 / bpm;
}

static void notifyLoop(JNIEnv *env, int idx) {
    Player *p = player(idx);
    float v[4] = {(float) p->loopStartMs, (float) p->loopEndMs, (float) p->loopLengthId, (float) p->loopActive};
    notifyF(env, deckTarget(idx), "loop", v, 4);
}

static void notifyPlayState(JNIEnv *env, int idx);

static double nowMs(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

static void setPosition(JNIEnv *env, int idx, double ms) {
    Player *p = player(idx);
    if (ms < 0) ms = 0;
    if (p->analysis.durationMs > 0 && ms > p->analysis.durationMs) ms = p->analysis.durationMs;
    pthread_mutex_lock(&lock);
    p->positionMs = ms;
    p->clockMs = nowMs();
    pthread_mutex_unlock(&lock);
    if (isDeck(idx)) notifyD(env, deckTarget(idx), "position", ms);
}

static void resetPlayer(Player *p) {
    freeAnalysis(&p->analysis);
    memset(p, 0, sizeof *p);
    p->clockMs = nowMs();
    p->pitchValue = 0.5;
    p->pitchRange = 1;
    p->loopLengthId = 7;
    for (int i = 0; i < MAX_LOCATORS; i++) p->locators[i] = -1;
}

/* Master, deck A, deck B levels: a playing deck sounds at its volume. */
static void notifyVuMeters(JNIEnv *env) {
    float v[3];
    for (int d = 0; d < 2; d++) v[d + 1] = players[d].playing ? (float) mixer[2 + d] : 0;
    v[0] = (float) fmin(1.0, (v[1] * (1 - mixer[1]) + v[2] * mixer[1]) * mixer[0]);
    notifyF(env, T_MIXER, "vu_meters", v, 3);
}

static void notifyPlayState(JNIEnv *env, int idx) {
    Player *p = player(idx);
    p->clockMs = nowMs();
    if (isDeck(idx)) {
        notifyI(env, deckTarget(idx), "play_state", p->playing);
        notifyVuMeters(env);
        unsigned char led[3] = {(unsigned char) (0x90 | idx), 11, (unsigned char) (p->playing ? 127 : 0)};
        notifyAll(env, T_MIDI, "msg_to_send", 'B', 0, NULL, led, 3);
    } else {
        float v[2] = {(float) samplerPad(idx), (float) p->playing};
        notifyF(env, samplerTarget(idx), "play_state", v, 2);
    }
}

/* The audio clock: every CLOCK_MS each playing deck moves on by the time since its last move times its pitch,
 * wraps within an active loop and stops at the track's end. */
static void *clockThread(void *arg) {
    JNIEnv *env;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    struct timespec tick = {0, CLOCK_MS * 1000000};
    for (;;) {
        nanosleep(&tick, NULL);
        for (int idx = 0; idx < 2; idx++) {
            Player *p = &players[idx];
            pthread_mutex_lock(&lock);
            int moving = p->playing && p->loaded, ended = 0;
            double ms = p->positionMs + (nowMs() - p->clockMs) * pitchOf(p);
            if (!moving) p->clockMs = nowMs();
            if (moving && p->loopActive && ms >= p->loopEndMs && p->loopEndMs > p->loopStartMs)
                ms = p->loopStartMs + fmod(ms - p->loopStartMs, p->loopEndMs - p->loopStartMs);
            if (moving && p->analysis.durationMs > 0 && ms >= p->analysis.durationMs) {
                p->playing = 0;
                ended = 1;
            }
            pthread_mutex_unlock(&lock);
            if (!moving) continue;
            setPosition(env, idx, ms);
            if (ended) notifyPlayState(env, idx);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
        }
    }
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_shutdown(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < listenerCount; i++) (*env)->DeleteGlobalRef(env, listeners[i].obj);
    listenerCount = 0;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_initialize(JNIEnv *env, jobject self, jint bufferSize,
        jint sampleRate, jstring analysisDir, jstring mappingsDir, jstring mmapDir, jboolean ogg, jboolean openSL) {
    Java_com_evlevan_crossdj_CrossNativeInterface_shutdown(env, self);
    if (recordFile != NULL) {
        fclose(recordFile);
        recordFile = NULL;
    }
    for (int i = 0; i < MAX_PLAYERS; i++) resetPlayer(&players[i]);
    memset(mixer, 0, sizeof mixer);
    mixer[0] = 1; /* master volume */
    mixer[1] = 0.5; /* cross fader */
    mixer[2] = mixer[3] = 1; /* deck volumes */
    mixer[4] = mixer[5] = mixer[6] = mixer[7] = mixer[8] = mixer[9] = 0.5; /* EQ flat */
    mixer[15] = mixer[16] = 1; /* sampler gains */
    static int clockStarted = 0;
    pthread_t thread;
    if (!clockStarted) clockStarted = pthread_create(&thread, NULL, clockThread, NULL) == 0;
    return JNI_TRUE;
}


JNIEXPORT jboolean JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_setPlayerTrack(JNIEnv *env, jobject self, jint idx,
        jstring path, jstring trackId, jint cachingMode, jlong maxBytes) {
    Player *p = player(idx);
    if (p == NULL) return JNI_FALSE;
    char cpath[1024];
    copyString(env, path, cpath, sizeof cpath);
    if (p->playing) {
        p->playing = 0;
        notifyPlayState(env, idx);
    }
    Analysis a;
    if (cpath[0] == 0) {
        resetPlayer(p);
        return JNI_TRUE;
    }
    if (analyseFile(cpath, &a) < 0) {
        snprintf(p->error, sizeof p->error, "The file cannot be read: %s", cpath);
        return JNI_FALSE;
    }
    double pitchValue = p->pitchValue, pitchRange = p->pitchRange, locators[MAX_LOCATORS];
    memcpy(locators, p->locators, sizeof locators);
    resetPlayer(p);
    p->pitchValue = pitchValue;
    p->pitchRange = pitchRange;
    p->loaded = 1;
    snprintf(p->path, sizeof p->path, "%s", cpath);
    copyString(env, trackId, p->trackId, sizeof p->trackId);
    p->analysis = a;
    if (!isDeck(idx)) return JNI_TRUE;

    int t = deckTarget(idx);
    for (int i = 0; i < MAX_LOCATORS; i++) {
        float cleared[2] = {(float) i, -1};
        if (locators[i] >= 0) notifyF(env, t, "locator_state", cleared, 2);
    }
    notifyD(env, t, "position", 0);
    notifyD(env, t, "cue_pos", 0);
    notifyD(env, t, "caching_progress", 1);
    notifyLoop(env, idx);
    pthread_mutex_lock(&lock);
    copyAnalysis(&analysed, &a);
    pthread_mutex_unlock(&lock);
    int analyserTarget = idx == 0 ? T_ANALYSER_PLAYER_A : T_ANALYSER_PLAYER_B;
    notifyD(env, T_ANALYSER, "position", 1);
    notifyD(env, analyserTarget, "position", 1);
    notifyI(env, T_ANALYSER, "end", 1);
    notifyI(env, analyserTarget, "end", 1);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_getLoadingErrorText(JNIEnv *env, jobject self, jint idx) {
    Player *p = player(idx);
    return (*env)->NewStringUTF(env, p != NULL ? p->error : "");
}

JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_setPlayerState(JNIEnv *env, jobject self, jint idx, jobject stateObj) {
    Player *p = player(idx);
    if (p == NULL) return;
    char s[16];
    enumName(env, stateObj, s, sizeof s);
    int playing = strcmp(s, "PLAY") == 0 && p->loaded;
    if (strcmp(s, "STOP") == 0) p->positionMs = 0;
    p->cuePlaying = 0;
    if (playing != p->playing) {
        p->playing = playing;
        notifyPlayState(env, idx);
    }
}

/* Held cue: paused on the cue point, it plays from there until released; paused elsewhere, it sets the cue
 * point there; playing, it goes back to the cue point and pauses. Refused without a track. */
JNIEXPORT jboolean JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_setCueState(JNIEnv *env, jobject self, jint idx, jobject cueObj) {
    Player *p = player(idx);
    if (p == NULL || !p->loaded) return JNI_FALSE;
    char s[8];
    enumName(env, cueObj, s, sizeof s);
    int t = deckTarget(idx);
    if (strcmp(s, "ON") == 0) {
        p->cueOn = 1;
        if (p->playing) {
            p->playing = 0;
            notifyPlayState(env, idx);
            setPosition(env, idx, p->cuePosMs);
        } else if (fabs(p->positionMs - p->cuePosMs) < 1) {
            p->playing = p->cuePlaying = 1;
            notifyPlayState(env, idx);
        } else {
            p->cuePosMs = p->positionMs;
            notifyD(env, t, "cue_pos", p->cuePosMs);
        }
        notifyI(env, t, "cue_state", 1);
    } else {
        p->cueOn = 0;
        if (p->cuePlaying) {
            p->playing = p->cuePlaying = 0;
            notifyPlayState(env, idx);
            setPosition(env, idx, p->cuePosMs);
        }
        notifyI(env, t, "cue_state", 0);
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_setPlayerParameter(JNIEnv *env, jobject self, jint idx,
        jobject paramObj, jdouble value) {
    Player *p = player(idx);
    if (p == NULL) return;
    char s[40];
    enumName(env, paramObj, s, sizeof s);
    int deck = isDeck(idx), t = deckTarget(idx);
    if (strcmp(s, "LOOP_MODE") == 0) {
        p->loopMode = value > 0;
        if (deck) notifyI(env, t, "loop_mode", p->loopMode);
        else {
            float v[2] = {(float) samplerPad(idx), (float) p->loopMode};
            notifyF(env, samplerTarget(idx), "loop_mode", v, 2);
        }
        return;
    }
    if (!deck) return;
    if (strcmp(s, "SEEK_TO") == 0 || strcmp(s, "JOG_MOVE") == 0) {
        setPosition(env, idx, strcmp(s, "SEEK_TO") == 0 ? value : p->positionMs + value);
    } else if (strcmp(s, "AUTOCUE_POS_MS") == 0) {
        p->cuePosMs = value;
        notifyD(env, t, "cue_pos", value);
    } else if (strcmp(s, "PITCH_VALUE") == 0 || strcmp(s, "PITCH_RANGE") == 0 || strcmp(s, "BEND") == 0) {
        if (s[6] == 'V') p->pitchValue = value;
        else if (s[0] == 'P') p->pitchRange = value;
        else p->bend = value;
        notifyD(env, t, "pitch", pitchOf(p));
    } else if (strcmp(s, "PITCH_MODE") == 0) {
        p->pitchMode = (int) value;
    } else if (strcmp(s, "LOOP") == 0 || strcmp(s, "LOOP_LENGTH") == 0) {
        if (s[4] == '_') {
            if (value < 0 || value > 10) return;
            p->loopLengthId = (int) value;
        } else if (value < 0 && p->loopActive) {
            p->loopActive = 0;
        } else {
            if (value >= 0 && value <= 10) p->loopLengthId = (int) value;
            p->loopActive = 1;
            p->loopStartMs = p->positionMs;
        }
        p->loopEndMs = p->loopStartMs + loopLengthMs(p);
        notifyLoop(env, idx);
    } else if (strcmp(s, "MOVE_BEAT_GRID") == 0) {
        p->analysis.downBeat += value;
        notifyD(env, t, "master_down_beat", p->analysis.downBeat);
    } else if (strcmp(s, "STRETCH_BEAT_GRID") == 0 || strcmp(s, "STRETCH_BEAT_GRID_FACTOR") == 0) {
        if (p->analysis.bpm <= 0) return;
        p->analysis.bpm = (float) (strlen(s) > 17 ? p->analysis.bpm * value : p->analysis.bpm + value);
        notifyD(env, t, "beatgrid_bpm", p->analysis.bpm);
    } else if (strcmp(s, "END_EDITING_BEAT_GRID") == 0) {
        notifyI(env, t, "beatgrid_end", 1);
    }
}

JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_locatorAction(JNIEnv *env, jobject self, jint idx,
        jint num, jobject actionObj) {
    Player *p = player(idx);
    if (p == NULL || !isDeck(idx) || num < 0 || num >= MAX_LOCATORS || !p->loaded) return;
    char s[16];
    enumName(env, actionObj, s, sizeof s);
    if (strcmp(s, "TOUCHED_DOWN") == 0) {
        if (p->locators[num] >= 0) {
            setPosition(env, idx, p->locators[num]);
            return;
        }
        p->locators[num] = p->positionMs;
    } else if (strcmp(s, "REMOVE") == 0) {
        p->locators[num] = -1;
    } else return;
    float v[2] = {(float) num, (float) p->locators[num]};
    notifyF(env, deckTarget(idx), "locator_state", v, 2);
}

/* Matches this deck's tempo to the other deck's. */
JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_syncPlayer(JNIEnv *env, jobject self, jint idx) {
    if (!isDeck(idx)) return;
    Player *p = &players[idx], *o = &players[1 - idx];
    if (p->analysis.bpm <= 0 || o->analysis.bpm <= 0) return;
    double target = o->analysis.bpm * pitchOf(o) / p->analysis.bpm / (1 + p->bend);
    p->pitchValue = 0.5 - (target - 1) / (2 * p->pitchRange);
    notifyD(env, deckTarget(idx), "pitch", pitchOf(p));
}

JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_setMasterDownBeat(JNIEnv *env, jobject self, jint idx) {
    Player *p = player(idx);
    if (p == NULL || !isDeck(idx) || !p->loaded) return;
    p->analysis.downBeat = p->positionMs;
    notifyD(env, deckTarget(idx), "master_down_beat", p->positionMs);
}

static const char *mixerPath(const char *param, char *buf) {
    static const char *map[][2] = {{"VOLUME_", "volume"}, {"EQ_BASS_", "bass"}, {"EQ_MID_", "mid"}, {"EQ_TREBBLE_", "treble"},
        {"MONITOR_", "cueMonitor"}, {NULL, NULL}};
    for (int i = 0; map[i][0]; i++) {
        size_t n = strlen(map[i][0]);
        if (strncmp(param, map[i][0], n) == 0) {
            sprintf(buf, "%s%s", map[i][1], param + n);
            return buf;
        }
    }
    if (strcmp(param, "MASTER_VOL") == 0) return "master_vol";
    if (strcmp(param, "CROSS_FADER") == 0) return "cross_fader";
    if (strcmp(param, "SAMPLER_GAIN_A") == 0) return "samplerA_gain";
    if (strcmp(param, "SAMPLER_GAIN_B") == 0) return "samplerB_gain";
    return NULL;
}

static const char *MIXER_PARAMS[] = {"MASTER_VOL", "CROSS_FADER", "VOLUME_A", "VOLUME_B", "EQ_BASS_A", "EQ_BASS_B", "EQ_MID_A",
    "EQ_MID_B", "EQ_TREBBLE_A", "EQ_TREBBLE_B", "MONITOR_A", "MONITOR_B", "MIX_MODE", "INVERT_SPLIT_MONO", "EQ_PRESET",
    "SAMPLER_GAIN_A", "SAMPLER_GAIN_B", NULL};

JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_setMixerParameter(JNIEnv *env, jobject self,
        jobject paramObj, jdouble value) {
    char s[40], buf[40];
    enumName(env, paramObj, s, sizeof s);
    int i = 0;
    while (MIXER_PARAMS[i] && strcmp(MIXER_PARAMS[i], s) != 0) i++;
    if (!MIXER_PARAMS[i]) return;
    mixer[i] = value;
    const char *path = mixerPath(s, buf);
    if (path == NULL) return;
    if (strncmp(s, "MONITOR_", 8) == 0) notifyI(env, T_MIXER, path, value > 0);
    else notifyD(env, T_MIXER, path, value);
    if (i <= 3) notifyVuMeters(env);
}

JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_setDbParams(JNIEnv *env, jobject self, jint idx, jdoubleArray params) {
    Player *p = player(idx);
    if (p == NULL || params == NULL) return;
    jsize n = (*env)->GetArrayLength(env, params);
    (*env)->GetDoubleArrayRegion(env, params, 0, n < 8 ? n : 8, p->dbParams);
}

JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_createNewRecorder(JNIEnv *env, jobject self, jboolean ogg) {
}

/* ---------------------------------------------------------------- effects */

static int fxTarget(int deck) { return deck == 0 ? T_FX_A : T_FX_B; }

JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_activateFx(JNIEnv *env, jobject self, jint deck, jboolean on) {
    if (deck < 0 || deck > 1) return;
    fxEnabled[deck] = on;
    notifyI(env, fxTarget(deck), "fx_enabled", on);
}

JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_selectFx(JNIEnv *env, jobject self, jint deck, jint fx) {
    if (deck < 0 || deck > 1 || fx < 0 || fx >= FX_COUNT) return;
    fxSelected[deck] = fx;
    notifyI(env, fxTarget(deck), "selected_fx", fx);
}

JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_setFxParam(JNIEnv *env, jobject self, jint deck, jdouble x, jdouble y) {
    if (deck < 0 || deck > 1) return;
    fxXY[deck][0] = x;
    fxXY[deck][1] = y;
    float v[2] = {(float) x, (float) y};
    notifyF(env, fxTarget(deck), "xy", v, 2);
}

JNIEXPORT jobjectArray JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_getFxList(JNIEnv *env, jobject self) {
    jobjectArray arr = (*env)->NewObjectArray(env, FX_COUNT, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < FX_COUNT; i++) (*env)->SetObjectArrayElement(env, arr, i, (*env)->NewStringUTF(env, FX_NAMES[i]));
    return arr;
}

/* ---------------------------------------------------------------- analysis */

JNIEXPORT jbyteArray JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_getAnalysedPeakArray(JNIEnv *env, jobject self, jint which) {
    pthread_mutex_lock(&lock);
    jbyteArray arr = peakArray(env, &analysed, which);
    pthread_mutex_unlock(&lock);
    return arr;
}

JNIEXPORT jbyteArray JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_getPlayerPeakArray(JNIEnv *env, jobject self, jint idx, jint which) {
    Player *p = player(idx);
    return p != NULL ? peakArray(env, &p->analysis, which) : (*env)->NewByteArray(env, 0);
}

JNIEXPORT jfloat JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_getAnalysedBpm(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    float bpm = analysed.bpm;
    pthread_mutex_unlock(&lock);
    return bpm;
}

JNIEXPORT jfloat JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_getPlayerBpm(JNIEnv *env, jobject self, jint idx) {
    Player *p = player(idx);
    return p != NULL ? p->analysis.bpm : 0;
}

JNIEXPORT jdouble JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_getAnalysedDownBeat(JNIEnv *env, jobject self) {
    return analysed.downBeat;
}

JNIEXPORT jdouble JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_getPlayerDownBeat(JNIEnv *env, jobject self, jint idx) {
    Player *p = player(idx);
    return p != NULL ? p->analysis.downBeat : 0;
}

JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_cancelAnalysis(JNIEnv *env, jobject self, jint slot) {
    analysisCancelled = 1;
}

typedef struct {
    char path[1024];
} AnalysisJob;

static void *analysisThread(void *arg) {
    AnalysisJob *job = arg;
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    Analysis a;
    int kind = analyseFile(job->path, &a);
    int result = 1;
    if (analysisCancelled) result = 0;
    else if (kind < 0) memset(&a, 0, sizeof a);
    pthread_mutex_lock(&lock);
    freeAnalysis(&analysed);
    analysed = a;
    pthread_mutex_unlock(&lock);
    if (result) notifyD(env, T_ANALYSER, "position", 1);
    notifyI(env, T_ANALYSER, "end", result);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*jvm)->DetachCurrentThread(jvm);
    free(job);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_analyseTrack(JNIEnv *env, jobject self, jstring path, jstring id) {
    AnalysisJob *job = malloc(sizeof *job);
    copyString(env, path, job->path, sizeof job->path);
    analysisCancelled = 0;
    pthread_t thread;
    pthread_create(&thread, NULL, analysisThread, job);
    pthread_detach(thread);
}

JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_removeAnalysis(JNIEnv *env, jobject self, jstring path) {
}

/* ---------------------------------------------------------------- listenable params */

static const char **pathsOf(int target) {
    switch (target) {
        case T_PLAYER_A: case T_PLAYER_B: return PLAYER_PATHS;
        case T_ANALYSER: case T_ANALYSER_PLAYER_A: case T_ANALYSER_PLAYER_B: return ANALYSER_PATHS;
        case T_SAMPLER_A: case T_SAMPLER_B: return SAMPLER_PATHS;
        case T_MIXER: return MIXER_PATHS;
        case T_FX_A: case T_FX_B: return FX_PATHS;
        case T_RECORDER: return RECORDER_PATHS;
        case T_MIDI: return MIDI_PATHS;
        case T_COLLECTION_COMMAND: return COLLECTION_PATHS;
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_getListenableParamNumber(JNIEnv *env, jobject self, jobject t) {
}

JNIEXPORT jstring JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_getListenableParam(JNIEnv *env, jobject self, jobject t, jint i) {
    const char **paths = pathsOf(targetOf(env, t));
    for (int k = 0; paths != NULL && paths[k]; k++)
        if (k == i) return (*env)->NewStringUTF(env, paths[k]);
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_hasNeon(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

/* ---------------------------------------------------------------- MIDI */

JNIEXPORT jboolean JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_midiDeviceDetected(JNIEnv *env, jobject self, jstring name) {
    copyString(env, name, midiDeviceName, sizeof midiDeviceName);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_midiMessageReceived(JNIEnv *env, jobject self, jint n, jbyteArray msg) {
    if (msg == NULL || n < 3) return JNI_FALSE;
    unsigned char b[3];
    (*env)->GetByteArrayRegion(env, msg, 0, 3, (jbyte *) b);
    int status = b[0] & 0xF0, channel = b[0] & 0x0F, value = b[2];
    if (status == 0xB0 && channel == 0 && b[1] >= 16 && b[1] <= 19) {
        static const char *commands[] = {"browse", "load_in_deck", "enter_back", "change_tab"};
        int step = value >= 64 ? value - 128 : value;
        notifyI(env, T_COLLECTION_COMMAND, commands[b[1] - 16], b[1] == 17 ? value : step);
        return JNI_TRUE;
    }
    if (status == 0x90 && channel <= 1 && b[1] == 11 && value > 0) {
        Player *p = &players[channel];
        if (!p->loaded) return JNI_FALSE;
        p->playing = !p->playing;
        notifyPlayState(env, channel);
        return JNI_TRUE;
    }
    return JNI_FALSE;
}

/* ---------------------------------------------------------------- settings */

JNIEXPORT jlong JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_getTotalMemoryUsedForCaching(JNIEnv *env, jobject self) {
    jlong total = 0;
    for (int i = 0; i < 2; i++) total += (jlong) (players[i].analysis.durationMs * 44.1) * 4;
    return total;
}

JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_setSnapAndQuantize(JNIEnv *env, jobject self, jboolean on) { snapAndQuantize = on; }
JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_setSamplerQuantize(JNIEnv *env, jobject self, jint v) { samplerQuantize = v; }
JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_setAutoGain(JNIEnv *env, jobject self, jboolean on) { autoGain = on; }
JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_setAnalyseKey(JNIEnv *env, jobject self, jboolean on) { analyseKey = on; }
JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_setSyncMode(JNIEnv *env, jobject self, jint v) { syncMode = v; }
JNIEXPORT void JNICALL Java_com_evlevan_crossdj_CrossNativeInterface_setMasterLimiter(JNIEnv *env, jobject self, jboolean on) { masterLimiter = on; }

/* ---------------------------------------------------------------- recording */

static void writeWavHeader(FILE *f, uint32_t dataBytes) {
    unsigned char h[44];
    uint32_t byteRate = recordRate * recordChannels * 2;
    memcpy(h, "RIFF", 4);
    uint32_t v[] = {36 + dataBytes};
    memcpy(h + 4, v, 4);
    memcpy(h + 8, "WAVEfmt ", 8);
    uint32_t fmtSize = 16;
    uint16_t pcm = 1, ch = recordChannels, align = recordChannels * 2, bits = 16;
    memcpy(h + 16, &fmtSize, 4);
    memcpy(h + 20, &pcm, 2);
    memcpy(h + 22, &ch, 2);
    memcpy(h + 24, &recordRate, 4);
    memcpy(h + 28, &byteRate, 4);
    memcpy(h + 32, &align, 2);
    memcpy(h + 34, &bits, 2);
    memcpy(h + 36, "data", 4);
    memcpy(h + 40, &dataBytes, 4);
    fseek(f, 0, SEEK_SET);
    fwrite(h, 1, 44, f);
}

JNIEXPORT jboolean JNICALL Java_com_evlevan_crossdj_audio_AbstractRecorder_startEngineRecord(JNIEnv *env, jobject self, jstring path,
        jint rate, jint channels, jboolean ogg) {
    if (recordFile != NULL) return JNI_FALSE;
    char cpath[1024];
    copyString(env, path, cpath, sizeof cpath);
    recordFile = fopen(cpath, "wb");
    if (recordFile == NULL) return JNI_FALSE;
    recordRate = rate > 0 ? rate : 44100;
    recordChannels = channels > 0 ? channels : 2;
    writeWavHeader(recordFile, 0);
    clock_gettime(CLOCK_MONOTONIC, &recordStart);
    notifyI(env, T_RECORDER, "state", 1);
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_evlevan_crossdj_audio_AbstractRecorder_stopEngineRecord(JNIEnv *env, jobject self) {
    if (recordFile == NULL) return 0;
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    long ms = (now.tv_sec - recordStart.tv_sec) * 1000 + (now.tv_nsec - recordStart.tv_nsec) / 1000000;
    uint32_t frames = (uint32_t) ((int64_t) ms * recordRate / 1000);
    uint32_t bytes = frames * recordChannels * 2;
    fseek(recordFile, 44, SEEK_SET);
    char zeros[4096] = {0};
    for (uint32_t left = bytes; left > 0;) {
        uint32_t n = left < sizeof zeros ? left : sizeof zeros;
        fwrite(zeros, 1, n, recordFile);
        left -= n;
    }
    writeWavHeader(recordFile, bytes);
    fclose(recordFile);
    recordFile = NULL;
    notifyI(env, T_RECORDER, "state", 0);
    return ms;
}
