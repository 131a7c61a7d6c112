/*
 * Stand-in for the native audio engine (libCrossPlayer and libNativeAnalyzer, built on a
 * commercial audio SDK that cannot be had here). It makes no sound. The player keeps what the
 * Java side sets: the open and the queued song with their trim bounds, play and pause, the speeds,
 * the continuous flag and the crossfade preview; its position advances with time and speed while
 * playing, and it calls onNextSong and onSongFinished when a song's time runs out, a crossfaded
 * song overlapping the one before by its fades' span. The analyzer hands the work on to Debian's
 * tools: the tempo from aubio (aubio-tools), the waveform from the audio that ffmpeg decodes, and
 * the BPM tag that the app's own Java code reads. The same file is built as both libraries, each with only its own class's
 * methods (CROSS_PLAYER or NATIVE_ANALYZER), since the JVM may look a method up in either.
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <sys/wait.h>
#include <unistd.h>

#define SAMPLE_RATE 44100.0
#define WAVEFORM_PER_SECOND 150

typedef struct {
    int present;
    char *path;
    double start;      /* first sample that plays */
    double length;     /* samples that play */
    double crossfade;  /* seconds of overlap with the song before, 0 for gapless */
    float speed;
} Song;

/* Length in whole seconds through the app's own reader, which also knows files that Android's
 * metadata retriever does not. */
static int songSeconds(JNIEnv *env, jstring path) {
    jclass utils = (*env)->FindClass(env, "se/welriro/swedebeat/util/Utils");
    jmethodID length = (*env)->GetStaticMethodID(env, utils, "getSongLengthFromMetaData", "(Ljava/lang/String;)I");
    return (*env)->CallStaticIntMethod(env, utils, length, path);
}

#ifdef CROSS_PLAYER
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jobject callback;
static Song current, queued;
static int playing, continuous = 1, threadStarted;
static double position;    /* samples played of the current song's span */
static float speed = 1, nextSpeed = 1;
static double lastTick;

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void setSong(JNIEnv *env, Song *song, jstring path, jlong trimStart, jlong trimEnd) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    free(song->path);
    song->path = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    double whole = songSeconds(env, path) * SAMPLE_RATE;
    song->present = 1;
    song->crossfade = 0;
    if (trimStart < 0 || trimEnd <= trimStart) {
        song->start = 0;
        song->length = whole;
    } else {
        song->start = (double) trimStart;
        song->length = (double) (trimEnd - trimStart);
    }
}

static void call(const char *method) {
    JNIEnv *env;
    if (callback == NULL || (*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK) return;
    jclass type = (*env)->GetObjectClass(env, callback);
    (*env)->CallVoidMethod(env, callback, (*env)->GetMethodID(env, type, method, "()V"));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, type);
}

/* Moves the clock on. */
static void advance(void) {
    double t = now();
    if (playing) position += (t - lastTick) * SAMPLE_RATE * speed;
    lastTick = t;
}

/* Ends or changes the song whose time has run out; returns the callback that is due, if any.
 * Only the clock thread calls it, so that every change reaches the Java side. */
static const char *songChange(void) {
    if (!playing || !current.present) return NULL;
    if (queued.present && continuous && position >= current.length) {
        /* A crossfaded song has already played through the overlap when the outgoing one ends. */
        double carried = position - current.length + queued.crossfade * SAMPLE_RATE;
        free(current.path);
        current = queued;
        memset(&queued, 0, sizeof queued);
        speed = current.speed;
        position = carried;
        return "onNextSong";
    }
    if (position >= current.length) {
        position = current.length;
        playing = 0;
        return "onSongFinished";
    }
    return NULL;
}

static void *clockThread(void *unused) {
    for (;;) {
        usleep(20000);
        pthread_mutex_lock(&lock);
        advance();
        const char *due = songChange();
        pthread_mutex_unlock(&lock);
        if (due) call(due);
    }
    return NULL;
}

#define PLAYER(ret, name) JNIEXPORT ret JNICALL Java_se_welriro_swedebeat_superpowered_SuperPoweredPlayer_##name

/* A new player: nothing open, paused, continuous. */
PLAYER(void, CrossPlayer)(JNIEnv *env, jobject self, jint sampleRate, jint bufferSize, jstring key) {
    (*env)->GetJavaVM(env, &vm);
    pthread_mutex_lock(&lock);
    free(current.path);
    free(queued.path);
    memset(&current, 0, sizeof current);
    memset(&queued, 0, sizeof queued);
    playing = 0;
    continuous = 1;
    position = 0;
    speed = nextSpeed = 1;
    lastTick = now();
    if (!threadStarted) {
        pthread_t thread;
        threadStarted = pthread_create(&thread, NULL, clockThread, NULL) == 0;
        if (threadStarted) pthread_detach(thread);
    }
    pthread_mutex_unlock(&lock);
}

