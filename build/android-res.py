#!/usr/bin/env python3
"""The Android part of the Maven build (generate-sources), with Debian's aapt2 and framework-res.apk.

1. Unpacks the AARs that maven-dependency-plugin copied to target/aars and puts their classes.jar
   and libs/*.jar on the class path (target/classes).
2. Rewrites the AARs' res/ so that aapt2 2.19 against API 29 reads them.
3. Links them with src/main/res under the ids of the committed R.java files (--stable-ids), writes
   the libraries' R classes to target/generated-sources/aapt and target/resources.ap_.
4. Writes Robolectric's com/android/tools/test_config.properties to target/test-classes.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'top.aurora.multiplayer_box'
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
APP_RES = os.path.join(ROOT, 'src/main/res')
COMMITTED_R = {  # package -> committed R.java, whose ids the linked resources keep
    APP_PACKAGE: 'src/main/java/top/aurora/multiplayer_box/R.java',
    'androidx.cardview': 'src/main/java/androidx/cardview/R.java',
}
LSTAR = 0x01010647  # android.R.attr.lStar (API 31), unknown to the API 29 framework
# Libraries linked last win where two define the same resource.
LAST = ['appcompat', 'material']


def run(*args):
    result = subprocess.run(args, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit('failed: %s\n%s%s' % (' '.join(args), result.stdout, result.stderr))


def unpack(aar, dest):
    """Extracts one AAR and puts its classes on the class path."""
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    classes = os.path.join(TARGET, 'classes')
    for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs/*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if not entry.endswith('/') and (not entry.startswith('META-INF/') or entry.endswith('.kotlin_module')):
                        z.extract(entry, classes)


def read_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for values in glob.glob(os.path.join(res, 'values*/*.xml')):
            text = open(values, encoding='utf-8').read()
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[name] = value.strip()
    return macros


def expand(text, macros):
    for _ in range(5):  # a macro may name another one
        text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    return text


def rewrite(src, dest, macros):
    """Copies one AAR's res/ with the changes aapt2 2.19 against API 29 needs."""
    for folder in sorted(os.listdir(src)):
        version = re.search(r'-v(\d+)(-|$)', folder)
        if version and int(version.group(1)) > 29:
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            source, target = os.path.join(src, folder, name), os.path.join(dest, folder, name)
            if not name.endswith('.xml'):
                shutil.copyfile(source, target)
                continue
            text = open(source, encoding='utf-8').read()
            text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
            text = re.sub(r'<attr name="android:lStar"\s*/>', '', text)
            text = re.sub(r'<item name="android:lStar">[^<]*</item>', '', text)
            text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
            text = expand(text, macros)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                          r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
            if folder.startswith('layout'):
                text = text.replace('"@id/', '"@+id/')
            open(target, 'w', encoding='utf-8').write(text)


def stable_ids():
    """Lines 'package:type/name = 0x...' from the committed R.java files."""
    lines = []
    for package, path in COMMITTED_R.items():
        kind = None
        for line in open(os.path.join(ROOT, path), encoding='utf-8'):
            opened = re.search(r'static final class (\w+)', line)
            if opened:
                kind = opened.group(1)
            field = re.search(r'static final int (\w+) = (0x[0-9a-fA-F]+|\d+);', line)
            if field and kind != 'styleable':
                name = field.group(1).replace('_', '.') if kind == 'style' else field.group(1)
                lines.append('%s:%s/%s = 0x%08x' % (APP_PACKAGE, kind, name, int(field.group(2), 0)))
    return lines


def add_lstar(java):
    """Puts android:lStar back into the ColorStateListItem styleable that the rewrite removed."""
    text = open(java, encoding='utf-8').read()
    array = re.search(r'(int\[\] ColorStateListItem=\{)([^}]*)(\})', text)
    if not array or 'ColorStateListItem_android_lStar' in text:
        return
    old = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', array.group(2))]
    new = sorted(old + [LSTAR])
    text = text[:array.start(2)] + '\n      ' + ', '.join('0x%08x' % v for v in new) + '\n    ' + text[array.end(2):]

    def renumber(m):
        return '%s=%d;' % (m.group(1), new.index(old[int(m.group(2))]))
    text = re.sub(r'(int ColorStateListItem_\w+)=(\d+);', renumber, text)
    field = 'public static final int ColorStateListItem_android_lStar=%d;' % new.index(LSTAR)
    text = re.sub(r'(\n(\s*)public static final int ColorStateListItem_)',
                  lambda m: '\n' + m.group(2) + field + m.group(1), text, count=1)
    open(java, 'w', encoding='utf-8').write(text)


def main():
    aars = sorted(glob.glob(os.path.join(TARGET, 'aars/*.aar')),
                  key=lambda p: [name in os.path.basename(p) for name in LAST])
    compiled = os.path.join(TARGET, 'aapt')
    os.makedirs(compiled, exist_ok=True)
    unpacked = []
    for aar in aars:
        dest = os.path.join(TARGET, 'aar', os.path.basename(aar)[:-4])
        if not os.path.exists(os.path.join(dest, 'AndroidManifest.xml')):
            unpack(aar, dest)
        unpacked.append(dest)
    macros = read_macros([os.path.join(d, 'res') for d in unpacked])
    overlays, packages = [], []
    for dest in unpacked:
        res = os.path.join(dest, 'res')
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        package = re.search(r'package="([^"]+)"', open(os.path.join(dest, 'AndroidManifest.xml')).read()).group(1)
        flat = os.path.join(compiled, os.path.basename(dest) + '.zip')
        if not os.path.exists(flat):
            fixed = os.path.join(dest, 'res-fixed')
            shutil.rmtree(fixed, ignore_errors=True)
            rewrite(res, fixed, macros)
            run('aapt2', 'compile', '--dir', fixed, '-o', flat)
        overlays.append(flat)
        if package not in COMMITTED_R:
            packages.append(package)
    app = os.path.join(compiled, 'app.zip')
    run('aapt2', 'compile', '--dir', APP_RES, '-o', app)
    overlays.append(app)

    ids = os.path.join(TARGET, 'stable-ids.txt')
    open(ids, 'w').write('\n'.join(stable_ids()) + '\n')
    java = os.path.join(TARGET, 'generated-sources/aapt')
    shutil.rmtree(java, ignore_errors=True)
    command = ['aapt2', 'link', '-o', os.path.join(TARGET, 'resources.ap_'), '-I', FRAMEWORK,
               '--manifest', MANIFEST, '--auto-add-overlay', '--no-version-vectors', '--java', java,
               '--extra-packages', ':'.join(packages), '--stable-ids', ids]
    for flat in overlays:
        command += ['-R', flat]
    run(*command)
    for package in COMMITTED_R:
        committed = os.path.join(java, package.replace('.', '/'), 'R.java')
        if os.path.exists(committed):
            os.remove(committed)
    for r in glob.glob(os.path.join(java, '**/R.java'), recursive=True):
        add_lstar(r)

    config = os.path.join(TARGET, 'test-classes/com/android/tools')
    os.makedirs(config, exist_ok=True)
    open(os.path.join(config, 'test_config.properties'), 'w').write(
        'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
        % (MANIFEST, os.path.join(TARGET, 'resources.ap_'), APP_PACKAGE))


if __name__ == '__main__':
    main()
