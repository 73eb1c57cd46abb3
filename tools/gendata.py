#!/usr/bin/env python3
"""Writes the placeholder game data into src/main/resources (python3, stdlib only).

Layouts follow the loaders: s.bin (MainCanvas.loadGameData), a.bin (state 53 stage 10 and
Sprite.load), *.i (Animation.load), c.bin (loadMapResources, parseScript, Actor.tryInit),
p<map>.bin (loadMapLayers). All numbers are big-endian. Art is plain single-colour boxes.
Run: python3 tools/gendata.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def w(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)

def B(*v): return struct.pack('>%db' % len(v), *v)
def H(*v): return struct.pack('>%dH' % len(v), *v)
def h(*v): return struct.pack('>%dh' % len(v), *v)
def I(*v): return struct.pack('>%di' % len(v), *v)
def utf(s):
    b = s.encode('utf-8')           # plain ASCII text, so modified UTF-8 is the same
    return H(len(b)) + b

# ---------------------------------------------------------------- images (.png and .n = PNG)
def png(wd, ht, rgb):
    def chunk(t, d):
        return I(len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    row = b'\0' + bytes(rgb) * wd
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', wd, ht, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * ht, 9)) + chunk(b'IEND', b''))

IMAGES = {  # name: (w, h, rgb)
    'logoqq.png': (120, 60, (40, 80, 160)), 'logo.png': (120, 60, (160, 80, 40)),
    'logo/last.png': (120, 60, (40, 40, 40)), 'title.n': (240, 80, (120, 30, 30)),
    'beijing.n': (240, 320, (20, 20, 60)), 'word24.n': (100, 16, (230, 230, 230)),
    'bg_junying01.n': (240, 320, (30, 60, 30)), 'map.n': (240, 320, (150, 130, 90)),
    'tx_zhaoyun.n': (60, 80, (60, 90, 200)), 'tx_xiuer.n': (60, 80, (200, 90, 160)),
    'tx_lvbu.n': (60, 80, (160, 40, 40)), 'tx_caocao.n': (60, 80, (90, 90, 90)),
}

# ---------------------------------------------------------------- music: one short note and a rest
# 8.5 s a loop: MicroEmulator loops a player by restarting it at each end of track, and a stop
# that meets such a restart is undone, so a short loop would often play on after a stop.
MIDI = (b'MThd' + I(6) + H(0, 1, 96) + b'MTrk' + I(13)
        + bytes([0, 0x90, 60, 64, 96, 0x80, 60, 0, 0x8C, 0x00, 0xFF, 0x2F, 0]))
MUSIC = ['battle2', 'town', 'forest', 'menu', 'win', 'lose']

# ---------------------------------------------------------------- animations (.i)
# Flags 0x80000 (per-frame sizes, which Sprite needs) | 0x200000 (u16 entry count per frame).
# Run-length entries with bitDepth 2: entry = (run-1) << 2 | colour index, run <= 64.
# Palette (ARGB4444): 0 transparent, 1 the colour, 2 a dark edge.
def frame_runs(fw, fh, style):
    """Colour index per pixel, as runs: 'f' filled box with a dark edge, 'b' 2-px outline, 'p' plain."""
    runs = []
    def add(c, n):
        if runs and runs[-1][0] == c: runs[-1][1] += n
        elif n: runs.append([c, n])
    for y in range(fh):
        if style == 'p': add(1, fw); continue
        e = 2 if style == 'b' else 1
        if y < e or y >= fh - e: add(2 if style == 'f' else 1, fw); continue
        c = 1 if style == 'f' else 0
        add(2 if style == 'f' else 1, e); add(c, fw - 2 * e); add(2 if style == 'f' else 1, e)
    out = bytearray()
    for c, n in runs:
        while n > 0:
            k = min(n, 64); out.append((k - 1) << 2 | c); n -= k
    return bytes(out)

def anim(frames):
    """frames: list of (w, h, argb4444, style), all of one colour (bitDepth 2, runs <= 64)."""
    cols = []
    for f in frames:
        if f[2] not in cols: cols.append(f[2])
    assert len(cols) <= 1, 'one colour per .i keeps bitDepth 2'
    data = [frame_runs(fw, fh, st) for fw, fh, c, st in frames]
    edge = (cols[0] & 0xF000) | ((cols[0] & 0x0EEE) >> 1)
    pal = H(0x0000, cols[0], edge, 0x0000)
    return (I(0x80000 | 0x200000) + B(2) + I(sum(map(len, data))) + B(1) + H(4) + pal
            + b''.join(data) + h(len(frames)) + bytes(v for f in frames for v in f[:2])
            + b''.join(H(len(d)) for d in data))

def anim_multi(frames):
    """Frames of different colours: palette index 1+2k is frame k's colour (bitDepth 4, runs <= 16)."""
    cols = [f[2] for f in frames]
    pal = [0]
    for c in cols: pal += [c, (c & 0xF000) | ((c & 0x0EEE) >> 1)]
    data = []
    for k, (fw, fh, c, st) in enumerate(frames):
        out = bytearray()
        for e in frame_runs(fw, fh, st):
            n, ci = (e >> 2) + 1, e & 3
            ci = 0 if ci == 0 else 2 * k + ci
            while n > 0:
                m = min(n, 16); out.append((m - 1) << 4 | ci); n -= m
        data.append(bytes(out))
    return (I(0x80000 | 0x200000) + B(4) + I(sum(map(len, data))) + B(1) + H(len(pal)) + H(*pal)
            + b''.join(data) + h(len(frames)) + bytes(v for f in frames for v in f[:2])
            + b''.join(H(len(d)) for d in data))

