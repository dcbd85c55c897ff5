/* Alpha-beta search with iterative deepening, quiescence, transposition table, null move and
 * late move reductions. search_step() searches one root move, so the caller can run it in slices. */
#define _POSIX_C_SOURCE 200809L
#include <string.h>
#include <time.h>
#include "chess.h"

#define TT_SIZE (1 << 17)
enum { TT_EXACT = 1, TT_LOWER, TT_UPPER };

typedef struct {
	uint64_t key;
	short score;
	signed char depth;
	unsigned char flag, from, to, promo;
} TTEntry;

static TTEntry tt[TT_SIZE];

double now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static int check_stop(Search *s)
{
	if (!s->aborted && (++s->nodes & 2047) == 0
			&& (now_ms() - s->t0 > s->hard || (s->stopped && s->stopped())))
		s->aborted = 1;
	return s->aborted;
}

static int repeated(const Search *s)
{
	int i, lim = s->nhist - 1 - s->pos.halfmove;
	for (i = s->nhist - 3; i >= 0 && i >= lim; i -= 2)
		if (s->hist[i] == s->pos.key) return 1;
	return 0;
}

static void order(Search *s, Move *m, int n, const TTEntry *e, int ply)
{
	int i;
	for (i = 0; i < n; i++) {
		if (e && m[i].from == e->from && m[i].to == e->to && m[i].promo == e->promo) m[i].score = 1 << 30;
		else if (m[i].captured != EMPTY || (m[i].flags & MF_PROMO)) m[i].score = (1 << 20) + mvv_lva(&m[i]);
		else if (m[i].from == s->killer[ply][0].from && m[i].to == s->killer[ply][0].to) m[i].score = (1 << 19) + 1;
		else if (m[i].from == s->killer[ply][1].from && m[i].to == s->killer[ply][1].to) m[i].score = 1 << 19;
		else m[i].score = s->history[m[i].piece][m[i].to];
	}
}

static void pick(Move *m, int n, int i)
{
	int j, b = i;
	Move t;
	for (j = i + 1; j < n; j++)
		if (m[j].score > m[b].score) b = j;
	t = m[i]; m[i] = m[b]; m[b] = t;
}

static int qsearch(Search *s, int alpha, int beta, int ply)
{
	Move m[MAXMOVES];
	Undo u;
	int n, i, v, stand;
	if (check_stop(s)) return 0;
	stand = evaluate(&s->pos);
	if (stand >= beta || ply >= MAXPLY - 1) return stand;
	if (stand > alpha) alpha = stand;
	n = gen_moves(&s->pos, m, 1);
	for (i = 0; i < n; i++) m[i].score = mvv_lva(&m[i]);
	for (i = 0; i < n; i++) {
		pick(m, n, i);
		if (!(m[i].flags & MF_PROMO) && stand + piece_value[m[i].captured] + 200 < alpha) continue;
		make_move(&s->pos, &m[i], &u);
		if (in_check(&s->pos, s->pos.side ^ 1)) { unmake_move(&s->pos, &m[i], &u); continue; }
		v = -qsearch(s, -beta, -alpha, ply + 1);
		unmake_move(&s->pos, &m[i], &u);
		if (s->aborted) return 0;
		if (v > alpha) { alpha = v; if (v >= beta) break; }
	}
	return alpha;
}

static int has_pieces(const Pos *p)
{
	int sq, pc;
	for (sq = 21; sq <= 98; sq++) {
		pc = p->sq[sq];
		if (pc < 12 && (pc & 1) == p->side && (pc & ~1) != PAWN && (pc & ~1) != KING) return 1;
	}
	return 0;
}

