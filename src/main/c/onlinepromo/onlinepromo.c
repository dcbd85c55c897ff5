/*
 * Native engine behind uk.co.zalnovik.onlinepromo.HelperService: reads the promo file (one entry
 * per line, format in the README) and answers the service's questions from it. Strings cross to
 * Java as ASCII byte arrays, never null. One file is loaded at a time; every call runs on the
 * service's main thread.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LEN 256          /* longest value, including its terminator */
#define LINE 1024        /* longest line */
#define BIG 1000000000L  /* bound for every number, so 32 and 64 bit longs agree */
#define NPARAM 64
#define NADNET 32
#define NBANNER 32
#define FN(name) Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1##name

typedef struct {
    char text[LEN], code[LEN], button[LEN], link[LEN], image[LEN];
    int version, territory, delays[5];
} Banner;

static struct {
    int status, refresh, artrefresh, nparam, nadnet, nbanner;
    char nethost[LEN], arthost[LEN], pname[NPARAM][40], pvalue[NPARAM][LEN];
    int adapp[NADNET], adnet[NADNET];  /* adapp -1 is the '*' default */
    Banner banner[NBANNER];
} f;

static const Banner *chosen;             /* the last eng_GetBanner choice, or NULL */
static jint state[5] = { 1, 0, 0, 0, 0 }; /* waits for moments 1-4, then the last banner number */

static int num(const char *s, long lo, long hi, int *out)
{
    char *end;
    long x;
    if (*s != '-' && (*s < '0' || *s > '9')) return 0;
    x = strtol(s, &end, 10);
    if (*end || x < lo || x > hi) return 0;
    *out = (int)x;
    return 1;
}

static int put(char *dst, const char *s)
{
    if (strlen(s) >= LEN) return 0;
    strcpy(dst, s);
    return 1;
}

static int url(char *dst, const char *s)
{
    return (!strncmp(s, "http://", 7) || !strncmp(s, "https://", 8)) && !strchr(s, ' ') && put(dst, s);
}

static int find_param(const char *name, size_t n)
{
    int i;
    for (i = 0; i < f.nparam; i++)
        if (strlen(f.pname[i]) == n && !memcmp(f.pname[i], name, n)) return i;
    return -1;
}

/* BANNER text|code|button|link|image|version|territory|d1|d2|d3|d4|d5 */
static int banner(char *v)
{
    static const long lo[7] = { 0, 0, -1, -1, -1, -1, 0 }, hi[7] = { BIG, 2, BIG, BIG, BIG, BIG, BIG };
    char *fld[12];
    int i, n[7];
    Banner *b = &f.banner[f.nbanner];
    for (i = 0; i < 12; i++) {
        fld[i] = v;
        if (!(v = strchr(v, '|'))) break;
        *v++ = 0;
    }
    if (i != 11 || f.nbanner == NBANNER) return 0;
    for (i = 0; i < 7; i++)
        if (!num(fld[i + 5], lo[i], hi[i], &n[i])) return 0;
    if (!put(b->text, fld[0]) || !put(b->code, fld[1]) || !put(b->button, fld[2])
            || !put(b->link, fld[3]) || !put(b->image, fld[4])) return 0;
    /* a code is empty or '+' and an icon letter; a banner needs a link and text or an image */
    if ((b->code[0] && (b->code[0] != '+' || !b->code[1])) || !b->link[0]
            || (!b->text[0] && strlen(b->image) < 2)) return 0;
    b->version = n[0];
    b->territory = n[1];
    memcpy(b->delays, n + 2, sizeof b->delays);
    f.nbanner++;
    return 1;
}

static int line(char *l, unsigned *seen)
{
    static const char *keys[] = { "STATUS", "NETHOST", "ARTHOST", "REFRESH", "ARTREFRESH", "ADNET", "BANNER" };
    char *sep = strstr(l, "::"), *v = strchr(l, ' '), *p, app[16], net[16], extra;
    int k;
    if (sep && (!v || sep < v)) {  /* NAME::value */
        for (p = l; p < sep; p++)
            if ((*p < 'A' || *p > 'Z') && (*p < '0' || *p > '9') && *p != '_') return 0;
        k = (int)(sep - l) + 2;
        if (sep == l || k >= 40 || f.nparam == NPARAM || find_param(l, k) >= 0) return 0;
        memcpy(f.pname[f.nparam], l, k);
        f.pname[f.nparam][k] = 0;
        return put(f.pvalue[f.nparam++], sep + 2);
    }
    if (!v) return 0;
    *v++ = 0;
    for (k = 0; k < 7 && strcmp(l, keys[k]); k++);
    if (k < 5) {
        if (*seen & 1u << k) return 0;
        *seen |= 1u << k;
    }
    switch (k) {
    case 0: return num(v, 0, 2, &f.status);
    case 1: return url(f.nethost, v);
    case 2: return url(f.arthost, v);
    case 3: return num(v, 0, 525600, &f.refresh);
    case 4: return num(v, 0, 525600, &f.artrefresh);
    case 5:
        if (f.nadnet == NADNET || sscanf(v, "%15s %15s %c", app, net, &extra) != 2
                || !num(net, 1, 2, &f.adnet[f.nadnet])) return 0;
        if (!strcmp(app, "*")) f.adapp[f.nadnet] = -1;
        else if (!num(app, 0, BIG, &f.adapp[f.nadnet])) return 0;
        f.nadnet++;
        return 1;
    case 6: return banner(v);
    }
    return 0;
}

