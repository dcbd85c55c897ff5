/* Rules (move generation, make/unmake, attacks), evaluation and static exchange. */
#include <string.h>
#include "chess.h"

const int piece_value[12] = { 100, 100, 320, 320, 330, 330, 500, 500, 900, 900, 20000, 20000 };

static const int knight_off[8] = { 8, -8, 12, -12, 19, -19, 21, -21 };
static const int king_off[8] = { 1, -1, 10, -10, 9, -9, 11, -11 };
static const int diag_off[4] = { 9, -9, 11, -11 };
static const int orth_off[4] = { 1, -1, 10, -10 };

static uint64_t z_piece[12][120], z_side, z_castle[16], z_ep[120];
static int castle_mask[120];

static uint64_t splitmix(uint64_t *s)
{
	uint64_t z = (*s += 0x9E3779B97F4A7C15ULL);
	z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9ULL;
	z = (z ^ (z >> 27)) * 0x94D049BB133111EBULL;
	return z ^ (z >> 31);
}

void chess_init(void)
{
	uint64_t s = 20240521;
	int i, j;
	for (i = 0; i < 12; i++)
		for (j = 0; j < 120; j++)
			z_piece[i][j] = splitmix(&s);
	z_side = splitmix(&s);
	for (i = 0; i < 16; i++) z_castle[i] = splitmix(&s);
	for (i = 0; i < 120; i++) { z_ep[i] = splitmix(&s); castle_mask[i] = 15; }
	castle_mask[24] = 12; castle_mask[21] = 14; castle_mask[28] = 13;
	castle_mask[94] = 3;  castle_mask[91] = 11; castle_mask[98] = 7;
}

static uint64_t pos_key(const Pos *p)
{
	uint64_t k = z_castle[p->castle];
	int sq;
	for (sq = 21; sq <= 98; sq++)
		if (p->sq[sq] < 12) k ^= z_piece[p->sq[sq]][sq];
	if (p->side) k ^= z_side;
	if (p->ep) k ^= z_ep[p->ep];
	return k;
}

void pos_start(Pos *p)
{
	static const unsigned char back[8] = { ROOK, KNIGHT, BISHOP, KING, QUEEN, BISHOP, KNIGHT, ROOK }; /* h..a */
	int i;
	memset(p, 0, sizeof *p);
	memset(p->sq, EDGE, sizeof p->sq);
	for (i = 21; i <= 98; i++)
		if (i % 10 >= 1 && i % 10 <= 8) p->sq[i] = EMPTY;
	for (i = 0; i < 8; i++) {
		p->sq[21 + i] = back[i];
		p->sq[91 + i] = back[i] + 1;
		p->sq[31 + i] = PAWN;
		p->sq[81 + i] = PAWN + 1;
	}
	p->king[0] = 24; p->king[1] = 94;
	p->castle = 15;
	p->key = pos_key(p);
}

int attacked(const Pos *p, int sq, int by)
{
	const unsigned char *b = p->sq;
	int i, t, d;
	if (by == 0) { if (b[sq - 9] == PAWN || b[sq - 11] == PAWN) return 1; }
	else if (b[sq + 9] == PAWN + 1 || b[sq + 11] == PAWN + 1) return 1;
	for (i = 0; i < 8; i++) {
		if (b[sq + knight_off[i]] == KNIGHT + by) return 1;
		if (b[sq + king_off[i]] == KING + by) return 1;
	}
	for (i = 0; i < 4; i++) {
		d = diag_off[i];
		for (t = sq + d; b[t] == EMPTY; t += d) ;
		if (b[t] == BISHOP + by || b[t] == QUEEN + by) return 1;
		d = orth_off[i];
		for (t = sq + d; b[t] == EMPTY; t += d) ;
		if (b[t] == ROOK + by || b[t] == QUEEN + by) return 1;
	}
	return 0;
}

/* All squares holding a piece of colour 'by' that attacks sq (at most 19); returns the count. */
int attackers(const unsigned char *b, int sq, int by, int *list)
{
	int n = 0, i, t, d;
	int pd = by == 0 ? -1 : 1;
	if (b[sq + pd * 9] == PAWN + by) list[n++] = sq + pd * 9;
	if (b[sq + pd * 11] == PAWN + by) list[n++] = sq + pd * 11;
	for (i = 0; i < 8; i++) {
		if (b[sq + knight_off[i]] == KNIGHT + by) list[n++] = sq + knight_off[i];
		if (b[sq + king_off[i]] == KING + by) list[n++] = sq + king_off[i];
	}
	for (i = 0; i < 4; i++) {
		d = diag_off[i];
		for (t = sq + d; b[t] == EMPTY; t += d) ;
		if (b[t] == BISHOP + by || b[t] == QUEEN + by) list[n++] = t;
		d = orth_off[i];
		for (t = sq + d; b[t] == EMPTY; t += d) ;
		if (b[t] == ROOK + by || b[t] == QUEEN + by) list[n++] = t;
	}
	return n;
}

