#!/usr/bin/env python3
"""Writes the mini-game scripts into ../resources/: minigameN-levels and minigameN-party1..3.

Read by AppTHQplay.loadLevelData (load step 32) and played by advanceStep. All bytes unsigned.
  minigameN-levels  step library of game N: u8 S, then S steps; a step is ROWS[N] rows, a row is
                    u8 length + that many bytes (length 0: the step does not use the row)
  minigameN-partyK  playing order for difficulty K (1..3): u8 n, then n step numbers; it repeats,
                    each repeat a speed level faster (game 1 shortens its timings by 5% a level)
Row 0 holds the pause in ticks ([0]); a step that uses no other row is a pause (shows string 128).
Row meanings (read by runCommand, nextBoard, spawnTarget and nextPhase):
  game 1, rows 1..4 = spot left, centre, right, top:
          [from right, flight 8+v ticks, gap to the next item, -, bait, multiplier]
  game 2, rows 1..4 = platform rows top to bottom, always all four (a whole board):
          [5 cells (0 = gap), speed, direction (0 = to the right), goal column 1..3 or 0]
  game 3, row 1 = one target: [size, column 1..4 (0 random), gap, delay, lifetime, multiplier, colour 0..2]
  game 4, row 1 = swing phase [length, ticks per step, step, show string 128, always advance],
          row 2 = balance phase of the computer [length, show string 128]; no pauses
Run: python3 src/main/data/levels.py
"""
import os

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')
ROWS = {1: 5, 2: 5, 3: 2, 4: 3}


def step(rows, **used):
    """A step of `rows` rows; used maps 'r<n>' to the bytes of row n."""
    return [bytes(used.get('r%d' % n, b'')) for n in range(rows)]


def pause(rows, ticks):
    return step(rows, r0=[ticks])


# ---- game 1: items fly to four spots ----------------------------------------------------------
def game1():
    lib, idx = [pause(5, 15)], {}
    side = {1: 0, 2: 0, 3: 1, 4: 1}                           # left spot from the left, ...
    for tier, (flight, gap, mult) in (('e', (14, 18, 1)), ('n', (10, 14, 1)), ('h', (6, 11, 2))):
        for spot, name in ((1, 'L'), (2, 'C'), (3, 'R'), (4, 'T')):
            idx[tier + name] = len(lib)
            lib.append(step(5, **{'r%d' % spot: [side[spot], flight, gap, 0, 0, mult]}))
        for spot, name in ((1, 'L'), (3, 'R'), (4, 'T')):      # bait: let it pass
            idx[tier + 'b' + name] = len(lib)
            lib.append(step(5, **{'r%d' % spot: [side[spot], flight, gap + 4, 0, 1, mult]}))
    waves = {1: ['eL eC eR eT eC', 'eR eL eC ebL eT eR', 'nL nC nR nT nbR nC'],
             2: ['nL nC nR nT nbL nC', 'nR nT nL nbR nC nL', 'hL hC hR hC hbT hL'],
             3: ['nL nR nC nT hL hC', 'hR hL hbR hC hT hL', 'hC hR hbL hT hL hR hC']}
    return lib, {k: wave_order(w, idx, 0) for k, w in waves.items()}


def wave_order(waves, idx, pause_step):
    order = []
    for wave in waves:
        order += [idx[name] for name in wave.split()] + [pause_step]
    return order