/* Reads one line of printable ASCII without its CR/LF: 1 read, 0 end of file, -1 bad */
static int read_line(FILE *fp, char *b)
{
    int c, n = 0;
    while ((c = getc(fp)) != EOF && c != '\n') {
        if (c == '\r') continue;
        if (c < 0x20 || c > 0x7e || n == LINE - 1) return -1;
        b[n++] = (char)c;
    }
    b[n] = 0;
    return (c == EOF && n == 0) ? 0 : 1;
}

/* Copies a byte array into a C string; -1 when it does not fit */
static int cstr(JNIEnv *e, jbyteArray a, char *out, jsize max)
{
    jsize n = a ? (*e)->GetArrayLength(e, a) : 0;
    if (n >= max) return -1;
    if (n) (*e)->GetByteArrayRegion(e, a, 0, n, (jbyte *)out);
    out[n] = 0;
    return n;
}

static jbyteArray bytes(JNIEnv *e, const char *s)
{
    jsize n = (jsize)strlen(s);
    jbyteArray a = (*e)->NewByteArray(e, n);
    if (a) (*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)s);
    return a;
}

static char lower(char c) { return (c >= 'A' && c <= 'Z') ? (char)(c + 32) : c; }

/* Whether the app letter g is in a letter list, as paid (upper case) or free (lower case) */
static int listed(const char *s, char g)
{
    for (; *s; s++)
        if (lower(*s) == g) return 1;
    return 0;
}

/* Returns the file's status (1 accept, 2 kill, 0 reject); anything malformed rejects and unloads */
JNIEXPORT jint JNICALL FN(ProcessPromoFile)(JNIEnv *e, jobject o, jbyteArray name)
{
    char path[4096], buf[LINE];
    unsigned seen = 0;
    int r = -1;
    FILE *fp;
    memset(&f, 0, sizeof f);
    chosen = NULL;
    if (cstr(e, name, path, sizeof path) > 0 && (fp = fopen(path, "rb"))) {
        while ((r = read_line(fp, buf)) > 0)
            if (buf[0] && buf[0] != '#' && !line(buf, &seen)) {
                r = -1;
                break;
            }
        fclose(fp);
    }
    /* STATUS always, and a status 1 file needs both hosts and both refresh times */
    if (r < 0 || !(seen & 1) || (f.status == 1 && (seen & 0x1f) != 0x1f)) memset(&f, 0, sizeof f);
    return f.status;
}

JNIEXPORT jint JNICALL FN(GetTimeBeforeRefresh)(JNIEnv *e, jobject o) { return f.refresh; }
JNIEXPORT jint JNICALL FN(GetTimeBeforeRefreshGraphics)(JNIEnv *e, jobject o) { return f.artrefresh; }
JNIEXPORT jbyteArray JNICALL FN(GetNetHost)(JNIEnv *e, jobject o) { return bytes(e, f.nethost); }
JNIEXPORT jbyteArray JNICALL FN(GetGraphicHost)(JNIEnv *e, jobject o) { return bytes(e, f.arthost); }

/* An integer parameter, or -1 when the name is absent or its value is not a number */
JNIEXPORT jint JNICALL FN(GetParameter)(JNIEnv *e, jobject o, jbyteArray name)
{
    char n[40];
    int i = cstr(e, name, n, sizeof n), v;
    i = i > 0 ? find_param(n, (size_t)i) : -1;
    return (i >= 0 && num(f.pvalue[i], -BIG, BIG, &v)) ? v : -1;
}

/* A string parameter, empty when absent */
JNIEXPORT jbyteArray JNICALL FN(GetStringParameter)(JNIEnv *e, jobject o, jbyteArray name)
{
    char n[40];
    int i = cstr(e, name, n, sizeof n);
    i = i > 0 ? find_param(n, (size_t)i) : -1;
    return bytes(e, i >= 0 ? f.pvalue[i] : "");
}

/* The network (1 or 2) the file names for the app, else for '*'; support is a mask of
   1 << network, and an unsupported choice gives the lowest supported network, or 0 */