int in_check(const Pos *p, int side)
{
	return attacked(p, p->king[side], side ^ 1);
}

static int add(Move *m, int n, int from, int to, int piece, int promo, int cap, int flags)
{
	if (n >= MAXMOVES) return n;
	m[n].from = (unsigned char)from; m[n].to = (unsigned char)to;
	m[n].piece = (unsigned char)piece; m[n].promo = (unsigned char)promo;
	m[n].captured = (unsigned char)cap; m[n].flags = (unsigned char)flags;
	m[n].score = 0;
	return n + 1;
}

static int add_pawn(Move *m, int n, int from, int to, int side, int cap, int flags, int qonly)
{
	if (to / 10 == (side ? 2 : 9)) {
		n = add(m, n, from, to, side, QUEEN + side, cap, flags | MF_PROMO);
		if (!qonly) {
			n = add(m, n, from, to, side, ROOK + side, cap, flags | MF_PROMO);
			n = add(m, n, from, to, side, BISHOP + side, cap, flags | MF_PROMO);
			n = add(m, n, from, to, side, KNIGHT + side, cap, flags | MF_PROMO);
		}
		return n;
	}
	return add(m, n, from, to, side, side, cap, flags);
}

/* Pseudo-legal moves (captures and queen promotions only when captures_only). */
int gen_moves(const Pos *p, Move *m, int captures_only)
{
	const unsigned char *b = p->sq;
	int side = p->side, n = 0, sq, i, t, d, pc;
	for (sq = 21; sq <= 98; sq++) {
		pc = b[sq];
		if (pc >= 12 || (pc & 1) != side) continue;
		switch (pc & ~1) {
		case PAWN: {
			int fwd = side ? -10 : 10;
			int promo = (sq + fwd) / 10 == (side ? 2 : 9);
			if (b[sq + fwd] == EMPTY && (!captures_only || promo)) {
				n = add_pawn(m, n, sq, sq + fwd, side, EMPTY, 0, captures_only);
				if (!captures_only && sq / 10 == (side ? 8 : 3) && b[sq + 2 * fwd] == EMPTY)
					n = add(m, n, sq, sq + 2 * fwd, pc, pc, EMPTY, MF_DOUBLE);
			}
			for (i = -1; i <= 1; i += 2) {
				t = sq + fwd + i;
				if (b[t] < 12 && (b[t] & 1) != side)
					n = add_pawn(m, n, sq, t, side, b[t], 0, captures_only);
				else if (t == p->ep && p->ep)
					n = add(m, n, sq, t, pc, pc, PAWN + (side ^ 1), MF_EP);
			}
			break;
		}
		case KNIGHT: case KING:
			for (i = 0; i < 8; i++) {
				t = sq + ((pc & ~1) == KNIGHT ? knight_off[i] : king_off[i]);
				if (b[t] == EMPTY) { if (!captures_only) n = add(m, n, sq, t, pc, pc, EMPTY, 0); }
				else if (b[t] < 12 && (b[t] & 1) != side) n = add(m, n, sq, t, pc, pc, b[t], 0);
			}
			if ((pc & ~1) == KING && !captures_only) {
				int base = side ? 70 : 0, bit = side ? 4 : 1;
				if ((p->castle & bit) && b[base + 23] == EMPTY && b[base + 22] == EMPTY
						&& !attacked(p, base + 24, side ^ 1) && !attacked(p, base + 23, side ^ 1))
					n = add(m, n, sq, base + 22, pc, pc, EMPTY, MF_CASTLE);
				if ((p->castle & (bit << 1)) && b[base + 25] == EMPTY && b[base + 26] == EMPTY
						&& b[base + 27] == EMPTY
						&& !attacked(p, base + 24, side ^ 1) && !attacked(p, base + 25, side ^ 1))
					n = add(m, n, sq, base + 26, pc, pc, EMPTY, MF_CASTLE);
			}
			break;
		default: /* sliders */
			for (i = 0; i < 8; i++) {
				if ((pc & ~1) == BISHOP && i < 4) continue;
				if ((pc & ~1) == ROOK && i >= 4) continue;
				d = i < 4 ? orth_off[i] : diag_off[i - 4];
				for (t = sq + d; b[t] == EMPTY; t += d)
					if (!captures_only) n = add(m, n, sq, t, pc, pc, EMPTY, 0);
				if (b[t] < 12 && (b[t] & 1) != side) n = add(m, n, sq, t, pc, pc, b[t], 0);
			}
		}
	}
	return n;
}

