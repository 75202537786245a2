/*
 * Stand-in for the native VPN engine `actclient` (a plain stand-in: the engine is not rebuilt).
 * Only the natives that the program's code and its start call. It keeps what its setters are given
 * and answers from it. Settings, read from the environment:
 *   ACT_ENGINE_DATA     data file: "region <hostname> <label>", "accelerator <ip> <label>" and
 *                       "service <name>" lines (regions, accelerators and streaming services)
 *   ACT_ENGINE_TRAFFIC  traffic file: one requested host a line, counted by actGetAdBlockStats
 *   ACT_CONTROL_PLANE   control plane URL when none was set (default: this machine)
 * The licence server is not rebuilt either: a licence update always ends as the free sponsored
 * state.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_ITEMS 256
#define LICENSE_STATE_SPONSOR 8
#define STATE_CONNECTING 1

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t proxy_cond = PTHREAD_COND_INITIALIZER;
static long proxy_stops = 0;

static int proxy_port = 8000, admin_port = 8010, reachability = 0, connected = 0;
static char *control_plane, *device_id, *user_name, *product, *sdk_token, *cur_accel;
static char *selected_service;
static int license_state = 0;
static long long license_bytes = 0, license_expiry = 0;

static char *adblock_hosts[4096];
static int adblock_count = 0;

static JavaVM *vm;
static jobject vpn_service;
static jobject release_handler, generic_handler;

static void set_str(char **dst, const char *src) {
    free(*dst);
    *dst = src ? strdup(src) : NULL;
}

static void set_jstr(JNIEnv *env, char **dst, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    pthread_mutex_lock(&lock);
    set_str(dst, c);
    pthread_mutex_unlock(&lock);
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static jstring new_jstr(JNIEnv *env, const char *s) {
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

/* Reads the lines of the data file that start with `kind`: the word after it and the rest of the
 * line (or, without `second`, the whole rest of the line). */
static int read_data(const char *kind, char first[][256], char second[][256]) {
    const char *path = getenv("ACT_ENGINE_DATA");
    FILE *f = path ? fopen(path, "r") : NULL;
    int n = 0;
    char line[600];
    if (!f) return 0;
    while (n < MAX_ITEMS && fgets(line, sizeof line, f)) {
        char k[32], a[256] = "", b[256] = "";
        line[strcspn(line, "\r\n")] = 0;
        if (sscanf(line, "%31s %255s %255[^\n]", k, a, b) < 2 || strcmp(k, kind) != 0) continue;
        strcpy(first[n], a);
        if (second) strcpy(second[n], b);
        else if (b[0]) snprintf(first[n], 256, "%s %s", a, b);
        n++;
    }
    fclose(f);
    return n;
}

static jobjectArray string_array(JNIEnv *env, char items[][256], int n) {
    jobjectArray arr = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++)
        (*env)->SetObjectArrayElement(env, arr, i, (*env)->NewStringUTF(env, items[i]));
    return arr;
}

static void json_append(char *buf, size_t size, const char *s) {
    size_t len = strlen(buf);
    for (; *s && len + 3 < size; s++) {
        if (*s == '"' || *s == '\\') buf[len++] = '\\';
        buf[len++] = *s;
    }
    buf[len] = 0;
}

#define API(ret, name) JNIEXPORT ret JNICALL Java_com_weltadex_dash_actclient_ActAPI_##name
#define VPN(ret, name) JNIEXPORT ret JNICALL Java_com_weltadex_dash_actclient_ActVpnService_##name

API(void, actAPIInitNative)(JNIEnv *env, jclass c, jstring path, jstring token) { set_jstr(env, &sdk_token, token); }
API(void, actPrepare)(JNIEnv *env, jclass c, jint productType) {}
API(void, initializeActClient)(JNIEnv *env, jclass c, jstring path, jstring appId) { set_jstr(env, &product, appId); }
API(void, actClientEnableAnalytics)(JNIEnv *env, jclass c) {}
API(void, actSetDeviceId)(JNIEnv *env, jclass c, jstring id) { set_jstr(env, &device_id, id); }
API(void, actSetProductCode)(JNIEnv *env, jclass c, jstring code) { set_jstr(env, &product, code); }
API(void, setUserName)(JNIEnv *env, jclass c, jstring name) { set_jstr(env, &user_name, name); }
API(jstring, getUserName)(JNIEnv *env, jclass c) { return new_jstr(env, user_name); }
API(void, actSetControlPlane)(JNIEnv *env, jclass c, jstring url) { set_jstr(env, &control_plane, url); }

API(jstring, actGetControlPlane)(JNIEnv *env, jclass c) {
    const char *fallback = getenv("ACT_CONTROL_PLANE");
    return new_jstr(env, control_plane ? control_plane : fallback ? fallback : "http://127.0.0.1:8642");
}

