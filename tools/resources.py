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


if __name__ == '__main__':
    main()