static int rook_squares(int to, int *rf, int *rt)
{
	switch (to) {
	case 22: *rf = 21; *rt = 23; return 1;
	case 26: *rf = 28; *rt = 25; return 1;
	case 92: *rf = 91; *rt = 93; return 1;
	case 96: *rf = 98; *rt = 95; return 1;
	}
	return 0;
}

void make_move(Pos *p, const Move *m, Undo *u)
{
	int side = p->side, capsq = m->to, rf, rt;
	uint64_t k = p->key;
	u->castle = p->castle; u->ep = p->ep; u->halfmove = p->halfmove; u->key = p->key;
	if (m->flags & MF_EP) { capsq = m->to + (side ? 10 : -10); p->sq[capsq] = EMPTY; }
	if (m->captured != EMPTY) k ^= z_piece[m->captured][capsq];
	k ^= z_piece[m->piece][m->from] ^ z_piece[m->promo][m->to];
	p->sq[m->from] = EMPTY;
	p->sq[m->to] = m->promo;
	if ((m->flags & MF_CASTLE) && rook_squares(m->to, &rf, &rt)) {
		p->sq[rt] = p->sq[rf]; p->sq[rf] = EMPTY;
		k ^= z_piece[ROOK + side][rf] ^ z_piece[ROOK + side][rt];
	}
	if ((m->piece & ~1) == KING) p->king[side] = m->to;
	k ^= z_castle[p->castle];
	p->castle &= castle_mask[m->from] & castle_mask[m->to];
	k ^= z_castle[p->castle];
	if (p->ep) k ^= z_ep[p->ep];
	p->ep = 0;
	/* An en passant square is recorded only when an enemy pawn could take, so repetitions match. */
	if ((m->flags & MF_DOUBLE) && (p->sq[m->to + 1] == PAWN + (side ^ 1) || p->sq[m->to - 1] == PAWN + (side ^ 1))) {
		p->ep = (m->from + m->to) / 2;
		k ^= z_ep[p->ep];
	}
	p->halfmove = ((m->piece & ~1) == PAWN || m->captured != EMPTY) ? 0 : p->halfmove + 1;
	p->side ^= 1;
	p->key = k ^ z_side;
}

void unmake_move(Pos *p, const Move *m, const Undo *u)
{
	int rf, rt;
	p->side ^= 1;
	p->sq[m->from] = m->piece;
	if (m->flags & MF_EP) { p->sq[m->to] = EMPTY; p->sq[m->to + (p->side ? 10 : -10)] = m->captured; }
	else p->sq[m->to] = m->captured;
	if ((m->flags & MF_CASTLE) && rook_squares(m->to, &rf, &rt)) { p->sq[rf] = p->sq[rt]; p->sq[rt] = EMPTY; }
	if ((m->piece & ~1) == KING) p->king[p->side] = m->from;
	p->castle = u->castle; p->ep = u->ep; p->halfmove = u->halfmove; p->key = u->key;
}

void make_null(Pos *p, Undo *u)
{
	u->castle = p->castle; u->ep = p->ep; u->halfmove = p->halfmove; u->key = p->key;
	if (p->ep) p->key ^= z_ep[p->ep];
	p->ep = 0;
	p->side ^= 1;
	p->key ^= z_side;
}

void unmake_null(Pos *p, const Undo *u)
{
	p->side ^= 1;
	p->ep = u->ep; p->key = u->key;
}

int gen_legal(Pos *p, Move *m)
{
	Move all[MAXMOVES];
	Undo u;
	int n = gen_moves(p, all, 0), i, k = 0;
	for (i = 0; i < n; i++) {
		make_move(p, &all[i], &u);
		if (!in_check(p, p->side ^ 1)) m[k++] = all[i];
		unmake_move(p, &all[i], &u);
	}
	return k;
}

/* Dead positions: K v K, K + one minor v K, and kings with bishops all on one square colour. */
int insufficient(const Pos *p)
{
	int sq, minors = 0, bishops[2] = { 0, 0 }, pc;
	for (sq = 21; sq <= 98; sq++) {
		pc = p->sq[sq];
		if (pc >= 12 || (pc & ~1) == KING) continue;
		if ((pc & ~1) != KNIGHT && (pc & ~1) != BISHOP) return 0;
		minors++;
		if ((pc & ~1) == BISHOP) bishops[(sq / 10 + sq % 10) & 1]++;
	}
	return minors <= 1 || (bishops[0] + bishops[1] == minors && (bishops[0] == 0 || bishops[1] == 0));
}