JNIEXPORT jint JNICALL FN(GetAdNetwork)(JNIEnv *e, jobject o, jint support, jint app)
{
    int i, n = 0, dflt = 0;
    for (i = 0; i < f.nadnet; i++) {
        if (f.adapp[i] == app) n = f.adnet[i];
        if (f.adapp[i] < 0 && !dflt) dflt = f.adnet[i];
    }
    if (!n) n = dflt;
    if (n && ((unsigned)support >> n & 1)) return n;
    for (n = 1; n <= 2; n++)
        if ((unsigned)support >> n & 1) return n;
    return 0;
}

/* AIFBase passes its pop-up percentage and whether its roll passed; 1 shows the interstitial */
JNIEXPORT jint JNICALL FN(GetShowPopupNow)(JNIEnv *e, jobject o, jint percentage, jint rollPassed)
{
    return rollPassed == 1 && percentage > 0;
}

/*
 * Returns 1 and remembers a banner when one may show at this moment (1-4), else 0. The wait for
 * the moment is counted down first. Banners out of this moment, territory or ignored-popup count,
 * or promoting the caller's game or one installed or already clicked, are skipped, as is the last
 * banner shown while another qualifies. The seed picks among the rest; the chosen banner's
 * delays become the new waits and its number the last banner.
 */
JNIEXPORT jint JNICALL FN(GetBanner)(JNIEnv *e, jobject o, jint seed, jint app, jint net, jint moment,
        jintArray delays, jbyteArray installed, jint shown, jint clicked, jbyteArray clicks, jint terr)
{
    static const char games[] = "mbcgvkufshriadejlnotwxz";  /* HelperService.GAME_ ids 0-22 */
    char inst[128], clk[128], own = (app >= 0 && app < 23) ? games[app] : 0, g;
    int i, k, n = 0, pick[NBANNER];
    jsize dn = delays ? (*e)->GetArrayLength(e, delays) : 0;
    memset(state, 0, sizeof state);
    if (dn) (*e)->GetIntArrayRegion(e, delays, 0, dn < 5 ? dn : 5, state);
    chosen = NULL;
    if (f.status != 1 || moment < 1 || moment > 4 || net == 0) return 0;
    if (state[moment - 1] > 0) {
        state[moment - 1]--;
        return 0;
    }
    if (cstr(e, installed, inst, sizeof inst) < 0) inst[0] = 0;
    if (cstr(e, clicks, clk, sizeof clk) < 0) clk[0] = 0;
    for (i = 0; i < f.nbanner; i++) {
        const Banner *b = &f.banner[i];
        g = b->code[0] ? lower(b->code[1]) : 0;
        if (b->delays[moment - 1] < 0 || shown - clicked < b->delays[4]
                || (b->territory == 1 && terr != 1) || (b->territory == 2 && terr == 1)
                || (g >= 'a' && g <= 'z' && (g == own || listed(inst, g) || listed(clk, g)))) continue;
        pick[n++] = i;
    }
    for (i = k = 0; i < n; i++)
        if (n == 1 || pick[i] != state[4] - 1) pick[k++] = pick[i];
    if (!(n = k)) return 0;
    i = pick[(unsigned)seed % (unsigned)n];
    chosen = &f.banner[i];
    for (k = 0; k < 4; k++)
        if (chosen->delays[k] >= 0) state[k] = chosen->delays[k];
    state[4] = i + 1;
    return 1;
}

JNIEXPORT jintArray JNICALL FN(GetBanner_1Delays)(JNIEnv *e, jobject o)
{
    jintArray a = (*e)->NewIntArray(e, 5);
    if (a) (*e)->SetIntArrayRegion(e, a, 0, 5, state);
    return a;
}

JNIEXPORT jint JNICALL FN(GetBanner_1Version)(JNIEnv *e, jobject o) { return chosen ? chosen->version : 0; }
JNIEXPORT jbyteArray JNICALL FN(GetBanner_1Text)(JNIEnv *e, jobject o) { return bytes(e, chosen ? chosen->text : ""); }
JNIEXPORT jbyteArray JNICALL FN(GetBanner_1Code)(JNIEnv *e, jobject o) { return bytes(e, chosen ? chosen->code : ""); }
JNIEXPORT jbyteArray JNICALL FN(GetBanner_1Button)(JNIEnv *e, jobject o) { return bytes(e, chosen ? chosen->button : ""); }
JNIEXPORT jbyteArray JNICALL FN(GetBanner_1Link)(JNIEnv *e, jobject o) { return bytes(e, chosen ? chosen->link : ""); }
JNIEXPORT jbyteArray JNICALL FN(GetBanner_1Image)(JNIEnv *e, jobject o) { return bytes(e, chosen ? chosen->image : ""); }
