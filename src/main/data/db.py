#!/usr/bin/env python3
"""Writes ../resources/db, the table database that startApp parses (all values big-endian).

Layout: 3 ignored bytes, table count, then per table: column count, one width byte per column,
u16 row count and the rows. Tables (row = screen id for table 0):
  0  screen table: every-frame | leave << 8 | enter << 16 | once << 24 (commands),
     timeout ms << 16 | music track << 8 (255 none) | redraw every frame,
     kind (1 text box, 2 list) | text box slot << 8 | text id (string n + 90) << 16
  1  action map: screen, action id, list item (-1 any), condition | command << 8 | target << 16
     (condition 1 always, 2 first start, 3 language known; target > 0 opens that screen, < 0 goes back)
  2  list items: screen, text id, kind (33 music on/off, 34 the game link, named by the properties)
  3  key slots: screen, action id of slots 0..5 (-128 none); 0/5 left soft key, 1/3 right, 5 fire
  5, 6, 7  resource-group masks of strings, frames and tracks (-1: always loaded)
  8, 9, 10, 12  challenge targets, challenge types, balance speeds, challenge prices
Run: python3 src/main/data/db.py
"""
import os
import struct

NONE = -128
# action ids; the soft-key label of action a is string a + 34
SELECT, BACK, EXIT, OK, YES, NO, MENU, PAUSE, RESUME, BUY, START, NEXT, PLAY, QUIT = 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 13, 14, 16, 17
# conditions (isActionAllowed)
ALWAYS, FIRST_START, LANGUAGE_KNOWN, ROUND_OVER, LEVEL_OPEN, SAVED, CHALLENGE_OVER = 1, 2, 3, 4, 5, 6, 7
AFFORDABLE, BOUGHT, LEVEL_WON, ROW_WON, CHALLENGE, LAST_LEVEL = 8, 9, 10, 11, 12, 13
GAME_LINK, DEMO_LOCKED, DEMO = 14, 15, 16
PARTY, PARTY_ROUND_OVER, PARTY_OVER, NEXT_GAME, ROUND_DONE = 17, 18, 19, 20, 21
GET_IT = 161  # label string 195, "Get it now"
TIMEOUT, LOADED, SIDEWAYS, LOADER_DONE = 68, 77, 76, 79

screens = {}
actions = []
items = []
keys = []


def screen(sid, every=0, leave=0, enter=0, once=0, timeout=0, music=255, redraw=0, kind=0, slot=0, text=0):
    screens[sid] = (every | leave << 8 | enter << 16 | once << 24,
                    timeout << 16 | music << 8 | redraw,
                    kind | slot << 8 | text << 16)


def on(sid, action, command=0, target=0, item=-1, condition=ALWAYS):
    actions.append((sid, action, item, condition | command << 8 | (target & 0xffff) << 16))


def menu(sid, *entries):
    for text, kind in entries:
        items.append((sid, text, kind))


def slots(sid, left=NONE, right=NONE, fire=NONE):
    keys.append((sid, left, right, NONE, NONE, NONE, fire))


# start-up: first screen, splash, language list on the first start, loading, main menu
screen(13, timeout=1)
on(13, TIMEOUT, target=150)
screen(150, redraw=1)
on(150, TIMEOUT)  # allowed, so the deadline of screen 13 is cleared
on(150, LOADER_DONE, target=7, condition=LANGUAGE_KNOWN)
on(150, LOADER_DONE, target=72, condition=FIRST_START)
screen(72, every=48)
slots(72, left=SELECT, right=EXIT, fire=SELECT)
on(72, SELECT, command=47, target=7)
# its Exit loads the texts of the preselected language for the question (Yes: command 99 quits)
on(72, EXIT, target=35)
screen(35, enter=50, every=53)
on(35, LOADED, target=11)
screen(11)
slots(11, left=YES, right=NO)
on(11, YES, command=99)
on(11, NO, target=72)
# the MIDlet properties (command 50) are read in the language chosen
screen(7, every=1, enter=50, redraw=1)
on(7, LOADED, target=9)
screen(9, every=2, redraw=1)
on(9, LOADED, target=1)
# main menu (entering draws the title stage into the back buffer): left/right choose an item, select opens it
screen(1, every=95, enter=21, music=0, kind=1, slot=4)
menu(1, (65, 0), (62, 0), (66, 0), (67, 0), (68, 0), (69, 0), (78, 0), (125, 34))
slots(1, left=SELECT, fire=SELECT)
# Play: Continue or New game over a saved career, else a new career (command 70)
on(1, SELECT, target=123, item=0, condition=SAVED)
on(1, SELECT, command=70, target=127, item=0)
for index, target in enumerate((2, 132, 41, 136, 10)):
    on(1, SELECT, target=target, item=index + 2)