/* Piece-square tables from White's side, rank 8 first, files a..h. */
static const signed char pst[7][64] = {
	{ 0, 0, 0, 0, 0, 0, 0, 0, 50, 50, 50, 50, 50, 50, 50, 50, 10, 10, 20, 30, 30, 20, 10, 10,
	  5, 5, 10, 25, 25, 10, 5, 5, 0, 0, 0, 20, 20, 0, 0, 0, 5, -5, -10, 0, 0, -10, -5, 5,
	  5, 10, 10, -20, -20, 10, 10, 5, 0, 0, 0, 0, 0, 0, 0, 0 },
	{ -50, -40, -30, -30, -30, -30, -40, -50, -40, -20, 0, 0, 0, 0, -20, -40, -30, 0, 10, 15, 15, 10, 0, -30,
	  -30, 5, 15, 20, 20, 15, 5, -30, -30, 0, 15, 20, 20, 15, 0, -30, -30, 5, 10, 15, 15, 10, 5, -30,
	  -40, -20, 0, 5, 5, 0, -20, -40, -50, -40, -30, -30, -30, -30, -40, -50 },
	{ -20, -10, -10, -10, -10, -10, -10, -20, -10, 0, 0, 0, 0, 0, 0, -10, -10, 0, 5, 10, 10, 5, 0, -10,
	  -10, 5, 5, 10, 10, 5, 5, -10, -10, 0, 10, 10, 10, 10, 0, -10, -10, 10, 10, 10, 10, 10, 10, -10,
	  -10, 5, 0, 0, 0, 0, 5, -10, -20, -10, -10, -10, -10, -10, -10, -20 },
	{ 0, 0, 0, 0, 0, 0, 0, 0, 5, 10, 10, 10, 10, 10, 10, 5, -5, 0, 0, 0, 0, 0, 0, -5,
	  -5, 0, 0, 0, 0, 0, 0, -5, -5, 0, 0, 0, 0, 0, 0, -5, -5, 0, 0, 0, 0, 0, 0, -5,
	  -5, 0, 0, 0, 0, 0, 0, -5, 0, 0, 0, 5, 5, 0, 0, 0 },
	{ -20, -10, -10, -5, -5, -10, -10, -20, -10, 0, 0, 0, 0, 0, 0, -10, -10, 0, 5, 5, 5, 5, 0, -10,
	  -5, 0, 5, 5, 5, 5, 0, -5, 0, 0, 5, 5, 5, 5, 0, -5, -10, 5, 5, 5, 5, 5, 0, -10,
	  -10, 0, 5, 0, 0, 0, 0, -10, -20, -10, -10, -5, -5, -10, -10, -20 },
	{ -30, -40, -40, -50, -50, -40, -40, -30, -30, -40, -40, -50, -50, -40, -40, -30,
	  -30, -40, -40, -50, -50, -40, -40, -30, -30, -40, -40, -50, -50, -40, -40, -30,
	  -20, -30, -30, -40, -40, -30, -30, -20, -10, -20, -20, -20, -20, -20, -20, -10,
	  20, 20, 0, 0, 0, 0, 20, 20, 20, 30, 10, 0, 0, 10, 30, 20 },
	{ -50, -40, -30, -20, -20, -30, -40, -50, -30, -20, -10, 0, 0, -10, -20, -30,
	  -30, -10, 20, 30, 30, 20, -10, -30, -30, -10, 30, 40, 40, 30, -10, -30,
	  -30, -10, 30, 40, 40, 30, -10, -30, -30, -10, 20, 30, 30, 20, -10, -30,
	  -30, -30, 0, 0, 0, 0, -30, -30, -50, -30, -30, -30, -30, -30, -30, -50 }
};

