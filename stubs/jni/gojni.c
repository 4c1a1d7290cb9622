/*
 * Stand-in for the acceleration engine library "gojni" (a gomobile binding of a native Go library
 * that is not rebuilt here). It implements the natives of syvidex.Syvidex that the app calls,
 * computing each answer from its input: it keeps the rules and SDK info it is given, starts only
 * when a TCP connection opens to the acceleration node (the IP and port given to setSDKInfo), and
 * answers each IPv4 packet through the PacketFlow with source and destination swapped.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

struct list {
    char **items;
    int count;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct list whiteDomains, noProxyIps, noProxyDomains, hosts, dnsHosts, sdkInfo, customConfig;
static char nodeIp[64];
static unsigned short nodePort;
static int nodeSocket = -1;
static jobject packetFlow;
static long long upBytes, downBytes;

static void add(JNIEnv *env, struct list *list, jstring value) {
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    list->items = realloc(list->items, sizeof(char *) * (list->count + 1));
    list->items[list->count++] = strdup(chars ? chars : "");
    if (chars) {
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

static void clear(struct list *list) {
    for (int i = 0; i < list->count; i++) {
        free(list->items[i]);
    }
    list->count = 0;
}

/* A TCP connection to the node, or -1; connecting gives up after three seconds. */
static int connectNode(void) {
    struct sockaddr_in address = {.sin_family = AF_INET, .sin_port = htons(nodePort)};
    if (inet_pton(AF_INET, nodeIp, &address.sin_addr) != 1) {
        return -1;
    }
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    struct timeval timeout = {.tv_sec = 3};
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
    if (connect(fd, (struct sockaddr *) &address, sizeof address) != 0) {
        close(fd);
        return -1;
    }
    return fd;
}