API(jint, getProxyPort)(JNIEnv *env, jclass c) { return proxy_port; }
API(void, setProxyPort)(JNIEnv *env, jclass c, jint port) { proxy_port = port; }
API(jint, getAdminPort)(JNIEnv *env, jclass c) { return admin_port; }
API(void, setAdminPort)(JNIEnv *env, jclass c, jint port) { admin_port = port; }
API(void, reachabilityChanged)(JNIEnv *env, jclass c, jint type, jstring ssid) { reachability = type; }

/* The local proxy runs until stopProxy is called. */
API(void, startProxy)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    long stops = proxy_stops;
    while (stops == proxy_stops) pthread_cond_wait(&proxy_cond, &lock);
    pthread_mutex_unlock(&lock);
}

API(void, stopProxy)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    proxy_stops++;
    pthread_cond_broadcast(&proxy_cond);
    pthread_mutex_unlock(&lock);
}

static jfieldID license_field(JNIEnv *env, jobject license, const char *name, const char *sig) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, license), name, sig);
}

API(void, setLicense)(JNIEnv *env, jclass c, jobject license) {
    license_state = (*env)->GetIntField(env, license, license_field(env, license, "licenseState", "I"));
    license_bytes = (*env)->GetLongField(env, license, license_field(env, license, "bytesRemaining", "J"));
    license_expiry = (*env)->GetLongField(env, license, license_field(env, license, "expiryTimeStamp", "J"));
}

API(void, getLicense)(JNIEnv *env, jclass c, jobject license) {
    (*env)->SetIntField(env, license, license_field(env, license, "licenseState", "I"), license_state);
    (*env)->SetLongField(env, license, license_field(env, license, "bytesRemaining", "J"), license_bytes);
    (*env)->SetLongField(env, license, license_field(env, license, "expiryTimeStamp", "J"), license_expiry);
}

API(jint, getLicenseState)(JNIEnv *env, jclass c) { return license_state; }

/* The licence server always refuses: the licence falls back to the free sponsored state. */
API(void, updateLicenseNow)(JNIEnv *env, jclass c) { license_state = LICENSE_STATE_SPONSOR; }
API(void, checkLicense)(JNIEnv *env, jclass c) { license_state = LICENSE_STATE_SPONSOR; }

API(jstring, getRegionJSON)(JNIEnv *env, jclass c) {
    static char names[MAX_ITEMS][256], labels[MAX_ITEMS][256];
    static char json[2 * MAX_ITEMS * 260 + 64];
    int n = read_data("region", names, labels);
    if (n == 0) return NULL;
    strcpy(json, "{\"region_names\":[");
    for (int pass = 0; pass < 2; pass++) {
        for (int i = 0; i < n; i++) {
            strcat(json, i ? ",\"" : "\"");
            json_append(json, sizeof json, pass ? labels[i] : names[i]);
            strcat(json, "\"");
        }
        strcat(json, pass ? "]}" : "],\"region_labels\":[");
    }
    return (*env)->NewStringUTF(env, json);
}

API(jobjectArray, getAccelerators)(JNIEnv *env, jclass c) {
    static char ips[MAX_ITEMS][256], labels[MAX_ITEMS][256];
    return string_array(env, ips, read_data("accelerator", ips, labels));
}

API(jobjectArray, getAcceleratorLabels)(JNIEnv *env, jclass c) {
    static char ips[MAX_ITEMS][256], labels[MAX_ITEMS][256];
    return string_array(env, labels, read_data("accelerator", ips, labels));
}

API(void, changeRegion)(JNIEnv *env, jclass c, jstring region, jstring hostname) { set_jstr(env, &cur_accel, region); }
API(jstring, getCurAccelerator)(JNIEnv *env, jclass c) { return new_jstr(env, cur_accel); }

API(jobjectArray, getServices)(JNIEnv *env, jclass c) {
    static char names[MAX_ITEMS][256];
    return string_array(env, names, read_data("service", names, NULL));
}

/* Only a service of the data file, or Off, can be selected. */
API(jboolean, setService)(JNIEnv *env, jclass c, jstring name) {
    static char names[MAX_ITEMS][256];
    int n = read_data("service", names, NULL);
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    int known = strcmp(s, "Off") == 0;
    for (int i = 0; i < n && !known; i++) known = strcmp(names[i], s) == 0;
    (*env)->ReleaseStringUTFChars(env, name, s);
    if (known) set_jstr(env, &selected_service, name);
    return known;
}

API(jstring, getSelectedService)(JNIEnv *env, jclass c) { return new_jstr(env, selected_service ? selected_service : "Off"); }