# Sprite id -> .i name, box size, ARGB4444 colour, style, anchor, blocks, extras.
# anchor: 't' top-left at the draw point, 'f' feet (box above the point), 'c' centred, 'h' top-centre.
# extras: 'cols' = one frame per colour, block b uses colour b % n (or 'bmap'); 'sizes' = {block: (w, h)}.
# Frame sides are u8 in the .i (per-frame size table), so at most 255 px.
RED, BLUE, PINK, GREY, YEL, WHITE, GREEN = 0xFD33, 0xF36E, 0xFE6C, 0xF999, 0xFFE3, 0xFEEE, 0xF4B4
SPRITES = {
    0: ('actor01', 16, 24, 0xFA85, 'f', 'f'), 1: ('actor02', 16, 24, 0xF8A5, 'f', 'f'),
    2: ('actor03', 16, 24, 0xFA85, 'f', 'f'), 3: ('actor04', 16, 24, 0xF8A5, 'f', 'f'),
    4: ('animal', 16, 16, 0xFB95, 'f', 'f'),
    5: ('mapicon', 14, 14, RED, 'f', 'c', {'cols': [YEL, RED], 'bmap': lambda b: 0 if b == 0 else 1}),
    7: ('house1', 48, 40, 0xF964, 'f', 'f'), 8: ('house2', 48, 40, 0xF964, 'f', 'f'),
    9: ('light', 24, 24, YEL, 'f', 'c'), 10: ('tree', 24, 32, 0xF282, 'f', 'f'),
    11: ('save', 16, 16, 0xF4CF, 'f', 'f'), 12: ('translate', 16, 16, 0xFC4F, 'f', 'f'),
    13: ('shadow', 16, 6, 0x8000, 'p', 'c'),
    28: ('biaoqing', 10, 10, WHITE, 'f', 'f'), 29: ('child', 12, 18, 0xFCA6, 'f', 'f'),
    30: ('lvbu', 16, 24, 0xFA22, 'f', 'f'), 39: ('npc', 16, 24, 0xF6A6, 'f', 'f'),
    40: ('old', 16, 24, 0xFBBB, 'f', 'f'), 41: ('props', 16, 16, 0xFA73, 'f', 'f'),
    42: ('weapon', 12, 12, 0xFCCC, 'f', 'f'), 43: ('woman', 16, 24, 0xFD8A, 'f', 'f'),
    44: ('xiuer', 16, 24, PINK, 'f', 'f'),
    56: ('zhandou_xiuer', 32, 40, PINK, 'f', 'f'), 57: ('zhandou_zhaoyun', 32, 40, BLUE, 'f', 'f'),
    58: ('zhaoyun', 16, 24, BLUE, 'f', 'f'), 59: ('zuoci', 16, 24, 0xF93C, 'f', 'f'),
    60: ('bg01', 100, 30, WHITE, 'b', 't'), 61: ('bg02', 160, 40, WHITE, 'b', 't'),
    62: ('bg03', 180, 100, WHITE, 'b', 't'),
    63: ('bg04', 160, 48, WHITE, 'b', 't', {'sizes': {0: (20, 15), 11: (240, 250), 21: (240, 250), 6: (120, 68)}}),
    66: ('bg07', 200, 60, WHITE, 'b', 't'), 67: ('icon01', 12, 12, YEL, 'f', 't'),
    68: ('icon02', 16, 16, 0, 'f', 't', {'cols': [0xFC84, 0xF8C4, 0xF48C, 0xFCC4]}),
    69: ('num01', 7, 10, WHITE, 'f', 't'), 70: ('word01', 64, 16, WHITE, 'b', 't'),
    77: ('word22', 76, 18, WHITE, 'b', 't'), 78: ('word21', 64, 16, WHITE, 'b', 't'),
    79: ('word23', 120, 20, 0, 'f', 't', {'cols': [RED, 0xFF83, YEL, GREEN, 0xF4CC, BLUE, 0xFA5D]}),
    80: ('zhandou_bg01', 110, 100, WHITE, 'b', 't'),
    83: ('zhandou_icon', 36, 30, 0, 'f', 't', {'cols': [GREY, YEL], 'bmap': lambda b: 1 if b >= 6 else 0}),
    84: ('zhandou_num', 8, 10, WHITE, 'f', 't'), 85: ('zhandou_num_up', 8, 10, GREEN, 'f', 't'),
    86: ('lv_num', 7, 10, YEL, 'f', 't'), 87: ('diandi', 10, 10, YEL, 'f', 't'),
    88: ('title_di', 240, 36, WHITE, 'b', 'h'),
}
for i in range(31, 39):
    SPRITES[i] = ('man' if i == 31 else 'man%02d' % (i - 31), 16, 24, 0xF000 | (0x6A5 + 0x111 * (i - 31)), 'f', 'f')
