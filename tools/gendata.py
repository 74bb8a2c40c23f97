#!/usr/bin/env python3
"""Writes the game's data and placeholder art into src/main/resources, laid out as the game's own
loaders read them (GameScreen.loadConfig, loadStrings, loadSheets, loadTrackData, Camera.loadLevel).
The images are blank placeholders of the sizes the code needs. Run from the project's root."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')
CHUNKS = 74          # chunk ids 0..73, one per GameScreen.mapNames entry
IMAGE_SLOTS = 17     # each can be preloaded per chunk


def png(w, h, rgba):
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def sheet(image, sizes, anims=None):
    """A sprite sheet whose animation i shows one frame of region sizes[i] (w, h, dx, dy)."""
    regions = sorted(set(s[:2] for s in sizes))
    out = struct.pack('>hh', image, len(regions))
    for w, h in regions:
        out += struct.pack('>hhhh', 0, 0, w, h)
    out += struct.pack('>h', len(sizes))
    for w, h, dx, dy in sizes:
        out += bytes([1, 0, 0]) + struct.pack('<Hbb', regions.index((w, h)), dx, dy)
    out += bytes([1]) + struct.pack('>bbbb', 0, 0, 8, 8)
    anims = anims or [[(i, 4)] for i in range(len(sizes))]
    out += struct.pack('>h', len(anims))
    for frames in anims:
        out += bytes([len(frames), 0]) + b''.join(bytes([f, d]) for f, d in frames)
    out += bytes([1]) + struct.pack('>hhhh', 0, 0, 0, 0)
    return out, max(w for w, h, dx, dy in sizes), max(h for w, h, dx, dy in sizes)


def ui_sizes():
    s = [(10, 10, 0, 0)] * 90
    for i, size in {6: (20, 20), 7: (40, 14), 8: (80, 24), 9: (20, 20), 10: (20, 20), 11: (20, 20),
                    12: (20, 20), 13: (100, 16), 14: (12, 20), 15: (12, 20), 17: (24, 24),
                    18: (24, 24), 38: (12, 12), 39: (12, 12), 50: (32, 32), 54: (100, 100),
                    58: (30, 10), 60: (8, 8), 61: (8, 8), 62: (10, 10), 78: (40, 16),
                    85: (32, 32), 86: (32, 32), 87: (32, 32), 88: (32, 32)}.items():
        s[i] = size + (0, 0)
    for i in range(40, 50):
        s[i] = (30, 30, 0, 0)
    for i in list(range(67, 72)) + [82, 83, 84]:
        s[i] = (6, 6, 0, 0)
    return s


def icon_sizes():
    s = [(16, 16, 0, 0)] * 80
    s[18] = s[34] = (20, 20, 0, 0)
    s[72] = (24, 24, 0, 0)
    return s


# --- strings (GameScreen.names); indices are fixed because the tables name them ---
S = {0: '新游戏', 1: '继续游戏', 2: '音乐', 3: '帮助', 4: '关于', 5: '更多游戏', 6: '退出游戏',
     7: '开', 8: '关', 10: '保存进度', 11: '读取进度', 12: '音乐', 13: '帮助', 14: '返回标题',
     16: '返回', 17: '确定', 18: '更多精彩游戏，尽在游戏频道', 20: '是否读取游戏存档？',
     21: '是否返回标题画面？', 22: '是否保存游戏进度？', 23: '取消', 24: '是', 25: '否',
     29: '是否开启游戏音乐？',
     30: '方向键行走，确定键对话与调查。+左软键打开角色菜单，右软键打开系统菜单。+星号键开关遇敌。',
     31: '一款角色扮演游戏。',
     34: '装备', 35: '卸下', 36: '使用', 37: '购买', 38: '出售',
     39: '攻击', 40: '技能', 41: '物品', 43: '逃跑',
     44: '杂货店', 45: '兵器铺', 46: '药铺', 47: '贩卖', 48: '锻造',
     50: '韩湘子', 51: '何仙姑', 52: '野狼', 53: '蛇妖'}
ITEMS = [('木剑', '普通的木剑。'), ('布帽', '普通的布帽。'), ('布衣', '普通的布衣。'),
         ('草鞋', '普通的草鞋。'), ('青钢剑', '锋利的宝剑，五级可用。'), ('银钗', '女子的银钗。'),
         ('止血草', '恢复五十点体力。'), ('回气丹', '恢复三十点真气。'), ('大还丹', '恢复一半体力与真气。'),
         ('回春露', '全队恢复三十点体力。'), ('剑诀', '学会剑气。'), ('荷花诀', '学会荷花诀。'),
         ('红宝石', '锻造一阶法宝所需。'), ('蓝宝石', '锻造二阶法宝所需。'), ('紫宝石', '锻造三阶法宝所需。'),
         ('玉笛', '韩湘子的法宝。'), ('玉笛二阶', '二阶法宝。'), ('玉笛三阶', '三阶法宝。'), ('玉笛四阶', '四阶法宝。'),
         ('荷花', '何仙姑的法宝。'), ('荷花二阶', '二阶法宝。'), ('荷花三阶', '三阶法宝。'), ('荷花四阶', '四阶法宝。'),
         ('灭世丹', '战斗中消灭一切敌人。'), ('金钥匙', '可以打开宝箱。')]
for i, (n, d) in enumerate(ITEMS):
    S[100 + 2 * i], S[101 + 2 * i] = n, d
SKILLS = [('剑气', '剑气伤敌。'), ('回春术', '恢复同伴体力。'), ('狂风诀', '狂风伤及全部敌人。'),
          ('毒牙', '蛇妖的毒牙。'), ('荷花诀', '荷花伤敌。')]
for i, (n, d) in enumerate(SKILLS):
    S[150 + 2 * i], S[151 + 2 * i] = n, d
S.update({200: '老者：年轻人，近来妖孽四起，出门要小心。', 201: '韩湘子：多谢老人家提醒。',
          202: '老者：去长安城外看看吧。', 203: '仙姑：湘子，你要去哪里？', 204: '韩湘子：我去城外降妖。',
          205: '村长：城外有妖怪作乱，请你去除掉它们。', 206: '韩湘子：包在我身上。',
          370: '除妖', 371: '村长托你除掉城外的妖怪。'})
NAMES = [S.get(i, '') for i in range(max(S) + 1)]


def strings():
    out = struct.pack('>H', len(NAMES))
    for s in NAMES:
        out += struct.pack('>H', len(s)) + s.encode('utf-16-be')
    return out


# --- sheets: index in GameScreen.sheets, image slot, sizes ---
CHAR = [(16, 24, -8, -22)] * 13
SHEETS = [(1, [(12, 12, 0, 0)]), (2, ui_sizes()), (3, icon_sizes()),
          (4, [(16, 16, 0, 0), (120, 8, 0, 0), (120, 8, 0, 0), (16, 16, 0, 0)]),
          (5, [(48, 64, 0, 0)] * 4), (6, [(16, 16, 0, 0)] * 3), (7, CHAR),
          (8, [(16, 24, 0, 0), (4, 4, 0, 0), (4, 4, 0, 0)]), (9, [(16, 16, 0, 0)] * 3)]
# Cursor ids: id -> (sheet, track)
IDS = {1: 6, 2: 6, 10: 6, 11: 6, 12: 6, 13: 6, 14: 6, 30: 6, 31: 6, 5: 3, 71: 7, 112: 7, 114: 8,
       113: 1, 93: 2, 100: 4, 101: 4, 102: 4, 103: 4, 104: 4, 120: 5}
PRELOAD_SLOTS = [5, 6, 7]


def cfg():
    out = struct.pack('>bbb', len(SHEETS), IMAGE_SLOTS, CHUNKS)
    bits = [0] * ((IMAGE_SLOTS * CHUNKS + 31) // 32)
    for slot in PRELOAD_SLOTS:
        for chunk in range(CHUNKS):
            b = slot * CHUNKS + chunk
            bits[b >> 5] |= 1 << (b & 31)
    out += b''.join(struct.pack('>i', w - (1 << 32) if w >= 1 << 31 else w) for w in bits)
    out += bytes([len(IDS)]) + b''.join(struct.pack('>BBb', i, s, -1) for i, s in sorted(IDS.items()))
    out += bytes([0, 0, 0]) + struct.pack('>hhhh', 0, 0, 256, 256)
    out += bytes([6]) + b''.join(struct.pack('>HHHHH', 4, 0, 1, ord(' '), 0) for _ in range(6))
    return out


def midi(length):
    """A silent one-track MIDI file of exactly length bytes, padded by a text event."""
    text = length - 14 - 8 - 9
    track = b'\0\xff\x01' + bytes([0x80 | (text >> 7), text & 0x7f]) + b' ' * text + b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def level(w, h, start, exits, npcs, rate, groups, walls=()):
    cells = bytearray(w * h)
    for y in range(h):
        for x in range(w):
            edge = x in (0, w - 1) or y in (0, h - 1)
            cells[y * w + x] = 0x81 if edge or (x, y) in walls else 0
    for x, y, target, dx, dy in exits:
        cells[y * w + x] = 2
    out = bytes([120, w, h]) + bytes(cells) + bytes(start)
    out += bytes([len(exits)]) + b''.join(struct.pack('>BBbBB', *e) for e in exits)
    out += bytes([len(npcs)]) + b''.join(struct.pack('>BBBBBbB', *n) for n in npcs)
    out += bytes([rate, len(groups)]) + b''.join(bytes([len(g)] + g) for g in groups)
    return out


def main():
    os.makedirs(OUT, exist_ok=True)
    def put(name, data):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    put('cfg', cfg())
    put('p.jsc', strings())
    sheets = b''
    for i, (image, sizes) in enumerate(SHEETS):
        data, w, h = sheet(image, sizes)
        sheets += data
        put('c%d' % image, png(w, h, (90 + 20 * i, 110, 140 - 10 * i, 255)))
    put('a', sheets)
    put('s.jsc', struct.pack('>Hi', 5, 0) + b''.join(midi(n) for n in (1529, 5404, 691, 3706, 659)))
    put('border.png', png(320, 240, (0, 0, 0, 0)))
    put('fengmian.png', png(240, 240, (40, 60, 90, 255)))
    put('128128.png', png(128, 128, (120, 90, 60, 255)))
    put('g2', png(16, 16, (200, 200, 200, 255)))
    put('g3', png(48, 40, (60, 120, 60, 255)))
    # chunk 4: the start house. NPCs: id, tile, type (95 talk, 97 chest, other script), script,
    # shop kind (-1 none), value (task, chest item or shop group).
    put('l4', level(15, 15, (7, 7), [(14, 7, 1, 1, 7), (7, 14, 5, 7, 1)],
                    [(10, 4, 4, 96, 0, -1, 0), (11, 10, 4, 96, 1, -1, 0), (13, 3, 11, 97, 0, -1, 105),
                     (12, 11, 11, 95, 2, -1, 0)], 0, [], walls=[(5, 9), (6, 9), (7, 9)]))
    put('l1', level(20, 15, (2, 7), [(0, 7, 4, 13, 7)],
                    [(14, 5, 3, 95, 0, 0, 0), (14, 8, 3, 95, 0, 3, 0), (14, 11, 3, 95, 0, 4, 0)],
                    12, [[2], [2, 3]]))
    put('l5', level(12, 12, (6, 2), [(6, 0, 4, 7, 13)], [], 0, []))


if __name__ == '__main__':
    main()
