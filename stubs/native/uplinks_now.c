/*
 * Stand-in for the native engine libuplinks_now (UplinksVPNNative), which these files do not hold.
 * startup/anyPaired keep the callback, ask the master through callMaster for the tunnel's
 * addresses ("<nonce>" answered by "<nonce> <ipv4> <ipv6>"), create the tunnel and report started;
 * shutdown destroys the tunnel and reports stopped. It moves no packets.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jobject callback;
static int stopping;

static jmethodID method(JNIEnv *env, const char *name, const char *signature) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), name, signature);
}

static void drop(JNIEnv *env) {
    (*env)->DeleteGlobalRef(env, callback);
    callback = NULL;
}

static jint engine_start(JNIEnv *env, jobject cb) {
    if (callback) drop(env);
    callback = (*env)->NewGlobalRef(env, cb);

    jbyteArray nonce = (*env)->NewByteArray(env, 12);
    (*env)->CallVoidMethod(env, callback, method(env, "randBytes", "([BI)V"), nonce, 12);
    jstring encoded = (*env)->CallObjectMethod(env, callback, method(env, "encodeBase64", "([BI)Ljava/lang/String;"), nonce, 12);
    const char *request = (*env)->GetStringUTFChars(env, encoded, NULL);
    jsize length = (jsize) strlen(request);
    jbyteArray req = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, req, 0, length, (const jbyte *) request);
    jbyteArray res = (*env)->NewByteArray(env, 2048);
    jint n = (*env)->CallIntMethod(env, callback, method(env, "callMaster", "([BI[B)I"), req, length, res);

    char reply[2049], ipv4[64], ipv6[64];
    int ok = n > length && n < (jint) sizeof(reply);
    if (ok) {
        (*env)->GetByteArrayRegion(env, res, 0, n, (jbyte *) reply);
        reply[n] = 0;
        ok = memcmp(reply, request, length) == 0 && sscanf(reply + length, " %63s %63s", ipv4, ipv6) == 2;
    }
    (*env)->ReleaseStringUTFChars(env, encoded, request);
    jmethodID create = method(env, "createTunnel", "(ILjava/lang/String;Ljava/lang/String;)I");
    if (!ok || (*env)->CallIntMethod(env, callback, create, 0, (*env)->NewStringUTF(env, ipv4), (*env)->NewStringUTF(env, ipv6)) < 0) {
        drop(env);
        return -1;
    }
    (*env)->CallVoidMethod(env, callback, method(env, "setState", "(I)V"), 2); /* started */
    return 0;
}

JNIEXPORT jint JNICALL Java_net_caltenor_now_UplinksVPNNative_00024Companion_startup(
        JNIEnv *env, jobject self, jstring locode, jint flags, jobject cb) {
    return engine_start(env, cb);
}

JNIEXPORT jint JNICALL Java_net_caltenor_now_UplinksVPNNative_00024Companion_anyPaired(
        JNIEnv *env, jobject self, jstring locode, jboolean multipath, jobject cb) {
    return engine_start(env, cb);
}

JNIEXPORT jint JNICALL Java_net_caltenor_now_UplinksVPNNative_00024Companion_shutdown(JNIEnv *env, jobject self) {
    if (!callback || stopping) return 0;
    stopping = 1;
    (*env)->CallVoidMethod(env, callback, method(env, "destroyTunnel", "()V"));
    (*env)->CallVoidMethod(env, callback, method(env, "setState", "(I)V"), 0); /* stopped */
    drop(env);
    stopping = 0;
    return 0;
}
