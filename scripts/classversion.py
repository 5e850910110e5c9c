"""Sets the class-file version of the classes of JAR, as unpacked under CLASSES, to Java 17 (61)
where it is newer. Usage: classversion.py JAR CLASSES"""
import os, sys, zipfile

jar, classes = sys.argv[1], sys.argv[2]
with zipfile.ZipFile(jar) as z:
    for name in z.namelist():
        path = os.path.join(classes, name)
        if not name.endswith(".class") or not os.path.isfile(path):
            continue
        with open(path, "r+b") as f:
            head = f.read(8)
            if head[:4] == b"\xca\xfe\xba\xbe" and int.from_bytes(head[6:8], "big") > 61:
                f.seek(6)
                f.write((61).to_bytes(2, "big"))
