/*
 * Stand-in for libvecjni.so, the vecx console core behind Vecx.kt. The real core can't be had
 * here, so this one emulates no 6809: it implements Vecx's seven externals with plain values
 * that follow their inputs. The frame is a polygon (3 to 10 sides, from the cart's first byte)
 * that moves with the stick, the audio a square-wave tone while a button is held, and every
 * frame takes 30,000 cycles.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define CYCLES_PER_FRAME 30000
#define RAM_BYTES 1024

static int sides = 3, stick_x = 128, stick_y = 128, buttons[4], phase;

JNIEXPORT void JNICALL Java_com_talvavex_vectrexmastery_Vecx_load(JNIEnv *env, jobject self, jbyteArray bios, jbyteArray cart) {
    jbyte first = 0;
    if ((*env)->GetArrayLength(env, cart) > 0) (*env)->GetByteArrayRegion(env, cart, 0, 1, &first);
    sides = 3 + (unsigned char) first % 8;
}

JNIEXPORT jint JNICALL Java_com_talvavex_vectrexmastery_Vecx_boot(JNIEnv *env, jobject self) {
    stick_x = stick_y = 128;
    memset(buttons, 0, sizeof buttons);
    phase = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_talvavex_vectrexmastery_Vecx_frame(JNIEnv *env, jobject self) {
    return CYCLES_PER_FRAME;
}

JNIEXPORT void JNICALL Java_com_talvavex_vectrexmastery_Vecx_input(JNIEnv *env, jobject self, jint key, jint value) {
    if (key >= 0 && key < 4) buttons[key] = value;
    else if (key == 4) stick_x = value;
    else if (key == 5) stick_y = value;
}

/* The polygon, centred on the screen and pushed 50 DAC units per stick step; up is smaller y. */
JNIEXPORT jint JNICALL Java_com_talvavex_vectrexmastery_Vecx_vectors(JNIEnv *env, jobject self, jintArray out) {
    int n = sides, max = (*env)->GetArrayLength(env, out) / 5;
    if (n > max) n = max;
    double cx = 16500 + (stick_x - 128) * 50.0, cy = 20500 - (stick_y - 128) * 50.0, r = 6000;
    jint seg[5];
    for (int i = 0; i < n; i++) {
        double a = 2 * M_PI * i / sides, b = 2 * M_PI * (i + 1) / sides;
        seg[0] = (jint) (cx + r * cos(a)); seg[1] = (jint) (cy + r * sin(a));
        seg[2] = (jint) (cx + r * cos(b)); seg[3] = (jint) (cy + r * sin(b));
        seg[4] = 127;
        (*env)->SetIntArrayRegion(env, out, i * 5, 5, seg);
    }
    return n;
}

/* A square wave while a button is held, higher for higher buttons; silence otherwise. */
JNIEXPORT void JNICALL Java_com_talvavex_vectrexmastery_Vecx_audio(JNIEnv *env, jobject self, jshortArray out, jint n) {
    int held = -1;
    for (int k = 0; k < 4; k++) if (buttons[k]) held = k;
    jshort buf[1024];
    if (n > 1024) n = 1024;
    for (int i = 0; i < n; i++, phase++)
        buf[i] = held < 0 ? 0 : ((phase / (50 - held * 10)) % 2 ? 6000 : -6000);
    (*env)->SetShortArrayRegion(env, out, 0, n, buf);
}

/* stat(0): the RAM bytes in use, here the console's whole 1 KB. */
JNIEXPORT jdouble JNICALL Java_com_talvavex_vectrexmastery_Vecx_stat(JNIEnv *env, jobject self, jint which) {
    return which == 0 ? RAM_BYTES : 0;
}