# ---- game 2: hop across moving platform rows --------------------------------------------------
def game2():
    def board(goal_row, goal_col, speeds, holes):
        rows = {}
        for r in range(4):
            cells = [0 if c in holes[r] else 1 for c in range(5)]
            rows['r%d' % (r + 1)] = cells + [speeds[r], r % 2, goal_col if r == goal_row else 0]
        return step(5, **rows)
    lib = [pause(5, 30)]
    for scale in (1, 2, 3):                                   # easy, normal, hard boards
        s = [4 * scale, 8 * scale, 6 * scale, 10 * scale]   # every row moves, each at its own speed
        lib += [board(3, 2, s, [[], [2], [], [3]]),
                board(0, 1, [6 * scale, 10 * scale, 8 * scale, 4 * scale], [[2], [1, 3], [4], []]),
                board(2, 3, [4 * scale, 12 * scale, 8 * scale, 10 * scale], [[], [0, 3], [2], [1]])]
    e, n, h = [1, 2, 3], [4, 5, 6], [7, 8, 9]
    return lib, {1: e + [0] + e + [0] + n + [0],
                 2: n + [0] + e + [0] + n + [0] + h + [0],
                 3: n + [0] + h + [0] + h + [0]}


# ---- game 3: targets pop up in four columns --------------------------------------------------
def game3():
    lib = [pause(2, 25)]
    for size, gap, delay, life, mult in ((28, 40, 12, 40, 1), (24, 30, 8, 32, 1), (20, 20, 4, 24, 2)):
        for column, colour in ((0, 0), (2, 1), (0, 2), (4, 0), (0, 1), (1, 2)):
            lib.append(step(2, r1=[size, column, gap, delay, life, mult, colour]))
    wave = lambda tier, n: list(range(1 + 6 * tier, 1 + 6 * tier + n)) + [0]
    return lib, {1: wave(0, 4) + wave(0, 6) + wave(1, 6),
                 2: wave(1, 6) + wave(1, 6) + wave(2, 6),
                 3: wave(1, 4) + wave(2, 6) + wave(2, 6)}


# ---- game 4: keep the balance on a swaying stack ---------------------------------------------
def game4():
    lib = [step(3, r1=[70, 3, 1, 0, 0]), step(3, r1=[60, 3, 1, 0, 0]),   # swings, slow to fast
           step(3, r1=[60, 2, 1, 0, 0]), step(3, r1=[40, 1, 1, 0, 0]),
           step(3, r2=[10, 0]), step(3, r2=[16, 0])]                  # the computer leans
    return lib, {1: [0, 0, 4, 0, 1, 4, 1, 1, 5],
                 2: [1, 1, 4, 1, 2, 5, 2, 1, 4],
                 3: [2, 2, 4, 2, 3, 5, 3, 2, 5]}


def check(game, lib, orders):
    for s in lib:
        assert len(s) == ROWS[game] and all(len(r) < 256 for r in s)
        used = [r for r in s[1:] if r]
        assert used or s[0], 'a pause needs its row 0'
        if game == 2:
            assert len(used) in (0, 4), 'game 2 steps are whole boards'
            for r in used:
                assert r[7] <= 3 and 0 < r[5] < 128
        if game == 3:
            for r in used:
                assert r[1] <= 4 and r[6] <= 2
        if game == 4:
            assert used, 'game 4 has no pause steps'
            if s[1]:
                assert s[1][0] and s[1][1] and s[1][2], 'length and both speeds divide'
            if s[2]:
                assert s[2][0], 'length divides'
    for order in orders.values():
        assert 0 < len(order) < 256 and all(n < len(lib) for n in order)
        if game == 2:                                          # a board first, never two pauses
            assert order[0] != 0 and all(order[k] or order[(k + 1) % len(order)] for k in range(len(order)))


def main():
    for game, make in ((1, game1), (2, game2), (3, game3), (4, game4)):
        lib, orders = make()
        check(game, lib, orders)
        data = {'levels': bytes([len(lib)]) + b''.join(bytes([len(r)]) + r for s in lib for r in s)}
        for k, order in orders.items():
            data['party%d' % k] = bytes([len(order)] + order)
        for suffix, body in data.items():
            name = 'minigame%d-%s' % (game, suffix)
            with open(os.path.join(OUT, name), 'wb') as f:
                f.write(body)
            print('%-18s %4d bytes' % (name, len(body)))


if __name__ == '__main__':
    main()