PLAYER(void, setCallbackNative)(JNIEnv *env, jobject self, jobject cb) {
    pthread_mutex_lock(&lock);
    if (callback) (*env)->DeleteGlobalRef(env, callback);
    callback = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
    pthread_mutex_unlock(&lock);
}

PLAYER(void, onPlayPause)(JNIEnv *env, jobject self, jboolean play) {
    pthread_mutex_lock(&lock);
    advance();
    playing = play && current.present;
    pthread_mutex_unlock(&lock);
}

PLAYER(void, openNative)(JNIEnv *env, jobject self, jstring path, jlong trimStart, jlong trimEnd) {
    pthread_mutex_lock(&lock);
    advance();
    setSong(env, &current, path, trimStart, trimEnd);
    free(queued.path);
    memset(&queued, 0, sizeof queued);
    position = 0;
    playing = 0;
    speed = 1;
    nextSpeed = 1;
    pthread_mutex_unlock(&lock);
}

PLAYER(void, queueItemGapless)(JNIEnv *env, jobject self, jstring path, jlong trimStart, jlong trimEnd) {
    pthread_mutex_lock(&lock);
    setSong(env, &queued, path, trimStart, trimEnd);
    queued.speed = nextSpeed;
    pthread_mutex_unlock(&lock);
}

PLAYER(void, queueItemCrossfade)(JNIEnv *env, jobject self, jstring path, jint duration, jfloat fadeOutStart,
                                 jfloat fadeInEnd, jfloat fadeOutStartGain, jfloat fadeInEndGain,
                                 jfloat playbackSpeed, jlong trimStart, jlong trimEnd) {
    pthread_mutex_lock(&lock);
    setSong(env, &queued, path, trimStart, trimEnd);
    /* The fades' span, as the app counts a playlist's total time: the Java side passes the
     * mixpoint's fadeOutEnd and fadeInStart as fadeOutStart and fadeInEnd. */
    queued.crossfade = (fadeOutStart - fadeInEnd) * duration;
    queued.speed = playbackSpeed;
    nextSpeed = playbackSpeed;
    pthread_mutex_unlock(&lock);
}

PLAYER(void, setPlaybackSpeedNative)(JNIEnv *env, jobject self, jfloat value) {
    pthread_mutex_lock(&lock);
    advance();
    speed = value;
    pthread_mutex_unlock(&lock);
}

PLAYER(void, setNextPlaybackSpeedNative)(JNIEnv *env, jobject self, jfloat value) {
    pthread_mutex_lock(&lock);
    nextSpeed = value;
    if (queued.present) queued.speed = value;
    pthread_mutex_unlock(&lock);
}

PLAYER(void, setPositionNative)(JNIEnv *env, jobject self, jlong seconds) {
    pthread_mutex_lock(&lock);
    advance();
    position = seconds * SAMPLE_RATE;
    pthread_mutex_unlock(&lock);
}

PLAYER(void, setPositionSamplesNative)(JNIEnv *env, jobject self, jlong samples) {
    pthread_mutex_lock(&lock);
    advance();
    position = (double) samples;
    pthread_mutex_unlock(&lock);
}

/* The preview plays the open song's overlap with the queued one, up to the switch. */
PLAYER(void, playCrossfadeNative)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    advance();
    double lead = (queued.present ? queued.crossfade : 0) * SAMPLE_RATE;
    position = current.length > lead ? current.length - lead : 0;
    playing = current.present;
    pthread_mutex_unlock(&lock);
}

PLAYER(void, stopCrossfadeNative)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    advance();
    playing = 0;
    pthread_mutex_unlock(&lock);
}

PLAYER(jint, durationSecondsNative)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    jint seconds = (jint) (current.length / SAMPLE_RATE);
    pthread_mutex_unlock(&lock);
    return seconds;
}

PLAYER(jlong, getPositionMsNative)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    advance();
    jlong ms = (jlong) ((position < current.length ? position : current.length) * 1000 / SAMPLE_RATE);
    pthread_mutex_unlock(&lock);
    return ms;
}

PLAYER(void, continuePlaybackNative)(JNIEnv *env, jobject self, jboolean value) {
    pthread_mutex_lock(&lock);
    continuous = value;
    pthread_mutex_unlock(&lock);
}

PLAYER(jboolean, isPlaybackContinuousNative)(JNIEnv *env, jobject self) {
    return (jboolean) continuous;
}

#endif

#ifdef NATIVE_ANALYZER
#define ANALYZER(ret, name) JNIEXPORT ret JNICALL Java_se_welriro_swedebeat_superpowered_SuperPoweredAnalyzer_##name

ANALYZER(void, NativeAnalyzer)(JNIEnv *env, jobject self, jstring key) {
}