API(jint, actSetAdBlockArray)(JNIEnv *env, jclass c, jobjectArray hosts, jint ts, jint validity) {
    int n = (*env)->GetArrayLength(env, hosts);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < adblock_count; i++) free(adblock_hosts[i]);
    adblock_count = 0;
    for (int i = 0; i < n && adblock_count < 4096; i++) {
        jstring h = (*env)->GetObjectArrayElement(env, hosts, i);
        const char *s = (*env)->GetStringUTFChars(env, h, NULL);
        adblock_hosts[adblock_count++] = strdup(s);
        (*env)->ReleaseStringUTFChars(env, h, s);
    }
    pthread_mutex_unlock(&lock);
    return adblock_count;
}

/* A host is blocked when it or one of its parent domains is in the ad-block array. */
static int is_blocked(const char *host) {
    for (const char *h = host; h; h = strchr(h, '.') ? strchr(h, '.') + 1 : NULL)
        for (int i = 0; i < adblock_count; i++)
            if (strcmp(adblock_hosts[i], h) == 0) return 1;
    return 0;
}

API(jstring, actGetAdBlockStats)(JNIEnv *env, jclass c) {
    static char hosts[1024][256];
    static int counts[1024], blocked[1024];
    static char json[1024 * 300];
    int n = 0;
    const char *path = getenv("ACT_ENGINE_TRAFFIC");
    FILE *f = path ? fopen(path, "r") : NULL;
    char line[256];
    pthread_mutex_lock(&lock);
    while (f && fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        if (!line[0]) continue;
        int i = 0;
        while (i < n && strcmp(hosts[i], line) != 0) i++;
        if (i == n) {
            if (n == 1024) continue;
            strcpy(hosts[n], line);
            counts[n] = 0;
            blocked[n++] = is_blocked(line);
        }
        counts[i]++;
    }
    pthread_mutex_unlock(&lock);
    if (f) fclose(f);
    strcpy(json, "{");
    for (int pass = 1; pass >= 0; pass--) {
        int first = 1;
        for (int i = 0; i < n; i++) {
            if (blocked[i] != pass) continue;
            if (first) {
                if (strlen(json) > 1) strcat(json, ",");
                strcat(json, pass ? "\"adblock_blocked\":{" : "\"adblock_passed\":{");
            }
            strcat(json, first ? "\"" : ",\"");
            json_append(json, sizeof json, hosts[i]);
            sprintf(json + strlen(json), "\":%d", counts[i]);
            first = 0;
        }
        if (!first) strcat(json, "}");
    }
    strcat(json, "}");
    return (*env)->NewStringUTF(env, json);
}

API(jboolean, isVpnConnected)(JNIEnv *env, jclass c) { return connected; }

static void keep(JNIEnv *env, jobject *slot, jobject obj) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

API(void, setNewReleaseAlertHandler)(JNIEnv *env, jclass c, jobject h) { keep(env, &release_handler, h); }
API(void, setGenericAlertHandler)(JNIEnv *env, jclass c, jobject h) { keep(env, &generic_handler, h); }

VPN(void, setSockProtectCallback)(JNIEnv *env, jobject service) {}
VPN(void, setTunInterfaceCallbacks)(JNIEnv *env, jobject service) { keep(env, &vpn_service, service); }

/* As the real engine does, the tunnel is asked for later, from the engine's own thread, once the
 * service has reported Connecting. */
static void *connect_thread(void *arg) {
    JNIEnv *env;
    jobject service = (jobject) arg;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID get_state = (*env)->GetStaticMethodID(env, cls, "getState", "()I");
    for (int i = 0; i < 200 && (*env)->CallStaticIntMethod(env, cls, get_state) != STATE_CONNECTING; i++)
        usleep(10000);
    jmethodID cb = (*env)->GetMethodID(env, cls, "prepare_and_start_vpn_callback",
            "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;ILjava/lang/String;I)I");
    jint fd = (*env)->CallIntMethod(env, service, cb, (*env)->NewStringUTF(env, "tun0"),
            (*env)->NewStringUTF(env, "10.8.0.2"), 24, (*env)->NewStringUTF(env, "0.0.0.0"), 0,
            (*env)->NewStringUTF(env, "0.0.0.0"), 1400);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    connected = fd > 0;
    (*env)->DeleteGlobalRef(env, service);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

VPN(void, vpnConnect)(JNIEnv *env, jclass c) {
    pthread_t t;
    if (!vpn_service) return;
    (*env)->GetJavaVM(env, &vm);
    pthread_create(&t, NULL, connect_thread, (*env)->NewGlobalRef(env, vpn_service));
    pthread_detach(t);
}

VPN(void, vpnDisconnect)(JNIEnv *env, jclass c) { connected = 0; }
