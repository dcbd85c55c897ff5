/* Chess rules, evaluation and search for ChessGridView's native engine.
 * Board: 10x12 mailbox in ChessGridView's numbering (h1=21 ... a1=28, h8=91 ... a8=98);
 * +10 is one rank up, +1 one file towards a. Piece code = type + colour (0 White, 1 Black). */
#ifndef CHESS_H
#define CHESS_H

#include <stdint.h>

/* Internal to the library: only the JNI entry points are exported. */
#pragma GCC visibility push(hidden)

#define EMPTY  16
#define EDGE   32
#define RESIGN 34

enum { PAWN = 0, KNIGHT = 2, BISHOP = 4, ROOK = 6, QUEEN = 8, KING = 10 };
enum { MF_EP = 1, MF_CASTLE = 2, MF_DOUBLE = 4, MF_PROMO = 8 };

#define MAXMOVES 256
#define MAXPLY   64
#define INF      32000
#define MATE     30000

typedef struct {
	unsigned char from, to, piece, promo; /* promo: piece on 'to' after the move */
	unsigned char captured, flags;         /* captured: EMPTY when none */
	int score;                             /* ordering */
} Move;

typedef struct {
	unsigned char sq[120];
	int side, castle, ep, halfmove;        /* castle bits: 1 WK, 2 WQ, 4 BK, 8 BQ */
	int king[2];
	uint64_t key;
} Pos;

typedef struct { int castle, ep, halfmove; uint64_t key; } Undo;

extern const int piece_value[12];

void chess_init(void);
void pos_start(Pos *p);
int  gen_moves(const Pos *p, Move *m, int captures_only);
int  gen_legal(Pos *p, Move *m);
void make_null(Pos *p, Undo *u);
void unmake_null(Pos *p, const Undo *u);
void make_move(Pos *p, const Move *m, Undo *u);
void unmake_move(Pos *p, const Move *m, const Undo *u);
int  attacked(const Pos *p, int sq, int by);
int  attackers(const unsigned char *b, int sq, int by, int *list);
int  in_check(const Pos *p, int side);
int  insufficient(const Pos *p);
int  evaluate(const Pos *p);
int  see(const Pos *p, int sq, int by);
int  mvv_lva(const Move *m);

/* Resumable search: one root move per search_step(). */
typedef struct {
	Pos pos;
	uint64_t hist[1024 + MAXPLY]; int nhist;
	Move root[MAXMOVES]; int noise[MAXMOVES]; int nroot, noisy;
	int depth, max_depth, idx, alpha, iter_best, best_score, done_depth;
	long long nodes;
	double t0, hard, soft;
	int aborted;
	Move killer[MAXPLY][2];
	int history[12][120];
	int (*stopped)(void);                  /* polled every 2048 nodes */
	void (*publish)(const Move *m, int score, int depth);
} Search;

void search_setup(Search *s, int max_depth, int noise_max, double hard_ms, unsigned *rng);
int  search_step(Search *s);               /* 1 when the search is over */
double now_ms(void);

#pragma GCC visibility pop

#endif
