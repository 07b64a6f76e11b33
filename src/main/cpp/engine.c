/* The native engine: three characters play tag on a stage; frames are laid out as ChaseView reads them. */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ACTORS 16
#define LENGTH 21.0
#define FPS 30
#define STEP (1.0f / FPS)
#define TOUCH 0.9f
#define REST 1.0f
#define MARGIN 0.4f

typedef struct { int color, goal; float x, z, gx, gz, heading, phase; int moving; } Actor;
typedef struct { float w, d; int it, n; Actor a[MAX_ACTORS]; } Model;

static float clampf(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }

static void keep_inside(const Model *m, float *x, float *z) {
    *x = clampf(*x, -m->w * .5f + MARGIN, m->w * .5f - MARGIN);
    *z = clampf(*z, -m->d * .5f + MARGIN, m->d * .5f - MARGIN);
}

JNIEXPORT jlong JNICALL Java_jp_nordavan_decatquest_Engine_create(JNIEnv *env, jclass cls, jbyteArray data) {
    if (!data) return 0;
    jsize len = (*env)->GetArrayLength(env, data);
    char *text = malloc(len + 1);
    Model *m = calloc(1, sizeof(Model));
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) text);
    text[len] = 0;
    char *save, *line = strtok_r(text, "\r\n", &save);
    int ok = line && sscanf(line, "%f %f %d", &m->w, &m->d, &m->it) == 3 && m->w > 2 * MARGIN && m->d > 2 * MARGIN;
    while (ok && (line = strtok_r(NULL, "\r\n", &save))) {
        Actor *a = &m->a[m->n];
        int got = m->n < MAX_ACTORS ? sscanf(line, "%x %f %f %f %f", &a->color, &a->x, &a->z, &a->gx, &a->gz) : 0;
        if (!(ok = got == 3 || got == 5)) break;
        a->goal = got == 5;
        keep_inside(m, &a->x, &a->z);
        keep_inside(m, &a->gx, &a->gz);
        m->n++;
    }
    free(text);
    if (!ok || m->n == 0 || m->it < 0 || m->it >= m->n) { free(m); return 0; }
    return (jlong) (intptr_t) m;
}

JNIEXPORT void JNICALL Java_jp_nordavan_decatquest_Engine_destroy(JNIEnv *env, jclass cls, jlong handle) {
    free((Model *) (intptr_t) handle);
}

/* Moves toward (dx, dz) by at most dist; a step shorter than 1e-4 counts as standing. */
static void walk(const Model *m, Actor *a, float dx, float dz, float dist) {
    float l = sqrtf(dx * dx + dz * dz);
    if (l < 1e-4f) { a->moving = 0; return; }
    float s = fminf(dist, l) / l, ox = a->x, oz = a->z;
    a->x += dx * s;
    a->z += dz * s;
    keep_inside(m, &a->x, &a->z);
    float moved = hypotf(a->x - ox, a->z - oz);
    a->moving = moved > 1e-4f;
    if (a->moving) { a->heading = atan2f(a->x - ox, a->z - oz); a->phase += moved * 3.2f; }
}

/* Each actor's parts: head, torso, two arms (type 1) and two legs (type 2), swinging while it moves. */
static float *parts(float *p, int id, const Actor *a) {
    float fx = sinf(a->heading), fz = cosf(a->heading), swing = a->moving ? sinf(a->phase) : 0;
    float head[12] = {id, 3, 0, a->x, 1.55f, a->z, a->x, 1.55f, a->z, .32f, 1, 1};
    float torso[12] = {id, 0, 0, a->x, .72f, a->z, a->x, 1.28f, a->z, .46f, 0, 0};
    memcpy(p, head, sizeof head);
    memcpy(p + 12, torso, sizeof torso);
    p += 24;
    for (int side = -1; side <= 1; side += 2)
        for (int type = 1; type <= 2; type++, p += 12) {
            float off = (type == 1 ? .3f : .13f) * side, top = type == 1 ? 1.22f : .7f, bottom = type == 1 ? .78f : .05f;
            float sw = (type == 1 ? -.3f : .35f) * swing * side, sx = a->x + fz * off, sz = a->z - fx * off;
            float part[12] = {id, type, 0, sx, top, sz, sx + fx * sw, bottom, sz + fz * sw, type == 1 ? .14f : .18f, 0, 0};
            memcpy(p, part, sizeof part);
        }
    return p;
}

JNIEXPORT jfloatArray JNICALL Java_jp_nordavan_decatquest_Engine_frame(JNIEnv *env, jclass cls, jlong handle, jdouble ms) {
    if (!handle) return NULL;
    Model m = *(Model *) (intptr_t) handle;
    float t = (float) fmin(LENGTH, fmax(0, ms / 1000)), rest = 0, touchAt = -10, touchX = 0, touchZ = 0;
    Actor *it = &m.a[m.it];
    for (int step = 0; step < (int) (t * FPS); step++) {
        float now = step * STEP;
        Actor *prey = NULL;
        float best = 1e30f;
        for (int i = 0; i < m.n; i++) {
            float dd = hypotf(m.a[i].x - it->x, m.a[i].z - it->z);
            if (i != m.it && !m.a[i].goal && dd < best) { best = dd; prey = &m.a[i]; }
        }
        for (int i = 0; i < m.n; i++) {
            Actor *a = &m.a[i];
            if (a->goal) walk(&m, a, a->gx - a->x, a->gz - a->z, 2.4f * STEP);
            else if (a == it) {
                if (rest > 0 || !prey) { rest -= STEP; a->moving = 0; }
                else walk(&m, a, prey->x - a->x, prey->z - a->z, 3.0f * STEP);
            } else walk(&m, a, a->x - it->x, a->z - it->z, 2.6f * STEP);
        }
        if (prey && rest <= 0 && !it->goal && hypotf(prey->x - it->x, prey->z - it->z) < TOUCH) {
            rest = REST;
            touchAt = now;
            touchX = (prey->x + it->x) * .5f;
            touchZ = (prey->z + it->z) * .5f;
        }
    }
    int effects = t - touchAt < REST, size = 18 + m.n * 6 + effects * 7 + m.n * 72;
    float *f = calloc(size, sizeof(float)), *p = f + 18, cx = 0, cz = 0;
    for (int i = 0; i < m.n; i++) { cx += m.a[i].x / m.n; cz += m.a[i].z / m.n; }
    float header[15] = {m.n, effects, m.n * 6, LENGTH, 0, cx, 9, cz + 14, cx, 1, cz, 0, 1, 0, 50};
    memcpy(f, header, sizeof header);
    for (int i = 0; i < m.n; i++, p += 6) {
        float rec[6] = {m.a[i].x, 0, m.a[i].z, m.a[i].heading, 1, m.a[i].color};
        memcpy(p, rec, sizeof rec);
    }
    if (effects) {
        float fx[7] = {touchX, 0, touchZ, 1.2f, 0, 0, 1};
        memcpy(p, fx, sizeof fx);
        p += 7;
    }
    for (int i = 0; i < m.n; i++) p = parts(p, i, &m.a[i]);
    jfloatArray out = (*env)->NewFloatArray(env, size);
    (*env)->SetFloatArrayRegion(env, out, 0, size, f);
    free(f);
    return out;
}
