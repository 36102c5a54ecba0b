/*
 * STAND-IN, not part of the app. This is a stand-in for the native device-management engine
 * (library "qdma"), used by the tests and the start command only. Each JNI function of
 * com.qualcomm.qti.innodme.DMEFacade forwards to the public static method of the same name and
 * signature on the Java class stubs.engine.DmeEngine (stubs/dme-engine/java), which does the work.
 * The class is looked up on every call through FindClass, which uses the class loader of the
 * calling class (DMEFacade), so nothing is cached across class loaders (Robolectric sandboxes).
 * Plain C, no assembly: it builds with gcc on x86 and Arm alike.
 */
#include <jni.h>

#define ENGINE_CLASS "stubs/engine/DmeEngine"
#define FN(name) Java_com_qualcomm_qti_innodme_DMEFacade_##name

/* Finds the static method; on failure a Java exception is pending and NULL is returned. */
static jmethodID lookup(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, ENGINE_CLASS);
    if (*cls == NULL) {
        return NULL;
    }
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

/* Declares cls and mid, and returns `failed` when the lookup fails. */
#define LOOKUP(name, sig, failed) \
    jclass cls; \
    jmethodID mid = lookup(env, &cls, name, sig); \
    if (mid == NULL) { return failed; }

JNIEXPORT jboolean JNICALL FN(doInitEngineNative)(JNIEnv *env, jclass c, jboolean coop,
        jstring workDir, jstring treeId, jstring recoveryId)
{
    LOOKUP("doInitEngineNative", "(ZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", JNI_FALSE)
    return (*env)->CallStaticBooleanMethod(env, cls, mid, coop, workDir, treeId, recoveryId);
}

JNIEXPORT void JNICALL FN(doExitEngineNative)(JNIEnv *env, jclass c)
{
    LOOKUP("doExitEngineNative", "()V", )
    (*env)->CallStaticVoidMethod(env, cls, mid);
}

JNIEXPORT void JNICALL FN(doStartSessionNative)(JNIEnv *env, jclass c, jint type, jbyteArray data)
{
    LOOKUP("doStartSessionNative", "(I[B)V", )
    (*env)->CallStaticVoidMethod(env, cls, mid, type, data);
}

JNIEXPORT jint JNICALL FN(doNumberOfSessionsNative)(JNIEnv *env, jclass c)
{
    LOOKUP("doNumberOfSessionsNative", "()I", 0)
    return (*env)->CallStaticIntMethod(env, cls, mid);
}

JNIEXPORT void JNICALL FN(doPostEventNative)(JNIEnv *env, jclass c, jint evt, jbyteArray param)
{
    LOOKUP("doPostEventNative", "(I[B)V", )
    (*env)->CallStaticVoidMethod(env, cls, mid, evt, param);
}

JNIEXPORT void JNICALL FN(doNotifyUserResponseNative)(JNIEnv *env, jclass c, jint evt, jbyteArray param)
{
    LOOKUP("doNotifyUserResponseNative", "(I[B)V", )
    (*env)->CallStaticVoidMethod(env, cls, mid, evt, param);
}

JNIEXPORT void JNICALL FN(doRunThreadNative)(JNIEnv *env, jclass c, jbyteArray param)
{
    LOOKUP("doRunThreadNative", "([B)V", )
    (*env)->CallStaticVoidMethod(env, cls, mid, param);
}

JNIEXPORT jboolean JNICALL FN(doStartQdmaFileServiceNative)(JNIEnv *env, jclass c)
{
    LOOKUP("doStartQdmaFileServiceNative", "()Z", JNI_FALSE)
    return (*env)->CallStaticBooleanMethod(env, cls, mid);
}

JNIEXPORT jbyteArray JNICALL FN(doGetCancelCallbackNative)(JNIEnv *env, jclass c)
{
    LOOKUP("doGetCancelCallbackNative", "()[B", NULL)
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, mid);
}

JNIEXPORT jstring JNICALL FN(doGetBuildInfoNative)(JNIEnv *env, jclass c)
{
    LOOKUP("doGetBuildInfoNative", "()Ljava/lang/String;", NULL)
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, mid);
}

JNIEXPORT jstring JNICALL FN(doGetQdmaDropboxRootPathNative)(JNIEnv *env, jclass c)
{
    LOOKUP("doGetQdmaDropboxRootPathNative", "()Ljava/lang/String;", NULL)
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, mid);
}

JNIEXPORT jstring JNICALL FN(doGetFwVNative)(JNIEnv *env, jclass c)
{
    LOOKUP("doGetFwVNative", "()Ljava/lang/String;", NULL)
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, mid);
}

JNIEXPORT jstring JNICALL FN(doGetPkgPathNative)(JNIEnv *env, jclass c)
{
    LOOKUP("doGetPkgPathNative", "()Ljava/lang/String;", NULL)
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, mid);
}

JNIEXPORT jboolean JNICALL FN(isPkgExistingNative)(JNIEnv *env, jclass c)
{
    LOOKUP("isPkgExistingNative", "()Z", JNI_FALSE)
    return (*env)->CallStaticBooleanMethod(env, cls, mid);
}

JNIEXPORT jstring JNICALL FN(doMtreeGetNative)(JNIEnv *env, jclass c, jstring uri)
{
    LOOKUP("doMtreeGetNative", "(Ljava/lang/String;)Ljava/lang/String;", NULL)
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, mid, uri);
}

JNIEXPORT jint JNICALL FN(doMtreeExecNative)(JNIEnv *env, jclass c, jstring uri, jstring serverId)
{
    LOOKUP("doMtreeExecNative", "(Ljava/lang/String;Ljava/lang/String;)I", 1)
    return (*env)->CallStaticIntMethod(env, cls, mid, uri, serverId);
}

JNIEXPORT jint JNICALL FN(doMtreeDeleteNative)(JNIEnv *env, jclass c, jstring uri)
{
    LOOKUP("doMtreeDeleteNative", "(Ljava/lang/String;)I", 1)
    return (*env)->CallStaticIntMethod(env, cls, mid, uri);
}

JNIEXPORT jint JNICALL FN(doMtreeSetNative)(JNIEnv *env, jclass c, jstring uri, jstring value,
        jint format, jboolean isAdd)
{
    LOOKUP("doMtreeSetNative", "(Ljava/lang/String;Ljava/lang/String;IZ)I", 1)
    return (*env)->CallStaticIntMethod(env, cls, mid, uri, value, format, isAdd);
}

JNIEXPORT void JNICALL FN(doQDMAFileTransferResponseNative)(JNIEnv *env, jclass c, jstring resp,
        jbyteArray param)
{
    LOOKUP("doQDMAFileTransferResponseNative", "(Ljava/lang/String;[B)V", )
    (*env)->CallStaticVoidMethod(env, cls, mid, resp, param);
}