/* Material, piece squares, pawn structure, bishop pair and an endgame mop-up; side to move's view. */
int evaluate(const Pos *p)
{
	static const int passed[8] = { 0, 5, 10, 20, 35, 60, 100, 0 };
	int score[2] = { 0, 0 }, kmid[2] = { 0, 0 }, kend[2] = { 0, 0 }, bish[2] = { 0, 0 };
	int pmin[2][10], pmax[2][10], pcount[2][10], mat[2] = { 0, 0 };
	int sq, pc, c, r, f, i, phase = 0, w;
	for (i = 0; i < 10; i++) { pmin[0][i] = pmin[1][i] = 8; pmax[0][i] = pmax[1][i] = -1; pcount[0][i] = pcount[1][i] = 0; }
	for (sq = 21; sq <= 98; sq++) {
		pc = p->sq[sq];
		if (pc >= 12) continue;
		c = pc & 1; r = sq / 10 - 2; f = 8 - sq % 10;
		i = c ? r * 8 + f : (7 - r) * 8 + f;
		switch (pc & ~1) {
		case PAWN:
			pcount[c][f + 1]++;
			if (r < pmin[c][f + 1]) pmin[c][f + 1] = r;
			if (r > pmax[c][f + 1]) pmax[c][f + 1] = r;
			break;
		case KNIGHT: phase += 1; break;
		case BISHOP: phase += 1; bish[c]++; break;
		case ROOK: phase += 2; break;
		case QUEEN: phase += 4; break;
		}
		if ((pc & ~1) == KING) { kmid[c] = pst[5][i]; kend[c] = pst[6][i]; continue; }
		score[c] += piece_value[pc] + pst[pc >> 1][i];
		mat[c] += piece_value[pc];
	}
	if (phase > 24) phase = 24;
	for (c = 0; c < 2; c++) {
		score[c] += (kmid[c] * phase + kend[c] * (24 - phase)) / 24;
		if (bish[c] >= 2) score[c] += 30;
		for (f = 1; f <= 8; f++) {
			if (!pcount[c][f]) continue;
			if (pcount[c][f] > 1) score[c] -= 10 * (pcount[c][f] - 1);
			if (!pcount[c][f - 1] && !pcount[c][f + 1]) score[c] -= 15 * pcount[c][f];
			/* most advanced pawn on the file is passed when no enemy pawn can stop it */
			if (c == 0) {
				r = pmax[0][f];
				if (pmax[1][f - 1] <= r && pmax[1][f] <= r && pmax[1][f + 1] <= r) score[0] += passed[r] * (48 - phase) / 24;
			} else {
				r = pmin[1][f];
				if (pmin[0][f - 1] >= r && pmin[0][f] >= r && pmin[0][f + 1] >= r) score[1] += passed[7 - r] * (48 - phase) / 24;
			}
		}
	}
	/* mop-up: the stronger side drives the lone king to the edge and brings its own king close */
	w = mat[0] > mat[1] ? 0 : 1;
	if (phase <= 8 && mat[w] - mat[w ^ 1] >= 300) {
		int lk = p->king[w ^ 1], wk = p->king[w];
		int lr = lk / 10 - 2, lf = 8 - lk % 10, wr = wk / 10 - 2, wf = 8 - wk % 10;
		int cd = (lr < 4 ? 3 - lr : lr - 4) + (lf < 4 ? 3 - lf : lf - 4);
		int kd = (lr > wr ? lr - wr : wr - lr) + (lf > wf ? lf - wf : wf - lf);
		score[w] += 10 * cd + 4 * (14 - kd);
	}
	c = score[0] - score[1];
	return (p->side ? -c : c) + 10;
}

/* Static exchange: what 'by' gains by starting captures on sq, each side taking with its cheapest
 * attacker and stopping when a further capture would not pay (negative when the first one loses). */
static int least_attacker(const unsigned char *b, int sq, int side)
{
	int list[24], n = attackers(b, sq, side, list), i, from = -1;
	for (i = 0; i < n; i++)
		if (from < 0 || piece_value[b[list[i]]] < piece_value[b[from]]) from = list[i];
	return from;
}

int see(const Pos *p, int sq, int by)
{
	unsigned char b[120];
	int gain[40], d = 0, side = by, from, att;
	memcpy(b, p->sq, sizeof b);
	if (b[sq] >= 12 || (from = least_attacker(b, sq, side)) < 0) return 0;
	gain[0] = piece_value[b[sq]];
	for (;;) {
		att = b[from];
		b[sq] = (unsigned char)att; b[from] = EMPTY;
		side ^= 1;
		if ((from = least_attacker(b, sq, side)) < 0 || d >= 38) break;
		d++;
		gain[d] = piece_value[att] - gain[d - 1];
	}
	for (; d > 0; d--)
		gain[d - 1] = -(-gain[d - 1] > gain[d] ? -gain[d - 1] : gain[d]);
	return gain[0];
}

int mvv_lva(const Move *m)
{
	int s = 0;
	if (m->captured != EMPTY) s += 10 * piece_value[m->captured] - piece_value[m->piece] / 10;
	if (m->flags & MF_PROMO) s += piece_value[m->promo];
	return s;
}
