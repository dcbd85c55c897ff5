/* JNI side of ChessGridView's engine: one game per process (history, clocks, questions, teaching
 * aids, opening names) and the AI, which searches its own copy of the position on the caller's
 * thread in slices while the UI thread reads the best move so far.
 * Arrays handed to Java are 16 ints: see ChessGridView.isAPieceMove_MOVE_DATA / _MOVE_SETUP. */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include "chess.h"

#define JF(name) Java_uk_co_zalnovik_chessfree_ChessGridView_eng_1##name
#define MAXREC 4096

enum { K_MOVE, K_RESIGN, K_DRAWOFFER, K_RESIGNOFFER, K_ACCEPT, K_REJECT };

typedef struct {
	int c[16];      /* the history record as Java reads it */
	Move mv;
	int kind, ms;   /* ms: clock time the record took from its maker */
} Rec;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER; /* game state and the published AI result */
static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER; /* the search (taken before g_lock) */

static struct {
	Rec rec[MAXREC];
	int total, cur;
	/* state after rec[0..cur-1] */
	Pos pos;
	int current, stage, offerer, result, captured[12], spent[2];
	uint64_t keys[MAXREC + 1];
	int nkeys, version;
	/* clocks in ms: game clock, per-move limit, time into the current move */
	int clock0[2], limit[2], tim[2];
	Move legal[MAXMOVES];
	int safe[MAXMOVES], nlegal;
	unsigned char threat[120], tie[120];
	int threat_version, threat_nested, tie_version, tie_sel;
	int mood_valid, mood_score, mood_side;
	int text_len;
	unsigned rng;
} G;

static struct {
	int gen, stop, finalized, hint, answer, allow, side;
	pthread_t owner;
	int result[16], have_score, score, depth;
	int ply, last_own, recent_draw, recent_resign;
} AI;

static Search S;
static int S_gen;

/* ---------------------------------------------------------------- game state */

static int board_result(void)
{
	Move m[MAXMOVES];
	Pos p = G.pos;
	int i, reps = 0;
	if (gen_legal(&p, m) == 0) return in_check(&p, p.side) ? (p.side ? 2 : 3) : 13;
	if (insufficient(&p)) return 10;
	if (p.halfmove >= 100) return 11;
	for (i = G.nkeys - 3; i >= 0 && i >= G.nkeys - 1 - p.halfmove; i -= 2)
		if (G.keys[i] == p.key) reps++;
	return reps >= 2 ? 12 : 0;
}

static void apply(const Rec *r)
{
	Undo u;
	int me = G.current;
	G.spent[me] += r->ms;
	G.tim[me] = 0;   /* the time into the move is now charged by the record */
	switch (r->kind) {
	case K_MOVE:
		make_move(&G.pos, &r->mv, &u);
		if (r->mv.captured != EMPTY) G.captured[r->mv.captured]++;
		G.keys[G.nkeys++] = G.pos.key;
		G.current = G.pos.side;
		G.stage = r->c[11] > 0 ? 2 : 1;   /* move plus draw offer: the opponent answers */
		G.offerer = me;
		G.result = board_result();
		break;
	case K_RESIGN: G.result = me ? 9 : 8; break;
	case K_DRAWOFFER: case K_RESIGNOFFER:
		G.stage = r->kind == K_DRAWOFFER ? 2 : 3;
		G.offerer = me;
		G.current = me ^ 1;
		break;
	case K_ACCEPT: G.result = G.stage == 2 ? 14 : (G.offerer ? 9 : 8); break;
	case K_REJECT: G.stage = 1; G.current = G.pos.side; break;
	}
	if (r->c[5]) { G.mood_valid = 1; G.mood_score = r->c[5]; G.mood_side = me; }
}

static void rebuild(int n)
{
	int i;
	pos_start(&G.pos);
	G.current = 0; G.stage = 1; G.offerer = 0; G.result = 0;
	memset(G.captured, 0, sizeof G.captured);
	G.spent[0] = G.spent[1] = 0;
	G.keys[0] = G.pos.key; G.nkeys = 1;
	G.mood_valid = 0;
	for (i = 0; i < n; i++) apply(&G.rec[i]);
	G.cur = n;
	G.version++;
	AI.stop = 1;
}

