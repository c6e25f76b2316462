#!/usr/bin/env python3
"""Unpacks the classes.jar of each AAR in a folder into a class folder: Maven puts no AAR on a
class path. Usage: aar_classes.py aar-dir main-classes test-classes (androidx.test goes to the tests; names carry the group id)."""
import io
import os
import sys
import zipfile

aar_dir, main_out, test_out = sys.argv[1:4]
for name in sorted(os.listdir(aar_dir)):
    if name.endswith(".aar"):
        out = test_out if name.startswith("androidx.test") else main_out
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar, \
                zipfile.ZipFile(io.BytesIO(aar.read("classes.jar"))) as jar:
            jar.extractall(out)
