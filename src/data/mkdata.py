#!/usr/bin/env python3
# Makes the data files in src/main/resources from texts.txt and the tables below.
# Run from anywhere: python3 src/data/mkdata.py  (rewrites every file it makes).
# All numbers big-endian. IDX = s16 n, n x s32 chunk end offsets counted after the index.
# Pictures, glyphs and sounds are blank placeholders.
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'main', 'resources')
os.makedirs(OUT, exist_ok=True)
s16 = lambda v: struct.pack('>h', v)
s32 = lambda v: struct.pack('>i', v)

def idx(chunks):
    ends, e = [], 0
    for c in chunks:
        e += len(c)
        ends.append(s32(e))
    return s16(len(chunks)) + b''.join(ends) + b''.join(chunks)

def anim(sizes, colours):
    # Anim.load: s16 n, n x (u8 w, u8 h); s16 p, p x s32 colour.
    return (s16(len(sizes)) + bytes(v for wh in sizes for v in wh)
            + s16(len(colours)) + b''.join(s32(c) for c in colours))

def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

# Anim 0, the font: frame = style * 88 + glyph (GameCanvas.glyphIndex), styles 0 and 1, and
# frame 176 for '=' in style 1. Boxes: narrow for punctuation, no height for the space,
# the loading bar's '#' (lit) and '^' (unlit) cells.
GLYPHS = ("~ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789\u00a1\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7"
          "\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6"
          "\u00d9\u00da\u00db\u00dc\u00df%!\\'\"(),.:;?@_`|/-+* $#^")
def glyph(style, ch):
    w, h = (7, 9) if style == 0 else (6, 7)
    return {' ': (4, 0), '#': (7, 7), '^': (7, 3)}.get(ch, (3, 3) if ch in ".,:;!'|\u00a1" else (w, h))
font = [glyph(s, c) for s in (0, 1) for c in GLYPHS] + [glyph(1, '=')]
FONT_COLOURS = [0xFFFFFF, 0xFFE040, 0x808080, 0x60E060, 0x60C0FF, 0xFF8040]   # palettes 0-5

# Anims 1-33: 8 box modules of 8..14 pixels, 8 palettes each.
COLOURS = [0xE04040, 0x40C040, 0x4080E0, 0xE0C040, 0xC040C0, 0x40C0C0, 0xE08040, 0xA0A0A0]
MODULES = [(8 + 2 * (m % 4), 8 + 2 * (m % 4)) for m in range(8)]
def sprite_anim(k):
    return anim(MODULES, [COLOURS[(k + p) % 8] for p in range(8)])
put('b1.bin', idx([anim(font, FONT_COLOURS)] + [sprite_anim(k) for k in range(1, 34)]))