static int clamp(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

/* Reads a move setup array (B) against the current state: 1 to record it, 0 when it cannot be
 * played now, 2 for an empty record (offers and answers replayed from a multiplayer string or a
 * version 4 save lose their flags), which is accepted and changes nothing. */
static int decode(const int *b, Rec *r)
{
	Move m[MAXMOVES];
	Pos p = G.pos;
	int n, i, secs, me = G.current;
	memset(r, 0, sizeof *r);
	if (G.result || G.cur >= MAXREC) return 0;
	for (i = 0; i < 10 && (i == 3 || !b[i]); i++) ;
	if (i == 10) return 2;
	if (b[2] == RESIGN) r->kind = K_RESIGN;
	else if (b[8] > 0) r->kind = K_ACCEPT;
	else if (b[9] > 0) r->kind = K_REJECT;
	else if (b[5] > 0) r->kind = K_DRAWOFFER;
	else if (b[6] > 0) r->kind = K_RESIGNOFFER;
	else r->kind = K_MOVE;
	if ((r->kind == K_ACCEPT || r->kind == K_REJECT) != (G.stage != 1) && r->kind != K_RESIGN) return 0;
	if (r->kind == K_MOVE) {
		n = gen_legal(&p, m);
		for (i = 0; i < n; i++)
			if (m[i].from == b[0] && m[i].to == b[1]
					&& (!(m[i].flags & MF_PROMO) || (b[2] >= 0 && b[2] < 12 && b[2] >> 1 == m[i].promo >> 1)))
				break;
		if (i == n) return 0;
		r->mv = m[i];
		r->c[0] = m[i].from; r->c[1] = m[i].to;
		r->c[2] = m[i].piece; r->c[3] = m[i].promo; r->c[4] = m[i].captured;
	} else if (r->kind == K_RESIGN)
		r->c[2] = r->c[3] = RESIGN;
	r->c[5] = clamp(b[11], -8388607, 8388607);
	r->c[6] = secs = clamp(b[3], 0, 65535);
	for (i = 4; i <= 9; i++) r->c[i + 4] = b[i];
	if (r->kind == K_RESIGN) for (i = 8; i <= 13; i++) r->c[i] = 0;
	r->c[14] = me;
	/* clock: the record's whole seconds, so that a game replayed from a save keeps the same clocks */
	r->ms = secs * 1000;
	return 1;
}

static int is_safe(const Move *m)
{
	Undo u;
	Pos p = G.pos;
	int gain = m->captured != EMPTY ? piece_value[m->captured] : 0, loss;
	if (m->flags & MF_PROMO) gain += piece_value[m->promo] - 100;
	make_move(&p, m, &u);
	loss = see(&p, m->to, p.side);
	return gain - (loss > 0 ? loss : 0) >= 0;
}

static void new_game(int seed, const int *clocks)
{
	int i;
	for (i = 0; i < 2; i++) {
		G.clock0[i] = clocks[i] > 0 ? clocks[i] : 0;
		G.limit[i] = clocks[2 + i] > 0 ? clocks[2 + i] : 0;
		G.tim[i] = 0;
	}
	G.rng = (unsigned)seed * 2654435761u + 1u;
	G.total = 0; G.nlegal = 0;
	G.threat_version = G.tie_version = -1;
	rebuild(0);
	memset(AI.result, 0, sizeof AI.result);
	AI.result[0] = AI.result[1] = -1;
	AI.have_score = 0;
	AI.finalized = 1;   /* a search still running belongs to the old game: its results are dropped */
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	static const int none[4] = { 0, 0, 0, 0 };
	(void)vm; (void)reserved;
	chess_init();
	new_game(1, none);
	return JNI_VERSION_1_6;
}

/* ---------------------------------------------------------------- JNI helpers */

static jintArray int_array(JNIEnv *env, const int *v)
{
	jint t[16];
	int i;
	jintArray a = (*env)->NewIntArray(env, 16);
	for (i = 0; i < 16; i++) t[i] = v[i];
	if (a) (*env)->SetIntArrayRegion(env, a, 0, 16, t);
	return a;
}

static int read_setup(JNIEnv *env, jintArray arr, int *b)
{
	jint t[16];
	int i, n;
	memset(t, 0, sizeof t);
	if (!arr) return 0;
	n = (*env)->GetArrayLength(env, arr);
	(*env)->GetIntArrayRegion(env, arr, 0, n < 16 ? n : 16, t);
	for (i = 0; i < 16; i++) b[i] = t[i];
	return 1;
}

static void lock(void) { pthread_mutex_lock(&g_lock); }
static void unlock(void) { pthread_mutex_unlock(&g_lock); }

/* ---------------------------------------------------------------- board, moves, history */

JNIEXPORT jboolean JNICALL JF(initNewGame)(JNIEnv *env, jobject o, jint seed, jint handicap, jint whiteMs,
		jint blackMs, jint whiteMoveMs, jint blackMoveMs, jbyteArray path)
{
	int clocks[4];
	(void)env; (void)o; (void)handicap; (void)path;
	clocks[0] = whiteMs; clocks[1] = blackMs; clocks[2] = whiteMoveMs; clocks[3] = blackMoveMs;
	lock();
	new_game(seed, clocks);
	unlock();
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL JF(getPieceOnBoard)(JNIEnv *env, jobject o, jint sq)
{
	int v;
	(void)env; (void)o;
	lock();
	v = sq >= 0 && sq < 120 ? G.pos.sq[sq] : EDGE;
	unlock();
	return v;
}

JNIEXPORT jint JNICALL JF(getCurrentPlayer)(JNIEnv *env, jobject o)
{
	int v;
	(void)env; (void)o;
	lock(); v = G.current; unlock();
	return v;
}

JNIEXPORT jboolean JNICALL JF(getInCheck)(JNIEnv *env, jobject o)
{
	int v;
	(void)env; (void)o;
	lock(); v = in_check(&G.pos, G.pos.side); unlock();
	return v ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL JF(getGameStage)(JNIEnv *env, jobject o)
{
	int v;
	(void)env; (void)o;
	lock(); v = G.result ? 4 : G.stage; unlock();
	return v;
}

JNIEXPORT jint JNICALL JF(getPiecesCaptured)(JNIEnv *env, jobject o, jint piece)
{
	int v;
	(void)env; (void)o;
	lock(); v = piece >= 0 && piece < 12 ? G.captured[piece] : 0; unlock();
	return v;
}

JNIEXPORT jint JNICALL JF(generateLegalMoves)(JNIEnv *env, jobject o)
{
	int i, n;
	(void)env; (void)o;
	lock();
	G.nlegal = (G.result || G.stage != 1) ? 0 : gen_legal(&G.pos, G.legal);
	for (i = 0; i < G.nlegal; i++) G.safe[i] = is_safe(&G.legal[i]);
	n = G.nlegal;
	unlock();
	return n;
}

JNIEXPORT jintArray JNICALL JF(getMoveData)(JNIEnv *env, jobject o, jint i)
{
	int a[16];
	(void)o;
	memset(a, 0, sizeof a);
	lock();
	if (i == -1) memcpy(a, AI.result, sizeof a);
	else if (i >= 0 && i < G.nlegal) {
		const Move *m = &G.legal[i];
		a[0] = m->from; a[1] = m->to; a[2] = m->piece; a[3] = m->promo; a[4] = m->captured;
		a[7] = G.safe[i];
		a[14] = G.pos.side;
	} else a[0] = a[1] = -1;
	unlock();
	return int_array(env, a);
}

JNIEXPORT jboolean JNICALL JF(playUserMove)(JNIEnv *env, jobject o, jintArray setup)
{
	int b[16], ok;
	Rec r;
	(void)o;
	if (!read_setup(env, setup, b)) return JNI_FALSE;
	lock();
	ok = decode(b, &r);
	if (ok == 1) {
		G.rec[G.cur] = r;            /* replaces any records after the current one */
		G.total = G.cur + 1;
		apply(&G.rec[G.cur]);
		G.cur++;
		G.version++;
		AI.stop = 1;
	}
	unlock();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JF(isMoveLegal)(JNIEnv *env, jobject o, jintArray setup)
{
	int b[16], ok;
	Rec r;
	(void)o;
	if (!read_setup(env, setup, b)) return JNI_FALSE;
	lock(); ok = decode(b, &r); unlock();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL JF(getCurrentMoveInHistory)(JNIEnv *env, jobject o)
{
	int v;
	(void)env; (void)o;
	lock(); v = G.cur; unlock();
	return v;
}

JNIEXPORT jint JNICALL JF(getTotalMovesInHistory)(JNIEnv *env, jobject o)
{
	int v;
	(void)env; (void)o;
	lock(); v = G.total; unlock();
	return v;
}

JNIEXPORT jintArray JNICALL JF(getMoveFromHistory)(JNIEnv *env, jobject o, jint n)
{
	int a[16];
	(void)o;
	memset(a, 0, sizeof a);
	lock();
	if (n >= 0 && n < G.total) memcpy(a, G.rec[n].c, sizeof a);
	else a[0] = a[1] = -1;
	unlock();
	return int_array(env, a);
}

JNIEXPORT jint JNICALL JF(getPreviousPieceMoveInHistory)(JNIEnv *env, jobject o, jint n)
{
	int i;
	(void)env; (void)o;
	lock();
	for (i = (n < G.total ? n : G.total) - 1; i >= 0 && G.rec[i].kind != K_MOVE; i--) ;
	unlock();
	return i < 0 ? -1 : i;
}

JNIEXPORT void JNICALL JF(rewindSingleMove)(JNIEnv *env, jobject o)
{
	(void)env; (void)o;
	lock();
	if (G.cur > 0) rebuild(G.cur - 1);
	unlock();
}

JNIEXPORT void JNICALL JF(jumpToGivenMove)(JNIEnv *env, jobject o, jint n)
{
	(void)env; (void)o;
	lock();
	rebuild(clamp(n, 0, G.total));
	unlock();
}

JNIEXPORT jint JNICALL JF(testGameState)(JNIEnv *env, jobject o)
{
	int v;
	(void)env; (void)o;
	lock(); v = G.result; unlock();
	return v;
}

/* ---------------------------------------------------------------- clocks */

static int remaining(int p) { return G.clock0[p] - G.spent[p] - G.tim[p]; }

JNIEXPORT jint JNICALL JF(setTimeIntoMove)(JNIEnv *env, jobject o, jint player, jint ms)
{
	(void)env; (void)o;
	lock(); G.tim[player & 1] = ms > 0 ? ms : 0; unlock();
	return 0;
}

JNIEXPORT jint JNICALL JF(getTimeRemaining)(JNIEnv *env, jobject o, jint player)
{
	int v;
	(void)env; (void)o;
	lock(); v = G.clock0[player & 1] ? remaining(player & 1) : 0; unlock();
	return v > 0 ? v : 0;
}

/* 6: White wins on time, 7: Black wins on time, 0 otherwise (also once the game is over). */
JNIEXPORT jint JNICALL JF(testTimerState)(JNIEnv *env, jobject o)
{
	int v = 0, p;
	(void)env; (void)o;
	lock();
	p = G.current;
	if (!G.result && ((G.clock0[p] && remaining(p) <= 0) || (G.limit[p] && G.tim[p] > G.limit[p])))
		v = p ? 6 : 7;
	unlock();
	return v;
}

/* ---------------------------------------------------------------- AI */

static int stop_requested(void)
{
	int v;
	lock(); v = AI.stop; unlock();
	return v;
}

static void set_move(int *a, const Move *m, int score)
{
	memset(a, 0, 16 * sizeof *a);
	a[0] = m->from; a[1] = m->to; a[2] = m->piece; a[3] = m->promo; a[4] = m->captured;
	a[5] = score; a[14] = AI.side;
}

static void publish(const Move *m, int score, int depth)
{
	lock();
	if (!AI.finalized) {
		if (!AI.answer) set_move(AI.result, m, score);
		AI.score = S.pos.side == AI.side ? score : -score;
		AI.have_score = 1;
		AI.depth = depth;
	}
	unlock();
}

/* Called once per search under g_lock: turns the result into an answer or adds an offer. */
static void finalize(void)
{
	int *a = AI.result, s = AI.score;
	if (AI.finalized) return;
	AI.finalized = 1;
	if (AI.answer) {
		memset(a, 0, 16 * sizeof *a);
		if (s <= -150 || (s <= 25 && AI.ply >= 60)) a[12] = 1; else a[13] = 1;
		a[5] = s; a[14] = AI.side;
	} else if (AI.allow && a[0] > 0 && AI.depth >= 2) {
		if (s <= -900 && AI.last_own <= -900 && !AI.recent_resign) {
			memset(a, 0, 16 * sizeof *a);
			a[10] = 1; a[5] = s; a[14] = AI.side;
		} else if (AI.ply >= 60 && s >= -150 && s <= 20 && AI.last_own >= -150 && AI.last_own <= 20 && !AI.recent_draw)
			a[11] = 1;
	}
	if (!AI.hint && AI.have_score) { G.mood_valid = 1; G.mood_score = s; G.mood_side = AI.side; }
}

/* Args as ChessGridView passes them: strength, style, type, CPU may offer draw/resign, hint search. */
JNIEXPORT jboolean JNICALL JF(generateAIMove_1Start)(JNIEnv *env, jobject o, jint strength, jint style,
		jint type, jint allowOffers, jint forHint)
{
	int depth, noise, i, k;
	double ms;
	unsigned rng;
	(void)env; (void)o; (void)style; (void)type;
	/* strength 1..30 (ChessGridView's levels and tutor table) sets depth, random error and a time cap */
	depth = strength <= 2 ? 1 : strength <= 3 ? 2 : strength <= 6 ? 3 : strength <= 10 ? 4 : strength <= 15 ? 5
		: strength <= 17 ? 6 : strength <= 21 ? 7 : strength <= 23 ? 8 : 9;
	noise = forHint ? 0 : strength <= 1 ? 200 : strength <= 2 ? 120 : strength <= 3 ? 80 : strength <= 6 ? 40 : strength <= 10 ? 15 : 0;
	ms = strength <= 6 ? 500 : strength <= 10 ? 1000 : strength <= 17 ? 2000 : 3000;

	lock(); AI.stop = 1; unlock();   /* a search still running on another thread winds down */
	pthread_mutex_lock(&s_lock);
	lock();
	AI.gen++;
	S_gen = AI.gen;
	AI.stop = 0; AI.finalized = 0; AI.owner = pthread_self();
	AI.hint = forHint != 0; AI.allow = allowOffers != 0 && !forHint;
	AI.side = G.current; AI.answer = G.stage != 1; AI.have_score = 0; AI.score = 0; AI.depth = 0;
	memset(AI.result, 0, sizeof AI.result);
	AI.result[0] = AI.result[1] = -1;
	if (G.result || (AI.answer && AI.hint)) { AI.answer = 0; finalize(); } /* nothing to play */
	else if (G.stage == 3) {   /* an offer to resign is always taken */
		memset(AI.result, 0, sizeof AI.result);
		AI.result[12] = 1; AI.result[14] = AI.side;
		AI.finalized = 1;
	}
	else {
		AI.ply = G.cur;
		AI.last_own = 0; AI.recent_draw = AI.recent_resign = 0;
		for (i = G.cur - 1; i >= 0; i--)
			if (G.rec[i].c[14] == AI.side && G.rec[i].kind == K_MOVE) { AI.last_own = G.rec[i].c[5]; break; }
		for (i = G.cur - 1; i >= 0 && i >= G.cur - 20; i--)
			if (G.rec[i].c[14] == AI.side) {
				if (G.rec[i].c[9] > 0 || G.rec[i].c[11] > 0) AI.recent_draw = 1;
				if (G.rec[i].c[10] > 0) AI.recent_resign = 1;
			}
		if (AI.answer && depth > 3) depth = 3;
		if (G.limit[AI.side] && ms > G.limit[AI.side] / 3) ms = G.limit[AI.side] / 3;
		S.pos = G.pos;
		k = G.pos.halfmove < G.nkeys - 1 ? G.pos.halfmove : G.nkeys - 1;
		memcpy(S.hist, G.keys + G.nkeys - 1 - k, (k + 1) * sizeof *S.hist);
		S.nhist = k + 1;
		S.stopped = stop_requested;
		S.publish = publish;
		G.rng = G.rng * 1103515245u + 12345u;
		rng = G.rng | 1u;
		search_setup(&S, depth, noise, ms, &rng);
		/* a move is readable at once, even if Abandon comes before the first Continue */
		if (S.nroot) {
			if (!AI.answer) set_move(AI.result, &S.root[0], 0);
			AI.score = evaluate(&S.pos) * (S.pos.side == AI.side ? 1 : -1);
			AI.have_score = 1;
		}
	}
	unlock();
	pthread_mutex_unlock(&s_lock);
	return JNI_TRUE;
}

/* false while searching, true when done (at the level's depth, on its time cap, or abandoned). */
JNIEXPORT jboolean JNICALL JF(generateAIMove_1Continue)(JNIEnv *env, jobject o)
{
	int mine, done = 1;
	(void)env; (void)o;
	pthread_mutex_lock(&s_lock);
	lock();
	mine = !AI.finalized && AI.gen == S_gen && pthread_equal(AI.owner, pthread_self());
	if (mine && AI.stop) { finalize(); mine = 0; }
	unlock();
	if (mine) {
		done = search_step(&S);
		if (done) { lock(); if (AI.gen == S_gen) finalize(); unlock(); }
	}
	pthread_mutex_unlock(&s_lock);
	return done ? JNI_TRUE : JNI_FALSE;
}

/* From the UI thread: stops the search and keeps the best move found so far. */
JNIEXPORT jboolean JNICALL JF(generateAIMove_1Abandon)(JNIEnv *env, jobject o)
{
	(void)env; (void)o;
	lock();
	AI.stop = 1;
	finalize();
	unlock();
	return JNI_TRUE;
}

/* ---------------------------------------------------------------- teaching aids */

/* Pieces of the player to act that an opponent capture would win: attacked and undefended or
 * attacked by something cheaper; with nested protectors, by static exchange. */
static int threats(void)
{
	int sq, pc, n = 0, list[24], k, i, cheapest, me = G.current;
	if (G.threat_version == G.version) {
		for (sq = 0; sq < 120; sq++) n += G.threat[sq];
		return n;
	}
	memset(G.threat, 0, sizeof G.threat);
	for (sq = 21; sq <= 98; sq++) {
		pc = G.pos.sq[sq];
		if (pc >= 12 || (pc & 1) != me || (pc & ~1) == KING) continue;
		k = attackers(G.pos.sq, sq, me ^ 1, list);
		if (!k) continue;
		if (G.threat_nested) G.threat[sq] = see(&G.pos, sq, me ^ 1) > 0;
		else {
			for (cheapest = 99999, i = 0; i < k; i++)
				if (piece_value[G.pos.sq[list[i]]] < cheapest) cheapest = piece_value[G.pos.sq[list[i]]];
			G.threat[sq] = cheapest < piece_value[pc] || attackers(G.pos.sq, sq, me, list) == 0;
		}
		n += G.threat[sq];
	}
	G.threat_version = G.version;
	return n;
}

JNIEXPORT jint JNICALL JF(processThreatenedPieces)(JNIEnv *env, jobject o, jboolean nested)
{
	int n;
	(void)env; (void)o;
	lock();
	G.threat_nested = nested ? 1 : 0;
	G.threat_version = -1;
	n = threats();
	unlock();
	return n;
}

JNIEXPORT jint JNICALL JF(getThreatenedPiece)(JNIEnv *env, jobject o, jint sq)
{
	int v = 0;
	(void)env; (void)o;
	lock();
	if (sq >= 0 && sq < 120) { threats(); v = G.threat[sq]; }
	unlock();
	return v;
}

/* Squares linked to the piece on sel: the attacker pinning it and the piece it screens (to the king
 * or to something worth more), and friendly pieces under attack that only sel defends. */
static void ties(int sel)
{
	static const int dirs[8] = { 1, -1, 10, -10, 9, -9, 11, -11 };
	const unsigned char *b = G.pos.sq;
	int pc, me, i, x, y, sq, list[24], slider;
	G.tie_version = G.version; G.tie_sel = sel;
	memset(G.tie, 0, sizeof G.tie);
	if (sel < 21 || sel > 98 || (pc = b[sel]) >= 12) return;
	me = pc & 1;
	for (i = 0; i < 8; i++) {
		for (x = sel + dirs[i]; b[x] == EMPTY; x += dirs[i]) ;
		for (y = sel - dirs[i]; b[y] == EMPTY; y -= dirs[i]) ;
		if (b[x] >= 12 || (b[x] & 1) != me || b[y] >= 12 || (b[y] & 1) == me) continue;
		slider = b[y] & ~1;
		if (slider != QUEEN && slider != (i < 4 ? ROOK : BISHOP)) continue;
		if ((b[x] & ~1) == KING || piece_value[b[x]] > piece_value[pc]) G.tie[x] = G.tie[y] = 1;
	}
	for (sq = 21; sq <= 98; sq++)
		if (sq != sel && b[sq] < 12 && (b[sq] & 1) == me && (b[sq] & ~1) != KING
				&& attackers(b, sq, me ^ 1, list) && attackers(b, sq, me, list) == 1 && list[0] == sel)
			G.tie[sq] = 1;
}

JNIEXPORT jboolean JNICALL JF(getIsSquareLinkedPinTie)(JNIEnv *env, jobject o, jint sel, jint target)
{
	int v = 0;
	(void)env; (void)o;
	lock();
	if (G.tie_version != G.version || G.tie_sel != sel) ties(sel);
	if (target >= 0 && target < 120) v = G.tie[target];
	unlock();
	return v ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- opening names, mood */

static const char *const openings[][2] = {
	{ "e2e4", "King's Pawn Opening" },
	{ "d2d4", "Queen's Pawn Opening" },
	{ "c2c4", "English Opening" },
	{ "g1f3", "R\xC3\xA9ti Opening" },
	{ "e2e4c7c5", "Sicilian Defence" },
	{ "e2e4e7e6", "French Defence" },
	{ "e2e4c7c6", "Caro-Kann Defence" },
	{ "e2e4d7d5", "Scandinavian Defence" },
	{ "e2e4g8f6", "Alekhine's Defence" },
	{ "e2e4d7d6d2d4g8f6", "Pirc Defence" },
	{ "e2e4e7e5f2f4", "King's Gambit" },
	{ "e2e4e7e5b1c3", "Vienna Game" },
	{ "e2e4e7e5g1f3g8f6", "Petrov's Defence" },
	{ "e2e4e7e5g1f3b8c6f1b5", "Ruy Lopez" },
	{ "e2e4e7e5g1f3b8c6f1c4", "Italian Game" },
	{ "e2e4e7e5g1f3b8c6d2d4", "Scotch Game" },
	{ "d2d4f7f5", "Dutch Defence" },
	{ "d2d4d7d5c2c4", "Queen's Gambit" },
	{ "d2d4d7d5c2c4d5c4", "Queen's Gambit Accepted" },
	{ "d2d4d7d5c2c4e7e6", "Queen's Gambit Declined" },
	{ "d2d4d7d5c2c4c7c6", "Slav Defence" },
	{ "d2d4g8f6c2c4g7g6", "King's Indian Defence" },
	{ "d2d4g8f6c2c4e7e6b1c3f8b4", "Nimzo-Indian Defence" }
};

static const char *opening_name(void)
{
	char line[64];
	const char *name = NULL;
	size_t n = 0, best = 0, len;
	int i;
	for (i = 0; i < G.cur && n + 4 < sizeof line; i++) {
		const Move *m = &G.rec[i].mv;
		if (G.rec[i].kind != K_MOVE) continue;
		line[n++] = (char)('a' + 8 - m->from % 10); line[n++] = (char)('0' + m->from / 10 - 1);
		line[n++] = (char)('a' + 8 - m->to % 10);   line[n++] = (char)('0' + m->to / 10 - 1);
	}
	line[n] = 0;
	for (i = 0; i < (int)(sizeof openings / sizeof openings[0]); i++) {
		len = strlen(openings[i][0]);
		if (len > best && len <= n && !strncmp(line, openings[i][0], len)) { best = len; name = openings[i][1]; }
	}
	return name;
}

JNIEXPORT jbyteArray JNICALL JF(getOpening)(JNIEnv *env, jobject o)
{
	const char *name;
	jbyteArray a;
	jbyte zero = 0;
	(void)o;
	lock();
	name = opening_name();
	G.text_len = name ? (int)strlen(name) : 0;
	unlock();
	a = (*env)->NewByteArray(env, name ? (jsize)strlen(name) : 1);
	if (a) (*env)->SetByteArrayRegion(env, a, 0, name ? (jsize)strlen(name) : 1, name ? (const jbyte *)name : &zero);
	return a;
}

JNIEXPORT jint JNICALL JF(getCharacterCount)(JNIEnv *env, jobject o)
{
	int v;
	(void)env; (void)o;
	lock(); v = G.text_len; unlock();
	return v;
}

JNIEXPORT void JNICALL JF(setEvaluationFromMoveScore)(JNIEnv *env, jobject o, jint player, jint score)
{
	(void)env; (void)o;
	lock();
	G.mood_valid = 1; G.mood_score = score; G.mood_side = player & 1;
	unlock();
}

/* -6 (CPU expects to lose) .. 6 (CPU expects to win), from its last evaluation. */
JNIEXPORT jint JNICALL JF(isCpuHappy)(JNIEnv *env, jobject o, jint player)
{
	int s;
	(void)env; (void)o;
	lock();
	if (G.mood_valid) s = G.mood_side == (player & 1) ? G.mood_score : -G.mood_score;
	else { s = evaluate(&G.pos); if (G.pos.side != (player & 1)) s = -s; }
	unlock();
	return clamp(s / 150, -6, 6);
}