# the game link, last and only with its properties: OK opens its address (command 5)
on(1, SELECT, target=16, item=7, condition=GAME_LINK)
screen(16, kind=1, slot=0)
slots(16, left=OK, right=BACK)
on(16, OK, command=5, target=-1)
on(16, BACK, target=-1)
# Exit asks; Yes quits (command 99)
screen(10)
slots(10, left=YES, right=NO)
on(10, YES, command=99)
on(10, NO, target=-1)
# options: music on/off, language, reset (asks first; step 64 clears the career, records and levels)
screen(2, every=95, kind=1, slot=4)
menu(2, (71, 33), (73, 0), (54, 0))
slots(2, left=SELECT, right=BACK, fire=SELECT)
on(2, SELECT, command=90, item=0)
on(2, SELECT, target=17, item=1)
on(2, SELECT, target=141, item=2)
on(2, BACK, target=-1)
screen(141, kind=1, slot=0, text=235 - 90)
slots(141, left=YES, right=NO)
on(141, YES, target=46)
on(141, NO, target=-1)
screen(46, enter=6, every=91)
on(46, LOADED, target=2)
screen(17, every=95, enter=11, kind=1, slot=4)
slots(17, left=SELECT, right=BACK, fire=SELECT)
on(17, SELECT, target=18)
on(17, BACK, target=-1)
# a new language: step 128 switches it, then a fresh resource plan (command 10) reloads the strings;
# loading waits while a sound plays, so entering stops them (command 6)
screen(18, every=8, enter=6, redraw=1)
on(18, LOADED, target=19)
screen(19, every=9, enter=10, redraw=1)
on(19, LOADED, target=2)
# text pages: records, about
for sid in (132, 136):
    screen(sid, kind=1, slot=0)
    slots(sid, right=BACK)
    on(sid, BACK, target=-1)
# help: five pages, Next to the last (8: the four games, a long text with scroll arrows)
for sid, following in ((41, 42), (42, 47), (47, 134), (134, 138), (138, 8)):
    screen(sid, kind=1, slot=0)
    slots(sid, left=NEXT, right=BACK)
    on(sid, NEXT, target=following)
    on(sid, BACK, target=1)
screen(8, kind=1, slot=0, text=100 - 90)
slots(8, right=BACK)
on(8, BACK, target=1)


