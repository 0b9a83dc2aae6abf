/*
 * Stand-in for the native PDF renderer (libpdf) that com.obnomex.pdf.engine.PDFCore loads. This is
 * NOT the real renderer: it reads the page count and each page's size (MediaBox, turned by
 * /Rotate) from the PDF file, and "renders" a page by filling the bitmap with white through
 * Bitmap.eraseColor. It understands plain (uncompressed) page objects only.
 *
 * Plain C and JNI, no platform-specific code; built by the Maven build with gcc and the JDK's
 * jni.h into target/native/libpdf.so.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int count;
    int *width;
    int *height;
    int selected;
} PdfFile;

static PdfFile *get_file(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fid = (*env)->GetFieldID(env, cls, "nativeHandle", "J");
    if (fid == NULL) return NULL;
    return (PdfFile *) (intptr_t) (*env)->GetLongField(env, self, fid);
}

static void set_file(JNIEnv *env, jobject self, PdfFile *file) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fid = (*env)->GetFieldID(env, cls, "nativeHandle", "J");
    if (fid != NULL) (*env)->SetLongField(env, self, fid, (jlong) (intptr_t) file);
}

static void free_file(PdfFile *file) {
    if (file == NULL) return;
    free(file->width);
    free(file->height);
    free(file);
}

/* The next occurrence of needle in [from, end), or NULL. */
static const char *find(const char *from, const char *end, const char *needle) {
    size_t n = strlen(needle);
    for (const char *p = from; p + n <= end; p++) {
        if (*p == needle[0] && memcmp(p, needle, n) == 0) return p;
    }
    return NULL;
}

/* The last occurrence of needle in [begin, before), or NULL. */
static const char *find_back(const char *begin, const char *before, const char *needle) {
    size_t n = strlen(needle);
    for (const char *p = before - n; p >= begin; p--) {
        if (*p == needle[0] && memcmp(p, needle, n) == 0) return p;
    }
    return NULL;
}

static int is_space(char c) {
    return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == '\0';
}

static int is_name_char(char c) {
    return !is_space(c) && c != '/' && c != '[' && c != ']' && c != '<' && c != '>' && c != '(' && c != ')';
}

/* Reads "[x1 y1 x2 y2]" after the key in [from, end); 1 on success. */
static int read_box(const char *from, const char *end, double box[4]) {
    const char *key = find(from, end, "/MediaBox");
    if (key == NULL) return 0;
    const char *p = key + strlen("/MediaBox");
    while (p < end && is_space(*p)) p++;
    if (p >= end || *p != '[') return 0;
    p++;
    for (int i = 0; i < 4; i++) {
        while (p < end && is_space(*p)) p++;
        char number[64];
        int n = 0;
        while (p < end && n < 63 && (*p == '-' || *p == '+' || *p == '.' || (*p >= '0' && *p <= '9'))) {
            number[n++] = *p++;
        }
        if (n == 0) return 0;
        number[n] = '\0';
        box[i] = atof(number);
    }
    return 1;
}

/* Reads the integer after the key in [from, end); def when there is none. */
static int read_int(const char *from, const char *end, const char *name, int def) {
    const char *key = find(from, end, name);
    if (key == NULL) return def;
    const char *p = key + strlen(name);
    while (p < end && is_space(*p)) p++;
    return atoi(p);
}

