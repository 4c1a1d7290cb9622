/*
 * Stand-in for the device's TUN interface (host side of the start and the tests): a real
 * SOCK_SEQPACKET socket pair, so that each write arrives as one packet, as on a TUN device.
 */
#include <jni.h>
#include <sys/socket.h>

static jfieldID fdField(JNIEnv *env, jobject fd) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, fd), "fd", "I");
}

JNIEXPORT void JNICALL
Java_com_dm_accelerator_host_Tun_socketPair(JNIEnv *env, jclass cls, jobject a, jobject b) {
    int fds[2];
    if (socketpair(AF_UNIX, SOCK_SEQPACKET, 0, fds) != 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "socketpair failed");
        return;
    }
    (*env)->SetIntField(env, a, fdField(env, a), fds[0]);
    (*env)->SetIntField(env, b, fdField(env, b), fds[1]);
}

/* Ends both directions, so that a read blocked on either end returns. */
JNIEXPORT void JNICALL
Java_com_dm_accelerator_host_Tun_shutdown(JNIEnv *env, jclass cls, jobject fd) {
    shutdown((*env)->GetIntField(env, fd, fdField(env, fd)), SHUT_RDWR);
}
