#!/usr/bin/env python3
"""Writes the binary resources of the game into src/main/resources/.

Byte layouts: those the game reads (loadFonts, loadOutfits, loadSoundTable, command 50,
toggleTextCheck, loadStringOffsets). Texts come from
strings/<lang>.txt beside this script: one line per string, "id<TAB>text", ids
0..238 in ascending order. The file /db is written by another script.

Run: python3 src/main/data/resources.py   (standard library only)
"""
import os
import re
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.normpath(os.path.join(HERE, '..', 'resources'))
LANGS = ['en', 'de', 'es', 'fr', 'it']
STRING_COUNT = 239
SKIP3 = b'\0\0\0'          # the leading bytes every reader skips


def u8(v):
    return struct.pack('>B', v)


def u16(v):
    return struct.pack('>H', v)


def s32(v):
    return struct.pack('>i', v)


# ---- /fnt: no charsets, exactly 4 system fonts -------------------
# Font spec byte = MIDP face|style|size bits: 0x00 medium plain, 0x08 small,
# 0x01 bold, 0x10 large.
FONTS = [0x00,   # 0: medium plain, body text
         0x08,   # 1: small plain, soft-key labels
         0x01,   # 2: medium bold, labels
         0x11]   # 3: large bold, {h} headers


def fnt():
    out = SKIP3 + u8(0) + u8(len(FONTS))           # T = 0 charsets, S = 4
    for spec in FONTS:
        # type 0, spec, colour R G B (black), spacing 0, y offset 0, unused
        info = bytes([0, spec, 0, 0, 0, 0, 0]) + bytes(5)
        out += b'\0\0' + u16(len(info)) + info
    return out


# ---- /outfits: 0 images, 32 outline-box shape frames, 0 palettes
FRAME_SIZES = {12: (6, 4),    # text-box scroll arrows
               13: (16, 40),  # minigame 1 player, standing on the deck (row 171)
               14: (12, 22),  # minigame 2 player
               15: (16, 16),  # minigame 3 hand
               16: (14, 24),  # minigame 4 player
               25: (12, 12),  # minigame 2 goal marker
               26: (12, 12), 27: (12, 12),  # arrow markers
               29: (8, 8),    # soft-key sprite
               30: (4, 4)}    # trail dots
ANCHOR = 0x14                 # Graphics.TOP | Graphics.LEFT


def outfits():
    out = SKIP3 + u16(0) + u16(32)
    for f in range(32):
        w, h = FRAME_SIZES.get(f, (8, 8))
        # the players of minigames 1 and 4 are drawn at their feet (1: 32 rows below the deck);
        # minigame 2 draws its player and goal marker at their centre x, the player 36 rows above
        # its feet: both stand on the middle of their platform row
        dx, dy = {13: (-8, -72), 14: (-6, 16), 16: (0, -22), 25: (-6, -2)}.get(f, (0, 0))
        # palette u16, anchor, speed, dx, dy, w, h, shape type 1 (outline box)
        out += bytes([0, 0, ANCHOR, 0, dx & 255, dy & 255, w, h, 1])
        out += u8(0) + u16(0)                       # 0 modules, 0 image refs
    return out + u16(0)                             # 0 palettes


# ---- /audio: one music track holding a tiny MIDI file ----------
MELODY = [60, 64, 67, 72, 69, 67, 64, 62]           # eight quarter notes


def midi():
    tick = 96                                       # ticks per quarter note
    ev = b'\x00\xff\x51\x03\x07\xa1\x20'            # tempo 500000 us / quarter
    ev += b'\x00\xc0\x00'                           # program 0 on channel 0
    for note in MELODY:
        ev += bytes([0, 0x90, note, 0x60])          # note on
        ev += bytes([tick, 0x80, note, 0])          # note off one beat later
    ev += b'\x00\xff\x2f\x00'                       # end of track
    head = b'MThd' + struct.pack('>IHHH', 6, 0, 1, tick)
    return head + b'MTrk' + struct.pack('>I', len(ev)) + ev


def audio():
    data = midi()
    assert len(data) < 200
    # N=1; present, loops, channel 1 (music), format 1 (audio/midi),
    # priority 1, preload 0, shared -1 (own data follows)
    track = bytes([1, 1, 1, 1, 1, 0]) + struct.pack('>b', -1)
    return SKIP3 + u8(1) + track + s32(len(data)) + data