# a saved career: Continue loads it (step 16) and goes back to the board; New game asks first
screen(123, every=95, kind=1, slot=4)
menu(123, (80, 0), (61, 0))
slots(123, left=SELECT, right=BACK, fire=SELECT)
on(123, SELECT, target=126, item=0)
on(123, SELECT, target=28, item=1)
on(123, BACK, target=-1)
screen(126, enter=6, every=59, leave=33)
on(126, LOADED, command=87, target=22)
screen(28, kind=1, slot=0)
slots(28, left=YES, right=NO)
on(28, YES, command=70, target=127)
on(28, NO, target=-1)
# level mode: the level (a locked one cannot be chosen; command 28 keeps the career and sets its
# colours), then both records are saved and the board opens; loading screens stop the music first
screen(127, every=95, kind=1, slot=4)
slots(127, left=SELECT, right=BACK, fire=SELECT)
on(127, SELECT, command=28, target=139, condition=LEVEL_OPEN)
on(127, BACK, target=1)
screen(139, enter=6, every=57, leave=33)
on(139, LOADED, target=22)
# the board: left/right choose the game, select opens its free play, back leaves to the main menu;
# a completed level (cheat *1313#, action 74) or game row (*3333#, action 75) gives its notice
screen(22, every=89, kind=1, slot=4)
slots(22, left=SELECT, right=BACK, fire=SELECT)
on(22, SELECT, target=29, condition=PARTY)
on(22, BACK, command=18, target=-1, condition=PARTY)
on(22, SELECT, target=101)
on(22, BACK, target=1)
on(22, 74, target=131)
# the demo plays only the first game: the others say so, and offer the full game
on(22, LOADED, target=23, condition=DEMO_LOCKED)
screen(23, kind=1, slot=0)
slots(23, left=OK, right=GET_IT, fire=OK)
on(23, OK, command=67, target=-1)
on(23, GET_IT, command=67, target=78)
screen(78, kind=1, slot=0)
slots(78, left=GET_IT, right=BACK)
on(78, GET_IT, command=49)
on(78, BACK, target=22)
on(22, 75, target=75)
# free play of the chosen game (its best score; right slides over to its challenges), then its
# instructions, loading and the round
screen(101, enter=78, every=83, kind=1, slot=1)
slots(101, left=PLAY, right=BACK, fire=PLAY)
on(101, PLAY, target=38)
on(101, BACK, target=22)
on(101, SIDEWAYS, target=108)
screen(108, timeout=250, redraw=1)
on(108, TIMEOUT, target=109)
screen(109, timeout=250, redraw=1)
on(109, TIMEOUT, target=104, condition=BOUGHT)
on(109, TIMEOUT, target=107)
# challenges: the next one for sale (bought with enough points, which count down), or the bought
# one (command 73 sets its goal) to play; left slides back to free play
screen(107, every=82, kind=1, slot=2)
slots(107, left=BUY, right=BACK, fire=BUY)
on(107, BUY, command=74, target=106, condition=AFFORDABLE)
on(107, BACK, target=22)
on(107, SIDEWAYS, target=110)
screen(106, enter=81, every=79, timeout=1500, redraw=1)
on(106, TIMEOUT, command=75, target=104)
screen(104, enter=73, every=82, kind=1, slot=2)
slots(104, left=PLAY, right=BACK, fire=PLAY)
on(104, PLAY, target=39)
on(104, BACK, target=22)
on(104, SIDEWAYS, target=110)
screen(39, kind=1, slot=0)
slots(39, left=START, fire=START)
on(39, START, command=63, target=37)
screen(110, timeout=250, redraw=1)
on(110, TIMEOUT, target=111)
screen(111, timeout=250, redraw=1)
on(111, TIMEOUT, target=101)
screen(38, kind=1, slot=0)
slots(38, left=START, fire=START)
on(38, START, command=63, target=37)
screen(37, enter=6, every=55, leave=27)
on(37, LOADED, command=30, target=40)
# the round (clock, per-frame play) until its end message has been shown; its score goes to the
# points (command 72), which count up; the best score is kept and both records are saved
screen(40, every=42, timeout=100, redraw=1)
slots(40, right=PAUSE)
on(40, TIMEOUT, command=72, target=63, condition=PARTY_ROUND_OVER)
on(40, TIMEOUT, command=72, target=24, condition=CHALLENGE_OVER)
on(40, TIMEOUT, command=72, target=48, condition=ROUND_OVER)
on(40, TIMEOUT)
# the game's own pause (the right soft key): the round clock stops (command 31) under the pause
# panel; Resume goes on (command 32), Menu leaves the round unscored for the board
on(40, PAUSE, command=31, target=4)
screen(4)
slots(4, left=RESUME, right=MENU)
on(4, RESUME, command=32, target=-1)
on(4, MENU, target=66)
screen(66, enter=37, every=56, leave=26)
on(66, LOADED, target=153, condition=PARTY)
on(66, LOADED, target=22)
screen(48, timeout=500, redraw=1)
on(48, TIMEOUT, target=49)
screen(49, every=80, redraw=1)
on(49, LOADED, target=51)
screen(51, timeout=500, redraw=1)
on(51, TIMEOUT, target=54)
screen(54, enter=46, kind=1, slot=0)
slots(54, left=OK, fire=OK)
on(54, OK, target=24)
screen(24, enter=37, every=56, leave=26)
# after a won challenge: a completed level or game row; after a challenge: the challenges again
on(24, LOADED, target=131, condition=LEVEL_WON)
on(24, LOADED, target=75, condition=ROW_WON)
on(24, LOADED, target=109, condition=CHALLENGE)
on(24, LOADED, target=22)
screen(75, kind=1, slot=0)
slots(75, left=OK, fire=OK)
on(75, OK, target=22)
# a completed level: the last one leaves the career on the board for high scores; any other opens
# the next level (command 71, saved), which a new career (command 70) starts on
screen(131, kind=1, slot=0)
slots(131, left=OK, fire=OK)
on(131, OK, target=78, condition=DEMO)
on(131, OK, target=95, condition=LAST_LEVEL)
on(131, OK, command=71, target=118)
screen(118, kind=1, slot=0)
slots(118, left=OK, fire=OK)
on(118, OK, target=44)
screen(44, every=92)
on(44, LOADED, command=70, target=127)
screen(95, kind=1, slot=1)
slots(95, left=OK, fire=OK)
on(95, OK, target=22)


# party: the setup (each value kept on entering its screen, commands 13-16, and given back by
# Back, 17-20), then command 97 (totals, names, colours of the party level)
on(1, SELECT, command=85, target=21, item=1)
screen(21, every=95, enter=13, kind=1, slot=4)
screen(133, every=95, kind=1, slot=4)
screen(29, every=95, enter=15, kind=1, slot=4)
screen(30, every=95, enter=16, kind=1, slot=4)
screen(142, every=95, kind=1, slot=4)
for sid in (21, 133, 29, 30, 142):
    slots(sid, left=SELECT, right=BACK, fire=SELECT)