JNIEXPORT void JNICALL Java_syvidex_Syvidex__1init(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_syvidex_Syvidex_setSDKInfo(JNIEnv *env, jclass cls, jint id, jstring key,
        jstring channel, jstring apiVersion, jshort osType, jstring deviceId, jint width, jint high,
        jshort isMac, jshort ttl) {
    pthread_mutex_lock(&lock);
    clear(&sdkInfo);
    add(env, &sdkInfo, key);
    add(env, &sdkInfo, channel);
    add(env, &sdkInfo, deviceId);
    /* LocalVPNService hands the node's IP and port over as the fourth and fifth values. */
    nodeIp[0] = '\0';
    if (apiVersion) {
        const char *ip = (*env)->GetStringUTFChars(env, apiVersion, NULL);
        snprintf(nodeIp, sizeof nodeIp, "%s", ip);
        (*env)->ReleaseStringUTFChars(env, apiVersion, ip);
    }
    nodePort = (unsigned short) osType;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_syvidex_Syvidex_setCustomConfig(JNIEnv *env, jclass cls, jstring json,
        jstring cipherName, jstring key) {
    pthread_mutex_lock(&lock);
    clear(&customConfig);
    add(env, &customConfig, json);
    add(env, &customConfig, cipherName);
    add(env, &customConfig, key);
    pthread_mutex_unlock(&lock);
}

#define RULE(name, list) \
    JNIEXPORT void JNICALL Java_syvidex_Syvidex_##name(JNIEnv *env, jclass cls, jstring value) { \
        pthread_mutex_lock(&lock); \
        add(env, &list, value); \
        pthread_mutex_unlock(&lock); \
    }
RULE(setWhiteDomain, whiteDomains)
RULE(setNoProxyIp, noProxyIps)
RULE(setNoProxyDomain, noProxyDomains)

JNIEXPORT void JNICALL Java_syvidex_Syvidex_setHost2Ip(JNIEnv *env, jclass cls, jstring host, jstring ip) {
    pthread_mutex_lock(&lock);
    add(env, &hosts, host);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_syvidex_Syvidex_setHost8DnsServer(JNIEnv *env, jclass cls, jstring host,
        jstring dns, jshort sslEnable) {
    pthread_mutex_lock(&lock);
    add(env, &dnsHosts, host);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_syvidex_Syvidex_startGSDN(JNIEnv *env, jclass cls, jobject flow,
        jlong upRate, jlong downRate, jstring protocol, jlong autoAcc, jlong autoCnt, jlong autoTm,
        jlong autoVideTm, jlong channelTm) {
    pthread_mutex_lock(&lock);
    int fd = connectNode();
    if (fd >= 0) {
        if (nodeSocket >= 0) {
            close(nodeSocket);
        }
        nodeSocket = fd;
        if (packetFlow) {
            (*env)->DeleteGlobalRef(env, packetFlow);
        }
        packetFlow = (*env)->NewGlobalRef(env, flow);
        upBytes = downBytes = 0;
    }
    pthread_mutex_unlock(&lock);
    return fd >= 0;
}

/* data is the whole read buffer; the packet's length is in its IPv4 header. */
JNIEXPORT void JNICALL Java_syvidex_Syvidex_inputPacket(JNIEnv *env, jclass cls, jbyteArray data) {
    jsize size = (*env)->GetArrayLength(env, data);
    if (size < 20) {
        return;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int length = ((unsigned char) bytes[2] << 8) | (unsigned char) bytes[3];
    jbyteArray answer = NULL;
    pthread_mutex_lock(&lock);
    jobject flow = packetFlow ? (*env)->NewLocalRef(env, packetFlow) : NULL;
    if (flow && ((unsigned char) bytes[0] >> 4) == 4 && length >= 20 && length <= size) {
        upBytes += length;
        downBytes += length;
        answer = (*env)->NewByteArray(env, length);
        (*env)->SetByteArrayRegion(env, answer, 0, 12, bytes);
        (*env)->SetByteArrayRegion(env, answer, 12, 4, bytes + 16);
        (*env)->SetByteArrayRegion(env, answer, 16, 4, bytes + 12);
        (*env)->SetByteArrayRegion(env, answer, 20, length - 20, bytes + 20);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (answer) {
        jmethodID write = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, flow), "writePacket", "([B)V");
        (*env)->CallVoidMethod(env, flow, write, answer);
    }
}

JNIEXPORT void JNICALL Java_syvidex_Syvidex_stopGSDN(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (nodeSocket >= 0) {
        close(nodeSocket);
        nodeSocket = -1;
    }
    if (packetFlow) {
        (*env)->DeleteGlobalRef(env, packetFlow);
        packetFlow = NULL;
    }
    pthread_mutex_unlock(&lock);
}

/* The time in ms of a TCP connect to the node, -1 when none opens. */
JNIEXPORT jlong JNICALL Java_syvidex_Syvidex_getDelay(JNIEnv *env, jclass cls) {
    struct timespec start, end;
    clock_gettime(CLOCK_MONOTONIC, &start);
    pthread_mutex_lock(&lock);
    int fd = connectNode();
    pthread_mutex_unlock(&lock);
    if (fd < 0) {
        return -1;
    }
    clock_gettime(CLOCK_MONOTONIC, &end);
    close(fd);
    return (end.tv_sec - start.tv_sec) * 1000 + (end.tv_nsec - start.tv_nsec) / 1000000;
}

JNIEXPORT jstring JNICALL Java_syvidex_Syvidex_getSpeedIpInfo(JNIEnv *env, jclass cls) {
    char json[512];
    pthread_mutex_lock(&lock);
    snprintf(json, sizeof json,
            "{\"node\":\"%s:%u\",\"up\":%lld,\"down\":%lld,\"whiteDomains\":%d,\"noProxyIps\":%d,"
            "\"noProxyDomains\":%d,\"hosts\":%d,\"dnsHosts\":%d}",
            nodeIp, nodePort, upBytes, downBytes, whiteDomains.count, noProxyIps.count,
            noProxyDomains.count, hosts.count, dnsHosts.count);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, json);
}