for i, n in enumerate(['daoshi', 'dianwei', 'dongzhuo', 'guihuo', 'huaxiong', 'kulou', 'lang', 'lvbu',
                       'wenguan', 'wujiang', 'xiong']):
    SPRITES[45 + i] = ('zhandou_' + n, 32, 40, RED, 'f', 'f')
for i in range(14):
    if i != 3:
        SPRITES[14 + i] = ('s%02d' % i, 24, 24, 0xFFA3, 'f', 'c')
for i, n in [(71, 'word02'), (72, 'word03'), (73, 'word04'), (74, 'word05'), (75, 'word06'), (76, 'word07')]:
    SPRITES[i] = (n, 64, 16, WHITE, 'b', 't')
NSPR, NBLOCKS, NSEQ = 90, 40, 16   # ids 6, 17, 64, 65, 81, 82, 89 have no .i: blocks without pieces

def sprite_parts(spec):
    """Returns (.i bytes, block -> (frame, dx, dy)) for one sprite spec."""
    name, fw, fh, col, st, anc = spec[:6]
    ex = spec[6] if len(spec) > 6 else {}
    off = lambda a, b: {'t': (0, 0), 'f': (-a // 2, -b), 'c': (-a // 2, -b // 2), 'h': (-a // 2, 0)}[anc]
    if 'cols' in ex:
        frames = [(fw, fh, c, st) for c in ex['cols']]
        bmap = ex.get('bmap', lambda b: b % len(frames))
        data = anim_multi(frames)
        blocks = [(bmap(b),) + off(fw, fh) for b in range(NBLOCKS)]
    else:
        sizes = ex.get('sizes', {})
        frames = [(fw, fh, col, st)] + [(a, b, col, st) for a, b in sizes.values()]
        blocks = [(0,) + off(fw, fh)] * NBLOCKS
        for k, (blk, (a, b)) in enumerate(sizes.items()):
            blocks[blk] = (k + 1,) + off(a, b)
        data = anim(frames)
    return data, blocks, (fw, fh) + off(fw, fh)

def sprite_record(blocks, box):
    """Sprite.load: flags, u16, no tile rects, blocks of one piece each, sequences, one rect."""
    r = I(0) + H(0) + H(0) + H(NBLOCKS) + H(sum(1 for b in blocks if b))
    for b in blocks:
        r += B(0, 1) + bytes([b[0] & 255, b[0] >> 8]) + h(b[1], b[2]) if b else B(0, 0)
    # sequence a: two frames of block a, 6 ticks each (Actor.animate / Hud.update)
    r += H(NSEQ) + b''.join(B(2) + bytes([a, 6, a, 6]) + B(0) for a in range(NSEQ))
    return r + B(0) + I(box[2], box[3], box[0], box[1])

def write_sprites():
    heads, recs = b'', b''
    for sid in range(NSPR):
        spec = SPRITES.get(sid)
        if spec:
            data, blocks, box = sprite_parts(spec)
            w(spec[0] + '.i', data)
        else:
            blocks, box = [None] * NBLOCKS, (0, 0, 0, 0)
        rec = sprite_record(blocks, box)
        heads += B(0) + struct.pack('>q', 0)
        recs += H(len(rec)) + rec
    w('a.bin', H(NSPR) + heads + recs)

# ---------------------------------------------------------------- strings (/s.bin)
def names():
    n = ['Text %d' % i for i in range(300)]
    for i in range(40):                       # item i: name 2i, description 2i+1
        n[2 * i], n[2 * i + 1] = 'Item %d' % i, 'About item %d' % i
    n[78], n[79] = 'Coins', 'Money'           # money's reward marker is 39 (SaveManager.recordItemEvent)
    for i in range(10): n[108 + i] = 'Tip %d: walk with the arrow keys.' % (i + 1)
    n[93], n[94], n[226] = 'New quest: ', 'Quest done: ', 'Loading...'
    for i in range(145, 195): n[i] = 'Skill %d' % (i - 145)
    for i in range(276, 282): n[i] = 'Place %d' % (i - 276)
    return n

def write_strings():
    nm = names()
    body = b''.join(utf(s) for s in nm)
    desc = utf('..Text')
    info = b''.join(utf('Map %d' % i) for i in range(50))
    w('s.bin', h(len(nm)) + I(len(body)) + body + h(1) + I(len(desc)) + desc + h(50) + info)

# ---------------------------------------------------------------- maps (/p<map>.bin)
TILE, WALL, GROUND = 20, 10, 0   # terrain: 10 blocks (Actor.WALL), anything else walks
def write_map(mid, wd, ht, rocks, lines):
    """Layer 0: tile 0 ground, 1 wall; layer 1: all 127 (empty); layer 2: terrain codes."""
    solid = lambda x, y: x in (0, wd - 1) or y in (0, ht - 1) or (x, y) in rocks
    cells = [(x, y) for y in range(ht) for x in range(wd)]
    l0 = bytes(1 if solid(x, y) else 0 for x, y in cells)
    l1 = bytes([127] * (wd * ht))
    l2 = bytes(WALL if solid(x, y) else GROUND for x, y in cells)
    hdr = h(wd, ht) + B(TILE, TILE)
    body = B(3) + b''.join(hdr + l for l in (l0, l1, l2))
    w('p%d.bin' % mid, body + h(len(lines)) + b''.join(utf(s) for s in lines) + utf('tile_a') + utf('tile_b'))

def rect_rocks(x0, y0, x1, y1):
    return {(x, y) for x in range(x0, x1 + 1) for y in range(y0, y1 + 1)}

# ---------------------------------------------------------------- /c.bin
# Script actor record (Actor.java header): u16 n=16, u16 animId, s32 flags, s16 x, s16 y,
# u8 action, u8 attr (1 faces left, 2 enemy), s16 left, top, right, bottom (activation rectangle).
# flags: 8 activate when in view, 16 always active, 32 keep active.
def actor(anim_id, flags, x, y, action=1, attr=0, rect=None):
    l, t, r, b = rect or (x - 16, y - 32, x + 16, y + 8)
    return H(16, anim_id) + I(flags) + h(x, y) + B(action, attr) + h(l, t, r, b)

def point(t, x, y, action=255, attr=0):   # 9-byte cut-scene path point
    return h(t) + bytes([action, attr]) + h(x, y) + B(0)

def script(duration, slots):               # slots: [(actorId, [points])]
    return h(duration) + B(len(slots)) + b''.join(h(a) + B(len(p)) + b''.join(p) for a, p in slots)

# Trigger steps (Step.java): (type, arg1, arg2, arg3, arg4, arg5); conditions (Node.java):
# (type, arg1, arg2, arg4, flag). See README's "Map script codes" and Step.java / Node.java.
def dialogue(a, b): return (0, 0, 0, 0, a, b)
def cutscene(k): return (1, k, 0, 0)
def battle(): return (2, 0, 0, 0)
def goto_map(m, x, y, face=2): return (3, m, face, 0, x, y)
def quest(k, mode): return (4, k, mode, 0)         # mode 1 accept, 2 hand in
def give(item, n): return (5, item, 0, 0, n)
def set_flag(k, v): return (6, k, 0, 0, v)
def full_game(): return (7, 0, 0, 0)
def shop(stock): return (8, stock, 0, 0)            # stock 0 arms and armour, 1 remedies
def save(): return (9, 0, 0, 0)
def join(): return (10, 0, 0, 0)                   # the partner joins the party
def if_flag(k, v, at_least=0, neg=False): return (0, k, at_least, v, neg)
def if_quest(k, v, at_least=0, neg=False): return (1, k, at_least, v, neg)

def step(s):
    extra = s[4:]
    return B(*s[:4]) + B(0, len(extra)) + (I(*extra) if extra else b'') + B(0)

def cond(c):
    return B(c[0], c[1], c[2], 0, 0, 1) + h(c[3]) + B(1 if c[4] else 0)

def trigger(steps, conds=(), locked=True, enabled=False):
    # enabled, repeat, once, locked; locked arms the trigger every time its region wakes, enabled
    # arms the next trigger of the region each frame this one is called (done or not)
    return (B(1 if enabled else 0, 0, 1, 1 if locked else 0) + B(len(steps)) + b''.join(map(step, steps))
            + B(len(conds)) + b''.join(map(cond, conds)))

def region(x, y, wd, ht, triggers):
    # Wakes while it overlaps the camera. A zero-size one overlaps nothing, so it is stored
    # 'triggered' (stays awake) and runs anywhere on the map.
    return h(0, 0) + B(1 if wd == 0 else 0) + h(x, y, wd, ht) + B(0) + h(len(triggers)) + b''.join(triggers)

def quest_rec(title, text, conds, effects):
    # conds: (type, group, param or item-id text, goal); effects: (kind, param, value)
    r = utf(title) + utf(text) + B(0) + h(len(conds))
    for t, g, p, goal in conds:
        r += h(t, g) + (utf(str(p)) if t == 2 else h(p)) + h(goal)
    return r + h(len(effects)) + b''.join(h(*e) for e in effects)

def map_block(actors, scripts, regions, quests, flags=8):
    sd = H(len(actors)) + b''.join(actors) + B(len(scripts)) + b''.join(scripts)
    return (H(0) + I(len(sd)) + sd + h(flags) + h(len(regions)) + b''.join(regions)
            + h(len(quests)) + b''.join(quests))

NMAPS = 50
def write_cbin(blocks):
    """blocks: {map id: block}; maps without a block share map 0's (offset 0)."""
    order = sorted(blocks)
    assert order[0] == 0
    pos, at = {}, 0
    for m in order:
        pos[m] = at; at += len(blocks[m])
    table = b''.join(I(pos.get(m, 0)) for m in range(1, NMAPS + 1))
    w('c.bin', H(NMAPS) + table + b''.join(blocks[m] for m in order))

# ---------------------------------------------------------------- the two maps
START, HERB, FLAG_START = (100, 100), 5, 2   # flag 1 is the extra purchase's (onItemAction 8)
FLAG_KIT, TRADER_KIT = 3, [(41, 3000), (20, 1), (21, 1), (25, 1), (6, 2)]   # item ids as Step 5 takes them
FLAG_SHOP, FLAG_MERCHANT, FLAG_SAVE = 4, 5, 6   # set while the hero has not left the place (visit)
FIELD = 1                                   # second map; the world map also sends to maps 0-4

def map47():
    lines = ['..Welcome to the village.', '[1I should look around.',
             '..Elder: Please bring me a herb.', '[1I will find one.',
             '..You found a herb.', '..Elder: Thank you! Take these coins.',
             '..Merchant: Do you want the full game?', '..Bandits attack!',
             '..Someone runs past.', '..The road leads out of the village.',
             '..Trader: New in the village? Take these to start.', '..Trader: Buy or sell?',
             '[2I will come with you.']
    write_map(47, 24, 32, rect_rocks(8, 8, 9, 9) | rect_rocks(15, 14, 17, 14) | rect_rocks(4, 20, 6, 21), lines)
    acts = [actor(40, 8, 160, 130),                       # 0 elder
            actor(39, 8, 400, 130),                       # 1 merchant
            actor(33, 8, 400, 430, 1, 2),                 # 2 bandit: touching him starts a battle
            actor(32, 8, 60, 380),                        # 3 runner in the cut-scene
            actor(89, 0, 120, 300, 0, 0, (0, 0, 480, 640)),  # 4 camera leader (sprite 89 draws nothing)
            actor(41, 8, 80, 560),                        # 5 herb bush
            actor(31, 8, 300, 60)]                        # 6 trader
    scr = [script(60, [(4, [point(0, 120, 300), point(30, 200, 380), point(60, 200, 380)]),
                       (3, [point(0, 60, 380, 2), point(50, 220, 380, 2)])])]
    # A new game spawns the hero at (0, 0) (MapCursor is reset), inside the wall border. Region 0
    # runs once: it opens world-map locations 0, 3 and 4 (flag 0 = 12; 1 needs 15, 2 needs 16) and
    # re-enters map 47 at START. Handing in the herb opens them all.
    # The elder's region is 400 px above the bush's, so the lagging camera never holds both and
    # the herb is seen ready (quest cell 4) before it is handed in.
    started = if_flag(FLAG_START, 1)
    regs = [region(0, 0, 0, 0, [trigger([set_flag(FLAG_START, 1), set_flag(0, 12),
                                                  goto_map(47, START[0], START[1], 2)],
                                        [if_flag(FLAG_START, 0)])]),
            region(140, 100, 40, 40, [trigger([dialogue(0, 3), quest(0, 1)], [started]),
                                      trigger([dialogue(5, 5), quest(0, 2), set_flag(0, 16), join(), dialogue(12, 12)],
                                              [if_quest(0, 4)])]),
            region(60, 540, 40, 40, [trigger([dialogue(4, 4), give(HERB, 1)], [if_quest(0, 1)])]),
            region(380, 110, 40, 40, visit(FLAG_MERCHANT, [dialogue(6, 6), full_game()])),
            region(200, 340, 40, 20, [trigger([cutscene(0), dialogue(8, 8)], [started])]),
            region(380, 400, 40, 40, [trigger([dialogue(7, 7), battle()], [started])]),
            # The trader (woken walking right from the start) gives a starting kit once, then runs
            # the remedies shop on every visit: money, sword (20) and its better tier (21), armour
            # (25), pills (6).
            region(280, 20, 40, 20, [trigger([dialogue(10, 10)] + [give(i, n) for i, n in TRADER_KIT]
                                             + [set_flag(FLAG_KIT, 1)], [started, if_flag(FLAG_KIT, 0)])]
                   + visit(FLAG_SHOP, [dialogue(11, 11), shop(1)], [if_flag(FLAG_KIT, 1)])),
            # The left edge: seen while the camera is at the map's left (hero x < 140), when neither
            # the trader (x > 160) nor the merchant is.
            region(0, 0, 20, 640, away(FLAG_SHOP, FLAG_MERCHANT)),
            region(220, 600, 40, 20, again([dialogue(9, 9), goto_map(FIELD, 300, 560, 1)]))]   # last
    q = [quest_rec('The herb', 'Bring the elder a herb.', [(2, 2, HERB, 1)], [(0, 41, 50)])]
    return map_block(acts, scr, regs, q)

def field(mid):
    write_map(mid, 30, 32, rect_rocks(10, 10, 12, 11) | rect_rocks(20, 18, 21, 22),
              ['..Map %d: a quiet field.' % mid, '..The road back to the village.'])

def field_block():
    # Back on map 47 out of sight of its exit (the camera reaches 120 px below the hero); a save
    # point left of where the village road arrives (300, 560), seen while the hero is left of
    # x 200, and a strip seen while he is right of x 220, which opens it again.
    regs = [region(280, 20, 40, 20, again([dialogue(1, 1), goto_map(47, 240, 440, 1)])),
            region(40, 520, 40, 40, visit(FLAG_SAVE, [save()])),
            region(340, 400, 20, 240, away(FLAG_SAVE))]
    return map_block([actor(4, 8, 200, 300), actor(11, 8, 60, 560)], [], regs, [])

def again(steps, conds=()):
    """A trigger run once is done for good; a guard that never completes (its condition held only
    before the start region ran) and is enabled re-arms it each frame the region is awake."""
    return [trigger([], [if_flag(FLAG_START, 0)], enabled=True),
            trigger(steps, [if_flag(FLAG_START, 1)] + list(conds))]

def visit(flag, steps, conds=()):
    """Runs once each time the hero comes back: re-armed, but held shut by its flag, which it sets
    first (so a save made there holds it) and which an away region out of its sight clears."""
    return again([set_flag(flag, 1)] + steps, [if_flag(flag, 0)] + list(conds))

def away(*flags):
    return again([set_flag(f, 0) for f in flags])

def main():
    for name, (a, b, c) in IMAGES.items():
        w(name, png(a, b, c))
    for m in MUSIC:
        w(m + '.mid', MIDI)
    write_strings()
    write_sprites()
    w('tile_a.i', anim_multi([(TILE, TILE, 0xF6B5, 'p'), (TILE, TILE, 0xF888, 'f')]))  # 0 ground, 1 wall
    w('tile_b.i', anim([(TILE, TILE, 0x8000, 'p')]))                                   # unused overlay
    for m in range(5):
        field(m)
    write_cbin({0: field_block(), 47: map47()})

if __name__ == '__main__':
    main()