on(21, SELECT, target=133)
on(21, BACK, command=17, target=153)
on(133, SELECT, command=67, target=30, item=0)  # all games, from the first
on(133, SELECT, command=14, target=22, item=1)  # one game: which, and how many rounds
on(133, BACK, target=-1)
on(29, SELECT, target=30)
on(29, BACK, command=19, target=-1)
on(30, SELECT, target=142)
on(30, BACK, command=20, target=-1)
on(142, SELECT, target=151)
on(142, BACK, target=-1)
screen(151, kind=1, slot=0)
slots(151, left=START, right=BACK, fire=START)
on(151, START, command=97, target=154)
on(151, BACK, target=-1)
screen(154, enter=22, kind=1, slot=0)
slots(154, left=NEXT, fire=NEXT)
on(154, NEXT, target=149)
# each round: the game's rules, then for each player (from the first, command 35) the name
# slides in, the player's game, the name slides out; command 63 gives the game its frame
screen(149, enter=35, kind=1, slot=0)
slots(149, left=NEXT, fire=NEXT)
on(149, NEXT, target=62)
screen(62, timeout=600, redraw=1)
on(62, TIMEOUT, target=33)
screen(33, kind=1, slot=1)
slots(33, left=START, fire=START)
on(33, START, target=64)
screen(64, timeout=400, redraw=1)
on(64, TIMEOUT, command=63, target=37)
# after the player's game: the player's total (command 72 added the score; command 43 gives the
# names back, command 37 frees the game), then the standings with the next player (command 39)
# or, after the last player, the next round (command 40) and in all games the next game (41)
screen(63, enter=43, once=37, leave=22, kind=1, slot=1)
slots(63, left=NEXT, fire=NEXT)
on(63, NEXT, target=55, condition=PARTY_OVER)
on(63, NEXT, command=41, target=31, condition=NEXT_GAME)
on(63, NEXT, target=31)
screen(31, enter=39, kind=1, slot=0)
slots(31, left=NEXT, right=QUIT, fire=NEXT)
on(31, NEXT, command=40, target=149, condition=ROUND_DONE)
on(31, NEXT, target=62)
on(31, QUIT, target=153)
# the end: the ranking, the winner or a tie sliding in, the result; command 84 ends the party
screen(55, kind=1, slot=0)
slots(55, left=NEXT, fire=NEXT)
on(55, NEXT, target=67)
screen(67, kind=1, slot=0)
slots(67, left=NEXT, fire=NEXT)
on(67, NEXT, target=70)
screen(70, timeout=800, redraw=1)
on(70, TIMEOUT, target=71)
screen(71)
slots(71, left=OK, fire=OK)
on(71, OK, target=153)
screen(153, enter=84, timeout=1)
on(153, TIMEOUT, target=1)


def table(widths, rows):
    out = struct.pack('>b', len(widths)) + bytes(widths) + struct.pack('>H', len(rows))
    for row in rows:
        for width, value in zip(widths, row):
            out += (value & (1 << 8 * width) - 1).to_bytes(width, 'big')
    return out


tables = [
    table([4, 4, 4], [screens.get(sid, (0, 255 << 8, 0)) for sid in range(155)]),
    table([2, 2, 1, 4], actions),
    table([2, 2, 1], items),
    table([2] * 7, keys),
    table([1], []),
    table([1], [(-1,)] * 239),
    table([1], [(-1,)] * 32),
    table([1], [(-1,)] * 21),
    # per minigame, type * 3 + difficulty: hits to reach for types 0/1, seconds to last for 2/3,
    # target * 1000 + bonus type for 4/5 (minigame 2: target goals * 1000 + seconds)
    table([4] * 18, [[5, 10, 15, 15, 20, 25, 20, 30, 40, 40, 50, 60, 5001, 8001, 10001, 5002, 8002, 10002],
                     [3, 5, 7, 5, 7, 9, 30, 40, 50, 40, 50, 60, 2060, 3060, 4060, 2045, 3045, 4045],
                     [10, 15, 20, 15, 20, 25, 30, 40, 50, 40, 50, 60, 5001, 8001, 10001, 5002, 8002, 10002],
                     [10, 15, 20, 15, 20, 25, 30, 40, 50, 40, 50, 60, 5001, 8001, 10001, 5002, 8002, 10002]]),
    table([1] * 15, [[0, 2, 1, 3, 4] * 3] * 4),
    table([2] * 3, [[12, 6, 3], [14, 7, 3], [16, 8, 4], [18, 9, 4]]),
    table([1], []),
    table([2] * 3, [[(cell + 1) * 100 * (level + 1) for level in range(3)] for cell in range(5)]),
]
data = bytes(3) + struct.pack('>b', len(tables)) + b''.join(tables)
assert len(data) <= 16200
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources', 'db'), 'wb') as f:
    f.write(data)
