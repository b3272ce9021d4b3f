/*
 * Stand-in for the game's native library NwIAP (a host, not rebuilt): each native method of
 * com.zenlelor.iap.IAPManager forwards its call to
 * UnityPlayer.UnitySendMessage("NwIAP", <method name>, <arguments>), the arguments joined with "|",
 * an array's items joined with ",", null written as "null". It does nothing else.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char *text;
    size_t length;
} Message;

static void append(Message *m, const char *s)
{
    size_t n = strlen(s);
    m->text = realloc(m->text, m->length + n + 1);
    memcpy(m->text + m->length, s, n + 1);
    m->length += n;
}

static void appendString(JNIEnv *env, Message *m, jstring s)
{
    if (s == NULL) {
        append(m, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    append(m, chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void appendArray(JNIEnv *env, Message *m, jobjectArray a)
{
    if (a == NULL) {
        append(m, "null");
        return;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    for (jsize i = 0; i < n; i++) {
        if (i > 0)
            append(m, ",");
        jstring item = (jstring) (*env)->GetObjectArrayElement(env, a, i);
        appendString(env, m, item);
        (*env)->DeleteLocalRef(env, item);
    }
}

static void appendInt(Message *m, jint value)
{
    char buffer[16];
    snprintf(buffer, sizeof buffer, "%d", (int) value);
    append(m, buffer);
}

/* Sends the message to the game and frees it. */
static void send(JNIEnv *env, const char *method, Message *m)
{
    append(m, "");
    jclass player = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
    jmethodID sendMessage = (*env)->GetStaticMethodID(env, player, "UnitySendMessage",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    jstring object = (*env)->NewStringUTF(env, "NwIAP");
    jstring name = (*env)->NewStringUTF(env, method);
    jstring text = (*env)->NewStringUTF(env, m->text);
    (*env)->CallStaticVoidMethod(env, player, sendMessage, object, name, text);
    free(m->text);
}

#define JNI(name) JNIEXPORT void JNICALL Java_com_zenlelor_iap_IAPManager_##name

/* One definition for each shape of arguments */
#define NO_ARGUMENTS(name) \
    JNI(name)(JNIEnv *env, jclass c) \
    { \
        Message m = {0}; \
        send(env, #name, &m); \
    }

#define ONE_STRING(name) \
    JNI(name)(JNIEnv *env, jclass c, jstring a) \
    { \
        Message m = {0}; \
        appendString(env, &m, a); \
        send(env, #name, &m); \
    }

#define THREE_STRINGS(name) \
    JNI(name)(JNIEnv *env, jclass c, jstring a, jstring b, jstring d) \
    { \
        Message m = {0}; \
        appendString(env, &m, a); \
        append(&m, "|"); \
        appendString(env, &m, b); \
        append(&m, "|"); \
        appendString(env, &m, d); \
        send(env, #name, &m); \
    }

#define STRING_AND_INT(name) \
    JNI(name)(JNIEnv *env, jclass c, jstring a, jint b) \
    { \
        Message m = {0}; \
        appendString(env, &m, a); \
        append(&m, "|"); \
        appendInt(&m, b); \
        send(env, #name, &m); \
    }

#define ONE_BOOLEAN(name) \
    JNI(name)(JNIEnv *env, jclass c, jboolean a) \
    { \
        Message m = {0}; \
        append(&m, a ? "true" : "false"); \
        send(env, #name, &m); \
    }

NO_ARGUMENTS(nativeOnCreate)
NO_ARGUMENTS(nativeOnDestroy)
NO_ARGUMENTS(nativeRequestSetup)
ONE_STRING(nativeSetCurrencyCallback)
NO_ARGUMENTS(nativeSaveLocalPricesAndCurrency)
ONE_STRING(nativePurchaseTransactionCallback)
ONE_STRING(nativeRestoreTransactionCallback)
NO_ARGUMENTS(nativeCheckProductsStateSuccesCallback)
THREE_STRINGS(nativePurchaseReceiptCallback)
STRING_AND_INT(nativeFailedTransactionCallback)
ONE_BOOLEAN(nativeCheckProductsStateFailedCallback)
ONE_BOOLEAN(nativeIsApplicationInSandbox)
NO_ARGUMENTS(nativeFlushDevPayloadTransactions)
ONE_STRING(nativeDeleteDevPayload)
NO_ARGUMENTS(nativeForceRestorePurchases)
THREE_STRINGS(nativePayloadResumeBuyProduct)
STRING_AND_INT(nativeProcessResponsePOST)

JNI(nativeSetPricesCallback)(JNIEnv *env, jclass c, jobjectArray prices)
{
    Message m = {0};
    appendArray(env, &m, prices);
    send(env, "nativeSetPricesCallback", &m);
}

JNI(nativeRestoreReceiptsCallback)(JNIEnv *env, jclass c, jobjectArray pids, jobjectArray receipts)
{
    Message m = {0};
    appendArray(env, &m, pids);
    append(&m, "|");
    appendArray(env, &m, receipts);
    send(env, "nativeRestoreReceiptsCallback", &m);
}
