/*
 * Stand-in for librnocr, the OCR library's native half (ONNX Runtime models), which is not
 * available here. The same JNI functions hand the work to Tesseract: createORT checks that the
 * model file is there and opens a session ("det": page layout, "rec": recognition), runInference
 * turns the pixels into text lines with their boxes and confidences, limited to the dictionary.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <tesseract/capi.h>

typedef struct {
    int recognizer;
    TessBaseAPI *api;
} Session;

static void throw_state(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
}

JNIEXPORT jlong JNICALL Java_dev_cyvalor_rnocr_Inference_createORT(JNIEnv *env, jobject self, jstring modelPath, jstring modelType) {
    const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
    const char *type = (*env)->GetStringUTFChars(env, modelType, NULL);
    FILE *model = fopen(path, "rb");
    Session *session = NULL;
    if (model == NULL) {
        throw_state(env, "model file missing");
    } else {
        fclose(model);
        session = calloc(1, sizeof(Session));
        session->recognizer = strcmp(type, "rec") == 0;
        if (session->recognizer) {
            session->api = TessBaseAPICreate();
            if (TessBaseAPIInit3(session->api, NULL, "eng") != 0) {
                TessBaseAPIDelete(session->api);
                free(session);
                session = NULL;
                throw_state(env, "recognition data missing");
            }
        }
    }
    (*env)->ReleaseStringUTFChars(env, modelPath, path);
    (*env)->ReleaseStringUTFChars(env, modelType, type);
    return (jlong) (intptr_t) session;
}

JNIEXPORT void JNICALL Java_dev_cyvalor_rnocr_Inference_deleteORT(JNIEnv *env, jobject self, jlong address) {
    Session *session = (Session *) (intptr_t) address;
    if (session->api != NULL) {
        TessBaseAPIEnd(session->api);
        TessBaseAPIDelete(session->api);
    }
    free(session);
}

JNIEXPORT jstring JNICALL Java_dev_cyvalor_rnocr_OcrModule_pingNative(JNIEnv *env, jobject self) {
    char answer[64];
    snprintf(answer, sizeof answer, "pong (tesseract %s)", TessVersion());
    return (*env)->NewStringUTF(env, answer);
}

JNIEXPORT jobjectArray JNICALL Java_dev_cyvalor_rnocr_OcrModule_runInference(JNIEnv *env, jobject self, jlong detAddress,
        jlong recAddress, jcharArray charDict, jintArray rgba, jint width, jint height) {
    TessBaseAPI *api = ((Session *) (intptr_t) recAddress)->api;
    jsize dictLength = (*env)->GetArrayLength(env, charDict);
    jchar *dict = (*env)->GetCharArrayElements(env, charDict, NULL);
    /* The dictionary's characters, and the space between words */
    char *whitelist = calloc(dictLength + 2, 1);
    jsize n = 0;
    for (jsize i = 0; i < dictLength; i++) {
        if (dict[i] > ' ' && dict[i] < 127) whitelist[n++] = (char) dict[i];
    }
    whitelist[n] = ' ';
    (*env)->ReleaseCharArrayElements(env, charDict, dict, JNI_ABORT);
    TessBaseAPISetVariable(api, "tessedit_char_whitelist", whitelist);
    free(whitelist);
    TessBaseAPISetPageSegMode(api, PSM_AUTO);

    /* Packed ARGB pixels to 8-bit grey */
    jint *pixels = (*env)->GetIntArrayElements(env, rgba, NULL);
    unsigned char *grey = malloc((size_t) width * height);
    for (jint i = 0; i < width * height; i++) {
        jint p = pixels[i];
        grey[i] = (unsigned char) ((((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000);
    }
    (*env)->ReleaseIntArrayElements(env, rgba, pixels, JNI_ABORT);
    TessBaseAPISetImage(api, grey, width, height, 1, width);
    TessBaseAPIRecognize(api, NULL);

    jclass resultClass = (*env)->FindClass(env, "dev/cyvalor/rnocr/OcrResult");
    jmethodID constructor = (*env)->GetMethodID(env, resultClass, "<init>", "(Ljava/lang/String;[[I[F)V");
    jclass pointClass = (*env)->FindClass(env, "[I");
    jobject found[256];
    int count = 0;
    TessResultIterator *lines = TessBaseAPIGetIterator(api);
    if (lines != NULL) {
        TessPageIterator *page = TessResultIteratorGetPageIterator(lines);
        do {
            char *text = TessResultIteratorGetUTF8Text(lines, RIL_TEXTLINE);
            int left, top, right, bottom;
            if (text != NULL && TessPageIteratorBoundingBox(page, RIL_TEXTLINE, &left, &top, &right, &bottom)) {
                size_t length = strlen(text);
                while (length > 0 && (text[length - 1] == '\n' || text[length - 1] == ' ')) text[--length] = 0;
                jint corners[4][2] = {{left, top}, {right, top}, {right, bottom}, {left, bottom}};
                jobjectArray box = (*env)->NewObjectArray(env, 4, pointClass, NULL);
                for (int c = 0; c < 4; c++) {
                    jintArray point = (*env)->NewIntArray(env, 2);
                    (*env)->SetIntArrayRegion(env, point, 0, 2, corners[c]);
                    (*env)->SetObjectArrayElement(env, box, c, point);
                }
                jfloat score = TessResultIteratorConfidence(lines, RIL_TEXTLINE) / 100.0f;
                jfloatArray scores = (*env)->NewFloatArray(env, 1);
                (*env)->SetFloatArrayRegion(env, scores, 0, 1, &score);
                if (length > 0 && count < 256) {
                    found[count++] = (*env)->NewObject(env, resultClass, constructor, (*env)->NewStringUTF(env, text), box, scores);
                }
            }
            TessDeleteText(text);
        } while (TessPageIteratorNext(page, RIL_TEXTLINE));
        TessResultIteratorDelete(lines);
    }
    TessBaseAPIClear(api);
    free(grey);
    jobjectArray results = (*env)->NewObjectArray(env, count, resultClass, NULL);
    for (int i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, results, i, found[i]);
    }
    return results;
}
