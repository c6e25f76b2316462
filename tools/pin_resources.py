#!/usr/bin/env python3
"""Copies res/ to the build's resource folder and writes values/public.xml there, so that every
resource that R.java names and res/ holds keeps R.java's value in the R that aapt makes.
Ids are declared as well as pinned; attrs are pinned through R.java's styleable arrays.
Usage: pin_resources.py R.java src-res out-res"""
import os
import re
import shutil
import sys
import xml.etree.ElementTree as ET

r_java, src_res, out_res = sys.argv[1:4]


def read_r(path):
    values, arrays, cls = {}, {}, None
    text = open(path, encoding="utf-8").read()
    for m in re.finditer(r"class (\w+)\s*\{|int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;|int\[\] (\w+)\s*=\s*\{([^}]*)\}", text):
        if m.group(1):
            cls = m.group(1)
        elif m.group(2):
            values[(cls, m.group(2))] = int(m.group(3), 0)
        else:
            arrays[m.group(4)] = [int(v, 0) for v in re.findall(r"0x[0-9a-fA-F]+|\d+", m.group(5))]
    return values, arrays


def held(res):
    have = set()
    for folder in sorted(os.listdir(res)):
        kind = folder.split("-")[0]
        path = os.path.join(res, folder)
        for name in sorted(os.listdir(path)):
            if kind != "values":
                have.add((kind, name.split(".")[0]))
                continue
            for el in ET.parse(os.path.join(path, name)).getroot():
                tag = {"string-array": "array", "integer-array": "array", "item": el.get("type")}.get(el.tag, el.tag)
                have.add((tag, el.get("name")))
                if el.tag == "declare-styleable":
                    for attr in el.findall("attr"):
                        have.add(("attr", attr.get("name")))
    return have


values, arrays = read_r(r_java)
shutil.rmtree(out_res, ignore_errors=True)
shutil.copytree(src_res, out_res)
have = held(src_res)
pins = {}
for (cls, name), value in values.items():
    if cls == "styleable":
        parent, _, attr = name.rpartition("_")
        if parent in arrays and value < len(arrays[parent]):
            pins[("attr", attr)] = arrays[parent][value]
    else:
        pins[(cls, name)] = value
lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
for (kind, name), value in sorted(pins.items()):
    if kind == "id" and (kind, name) not in have:
        lines.append('    <item type="id" name="%s"/>' % name)
    if kind == "id" or (kind, name) in have:
        lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, value))
lines.append("</resources>")
os.makedirs(os.path.join(out_res, "values"), exist_ok=True)
with open(os.path.join(out_res, "values", "public.xml"), "w", encoding="utf-8") as f:
    f.write("\n".join(lines) + "\n")