/* Finds the page objects ("/Type /Page", not "/Pages") and their sizes. */
static PdfFile *parse(const char *data, size_t size) {
    const char *end = data + size;
    double fallback[4] = {0, 0, 612, 792};
    /* a MediaBox outside any page (on the page tree) is inherited by pages without their own */
    const char *pages_node = find(data, end, "/Type/Pages");
    if (pages_node == NULL) pages_node = find(data, end, "/Type /Pages");
    if (pages_node != NULL) {
        const char *obj = find_back(data, pages_node, " obj");
        const char *objEnd = find(pages_node, end, "endobj");
        if (obj != NULL && objEnd != NULL) read_box(obj, objEnd, fallback);
    }

    int capacity = 16;
    PdfFile *file = calloc(1, sizeof(PdfFile));
    if (file == NULL) return NULL;
    file->width = malloc(sizeof(int) * capacity);
    file->height = malloc(sizeof(int) * capacity);
    file->selected = -1;
    if (file->width == NULL || file->height == NULL) {
        free_file(file);
        return NULL;
    }

    const char *p = data;
    while ((p = find(p, end, "/Type")) != NULL) {
        const char *q = p + strlen("/Type");
        while (q < end && is_space(*q)) q++;
        p = q;
        if (q + 5 > end || memcmp(q, "/Page", 5) != 0) continue;
        if (q + 5 < end && is_name_char(q[5])) continue; /* /Pages or another name */

        const char *obj = find_back(data, q, " obj");
        const char *objEnd = find(q, end, "endobj");
        if (obj == NULL) obj = data;
        if (objEnd == NULL) objEnd = end;
        double box[4];
        if (!read_box(obj, objEnd, box)) memcpy(box, fallback, sizeof(box));
        int w = (int) (box[2] - box[0] + 0.5);
        int h = (int) (box[3] - box[1] + 0.5);
        if (w < 0) w = -w;
        if (h < 0) h = -h;
        int rotate = read_int(obj, objEnd, "/Rotate", 0) % 360;
        if (rotate < 0) rotate += 360;
        if (rotate == 90 || rotate == 270) {
            int t = w;
            w = h;
            h = t;
        }

        if (file->count == capacity) {
            capacity *= 2;
            int *nw = realloc(file->width, sizeof(int) * capacity);
            if (nw == NULL) break;
            file->width = nw;
            int *nh = realloc(file->height, sizeof(int) * capacity);
            if (nh == NULL) break;
            file->height = nh;
        }
        file->width[file->count] = w;
        file->height[file->count] = h;
        file->count++;
    }
    return file;
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_openFile(JNIEnv *env, jobject self, jstring path,
                                                                     jint memoryBudget) {
    (void) memoryBudget;
    free_file(get_file(env, self));
    set_file(env, self, NULL);
    if (path == NULL) return 0;

    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL) return 0;
    FILE *in = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (in == NULL) return 0;

    size_t capacity = 65536, size = 0;
    char *data = malloc(capacity);
    while (data != NULL) {
        size_t n = fread(data + size, 1, capacity - size, in);
        size += n;
        if (size < capacity) break;
        capacity *= 2;
        char *bigger = realloc(data, capacity);
        if (bigger == NULL) {
            free(data);
            data = NULL;
        } else {
            data = bigger;
        }
    }
    fclose(in);
    if (data == NULL) return 0;
    if (size < 5 || memcmp(data, "%PDF-", 5) != 0) {
        free(data);
        return 0;
    }

    PdfFile *file = parse(data, size);
    free(data);
    if (file == NULL) return 0;
    if (file->count == 0) {
        free_file(file);
        return 0;
    }
    set_file(env, self, file);
    return file->count;
}

static jboolean erase(JNIEnv *env, jobject bitmap) {
    if (bitmap == NULL) return JNI_FALSE;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID eraseColor = (*env)->GetMethodID(env, cls, "eraseColor", "(I)V");
    if (eraseColor == NULL) return JNI_FALSE;
    (*env)->CallVoidMethod(env, bitmap, eraseColor, (jint) 0xFFFFFFFF);
    if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderSelectedPage(
        JNIEnv *env, jobject self, jobject bitmap, jint pageX, jint pageWidth, jint pageY, jint pageHeight,
        jint patchX, jint patchY) {
    (void) pageX; (void) pageWidth; (void) pageY; (void) pageHeight; (void) patchX; (void) patchY;
    PdfFile *file = get_file(env, self);
    if (file == NULL || file->selected < 0 || file->selected >= file->count) return JNI_FALSE;
    return erase(env, bitmap);
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderPage(
        JNIEnv *env, jobject self, jint pageNumber, jobject bitmap, jint pageX, jint pageWidth, jint pageY,
        jint pageHeight, jint patchX, jint patchY) {
    (void) pageX; (void) pageWidth; (void) pageY; (void) pageHeight; (void) patchX; (void) patchY;
    PdfFile *file = get_file(env, self);
    if (file == NULL || pageNumber < 0 || pageNumber >= file->count) return JNI_FALSE;
    return erase(env, bitmap);
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_selectPage(JNIEnv *env, jobject self, jint pageNumber) {
    PdfFile *file = get_file(env, self);
    if (file != NULL && pageNumber >= 0 && pageNumber < file->count) file->selected = pageNumber;
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageWidth(JNIEnv *env, jobject self, jint pageNumber) {
    PdfFile *file = get_file(env, self);
    if (file == NULL || pageNumber < 0 || pageNumber >= file->count) return 0;
    return file->width[pageNumber];
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageHeight(JNIEnv *env, jobject self, jint pageNumber) {
    PdfFile *file = get_file(env, self);
    if (file == NULL || pageNumber < 0 || pageNumber >= file->count) return 0;
    return file->height[pageNumber];
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_releaseFile(JNIEnv *env, jobject self) {
    free_file(get_file(env, self));
    set_file(env, self, NULL);
}
