#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: blank placeholder images (one flat colour
each, sized as the code cuts them), the packed .bin files at the offsets that GameData and the
code name, and silent MIDI tracks. Run from the project's root: python3 tools/resources.py"""
import os
import struct
import zlib

OUT = os.path.join('src', 'main', 'resources')


def png(width, height, rgb):
    """A PNG of one flat colour."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes(rgb) * width
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height, 9))
            + chunk(b'IEND', b''))


def pack(entries):
    """A packed file: at each offset a 4-byte big-endian length, then the PNG bytes."""
    data = bytearray()
    for offset, image in sorted(entries.items()):
        assert len(data) <= offset, 'entry at %d overlaps the one before' % offset
        data += b'\0' * (offset - len(data))
        data += struct.pack('>I', len(image)) + image
    return bytes(data)


def write(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


# A silent type-0 MIDI file: a program change, a rest and the end of the track.
SILENT_MIDI = bytes.fromhex('4D546864000000060000000100604D54726B0000000800C0008360FF2F00')

GREY = (128, 128, 128)


def sprite(width, height, animations=7):
    """A .sprite file as Sprite2 reads it: one source rectangle the size of the sheet, one frame
    that draws it, and the given number of animations, each showing that frame."""
    data = struct.pack('>ibb', 0, 0, 0)
    data += struct.pack('>i', 1) + struct.pack('>4i', 0, 0, width, height)
    data += struct.pack('>i', 1) + struct.pack('>3i', 1, 0, 0) + struct.pack('>4i', 0, 0, 0, 0)
    data += struct.pack('>4i', 0, 0, 0, 0)
    data += struct.pack('>i', animations)
    for _ in range(animations):
        data += struct.pack('>ibii', 1, 0, 0, 0)
    return data


def utf(text):
    """A string as DataOutputStream.writeUTF writes it (plain UTF-8 for the text used here)."""
    raw = text.encode('utf-8')
    return struct.pack('>H', len(raw)) + raw


# Stage width and height in tiles. Every map is open floor (ground 0, drawn as the black
# background) with a 2x2 wall block of tile 5 at columns 26-27, rows 22-23, away from every
# place the code puts anything.
SIZE = 30
WALL = 5
# Exit markers on the edges: 1 top, 2 bottom, 3 left, 4 right, each six cells long in the middle.
MARKERS = {1: [(0, c) for c in range(12, 18)], 2: [(SIZE - 1, c) for c in range(12, 18)],
           3: [(r, 0) for r in range(12, 18)], 4: [(r, SIZE - 1) for r in range(12, 18)]}
# The markers each stage handles in MapScene.checkExits. Stages 11 and 33 handle marker 1 at the
# top and the bottom edge; stage 41 refuses 1 and 3.
EXITS = {0: [4], 1: [3, 4], 2: [3, 4], 3: [1, 2], 4: [1, 3, 4], 5: [2, 3], 6: [1, 2, 3], 7: [1, 2],
         8: [1, 4], 9: [3, 4], 10: [2, 4], 11: [1], 12: [1, 2], 13: [2, 4], 14: [1, 3], 15: [1, 2],
         16: [1, 2], 17: [1, 2], 18: [2], 19: [1, 2], 20: [2, 3, 4], 21: [3, 4], 22: [4], 23: [3],
         24: [3, 4], 25: [1, 3], 26: [1, 2], 27: [1, 2], 28: [2, 4], 29: [3, 4], 30: [2, 3],
         31: [1, 2], 32: [1, 2], 33: [1], 34: [1, 2], 35: [2, 4], 36: [1, 3], 37: [1, 2], 38: [2],
         39: [4], 40: [], 41: [1, 3]}


def stage_map(stage):
    top = [[0] * SIZE for _ in range(SIZE)]
    for marker in EXITS[stage]:
        for row, col in MARKERS[marker]:
            top[row][col] = marker
    if stage in (11, 33):
        for row, col in MARKERS[2]:
            top[row][col] = 1
    for row in (22, 23):
        for col in (26, 27):
            top[row][col] = WALL
    data = struct.pack('>ii', SIZE, SIZE) + bytes(SIZE * SIZE)
    return data + bytes(cell for line in top for cell in line)


# Tips shown while a stage loads, one of 30 at random.
TIPS = [
    '按5攻击，按住5蓄力。', '数字键0切换蓄力技能。', '7、9、*、#键是爆发技能。', '1、3键使用快捷栏中的道具。',
    '左软键打开系统菜单，可以保存进度。', '右软键打开属性菜单。', '升级后可以在属性菜单里加点。', '打败妖怪可能掉落金子和魂魄。',
    '魂魄可以用来修炼技能。', '乾坤盒要用金钥匙打开。', '金钥匙可以在寿仙处买到。', '福神用魂魄换装备。',
    '甩卖的商人那里能买到丹药。', '真气不够时不能使用技能。', '装备头饰、服装和鞋子可以提高防御。', '物品栏最多放30件物品。',
    '走到地图边缘的箭头处可以去别的地方。', '闪避技能越高，越容易躲开攻击。', '反击技能让攻击有机会追加一击。', '聚气技能让蓄力更快。',
    '金刚护体时普通攻击更强。', '法球绕身旋转，靠近的敌人会受伤。', '记得经常保存进度。', '打不过时先去别处练练级。',
    '花妖会远远地射出子弹。', '夜叉会朝你发射火球。', '火窟会向八个方向喷火。', '骷髅洞里的妖怪很厉害。',
    '龙宫要有机票才能进去。', '师父还在等着你，快去西天吧。']


ACTIONS = ['WAIT', 'LINE', 'PLAY', 'PAN', 'SHAKE', 'GUANYIN', 'STAGE', 'NEXT', 'CHAPTER', 'BOSS', 'STRIKE']
HERE = os.path.dirname(os.path.abspath(__file__))


def rows(name):
    """The tab-separated rows of a table beside this script."""
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        return [line.rstrip('\n').split('\t') for line in f if line.strip()]


def story():
    """/script/story.s: for progressSteps[0], then [1], a count and one entry per step: action,
    speaker, three numbers and a line."""
    data = b''
    for name in ('story0.tsv', 'story1.tsv'):
        table = rows(name)
        data += struct.pack('>h', len(table))
        for step, (number, action, speaker, a, b, c, text) in enumerate(table):
            assert int(number) == step, name + ' skips step %d' % step
            data += struct.pack('>bbhhh', ACTIONS.index(action), int(speaker), int(a), int(b), int(c)) + utf(text)
    return data


def conversations():
    """/script/<file> for each NPC: conversations in order, each a count of lines, then each
    line's speaker and text."""
    files = {}
    for file, number, speaker, text in rows('npc.tsv'):
        talks = files.setdefault(file, [])
        if int(number) == len(talks):
            talks.append([])
        talks[int(number)].append(struct.pack('>b', int(speaker)) + utf(text))
    return {file: b''.join(struct.pack('>b', len(lines)) + b''.join(lines) for lines in talks)
            for file, talks in files.items()}