/* A tool's standard output, its errors dropped; the program is looked up in PATH. */
static FILE *runTool(char *argv[], pid_t *pid) {
    int fds[2];
    if (pipe(fds) != 0) return NULL;
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_adddup2(&actions, fds[1], 1);
    posix_spawn_file_actions_addclose(&actions, fds[0]);
    posix_spawn_file_actions_addclose(&actions, fds[1]);
    posix_spawn_file_actions_addopen(&actions, 2, "/dev/null", O_WRONLY, 0);
    posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
    extern char **environ;
    int failed = posix_spawnp(pid, argv[0], &actions, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&actions);
    close(fds[1]);
    if (failed) {
        close(fds[0]);
        return NULL;
    }
    return fdopen(fds[0], "r");
}

/* Reads the rest, so that the tool ends, and reaps it. */
static void finishTool(FILE *out, pid_t pid) {
    char rest[4096];
    while (fread(rest, 1, sizeof rest, out) > 0) {}
    fclose(out);
    waitpid(pid, NULL, 0);
}

/* mp3agic's ID3v2 field, or null. */
static jstring tagField(JNIEnv *env, jobject tag, const char *getter) {
    if (tag == NULL) return NULL;
    jclass type = (*env)->FindClass(env, "com/mpatric/mp3agic/ID3v2");
    return (jstring) (*env)->CallObjectMethod(env, tag, (*env)->GetMethodID(env, type, getter, "()Ljava/lang/String;"));
}

ANALYZER(jobject, analyzeNative)(JNIEnv *env, jobject self, jstring path) {
    int seconds = songSeconds(env, path);
    if (seconds <= 0) return NULL;

    jclass fileClass = (*env)->FindClass(env, "java/io/File");
    jobject file = (*env)->NewObject(env, fileClass, (*env)->GetMethodID(env, fileClass, "<init>", "(Ljava/lang/String;)V"), path);
    jclass tags = (*env)->FindClass(env, "se/welriro/swedebeat/util/Mp3TagUtils");
    jfloat metaBpm = (*env)->CallStaticFloatMethod(env, tags, (*env)->GetStaticMethodID(env, tags, "getBpmFromTag", "(Ljava/io/File;)F"), file);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); metaBpm = -1; }
    if (metaBpm < 0) metaBpm = 0;

    jobject tag = NULL;
    jclass mp3Class = (*env)->FindClass(env, "com/mpatric/mp3agic/Mp3File");
    jobject mp3 = (*env)->NewObject(env, mp3Class, (*env)->GetMethodID(env, mp3Class, "<init>", "(Ljava/lang/String;)V"), path);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    } else {
        tag = (*env)->CallObjectMethod(env, mp3, (*env)->GetMethodID(env, mp3Class, "getId3v2Tag", "()Lcom/mpatric/mp3agic/ID3v2;"));
    }
    jstring artist = tagField(env, tag, "getArtist");
    jstring title = tagField(env, tag, "getTitle");

    const char *file_path = (*env)->GetStringUTFChars(env, path, NULL);
    /* aubio reads the file at 44100 Hz, the rate that its tempo detection counts in. */
    char *aubio[] = {"aubio", "tempo", "-r", "44100", (char *) file_path, NULL};
    float bpm = 0;
    pid_t pid;
    FILE *out = runTool(aubio, &pid);
    if (out) {
        if (fscanf(out, "%f", &bpm) != 1) bpm = 0;
        finishTool(out, pid);
    }
    /* The peak of each 1/WAVEFORM_PER_SECOND s of the mono audio, from 0 to 255. */
    char *ffmpeg[] = {"ffmpeg", "-v", "quiet", "-i", (char *) file_path, "-ac", "1", "-ar", "44100",
                      "-f", "s16le", "-", NULL};
    int block = (int) (SAMPLE_RATE / WAVEFORM_PER_SECOND), capacity = seconds * WAVEFORM_PER_SECOND + 1, points = 0;
    jbyte *values = calloc(capacity, 1);
    out = runTool(ffmpeg, &pid);
    if (out) {
        short samples[1024];
        int inBlock = 0, peak = 0;
        size_t count;
        while ((count = fread(samples, sizeof(short), 1024, out)) > 0) {
            for (size_t i = 0; i < count; i++) {
                int level = abs(samples[i]);
                if (level > peak) peak = level;
                if (++inBlock == block) {
                    if (points == capacity) values = realloc(values, capacity *= 2);
                    values[points++] = (jbyte) (peak * 255 / 32768);
                    inBlock = peak = 0;
                }
            }
        }
        finishTool(out, pid);
    }
    (*env)->ReleaseStringUTFChars(env, path, file_path);
    jbyteArray waveform = (*env)->NewByteArray(env, points);
    (*env)->SetByteArrayRegion(env, waveform, 0, points, values);
    free(values);

    jclass info = (*env)->FindClass(env, "se/welriro/swedebeat/superpowered/SongInfo");
    jmethodID init = (*env)->GetMethodID(env, info, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JDFF[B)V");
    return (*env)->NewObject(env, info, init, path, artist, title, (jlong) (seconds * SAMPLE_RATE),
                             (jdouble) seconds, bpm, metaBpm, waveform);
}
#endif
