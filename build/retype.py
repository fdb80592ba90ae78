"""Moves one resource type to another type id in a resource APK that aapt made.

Debian's aapt (version 1) must leave type id 1 for attributes, while the hand-written R.java
gives colours type id 1 (0x7f01....). public.xml puts colours at a free id, and this script then
renumbers that type in resources.arsc, in its type-name pool and in every reference to it.
Usage: retype.py <apk> <from type id> <to type id>
"""
import struct
import sys
import zipfile


def references(data, old, new):
    # A Res_value that is a reference: size 8, res0 0, dataType 1, then the id (little endian).
    head = b'\x08\x00\x00\x01'
    out = bytearray(data)
    at = out.find(head)
    while at >= 0:
        if out[at + 6] == old and out[at + 7] == 0x7f:
            out[at + 6] = new
        at = out.find(head, at + 1)
    return bytes(out)


def table(data, old, new):
    out = bytearray(references(data, old, new))
    header_size = struct.unpack_from('<H', out, 2)[0]
    at = header_size
    while at < len(out):
        kind, size, chunk = struct.unpack_from('<HHI', out, at)
        if kind == 0x0200:
            type_strings = struct.unpack_from('<I', out, at + 268)[0]
            pool = at + type_strings
            offsets = pool + struct.unpack_from('<H', out, pool + 2)[0]
            first, moved = (struct.unpack_from('<I', out, offsets + 4 * (i - 1))[0] for i in (new, old))
            struct.pack_into('<I', out, offsets + 4 * (new - 1), moved)
            struct.pack_into('<I', out, offsets + 4 * (old - 1), first)
            inner = at + size
            while inner < at + chunk:
                kind2, size2, chunk2 = struct.unpack_from('<HHI', out, inner)
                # Any empty placeholder that aapt wrote at the free id swaps places with the type.
                if kind2 in (0x0201, 0x0202) and out[inner + 8] in (old, new):
                    out[inner + 8] = new if out[inner + 8] == old else old
                inner += chunk2
        at += chunk
    return bytes(out)


def main(apk, old, new):
    old, new = int(old), int(new)
    with zipfile.ZipFile(apk) as source:
        entries = [(info, source.read(info)) for info in source.infolist()]
    with zipfile.ZipFile(apk, 'w') as target:
        for info, data in entries:
            if info.filename == 'resources.arsc':
                data = table(data, old, new)
            elif info.filename.endswith('.xml'):
                data = references(data, old, new)
            target.writestr(info, data)


if __name__ == '__main__':
    main(*sys.argv[1:])
