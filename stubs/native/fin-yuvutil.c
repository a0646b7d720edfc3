/*
 * Stand-in for the native YUV library behind com.syvonix.lib.applet.media.YuvUtil (loaded as
 * "fin-yuvutil"): each external function of YuvUtil hands its planes to Debian's libyuv.
 * Frames are tightly packed (I420: Y, then U, then V; NV12/NV21: Y, then interleaved chroma).
 */
// LIBS: -lyuv
#include <jni.h>
#include <libyuv.h>

#define JNI_FN(name) Java_com_syvonix_lib_applet_media_YuvUtil_##name

typedef struct {
    uint8_t *y, *u, *v;
    int stride_y, stride_uv;
} I420Planes;

static I420Planes i420_planes(uint8_t *data, int width, int height) {
    int half_width = (width + 1) / 2;
    int half_height = (height + 1) / 2;
    I420Planes p;
    p.y = data;
    p.u = data + width * height;
    p.v = p.u + half_width * half_height;
    p.stride_y = width;
    p.stride_uv = half_width;
    return p;
}

JNIEXPORT void JNICALL JNI_FN(yuvI420ToNV21)(JNIEnv *env, jobject thiz, jbyteArray i420Src,
                                              jint width, jint height, jbyteArray nv21Dst) {
    jbyte *src = (*env)->GetByteArrayElements(env, i420Src, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, nv21Dst, NULL);
    I420Planes s = i420_planes((uint8_t *) src, width, height);
    uint8_t *dst_y = (uint8_t *) dst;
    I420ToNV21(s.y, s.stride_y, s.u, s.stride_uv, s.v, s.stride_uv,
               dst_y, width, dst_y + width * height, (width + 1) / 2 * 2, width, height);
    (*env)->ReleaseByteArrayElements(env, i420Src, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, nv21Dst, dst, 0);
}

JNIEXPORT void JNICALL JNI_FN(yuvNV12ToI420)(JNIEnv *env, jobject thiz, jbyteArray nv12Src,
                                              jint width, jint height, jbyteArray i420Dst) {
    jbyte *src = (*env)->GetByteArrayElements(env, nv12Src, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, i420Dst, NULL);
    uint8_t *src_y = (uint8_t *) src;
    I420Planes d = i420_planes((uint8_t *) dst, width, height);
    NV12ToI420(src_y, width, src_y + width * height, (width + 1) / 2 * 2,
               d.y, d.stride_y, d.u, d.stride_uv, d.v, d.stride_uv, width, height);
    (*env)->ReleaseByteArrayElements(env, nv12Src, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, i420Dst, dst, 0);
}

JNIEXPORT void JNICALL JNI_FN(yuvMirrorI420LeftRight)(JNIEnv *env, jobject thiz, jbyteArray i420Src,
                                                       jint width, jint height, jbyteArray i420Dst) {
    jbyte *src = (*env)->GetByteArrayElements(env, i420Src, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, i420Dst, NULL);
    I420Planes s = i420_planes((uint8_t *) src, width, height);
    I420Planes d = i420_planes((uint8_t *) dst, width, height);
    I420Mirror(s.y, s.stride_y, s.u, s.stride_uv, s.v, s.stride_uv,
               d.y, d.stride_y, d.u, d.stride_uv, d.v, d.stride_uv, width, height);
    (*env)->ReleaseByteArrayElements(env, i420Src, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, i420Dst, dst, 0);
}

/* degree is 0, 90, 180 or 270; at 90 and 270 the output is height wide and width high. */
JNIEXPORT void JNICALL JNI_FN(yuvRotateI420)(JNIEnv *env, jobject thiz, jbyteArray i420Src,
                                              jint width, jint height, jbyteArray i420Dst, jint degree) {
    jbyte *src = (*env)->GetByteArrayElements(env, i420Src, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, i420Dst, NULL);
    int swap = degree == 90 || degree == 270;
    I420Planes s = i420_planes((uint8_t *) src, width, height);
    I420Planes d = i420_planes((uint8_t *) dst, swap ? height : width, swap ? width : height);
    I420Rotate(s.y, s.stride_y, s.u, s.stride_uv, s.v, s.stride_uv,
               d.y, d.stride_y, d.u, d.stride_uv, d.v, d.stride_uv, width, height,
               (enum RotationMode) degree);
    (*env)->ReleaseByteArrayElements(env, i420Src, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, i420Dst, dst, 0);
}

/* Copies the dst_width x dst_height box at (left, top); left and top must be even. */
JNIEXPORT void JNICALL JNI_FN(yuvCropI420)(JNIEnv *env, jobject thiz, jbyteArray i420Src,
                                            jint width, jint height, jbyteArray i420Dst,
                                            jint dst_width, jint dst_height, jint left, jint top) {
    jbyte *src = (*env)->GetByteArrayElements(env, i420Src, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, i420Dst, NULL);
    I420Planes s = i420_planes((uint8_t *) src, width, height);
    I420Planes d = i420_planes((uint8_t *) dst, dst_width, dst_height);
    int chroma_offset = top / 2 * s.stride_uv + left / 2;
    I420Copy(s.y + top * s.stride_y + left, s.stride_y,
             s.u + chroma_offset, s.stride_uv, s.v + chroma_offset, s.stride_uv,
             d.y, d.stride_y, d.u, d.stride_uv, d.v, d.stride_uv, dst_width, dst_height);
    (*env)->ReleaseByteArrayElements(env, i420Src, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, i420Dst, dst, 0);
}

/* mode is libyuv's FilterMode: 0 none, 1 linear, 2 bilinear, 3 box. */
JNIEXPORT void JNICALL JNI_FN(yuvScaleI420)(JNIEnv *env, jobject thiz, jbyteArray i420Src,
                                             jint width, jint height, jbyteArray i420Dst,
                                             jint dstWidth, jint dstHeight, jint mode) {
    jbyte *src = (*env)->GetByteArrayElements(env, i420Src, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, i420Dst, NULL);
    I420Planes s = i420_planes((uint8_t *) src, width, height);
    I420Planes d = i420_planes((uint8_t *) dst, dstWidth, dstHeight);
    I420Scale(s.y, s.stride_y, s.u, s.stride_uv, s.v, s.stride_uv, width, height,
              d.y, d.stride_y, d.u, d.stride_uv, d.v, d.stride_uv, dstWidth, dstHeight,
              (enum FilterMode) mode);
    (*env)->ReleaseByteArrayElements(env, i420Src, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, i420Dst, dst, 0);
}