static int search(Search *s, int depth, int alpha, int beta, int ply, int null_ok)
{
	Move m[MAXMOVES], best_move;
	Undo u;
	TTEntry *e;
	int n, i, v, r, legal = 0, best = -INF, old_alpha = alpha, incheck, quiet;
	if (check_stop(s)) return 0;
	if (s->pos.halfmove >= 100 || repeated(s)) return 0;
	if (ply >= MAXPLY - 2) return evaluate(&s->pos);
	incheck = in_check(&s->pos, s->pos.side);
	if (incheck && ply < 2 * s->depth) depth++;
	if (depth <= 0) return qsearch(s, alpha, beta, ply);

	e = &tt[s->pos.key & (TT_SIZE - 1)];
	if (e->key != s->pos.key) e = NULL;
	else if (e->depth >= depth) {
		v = e->score;
		if (v > MATE - 200) v -= ply; else if (v < -MATE + 200) v += ply;
		if (e->flag == TT_EXACT || (e->flag == TT_LOWER && v >= beta) || (e->flag == TT_UPPER && v <= alpha))
			return v;
	}

	if (null_ok && !incheck && depth >= 3 && beta < MATE - 200 && has_pieces(&s->pos)
			&& evaluate(&s->pos) >= beta) {
		make_null(&s->pos, &u);
		s->hist[s->nhist++] = s->pos.key;
		v = -search(s, depth - 3, -beta, -beta + 1, ply + 1, 0);
		s->nhist--;
		unmake_null(&s->pos, &u);
		if (s->aborted) return 0;
		if (v >= beta) return beta;
	}

	n = gen_moves(&s->pos, m, 0);
	order(s, m, n, e, ply);
	memset(&best_move, 0, sizeof best_move);
	for (i = 0; i < n; i++) {
		pick(m, n, i);
		make_move(&s->pos, &m[i], &u);
		if (in_check(&s->pos, s->pos.side ^ 1)) { unmake_move(&s->pos, &m[i], &u); continue; }
		s->hist[s->nhist++] = s->pos.key;
		legal++;
		quiet = m[i].captured == EMPTY && !(m[i].flags & MF_PROMO);
		if (legal == 1)
			v = -search(s, depth - 1, -beta, -alpha, ply + 1, 1);
		else {
			r = depth >= 3 && legal > 3 && quiet && !incheck && !in_check(&s->pos, s->pos.side);
			v = -search(s, depth - 1 - r, -alpha - 1, -alpha, ply + 1, 1);
			if (v > alpha && (r || v < beta) && !s->aborted)
				v = -search(s, depth - 1, -beta, -alpha, ply + 1, 1);
		}
		s->nhist--;
		unmake_move(&s->pos, &m[i], &u);
		if (s->aborted) return 0;
		if (v > best) {
			best = v;
			best_move = m[i];
			if (v > alpha) {
				alpha = v;
				if (v >= beta) {
					if (quiet) {
						if (s->killer[ply][0].from != m[i].from || s->killer[ply][0].to != m[i].to) {
							s->killer[ply][1] = s->killer[ply][0];
							s->killer[ply][0] = m[i];
						}
						s->history[m[i].piece][m[i].to] += depth * depth;
					}
					break;
				}
			}
		}
	}
	if (!legal) return incheck ? -MATE + ply : 0;

	e = &tt[s->pos.key & (TT_SIZE - 1)];
	e->key = s->pos.key;
	e->score = (short)(best > MATE - 200 ? best + ply : best < -MATE + 200 ? best - ply : best);
	e->depth = (signed char)depth;
	e->flag = best >= beta ? TT_LOWER : best > old_alpha ? TT_EXACT : TT_UPPER;
	e->from = best_move.from; e->to = best_move.to; e->promo = best_move.promo;
	return best;
}

/* s->pos, s->hist/nhist (keys since the last pawn move or capture, current last), stopped and
 * publish must be set. s->root[0] is then the first move to try, a fair guess before any search. */
void search_setup(Search *s, int max_depth, int noise_max, double hard_ms, unsigned *rng)
{
	int i;
	TTEntry *e = &tt[s->pos.key & (TT_SIZE - 1)];
	s->nroot = gen_legal(&s->pos, s->root);
	order(s, s->root, s->nroot, e->key == s->pos.key ? e : NULL, 0);
	for (i = 0; i < s->nroot; i++) {
		pick(s->root, s->nroot, i);
		*rng ^= *rng << 13; *rng ^= *rng >> 17; *rng ^= *rng << 5;
		s->noise[i] = noise_max ? (int)(*rng % (unsigned)(2 * noise_max + 1)) - noise_max : 0;
	}
	s->noisy = noise_max > 0;
	memset(s->killer, 0, sizeof s->killer);
	memset(s->history, 0, sizeof s->history);
	s->max_depth = max_depth;
	s->depth = 1; s->idx = 0; s->alpha = -INF; s->iter_best = 0;
	s->best_score = 0; s->done_depth = 0;
	s->nodes = 0; s->aborted = 0;
	s->t0 = now_ms(); s->hard = hard_ms; s->soft = hard_ms * 0.4;
}

int search_step(Search *s)
{
	Undo u;
	Move t;
	int v, d = s->depth, i;
	if (s->nroot == 0 || s->aborted) return 1;
	if (s->idx == 0 && d > 1 && now_ms() - s->t0 > s->soft) return 1;
	make_move(&s->pos, &s->root[s->idx], &u);
	s->hist[s->nhist++] = s->pos.key;
	if (s->idx == 0 || s->noisy)
		v = -search(s, d - 1, -INF, INF, 1, 1);
	else {
		v = -search(s, d - 1, -s->alpha - 1, -s->alpha, 1, 1);
		if (v > s->alpha && !s->aborted) v = -search(s, d - 1, -INF, -s->alpha, 1, 1);
	}
	s->nhist--;
	unmake_move(&s->pos, &s->root[s->idx], &u);
	if (s->aborted) return 1;
	v += s->noise[s->idx];
	if (s->idx == 0 || v > s->alpha) {
		s->alpha = v;
		s->iter_best = s->idx;
		s->publish(&s->root[s->idx], v, d);
	}
	if (++s->idx < s->nroot) return 0;

	s->done_depth = d;
	s->best_score = s->alpha;
	/* best move first for the next iteration, noise stays with its move */
	t = s->root[s->iter_best]; v = s->noise[s->iter_best];
	for (i = s->iter_best; i > 0; i--) { s->root[i] = s->root[i - 1]; s->noise[i] = s->noise[i - 1]; }
	s->root[0] = t; s->noise[0] = v;
	if (d >= s->max_depth || s->nroot == 1 || s->alpha > MATE - 200 || s->alpha < -MATE + 200) return 1;
	s->depth++; s->idx = 0; s->alpha = -INF; s->iter_best = 0;
	return 0;
}