# a.bin: s16 N, N x (s16 len, entry). Entry: u16 animId, 4 bytes, u16 M x 4 bytes (byte 2 w,
# byte 3 h), u16 F frames x (u8, u8, u8 parts, parts x (u8 module, u8 transform, s8 dx, s8 dy)),
# u16 A actions x (u8, u8 cells, cells x (u8 frame, u8 duration)).
# Entries 0 and 1-2 show anims 1 and 2 (the HUD), 3-33 their own anim, 34-36 anims 31-33.
ENTRY_ANIM = [1, 2, 2] + list(range(3, 34)) + [31, 32, 33]
ACTIONS = {0: 62, 17: 30}          # every other entry has 12 actions
FRAMES = {0: 40}                   # entry 0 (the player) shows the tutorial's marker frame 36
def entry(e):
    n = FRAMES.get(e, 16)
    b = struct.pack('>H', ENTRY_ANIM[e]) + bytes(4)
    b += struct.pack('>H', len(MODULES)) + b''.join(bytes((0, 0, w, h)) for w, h in MODULES)
    b += struct.pack('>H', n)
    for f in range(n):
        w, h = MODULES[f % len(MODULES)]
        b += bytes((0, 0, 1)) + struct.pack('>BBbb', f % len(MODULES), 0, -w // 2, -h // 2)
    a = ACTIONS.get(e, 12)
    b += struct.pack('>H', a)
    for i in range(a):
        b += bytes((0, 4)) + b''.join(bytes(((i + j) % 16, 3)) for j in range(4))
    return s16(len(b)) + b
put('a.bin', s16(len(ENTRY_ANIM)) + b''.join(entry(e) for e in range(len(ENTRY_ANIM))))

# mrs.bin, one chunk: s32 S, S anim masks (stage s: [2s-2], [2s-1]; bit k = anim k, from 31
# on in the second mask), two menu masks, s16 T, T x (s16 len, UTF-8 text).
# Stages load every anim; the menus load anims 0-3 (always), 28 and 30.
stage_masks = [0x7FFFFFFF, 0x7] * 14
menu_masks = [1 << 0 | 1 << 1 | 1 << 2 | 1 << 3 | 1 << 28 | 1 << 30, 0]
texts = []
for n, line in enumerate(open(os.path.join(HERE, 'texts.txt'), encoding='utf-8').read().splitlines()):
    num, text = line.split(' ', 1)
    assert int(num) == n
    texts.append(text.encode('utf-8'))
chunk = s32(len(stage_masks)) + b''.join(s32(m) for m in stage_masks + menu_masks)
chunk += s16(len(texts)) + b''.join(s16(len(t)) + t for t in texts)
put('mrs.bin', idx([chunk]))

# One-picture Anims: one box module of the picture's size.
put('logo.gli', anim([(100, 40)], [0x3060C0]))
put('splash.gli', anim([(132, 176)], [0x7040A0]))
put('menu_bg.gli', anim([(132, 176)], [0x303030, 0x183050]))   # the menus use palette 1

# sound.bin: IDX of 8 AMR clips (slots 0-7), each the AMR header and one no-data frame.
put('sound.bin', idx([b'#!AMR\n\x7c'] * 8))

# Tunes 8-13: format 0 MIDI, one track holding only its end.
for name in 'lbftai':
    put(name + '.mid', b'MThd' + s32(6) + struct.pack('>hhh', 0, 1, 96)
        + b'MTrk' + s32(4) + b'\x00\xff\x2f\x00')

# a1.png - a5.png: 100x80 one-colour RGB pictures.
def png(w, h, rgb):
    def part(kind, data):
        return s32(len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\x00' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + part(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + part(b'IDAT', zlib.compress(rows)) + part(b'IEND', b''))
for i in range(5):
    c = COLOURS[i]
    put('a%d.png' % (i + 1), png(100, 80, (c >> 16, c >> 8 & 255, c & 255)))

# Levels. Stage s (1-14) is component (s-1)%2 of /lvp<(s-1)/2>.bin, read by loadLevel and
# loadTables; its map is chunk (s-1)%7 of /p<(s-1)/7>.bin (loadLevelChunk, chosenItem = s-1); the
# map's levelType picks the tile layers /mp_K.bin (39 -> 0, 38 -> 1, 40 -> 2). No stage sets
# mapFlags bit 0, so there is no /bm.bin. Every stage but 13 is one flat block of 8 x 8 cells:
#   y\x 0 1 2 3 4 5 6 7      S start (path 0)     L light item (marker 100)
#   0   . . . . . . . .      X special (101)      H heavy item (prop, a.bin entry 24)
#   1   . S . L . X . .      Z hazard (actor, a.bin entry 9, hits within dangerRange * 64)
#   2   . . . . . . . .      T target (prop, a.bin entry 20)
#   3   . L . L . . . .      B where the player unloads at the target (path 1)
#   4   # # # . . . B .      # blocked cells
#   5   . H . Z . . . .
#   6   . . . . . . T .
#   7   . . . . . . . .
# Timed (mapFlags bit 1): every stage but 4, 7 and 12, which show no timer. levelId is the number
# of light items (computeStars rates against it). One heavy item a stage: stage 4 opens after
# three of them, stage 7 after six (soundFlags). Stage 1's map is large enough for the opening
# scene, which looks at map points up to (216, 880) (GameCanvas.buttonRects).
STAGE = dict(w=8, h=8, wall=[(0, 4), (1, 4), (2, 4)], gap=[], start=(1, 1), unload=(6, 4), hazard=(3, 5),
             props=[((3, 1), 100), ((1, 3), 100), ((3, 3), 100), ((5, 1), 101), ((1, 5), 24), ((6, 6), 20)],
             offset=(100, 30), map=(25, 26))
# Stage 13, the tutorial: a corridor 3 cells wide (x 0-2) that the player walks up, from y 30 to
# the target at y 0. Marker 102 is a step: reaching it (within 2 cells) runs script
# cmdTable[variant] (Sprite.update). Step 0 lies on the start and walks the player 2 cells up;
# step 2 walks 1 cell up and then jumps over the gap (G, not solid) of rows 22-23; step 4 goes
# back to play until the heavy item is picked up. No hazard.
#   y   30 S+0   25 2   22-23 G   17 1   13 3   10 L   8 4   5 H   4 5   2 B   0 T
TUTORIAL = dict(w=3, h=31, wall=[], gap=[(x, y) for x in range(3) for y in (22, 23)], start=(1, 30),
                unload=(1, 2), hazard=None, offset=(360, 30), map=(51, 48),
                props=[((1, 30), 102, 0), ((1, 25), 102, 2), ((1, 17), 102, 1), ((1, 13), 102, 3),
                       ((1, 10), 100), ((1, 8), 102, 4), ((1, 5), 24), ((1, 4), 102, 5), ((1, 0), 20)])
def layout(stage):
    if stage == 13:
        return TUTORIAL
    return dict(STAGE, map=(36, 120)) if stage == 1 else STAGE
LEVEL_TYPES = [39, 38, 40]

def prop(cell, kind, variant=0):
    # block, cell x, cell y, vertex 4 (the centre), height 0, 3 angles, type, state, variant, no extra
    return bytes((0, cell[0], cell[1], 4, 0, 0, 0, 0, kind, 0, variant, 0))
def path(cell, heading):
    return bytes((1, 0, cell[0], cell[1])) + s16(heading)

def level(stage):
    L = layout(stage)
    w, h = L['w'], L['h']
    timed = stage not in (4, 7, 12)
    seconds = 300 if stage == 13 else (90 if timed else 0)
    lights = len([p for p in L['props'] if p[1] == 100])
    b = s32(0) + s16(154) + s16(lights) + s16(0) + s16(L['offset'][0]) + s16(L['offset'][1])
    b += s16(2 if timed else 0) + s16(seconds) + s32(0)
    b += s16(1) + s32(0) * 5                                    # one flat height template
    b += s32(3) + s32(1 << 29) + s32(1 << 29 | 1 << 28) + s32(0)   # cell words: walkable, blocked, gap
    b += s32(1) + s32(0) * 4 + s32(w) + s32(h) + s32(w * h)     # block 0 at 0, 0, 0
    b += b''.join(s16(1 if (x, y) in L['wall'] else 2 if (x, y) in L['gap'] else 0)
                  for y in range(h) for x in range(w))
    b += bytes((0, 0, 0))                                       # no edge groups, regions, collisions
    props = [prop(*p) for p in L['props']]
    b += s16(len(props)) + b''.join(s32(len(p)) for p in props) + b''.join(props)
    # The hazard, an actor: team, x, y (64ths of a cell), dangerRange, patrolRange, attackRange,
    # s32 maxHealth, dir, block, 3 angles, type, state, one unused byte, no extra bytes.
    z = L['hazard']
    if z is None:
        b += bytes(1)                                           # no actors
    else:
        b += bytes((1, 1, z[0] * 4 + 2, z[1] * 4 + 2, 6, 0, 0)) + s32(1) + bytes((0, 0, 0, 0, 0, 9, 0, 0, 0))
    paths = [path(L['start'], 45), path(L['unload'], 45)]
    b += bytes((len(paths),)) + b''.join(s32(len(p)) for p in paths) + b''.join(paths)
    return b
for f in range(7):
    put('lvp%d.bin' % f, idx([level(2 * f + 1), level(2 * f + 2)]))

# Map chunk: s16 levelType, s16 width, s16 height (8-pixel tiles), u8, then per tile (front,
# back): 0xFF empty, else a tile-layer frame (0 floor, 1 wall). A tile belongs to the cell under
# its centre, by the map's projection (Sprite.project) taken back at height 0. Every tile has a
# floor behind it and a wall in front outside the block or on a blocked cell or gap: the tile
# cache is only ever drawn over, never cleared.
def map_chunk(stage):
    L = layout(stage)
    (ox, oy), (mw, mh) = L['offset'], L['map']
    t = b''
    for ty in range(mh):
        for tx in range(mw):
            u = (tx * 8 + 4 - ox) * 4096 / 181                     # x - y
            v = (ty * 8 + 4 - oy) * 4096 / 156                     # x + y
            cx, cy = int((u + v) / 2) >> 8, int((v - u) / 2) >> 8
            inside = 0 <= (u + v) / 2 < L['w'] * 256 and 0 <= (v - u) / 2 < L['h'] * 256
            t += bytes((1 if not inside or (cx, cy) in L['wall'] + L['gap'] else 0xFF, 0))
    return s16(LEVEL_TYPES[(stage - 1) % 3]) + s16(mw) + s16(mh) + bytes(1) + t
for f in range(2):
    put('p%d.bin' % f, idx([map_chunk(7 * f + k + 1) for k in range(7)]))

# Tile layers: IDX, then the back and the front layer Anims (frames 0 floor and 1 wall, 8 x 8),
# 31 palettes each (refreshLayers(30)); pack K differs in colour.
for k in range(3):
    back = anim([(8, 8), (8, 8)], [COLOURS[(k + p) % 8] for p in range(31)])
    front = anim([(8, 8), (8, 8)], [COLOURS[(k + p + 4) % 8] for p in range(31)])
    put('mp_%d.bin' % k, idx([back, front]))