# ---- /gameconstants: 291 bytes at fixed offsets ----------------
def gameconstants():
    buf = bytearray(291)

    def ints(offset, values):
        for k, v in enumerate(values):
            struct.pack_into('>i', buf, offset + 4 * k, v)

    ints(12, [2, 3, 4])                 # startValues
    ints(48, [1, 2])                    # pairValues
    ints(56, [2, 3, 4])                 # speedValues
    ints(68, [40, 30, 20])              # delayValues
    ints(80, [3, 4, 5])                 # rangeValues
    ints(92, [1, 2, 3])                 # stepValues
    ints(104, [10, 15, 20])             # bonusValues
    ints(116, [0xE03030, 0x30A030, 0x3060E0, 0xE0C020, 0x909090])  # boxColors, last = bait
    ints(156, [0xD04040, 0x40A0D0, 0xE0A020])                      # enemyColors
    rows = [[1, 2, 3, 4], [2, 3, 4, 1], [3, 4, 1, 2], [4, 1, 2, 3]]  # mapRows 4x4
    buf[275:291] = bytes(v for row in rows for v in row)
    return bytes(buf)


# ---- /$check: the texts the *787# report measures: id, box width and height, body
#      font, header font, layout (1 wrapped, 2 one line); -1 ends the list
CHECK = ([(sid, 106, 105, 0, 3, 1) for sid in (21, 22, 27, 28, 29, 30, 31, 32, 33, 95, 100, 120)]
         + [(sid, 80, 13, 1, 1, 2) for sid in range(35, 58)])


def check():
    out = b''.join(struct.pack('>hHHBBb', *record) for record in CHECK)
    return out + struct.pack('>h', -1)


# ---- splash PNGs: white 64x64 with a light grey 1-px border ----
def png(size=64, border=0xC0):
    raw = b''
    for y in range(size):
        row = b''
        for x in range(size):
            edge = x in (0, size - 1) or y in (0, size - 1)
            row += bytes([border] * 3 if edge else [255] * 3)
        raw += b'\0' + row                          # filter type 0 per row

    def chunk(kind, body):
        return (struct.pack('>I', len(body)) + kind + body
                + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff))
    ihdr = struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0)  # 8-bit RGB
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr)
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---- string files ------------------------------------------------
def modified_utf8(text):
    """Encodes like java.io.DataOutput.writeUTF (without the length)."""
    out = bytearray()
    units = text.encode('utf-16-be')
    for k in range(0, len(units), 2):
        c = units[k] << 8 | units[k + 1]           # UTF-16 code unit
        if 0x01 <= c <= 0x7F:
            out.append(c)
        elif c <= 0x7FF:                            # includes U+0000
            out += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            out += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    return bytes(out)


def read_texts(lang):
    path = os.path.join(HERE, 'strings', lang + '.txt')
    texts = []
    with open(path, encoding='utf-8') as f:
        for n, line in enumerate(f.read().splitlines()):
            sid, text = line.split('\t', 1)
            if int(sid) != n:
                raise ValueError('%s: line %d has id %s, expected %d' % (path, n + 1, sid, n))
            texts.append(text)
    if len(texts) != STRING_COUNT:
        raise ValueError('%s: %d strings, expected %d' % (path, len(texts), STRING_COUNT))
    return texts


def placeholders(text):
    return sorted(re.findall(r'\{\d+\}', text))


def strings(texts):
    out = SKIP3 + u16(len(texts))
    for sid, text in enumerate(texts):
        body = modified_utf8(text)
        record = u16(len(body)) + body              # a DataInput UTF record
        out += u16(sid) + u16(len(record)) + record  # size == utflen + 2
    return out


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {'fnt': fnt(), 'outfits': outfits(), 'images': bytes(5),
             'audio': audio(), 'gameconstants': gameconstants(), '$check': check()}
    english = read_texts('en')
    for lang in LANGS:
        texts = read_texts(lang)
        for sid, (a, b) in enumerate(zip(english, texts)):
            if placeholders(a) != placeholders(b):
                raise ValueError('%s id %d: placeholders differ from en' % (lang, sid))
        files[lang] = strings(texts)
    for k in (1, 2, 3):
        files['splash%d.png' % k] = png()
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-14s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
