/*
 * Stand-in for the maker's native library "radiostreams" (libradiostreams.so), which Decoder loads.
 * It does no decoding: it opens the stream URL it is given (an HTTP GET for http and mmsh, a plain TCP
 * connection to the host and port, 1755 by default, for mms and mmst), reports the open as failed when
 * that fails (a non-2xx HTTP answer too), and hands the bytes it reads to Decoder.handleAudioData as
 * 16-bit stereo PCM at 44.1 kHz until it is stopped or the stream ends. Host names are resolved through
 * java.net.InetAddress, so the JVM's own hosts file applies.
 */
#include <jni.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_STREAMS 16
#define PACKET_FRAMES 1024
#define BYTES_PER_FRAME 4

static int streams[MAX_STREAMS];
static volatile int stopped[MAX_STREAMS];

static int resolve(JNIEnv *env, const char *host, char *address, size_t size)
{
    jclass inet = (*env)->FindClass(env, "java/net/InetAddress");
    jmethodID byName = (*env)->GetStaticMethodID(env, inet, "getByName", "(Ljava/lang/String;)Ljava/net/InetAddress;");
    jmethodID hostAddress = (*env)->GetMethodID(env, inet, "getHostAddress", "()Ljava/lang/String;");
    jobject addr = (*env)->CallStaticObjectMethod(env, inet, byName, (*env)->NewStringUTF(env, host));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jstring text = (*env)->CallObjectMethod(env, addr, hostAddress);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(address, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return 0;
}

static int open_socket(const char *address, int port)
{
    struct sockaddr_in in4;
    struct sockaddr_in6 in6;
    struct sockaddr *sa;
    socklen_t len;
    memset(&in4, 0, sizeof in4);
    memset(&in6, 0, sizeof in6);
    if (inet_pton(AF_INET, address, &in4.sin_addr) == 1) {
        in4.sin_family = AF_INET;
        in4.sin_port = htons(port);
        sa = (struct sockaddr *) &in4;
        len = sizeof in4;
    } else if (inet_pton(AF_INET6, address, &in6.sin6_addr) == 1) {
        in6.sin6_family = AF_INET6;
        in6.sin6_port = htons(port);
        sa = (struct sockaddr *) &in6;
        len = sizeof in6;
    } else {
        return -1;
    }
    int fd = socket(sa->sa_family, SOCK_STREAM, 0);
    if (fd < 0)
        return -1;
    if (connect(fd, sa, len) < 0) {
        close(fd);
        return -1;
    }
    return fd;
}

/* Reads the HTTP status line and headers; returns 0 for a 2xx answer. */
static int read_http_head(int fd)
{
    char line[1024];
    int status = -1, pos = 0, first = 1;
    char c;
    while (read(fd, &c, 1) == 1) {
        if (c != '\n') {
            if (c != '\r' && pos < (int) sizeof line - 1)
                line[pos++] = c;
            continue;
        }
        line[pos] = 0;
        if (first) {
            if (sscanf(line, "%*s %d", &status) != 1)
                return -1;
            first = 0;
        } else if (pos == 0) {
            return status >= 200 && status < 300 ? 0 : -1;
        }
        pos = 0;
    }
    return -1;
}

JNIEXPORT void JNICALL Java_com_brideria_radiostreams_core_radio_Decoder_avInitialize(JNIEnv *env, jobject self)
{
    for (int i = 0; i < MAX_STREAMS; i++)
        streams[i] = -1;
}

JNIEXPORT jint JNICALL Java_com_brideria_radiostreams_core_radio_Decoder_avConnectStream(JNIEnv *env, jobject self, jstring jurl)
{
    char scheme[16], host[256], path[2048] = "/", address[64];
    int port = 0;
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    int parsed = sscanf(url, "%15[^:]://%255[^:/]:%d%2047s", scheme, host, &port, path);
    if (parsed < 3) {
        port = 0;
        parsed = sscanf(url, "%15[^:]://%255[^:/]%2047s", scheme, host, path);
    }
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    if (parsed < 2)
        return -1;
    int http = strcasecmp(scheme, "http") == 0 || strcasecmp(scheme, "mmsh") == 0;
    if (!http && strcasecmp(scheme, "mms") != 0 && strcasecmp(scheme, "mmst") != 0)
        return -1;
    if (port == 0)
        port = http ? 80 : 1755;
    if (resolve(env, host, address, sizeof address) < 0)
        return -1;
    int slot = 0;
    while (slot < MAX_STREAMS && streams[slot] >= 0)
        slot++;
    if (slot == MAX_STREAMS)
        return -1;
    int fd = open_socket(address, port);
    if (fd < 0)
        return -1;
    if (http) {
        char request[2560];
        int n = snprintf(request, sizeof request, "GET %s HTTP/1.0\r\nHost: %s\r\nIcy-MetaData: 0\r\n\r\n", path, host);
        if (write(fd, request, n) != n || read_http_head(fd) < 0) {
            close(fd);
            return -1;
        }
    }
    streams[slot] = fd;
    stopped[slot] = 0;
    return slot;
}

JNIEXPORT void JNICALL Java_com_brideria_radiostreams_core_radio_Decoder_avGetStreamInfo(JNIEnv *env, jobject self, jobject info)
{
    jclass cls = (*env)->GetObjectClass(env, info);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "sampleRate", "I"), 44100);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "bitsPerChannel", "I"), 16);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "channelsPerFrame", "I"), 2);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "bytesPerFrame", "I"), BYTES_PER_FRAME);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "framesPerPacket", "I"), PACKET_FRAMES);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "bytesPerPacket", "I"), PACKET_FRAMES * BYTES_PER_FRAME);
}

JNIEXPORT void JNICALL Java_com_brideria_radiostreams_core_radio_Decoder_avStartDecoding(JNIEnv *env, jobject self, jint id)
{
    if (id < 0 || id >= MAX_STREAMS || streams[id] < 0)
        return;
    jmethodID handle = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "handleAudioData", "([BI)V");
    char buffer[PACKET_FRAMES * BYTES_PER_FRAME];
    jbyteArray data = (*env)->NewByteArray(env, sizeof buffer);
    ssize_t n;
    while (!stopped[id] && (n = read(streams[id], buffer, sizeof buffer)) > 0) {
        (*env)->SetByteArrayRegion(env, data, 0, (jsize) n, (jbyte *) buffer);
        (*env)->CallVoidMethod(env, self, handle, data, (jint) n);
    }
    close(streams[id]);
    streams[id] = -1;
}

JNIEXPORT void JNICALL Java_com_brideria_radiostreams_core_radio_Decoder_avStopDecoding(JNIEnv *env, jobject self)
{
    jint id = (*env)->GetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "audioStreamID", "I"));
    if (id < 0 || id >= MAX_STREAMS || streams[id] < 0)
        return;
    stopped[id] = 1;
    shutdown(streams[id], SHUT_RDWR);
}