def main():
    write('/logo/logo1.png', png(120, 60, (200, 40, 40)))
    write('/menu/main.png', png(240, 320, (40, 60, 120)))
    write('/menu/title.png', png(228, 80, (220, 180, 40)))
    write('/menu/hero.png', png(80, 120, (180, 90, 30)))
    write('/menu/cloud.png', png(120, 28, (230, 230, 230)))
    # Seven labels stacked, 16 px each.
    write('/menu/menu_letter.png', png(64, 112, (200, 30, 30)))
    # Two 19x12 arrows side by side.
    write('/menu/arrow.png', png(38, 12, (250, 220, 50)))
    # Two 14x12 soft-key icons: yes, then no.
    write('/tool/yes_no.png', png(28, 12, (250, 250, 250)))
    # Ten digits 8 px apart, 9 px high.
    write('/tool/bloodnum.png', png(80, 9, (250, 60, 60)))
    # Three 15x15 talk-icon frames.
    write('/ui/talk.png', png(45, 15, (255, 255, 255)))
    # GameData.binFiles[1] at binOffsets[3]: four 11x11 arrows.
    write('/tool/arrow.bin', pack({0: png(44, 11, (250, 220, 50))}))
    for name in ('menu', 'normal', 'boss'):
        write('/music/%s.mid' % name, SILENT_MIDI)

    # GameData.resourcePaths[0]: four strips of five 16x16 tiles at tileStripOffsets: caves, sea,
    # open country, towns.
    write('/map/tile.bin', pack({0: png(80, 16, (110, 90, 70)), 1024: png(80, 16, (40, 90, 160)),
                                 2048: png(80, 16, (60, 130, 50)), 3072: png(80, 16, (150, 110, 60))}))
    for stage in range(42):
        write('/map/%d.map' % stage, stage_map(stage))

    # GameData.resourcePaths[2] at uiImageOffsets: the digits (8x12 each), 16 item icons and 12 skill
    # icons (16x16 each), the quest icon, the menu cursor, the shop background and the emotion
    # strip (five 17x18 cells).
    write('/ui/ui.bin', pack({0: png(80, 12, (250, 250, 250)), 1024: png(256, 16, (200, 160, 60)),
                              2048: png(192, 16, (90, 160, 220)), 3072: png(14, 12, (230, 200, 60)),
                              4096: png(18, 18, (250, 250, 120)), 5120: png(240, 320, (70, 50, 40)),
                              6144: png(85, 18, (255, 255, 255))}))
    # The hero's skill images at the offsets Hero reads, the pickup strip (three 17x17 frames) and
    # the signpost.
    write('/obj/ta.bin', pack({502: png(51, 17, (250, 210, 40)), 716: png(16, 21, (140, 100, 50)),
                               947: png(48, 24, (120, 200, 255)), 1291: png(50, 26, (255, 230, 120)),
                               1800: png(120, 40, (255, 120, 40)), 3092: png(48, 18, (230, 230, 255))}))
    write('/obj/ye.bin', pack({0: png(24, 16, (40, 110, 40)), 1474: png(24, 32, (30, 90, 30))}))
    write('/obj/house.bin', pack({0: png(110, 64, (150, 80, 50))}))
    write('/obj/dong.bin', pack({0: png(8, 8, (120, 120, 120)), 1303: png(8, 8, (160, 140, 100))}))
    write('/obj/hai.bin', pack({0: png(50, 32, (200, 180, 120)), 2101: png(16, 16, (220, 90, 120)),
                                2362: png(16, 16, (240, 200, 200))}))

    for name, size in (('taibai', (24, 24)), ('shop', (16, 28)), ('laoren', (16, 28)), ('man', (16, 28)),
                       ('pig', (16, 28)), ('mm', (16, 28)), ('cat', (16, 28)), ('horse', (16, 28)),
                       ('guanyin', (40, 60))):
        write('/static_npc/%s.png' % name, png(size[0], size[1], (230, 170, 200)))
    for name, size in (('tangseng', (16, 24)), ('horse', (16, 20)), ('lvniang', (16, 24)), ('laoyu', (16, 24)),
                       ('dog', (16, 16)), ('gui', (16, 24))):
        write('/dynamic_npc/%s.png' % name, png(size[0], size[1], (240, 220, 120)))
        write('/dynamic_npc/%s.sprite' % name, sprite(*size))
    # The hero (GameData.resourcePaths[1]) and the monsters.
    for name, size, colour in (('wukong', (16, 24), (255, 200, 0)), ('shami', (16, 24), (200, 60, 60)),
                               ('pig', (16, 24), (220, 130, 150)), ('xiabing', (16, 24), (60, 120, 220)),
                               ('xiejiang', (16, 24), (220, 100, 40)), ('kulou', (16, 24), (230, 230, 230)),
                               ('shanzei', (16, 24), (150, 80, 40)), ('yecha', (20, 28), (40, 160, 160)),
                               ('bajie', (20, 32), (240, 150, 180)), ('shaseng', (16, 32), (80, 80, 200)),
                               ('flower', (16, 40), (230, 60, 200)), ('huoku', (16, 32), (255, 80, 0)),
                               ('longshe', (40, 40), (0, 200, 120))):
        write('/spx/%s.png' % name, png(size[0], size[1], colour))
        write('/spx/%s.sprite' % name, sprite(*size))
    # Bullets: the flower's and the yecha's whole image, the fire pit's 3x2 cells, the dragon's two
    # frames stacked.
    write('/spx/zi.png', png(8, 8, (255, 0, 255)))
    write('/spx/ball.png', png(8, 8, (255, 255, 0)))
    write('/spx/huo.png', png(24, 16, (255, 100, 0)))
    write('/spx/long.png', png(16, 32, (0, 255, 160)))

    write('/script/load.s', b''.join(utf(tip) for tip in TIPS))
    write('/script/story.s', story())
    for file, data in conversations().items():
        write('/script/' + file, data)


if __name__ == '__main__':
    main()
