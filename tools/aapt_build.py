#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
links the app's and the AARs' resources with Debian's aapt into target/resources.ap_, and writes the
libraries' R classes. The committed R.java files stay the one source of the app's resource ids:
res/values/public.xml is derived from them here, so aapt gives every resource the id they name.

Usage: python3 tools/aapt_build.py <framework-res.apk>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.getcwd()
TARGET = os.path.join(ROOT, "target")
UNPACKED = os.path.join(TARGET, "aar-unpacked")
APP_RES = os.path.join(TARGET, "aapt", "res")
GEN = os.path.join(TARGET, "generated-sources", "aapt")
COMMITTED_R = ["src/main/java/com/lansarix/weighscale/R.java", "src/main/java/androidx/recyclerview/R.java"]
# Type ids of the committed R.java files; 0x01 stays empty, the other types take free slots.
FREE_TYPE_IDS = [0x02, 0x04, 0x09, 0x0A, 0x0C, 0x0F, 0x12, 0x14, 0x15, 0x16, 0x17]


def unpack(aar, dest, classes_dir):
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    jars = [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar"))
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir)


def patch_values(res_dir):
    """aapt1 reads neither aapt2's <id name=".."/> shorthand nor a format on an android: attr, nor
    an @id/ that a layout names before its @+id/."""
    refs = set()
    for path in glob.glob(os.path.join(res_dir, "layout*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            refs.update(re.findall(r'"@id/(\w+)"', f.read()))
    if refs:
        os.makedirs(os.path.join(res_dir, "values"), exist_ok=True)
        with open(os.path.join(res_dir, "values", "forward_ids.xml"), "w", encoding="utf-8") as f:
            f.write("<resources>\n%s</resources>\n" % "".join('<item type="id" name="%s"/>\n' % r for r in sorted(refs)))
    for path in glob.glob(os.path.join(res_dir, "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
        new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def manifest_package(aar_dir):
    with open(os.path.join(aar_dir, "AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def read_r(path):
    """(type, field) -> id from a hand-held R.java."""
    ids = {}
    rtype = None
    with open(path, encoding="utf-8") as f:
        for line in f:
            m = re.search(r"class (\w+)", line)
            if m and "R {" not in line and "class R" not in line:
                rtype = m.group(1)
            m = re.search(r"public static int (\w+) = (\d+);", line)
            if m and rtype != "styleable":
                ids[(rtype, m.group(1))] = int(m.group(2))
    return ids


def declared(res_dirs):
    """type -> set of resource names that the res folders define."""
    names = {}
    tags = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "bool": "bool",
            "integer": "integer", "plurals": "plurals", "drawable": "drawable", "attr": "attr",
            "string-array": "array", "integer-array": "array", "array": "array"}
    for res in res_dirs:
        for d in os.listdir(res):
            rtype = d.split("-")[0]
            for path in glob.glob(os.path.join(res, d, "*")):
                if rtype != "values":
                    names.setdefault(rtype, set()).add(os.path.basename(path).split(".")[0])
                    continue
                with open(path, encoding="utf-8") as f:
                    text = f.read()
                for tag, name in re.findall(r'<(string-array|integer-array|[a-z]+)\s[^>]*?name="([^"]+)"', text):
                    if tag == "item":
                        continue
                    if tag in tags and not name.startswith("android:"):
                        names.setdefault(tags[tag], set()).add(name)
                for name, rtype2 in re.findall(r'<item[^>]*name="([^"]+)"[^>]*type="(\w+)"', text) + [
                        (n, t) for t, n in re.findall(r'<item[^>]*type="(\w+)"[^>]*name="([^"]+)"', text)]:
                    names.setdefault(rtype2, set()).add(name)
    return names


def public_xml(res_dirs):
    pinned = {}
    for path in COMMITTED_R:
        pinned.update(read_r(path))
    names = declared(res_dirs)
    by_mangled = {t: {n.replace(".", "_"): n for n in ns} for t, ns in names.items()}
    type_ids = {}
    lines = []
    ids_decl = []
    for (rtype, field), rid in sorted(pinned.items(), key=lambda kv: kv[1]):
        if rtype == "id":
            ids_decl.append(field)
            name = field
        else:
            name = by_mangled.get(rtype, {}).get(field)
            if name is None:
                continue  # no job uses it, so the app does not define it
        type_ids[rtype] = (rid >> 16) & 0xFF
        lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (rtype, name, rid))
    # Every type needs a type id; the ones no committed R.java names take free slots.
    free = iter(FREE_TYPE_IDS)
    for rtype in sorted(names):
        if rtype not in type_ids:
            type_ids[rtype] = next(free)
            first = sorted(names[rtype])[0]
            lines.append('    <public type="%s" name="%s" id="0x7f%02x0000"/>' % (rtype, first, type_ids[rtype]))
    # An entry index must lie below the type's entry count: pad each type up to its highest pin.
    pads = []
    for rtype in type_ids:
        top = max([rid & 0xFFFF for (t, _), rid in pinned.items() if t == rtype] or [0])
        for i in range(top + 1):
            pads.append(pad_entry(rtype, "zz_pad_%s_%d" % (rtype, i)))
    body = "\n".join(lines + ['    <item type="id" name="%s"/>' % n for n in ids_decl] + [p for p in pads if p])
    return '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n' % body


def pad_entry(rtype, name):
    return {
        "attr": '    <attr name="%s" format="string"/>' % name,
        "id": '    <item type="id" name="%s"/>' % name,
        "color": '    <color name="%s">#000000</color>' % name,
        "dimen": '    <dimen name="%s">0dp</dimen>' % name,
        "string": '    <string name="%s"></string>' % name,
        "style": '    <style name="%s"/>' % name,
        "drawable": '    <drawable name="%s">#000000</drawable>' % name,
        "layout": '    <item type="layout" name="%s">@layout/activity_main</item>' % name,
        "mipmap": '    <item type="mipmap" name="%s">@drawable/ic_launcher_foreground</item>' % name,
        "xml": '    <item type="xml" name="%s">@xml/file_paths</item>' % name,
    }.get(rtype)


def main():
    framework = sys.argv[1]
    shutil.rmtree(UNPACKED, ignore_errors=True)
    shutil.rmtree(os.path.join(TARGET, "aapt"), ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    main_aars = sorted(glob.glob(os.path.join(TARGET, "aar", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    lib_res, packages = [], []
    for aar in main_aars:
        dest = os.path.join(UNPACKED, os.path.basename(aar)[:-4])
        unpack(aar, dest, os.path.join(TARGET, "classes"))
        res = os.path.join(dest, "res")
        if os.path.isdir(res) and os.listdir(res):
            patch_values(res)
            lib_res.append(res)
            packages.append(manifest_package(dest))
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "test", "*.aar"))):
        if os.path.basename(aar) not in main_names:
            unpack(aar, os.path.join(UNPACKED, "test", os.path.basename(aar)[:-4]), os.path.join(TARGET, "test-classes"))
    # material's resources override the ones of the libraries under it.
    lib_res.sort(key=lambda r: "material" not in r)

    shutil.copytree(os.path.join(ROOT, "src", "main", "res"), APP_RES)
    with open(os.path.join(APP_RES, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write(public_xml([APP_RES] + lib_res))
    os.makedirs(GEN)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"),
           "-I", framework, "-S", APP_RES]
    for res in lib_res:
        cmd += ["-S", res]
    cmd += ["-J", GEN, "--extra-packages", ":".join(sorted(set(packages))), "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(cmd, check=True)
    # The first commit holds these two by hand.
    for path in COMMITTED_R:
        os.remove(os.path.join(GEN, path[len("src/main/java/"):]))


if __name__ == "__main__":
    main()
