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

JNI(nativeOnCreate)(JNIEnv *env, jclass c)
{
    Message m = {0};
    send(env, "nativeOnCreate", &m);
}

JNI(nativeOnDestroy)(JNIEnv *env, jclass c)
{
    Message m = {0};
    send(env, "nativeOnDestroy", &m);
}

JNI(nativeRequestSetup)(JNIEnv *env, jclass c)
{
    Message m = {0};
    send(env, "nativeRequestSetup", &m);
}

JNI(nativeSetCurrencyCallback)(JNIEnv *env, jclass c, jstring currency)
{
    Message m = {0};
    appendString(env, &m, currency);
    send(env, "nativeSetCurrencyCallback", &m);
}

JNI(nativeSaveLocalPricesAndCurrency)(JNIEnv *env, jclass c)
{
    Message m = {0};
    send(env, "nativeSaveLocalPricesAndCurrency", &m);
}

JNI(nativeSetPricesCallback)(JNIEnv *env, jclass c, jobjectArray prices)
{
    Message m = {0};
    appendArray(env, &m, prices);
    send(env, "nativeSetPricesCallback", &m);
}

JNI(nativePurchaseTransactionCallback)(JNIEnv *env, jclass c, jstring pid)
{
    Message m = {0};
    appendString(env, &m, pid);
    send(env, "nativePurchaseTransactionCallback", &m);
}

JNI(nativeRestoreTransactionCallback)(JNIEnv *env, jclass c, jstring pid)
{
    Message m = {0};
    appendString(env, &m, pid);
    send(env, "nativeRestoreTransactionCallback", &m);
}

JNI(nativeCheckProductsStateSuccesCallback)(JNIEnv *env, jclass c)
{
    Message m = {0};
    send(env, "nativeCheckProductsStateSuccesCallback", &m);
}

JNI(nativePurchaseReceiptCallback)(JNIEnv *env, jclass c, jstring productId, jstring receipt, jstring devPayload)
{
    Message m = {0};
    appendString(env, &m, productId);
    append(&m, "|");
    appendString(env, &m, receipt);
    append(&m, "|");
    appendString(env, &m, devPayload);
    send(env, "nativePurchaseReceiptCallback", &m);
}

JNI(nativeFailedTransactionCallback)(JNIEnv *env, jclass c, jstring pid, jint errorCode)
{
    Message m = {0};
    appendString(env, &m, pid);
    append(&m, "|");
    appendInt(&m, errorCode);
    send(env, "nativeFailedTransactionCallback", &m);
}

JNI(nativeRestoreReceiptsCallback)(JNIEnv *env, jclass c, jobjectArray pids, jobjectArray receipts)
{
    Message m = {0};
    appendArray(env, &m, pids);
    append(&m, "|");
    appendArray(env, &m, receipts);
    send(env, "nativeRestoreReceiptsCallback", &m);
}

JNI(nativeCheckProductsStateFailedCallback)(JNIEnv *env, jclass c, jboolean noProductsChecked)
{
    Message m = {0};
    append(&m, noProductsChecked ? "true" : "false");
    send(env, "nativeCheckProductsStateFailedCallback", &m);
}

JNI(nativeIsApplicationInSandbox)(JNIEnv *env, jclass c, jboolean yesNo)
{
    Message m = {0};
    append(&m, yesNo ? "true" : "false");
    send(env, "nativeIsApplicationInSandbox", &m);
}

JNI(nativeFlushDevPayloadTransactions)(JNIEnv *env, jclass c)
{
    Message m = {0};
    send(env, "nativeFlushDevPayloadTransactions", &m);
}

JNI(nativeDeleteDevPayload)(JNIEnv *env, jclass c, jstring payload)
{
    Message m = {0};
    appendString(env, &m, payload);
    send(env, "nativeDeleteDevPayload", &m);
}

JNI(nativeForceRestorePurchases)(JNIEnv *env, jclass c)
{
    Message m = {0};
    send(env, "nativeForceRestorePurchases", &m);
}

JNI(nativePayloadResumeBuyProduct)(JNIEnv *env, jclass c, jstring pid, jstring payload, jstring payloadData)
{
    Message m = {0};
    appendString(env, &m, pid);
    append(&m, "|");
    appendString(env, &m, payload);
    append(&m, "|");
    appendString(env, &m, payloadData);
    send(env, "nativePayloadResumeBuyProduct", &m);
}

JNI(nativeProcessResponsePOST)(JNIEnv *env, jclass c, jstring response, jint restoreType)
{
    Message m = {0};
    appendString(env, &m, response);
    append(&m, "|");
    appendInt(&m, restoreType);
    send(env, "nativeProcessResponsePOST", &m);
}
