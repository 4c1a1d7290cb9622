/*
 * The app's "signature" library: the natives of com.dm.accelerator.SingatureClass, working through
 * JNI calls on the context that they are given.
 */
#include <jni.h>

#define GET_SIGNATURES 0x40

static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    return (*env)->CallObjectMethod(env, obj, id);
}

JNIEXPORT jstring JNICALL
Java_com_dm_accelerator_SingatureClass_getPackageName(JNIEnv *env, jobject self, jobject context) {
    return call(env, context, "getPackageName", "()Ljava/lang/String;");
}

/* The first signing signature of the context's package as Signature.toCharsString() gives it, or
 * "" when the package has none. */
JNIEXPORT jstring JNICALL
Java_com_dm_accelerator_SingatureClass_getPackageSign(JNIEnv *env, jobject self, jobject context) {
    jobject manager = call(env, context, "getPackageManager", "()Landroid/content/pm/PackageManager;");
    jstring name = call(env, context, "getPackageName", "()Ljava/lang/String;");
    jmethodID getInfo = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, manager), "getPackageInfo",
            "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;");
    jobject info = (*env)->CallObjectMethod(env, manager, getInfo, name, GET_SIGNATURES);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "signatures",
            "[Landroid/content/pm/Signature;");
    jobjectArray signatures = (*env)->GetObjectField(env, info, field);
    if (signatures == NULL || (*env)->GetArrayLength(env, signatures) == 0) {
        return (*env)->NewStringUTF(env, "");
    }
    jobject first = (*env)->GetObjectArrayElement(env, signatures, 0);
    return call(env, first, "toCharsString", "()Ljava/lang/String;");
}
